/*
 * Rebuilds a target-language file from an XLIFF document by merging each trans-unit's chosen text
 * back into the skeleton stored with it. process walks every file element and loads its skeleton
 * into sklBuffer. For each trans-unit it picks the unit's own target, a qualifying alt-trans
 * target or the source. sklProcess then consumes the skeleton from its front, paragraph by
 * paragraph, while appending text and inline codes to outBuffer. Attribute trans-units are queued
 * in attrParagraphs and put into the skeleton when the next paragraph is handled. The leftover
 * skeleton is appended and outBuffer is written once per file element.
 */
package com.fentanix.eaglememex.sgml2xliff;

import com.fentanix.eaglememex.doc.XliffDocument;
import com.fentanix.eaglememex.mapping.MapSgml2Xliff;
import com.fentanix.eaglememex.util.DOMUtil;
import com.fentanix.eaglememex.util.EMXException;
import com.fentanix.eaglememex.util.LogPrint;
import com.fentanix.eaglememex.util.StringUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.Text;

//======================================================================

public class PostProcess {

	private XliffDocument doc = null;
	private MapSgml2Xliff mapping = null;
	private String outFileName = null;
	/**
	 * An alt-trans target is used only if its match quality is at least this value, which the
	 * constructor sets.
	 */
	private int matchQuality = 100;
	/**
	 * Holds the skeleton of the current file element; handling a paragraph deletes from its front,
	 * so what remains begins at the part not yet written.
	 */
	private StringBuffer sklBuffer = null; // buffer for skeleton
	/**
	 * Position of the next ph in phList; it is reset together with phLength and phList at each new
	 * paragraph.
	 */
	private int phIndex = 0; // last put ph tag index
	private int phLength = 0; // number of ph tag
	/**
	 * Rebuilt output of one file element; process clears it at the start of each file, and
	 * writeOutBuffer2File writes it.
	 */
	private StringBuffer outBuffer = new StringBuffer();
	/**
	 * Kept only when the constructor is given an empty encoding.
	 */
	private String encoding = "Cp1252"; // code page for output
	private String[] phList = null; // ph tag string without seperater
	/**
	 * Attribute values waiting for the skeleton; when the next paragraph is handled, each one
	 * fills the next '&#26;' placeholder in order, and then the list is cleared.
	 */
	private Vector attrParagraphs = new Vector();
	private String format = "";
	private String sklFileName = null;
	private StringBuffer warningMsg = null;

	public PostProcess(
		XliffDocument doc,
		String iniFileName,
		String outFileName,
		String encoding,
		int matchQuality,
		String format,
		String sklFileName)
		throws EMXException {
		this.doc = doc;
		this.outFileName = outFileName;
		this.matchQuality = matchQuality;
		this.format = format;

		// An init file name stored in the document overrides the one passed in.
		if (doc.getInitFileName() != null)
			iniFileName = doc.getInitFileName();

		LogPrint.println("Initialize File", iniFileName);
		if (!encoding.equals(""))
			this.encoding = encoding;

		// Without any init file name no mapping is built, and mapping stays null.
		if (iniFileName != null) {
			mapping = new MapSgml2Xliff(iniFileName, false);
		}

		this.sklFileName = sklFileName;
		warningMsg = new StringBuffer();
	}

	/**
	 * Returns the warnings collected while writing, or an empty string.
	 */
	protected String getWarningMessage() {
		return (warningMsg.length() == 0 ? "" : warningMsg.toString());
	}

	/**
	 * Returns the skeleton part of the given Xliff element.
	 * @return java.lang.StringBuffer
	 * @param fileNode org.jdom.Element
	 */
	private StringBuffer getSkl(Element fileNode) throws EMXException {
		StringBuffer buffer = doc.getSkl(fileNode, sklFileName);
		return buffer;
	}

	/**
	 * Write the remaining of buffer at end of dtb
	 */
	private void sklEndProcess() {
		if (sklBuffer.length() > 0) {
			String restSkl = sklBuffer.toString();
			// In the regex '.' matches any single character, so every marker with one character
			// between '&#2;' and '&#3;' is dropped, not just one kind.
			restSkl = restSkl.replaceAll("&#2;.&#3;", "");
			outBuffer.append(restSkl);
		}
	}

	/**
	 * get t value at index
	 * @return java.lang.String
	 * @param index int
	 */
	private String getPhTag(int index) {
		// Element 0 is skipped, so index 0 returns phList[1]. Example: 'A&#29;B&#29;C' splits into
		// three items, so indexes 0 and 1 give B and C, and index 2 gives null, which the caller
		// writes as nothing.
		if ((index + 1) < phLength) {
			return phList[index + 1];
		} else {
			return null;
		}
	}

	/**
	 * get t tags from skeleton buffer and create list of tag
	 */
	private void loadPhList(String tags) {
		// String.split drops trailing empty strings, so a section that ends with the separator
		// adds no final empty item.
		phList = tags.split("&#29;");
		phLength = phList.length;
	}

	/**
	 * get the outside skl. extract the non-tag skl
	 */
	private void processSklParagraph(int xIndex) {
		// merge attributes paragraph adter new token
		int attrSize = attrParagraphs.size();
		// Each pending value replaces the first '&#26;' still in sklBuffer, so values fill
		// placeholders in the order they were added; a value with no placeholder left is only
		// reported and is then lost when the list is cleared.
		if (attrSize > 0) {
			for (int i = 0; i < attrSize; i++) {
				int index = sklBuffer.indexOf("&#26;");
				if (index >= 0) {
					String attrValue = (String) attrParagraphs.elementAt(i);
					sklBuffer.delete(index, index + "&#26;".length());
					sklBuffer.insert(index, attrValue);
				} else {
					System.out.println(
						"processSklParagraph: This is no place for attr "
							+ index);
				}
			}
			attrParagraphs.clear();
		}

		// Skeleton before the x marker lies outside any paragraph and goes to the output with 'o'
		// markers removed; the delete leaves the x marker at position 0.
		if (xIndex > 0) { //get the outside skl
			String outSide = sklBuffer.substring(0, xIndex);
			outSide = outSide.replaceAll("&#2;o&#3;", "");
			outBuffer.append(outSide);

			sklBuffer = sklBuffer.delete(0, xIndex);
		}
		// get t tag
		int tIndex = sklBuffer.indexOf("&#2;t&#3;");
		// get x tag
		String x = sklBuffer.substring(0, tIndex);
		// The span from the x marker up to the t marker is written with x markers removed.
		x = x.replaceAll("&#2;x&#3;", "");
		outBuffer.append(x);

		// After this delete the t marker sits at position 0.
		sklBuffer = sklBuffer.delete(0, tIndex);
		// get only ph tag
		int index = sklBuffer.indexOf("&#2;", 1);
		// The search for the next '&#2;' starts at 1, so the t marker's own '&#2;' at 0 is not
		// found; the span up to the next marker, minus the t marker, holds the ph texts.
		String t = sklBuffer.substring(0, index);
		t = t.replaceAll("&#2;t&#3;", "");

		loadPhList(t);

		// Removing the t section leaves sklBuffer at the next marker, for later paragraphs or for
		// sklEndProcess.
		sklBuffer = sklBuffer.delete(0, index);

	}

	/**
	 * new paragraph start
	 */
	private void handleParagraph(String id) throws EMXException {
		// ph state is reset before the skeleton is read, so the ph elements of a new paragraph
		// index only its own list.
		phList = null;
		phIndex = 0;
		phLength = 0;

		int xIndex = sklBuffer.indexOf("&#2;x&#3;");
		// With no x marker left the skeleton has no paragraph for this id, which is reported as
		// error 2010.
		if (xIndex >= 0) {
			processSklParagraph(xIndex);
		} else {
			throw new EMXException("2010", new String[] { "__ID__", id});
		}
	}

	/**
	 * Resolve <x> tag of skl
	 */
	private void resolveXParagraph(Element xNode) throws EMXException {
		String ctype = xNode.getAttributeValue("ctype");
		String id = xNode.getAttributeValue("id");
		// Only x elements whose ctype is not 'attr' open a new paragraph in the skeleton; attr
		// ones write nothing.
		boolean isAttr = ctype.equals("attr");
		if (!isAttr) {
			handleParagraph(id);
		}

	}

	/**
	 * Writes the skeleton and the given nodes of one trans-unit to the output buffer.
	 */
	private void sklProcess(
		String paraID,
		List nodeList,
		Element markBeginning,
		Element markTrailing,
		boolean bNewParagraph)
		throws EMXException {

		// Opening the paragraph first writes the skeleton that precedes it, so the unit's text
		// lands after that skeleton.
		if (bNewParagraph) {
			handleParagraph(paraID);
		}

		nodeList = doc.mergeMarkNode(markBeginning, markTrailing, nodeList);
		int count = nodeList.size();
		String text;
		// idMap is local to this call, so an ept is matched only with an earlier bpt of the same
		// trans-unit.
		Hashtable idMap = new Hashtable();
		for (int i = 0; i < count; i++) {
			Object node = nodeList.get(i);
			if (node instanceof Element) {
				String nodeName = ((Element) node).getName();
				if (nodeName.equals("x")) {
					resolveXParagraph((Element) node);
				} else if (nodeName.equals("ph")) {
					// ph elements take skeleton texts by position, not by id: the first ph after a
					// paragraph starts gets phList[1], the next phList[2]; once the list runs out
					// nothing is written.
					if ((text = getPhTag(phIndex++)) != null) {
						outBuffer.append(text);
					}
				} else if (nodeName.equals("it")) {
					((Element) node).getAttributeValue("ctype");
					((Element) node).getAttributeValue("pos");
					// Inline-code text is decoded with removeEntities and written as is, whereas
					// plain text is escaped.
					text = removeEntities(((Element) node).getText());
					if (text == null) {
						text = removeEntities(((Element) node).getText());
					}

					outBuffer.append(text);

				} else if (nodeName.equals("bpt")) {
					((Element) node).getAttributeValue("ctype");
					text = removeEntities(((Element) node).getText());
					if (text == null) {
						text = removeEntities(((Element) node).getText());
					}
					// The bpt text is stored under its id; an empty id is only reported.
					String id = ((Element) node).getAttributeValue("id");
					if (id.equals(""))
						System.out.println("Warning:: bpt does not have id");
					else {
						idMap.put(id, text);
					}
					outBuffer.append(text);

				} else if (nodeName.equals("ept")) {
					String id;
					String tagName = null;
					id = ((Element) node).getAttributeValue("id");
					// Only the presence of the bpt is checked; the ept writes its own text, not
					// the stored one.
					tagName = (String) idMap.get(id);
					if (tagName != null)
						outBuffer.append(
							removeEntities(((Element) node).getText()));
					else {
						System.out.println(
							"Can not find ept id("
								+ id
								+ ") from bpt id");
						System.out.println("Para ID = " + paraID);
					}
				}
			} else if (node instanceof Text) {
				text = ((Text) node).getText();
				format.startsWith("XML2XLIFF");
				// Plain text is first run through the mapping's character-to-entity conversion and
				// then escaped; entities made by the mapping survive because cleanString keeps an
				// '&' that starts a ';'-terminated run without a space.
				text = mapping.mapChars2Entity(text);
				outBuffer.append(cleanString(text));
			}
		}

	}

	/**
	 * Escapes '&' that do not start an entity, and '<' and '>'.
	 */
	private String cleanString(String input)
	{
		// The first pass turns an '&' into '&amp;' when no ';' follows it or a space comes before
		// the next ';'; otherwise the scan jumps to that ';'. Example: in 'a & b;' the space at 3
		// comes before the ';' at 5, giving 'a &amp; b;', while '&lt;x' is kept.
		int index = input.indexOf("&");
        while (index != -1)
        {
            int smcolon = input.indexOf(";", index);

            if (smcolon == -1)
            {
                //no ';' ==> no entity
                input = input.substring(0, index) + "&amp;" + input.substring(index + 1);
                // Stepping past the '&' just rewritten keeps the next search from finding it
                // again.
                index++;
            }
            else
            {
                //found ';' ==> may be an entity, run checks

                //check if there's a white space between the & and the ;
                // html entities don't have weite spaces in between
                int space = input.indexOf(" ", index);
                // A space matters only before the ';'; if no space follows the '&' at all, the
                // span up to ';' is kept as an entity.
                if (space == -1)
                {
                    //no whitespace following the & 
                    //found a valid entity - skip to ;
                    index = smcolon;
                }
                else if (space < smcolon)
                {
                    //there is a space before the ; 
                    //this is not an entity
                    input = input.substring(0, index) + "&amp;" + input.substring(index + 1);                	
                    index++;
                }
                else
                {
                    //seems to be a valid entity - skip to ;
                    index = smcolon;
                }
            }

            if(index >= input.length()  || index < 0)
            {
            	index = -1; //we have passed the end of the string
            }
            else
            {
            	index = input.indexOf("&", index); //check for next &
            }
        }

		// With returnDelims true, '<' and '>' come back as tokens of their own and are replaced
		// while the text between is copied; this runs after the '&' pass, so the '&' of the new
		// '&lt;' is not escaped again.
		StringTokenizer tok = new StringTokenizer(input,"<>",true);
		
		StringBuffer buff = new StringBuffer();
		
		while (tok.hasMoreElements())
		{
			String str = tok.nextToken();
			
			if (str.equals("<")) buff.append("&lt;");
			else if (str.equals(">")) buff.append("&gt;");
			else buff.append(str);
			
		}
		
		input = buff.toString();
		tok=null;
		buff=null;
		
		return input;
	}

	/**
	 * Replaces the entities &lt;, &gt; and &amp; by their characters.
	 */
	private String removeEntities(String string) {
		// '&lt;' and '&gt;' are decoded before '&amp;', so '&amp;lt;' becomes '&lt;' rather than
		// '<'.
		int start = string.indexOf("&lt;");

		while (start != -1) {
			string =
				string.substring(0, start)
					+ "<"
					+ string.substring(start + 4);
			start = string.indexOf("&lt;");
		}
		
		start = string.indexOf("&gt;");
		while (start != -1) {
			string =
				string.substring(0, start)
					+ ">"
					+ string.substring(start + 4);
			start = string.indexOf("&gt;");
		}

		start = string.indexOf("&amp;");
		while (start != -1) {
			string =
				string.substring(0, start)
					+ "&"
					+ string.substring(start + 5);
			// Searching again from start + 1 skips the '&' just produced, so '&amp;amp;' is
			// decoded once, to '&amp;'.
			start = string.indexOf("&amp;", start + 1);
		}
		
		return string;
	}

	/**
	 * get target in case of more than one target
	 */
	private Element getUsedTarget(List targetList) {
		Element target = null;
		int len = targetList.size();
		boolean bFound =  false;
		
		for (int i = 0; i < len; i++) {
			target = (Element) targetList.get(i);
			Element parent = target.getParentElement();
			String nodeName = parent.getName();
			if (nodeName.equals("trans-unit")) {
				bFound = true;
				break;
			} else {
				// <target state=apply> means 
				// "this target is used for conversion"
				String state = target.getAttributeValue("state");
				if (state.equals("apply")) {
					bFound = true;
					break;
				}
			}			
		}
		// if all elements are not <trans-unit>,use first target
		if (! bFound) {
			target = (Element) targetList.get(0);
		}

		return target;
	}

	/**
	 * write outbuffer to out file
	 */
	private void writeOutBuffer2File(String outFileName, String lang) throws EMXException {
		try {
			LogPrint.println("Creating Back Conversion file", outFileName);
			
			doc.getDataType();
			// Both branches write outBuffer in the configured encoding; only when the mapping
			// gives no XML language indicator is the text also checked for presentation-form
			// characters, which adds a warning but still writes.
			String langIndicate = mapping.getXmlLangIndicate();
			
			if (langIndicate != null) {
				OutputStream os = new FileOutputStream(outFileName);
				OutputStreamWriter writer = new OutputStreamWriter(os, encoding);
				writer.write(outBuffer.toString());
				writer.close();
				os.close();
			} else {				
				OutputStream os = new FileOutputStream(outFileName);
				OutputStreamWriter writer = new OutputStreamWriter(os, encoding);
				String writedString = outBuffer.toString();
				if(StringUtil.containsPresentationForm(writedString))
					warningMsg.append("Text in Presentation Form was found\n");
				writer.write(writedString);
				writer.close();
				os.close();
			}
		} catch (UnsupportedEncodingException exc1) {
			// An encoding name Java does not support is reported as error 1810; other write
			// failures are reported as 1220 with the file name.
			throw new EMXException(
				"1810",
				new String[] { "__ENCODING__", encoding },
				exc1);
		} catch (IOException ex) {
			throw new EMXException(
				"1220",
				new String[] { "__FILE__", outFileName },
				ex);
		}
	}

	/**
	 * add final target to attrParagraphs Vector
	 */
	void add2AttrParagraph(List nodeList, boolean bNewAttr) throws EMXException {
		// Only the first node is read, cast to Text; an empty list changes nothing.
		int length = nodeList.size();
		if (length > 0) {
			Text node = (Text) nodeList.get(0);
			String text = node.getText();
			// Note: we suppose nodeList has only one text node.
			if (bNewAttr) {
				attrParagraphs.add(text);
			} else {
				int lastindex = attrParagraphs.size() - 1;
				String oldValue = (String) attrParagraphs.get(lastindex);
				oldValue = oldValue + text;
				attrParagraphs.set(lastindex, oldValue);
			}
		}
	}

	/**
	 * get alternative target whose lang attribute equals certain value
	 */
	private Element getAltTran(Element transUnit, String lang) {
		Namespace namespace = Namespace.XML_NAMESPACE;
		List altTrans = transUnit.getChildren("alt-trans");
		Iterator it = altTrans.iterator();

		Element target = null; 
		while (it.hasNext()) {
			Element altTran = (Element) it.next();
			target = altTran.getChild("target");
			if (target == null) {//if no target, continue
				continue;
			}
			// Alt-trans entries without a target are skipped, and target is cleared after each
			// non-matching one, so null comes back when no target has xml:lang equal to lang.
			String langValue = target.getAttributeValue("lang", namespace);
			if (langValue != null && langValue.equals(lang)) {
				break;
			}
			target = null;
		}
		return target;
	}

	/**
	 * trans Process 
	 */
	protected void process(String outFileFromCmd, String lang) throws EMXException {
		Namespace namespace = Namespace.XML_NAMESPACE;
		List fileList = doc.getFileElementList();
		int fileCount = fileList.size();
		for (int i = 0; i < fileCount; i++) {
			// Clearing outBuffer keeps one file element's text out of the next one's output.
			outBuffer.setLength(0);
			Element fileElem = (Element) fileList.get(i);
			// Without a name from the command line the output goes to the file in the original
			// attribute; with one, each file element writes to that same name.
			if (outFileFromCmd == null) { 
				outFileName = fileElem.getAttributeValue("original");
			} else {
				outFileName = outFileFromCmd;
			}
			String targetLang= fileElem.getAttributeValue("target-language");
			if (targetLang == null) targetLang = "";
			
			LogPrint.println("Starting Process Back Conversion");
			sklBuffer = getSkl(fileElem);
			List transUnitList = doc.getTransUnitElementList(fileElem);
			// matchType carries over between trans-units of a file: it is set from a used
			// alt-trans, and a value of 1 makes the next unit without a target write its source
			// with inline tags filtered, after which it is reset.
			int matchType = 0;
			int transUnitCount = transUnitList.size();
			for (int n = 0; n < transUnitCount; n++) {
				Element transUnit = (Element) transUnitList.get(n);
				String transUnitId = transUnit.getAttributeValue("id");
				String extraData= transUnit.getAttributeValue("extradata");
				boolean isAlpha = true;
				boolean isAttr = ((extraData != null) && extraData.equals("attr"));
				// An id that parses as an integer starts a new paragraph or attribute value, and
				// any other id continues the previous one; for example '12' starts one and '12a'
				// does not.
				try{
					Integer.parseInt(transUnitId);
					isAlpha=false;
				}catch(Exception ex){
					isAlpha=true;
				}
				
				Element source = transUnit.getChild("source");
				Element target = null;
				String approved = transUnit.getAttributeValue("approved");
				if (approved == null || approved.equals("")) {
					approved="no";
				}
				// get target whose lang equals to lang
				target = transUnit.getChild("target");
				// The unit's own target is kept only if its text is not blank and either its
				// xml:lang equals lang, or its xml:lang is missing or empty and the file's
				// target-language equals lang.
				if (target != null) {
					if (target.getTextNormalize().equals("")) {
						target = null;
					} else {
						String trglan = target.getAttributeValue("lang", namespace);
						if ((trglan != null && ! trglan.equals(lang))) {
							target = null;
						} else if ((trglan == null || trglan.equals(""))
								&& (! lang.equals(targetLang))) {
							target = null;
						}
					}
				}
				
				// beginning and trailing <mrk> elements of the source
				Object markBeginning = DOMUtil.getFirstChild(source);
				// A first or last child of the source counts as a boundary mark only if it is an
				// mrk element; the trailing one must also differ from the leading one, so a source
				// whose single child is an mrk gets only a leading mark.
				if (!(   markBeginning != null
					  && markBeginning instanceof Element
	  				  && ((Element) markBeginning).getName().equals("mrk")
					  )) {
					markBeginning = null;
				}
				Object markTrailing = DOMUtil.getLastChild(source);
				if (!(markTrailing != markBeginning
					  && markTrailing != null
					  && markTrailing instanceof Element
					  && ((Element) markTrailing).getName().equals("mrk")
					  )) {
					markTrailing = null;
				}
								
				// Attribute units (extradata 'attr') are queued with add2AttrParagraph rather than
				// written; other units go to sklProcess with the target content passed through
				// synchronizeTags together with the source.
				if (target != null) {
					if(isAttr){
						add2AttrParagraph(target.getContent(),!isAlpha);
					}else{
						sklProcess(
							transUnitId,
							doc.synchronizeTags(
								source.getContent(),
								target.getContent()),
							(Element) markBeginning,
							(Element) markTrailing,
							!isAlpha);
					}
				} else {
					// Without a usable target, a pending matchType of 1 is handled first, then an
					// alt-trans in lang whose quality reaches matchQuality; otherwise the source
					// is written. With matchQuality 100, an alt-trans of quality 95 falls back to
					// the source.
					Element altTarget = getAltTran(transUnit,lang);
					if (matchType == 1) {
						sklProcess(
							transUnitId, 
							doc.filterInlineTags(source.getContent()),
							(Element) markBeginning,
							(Element) markTrailing,
							!isAlpha);
						matchType = 0;
					} else if (altTarget!= null) {
						target = altTarget;
						if (doc.getMatchQuality(target) >= matchQuality){
							matchType=doc.getMatchType(target);
							if(isAttr){
								add2AttrParagraph(target.getContent(),!isAlpha);
							}else{
								sklProcess(
									transUnitId, 
									doc.synchronizeTags(
										source.getContent(),
										target.getContent()),
									(Element) markBeginning,
									(Element) markTrailing,
									!isAlpha);
							}
						}else{
							if(isAttr){
								add2AttrParagraph(source.getContent(),!isAlpha);
							}else{
								sklProcess(
									transUnitId, 
									source.getContent(),
									(Element) markBeginning,
									(Element) markTrailing,
									!isAlpha);
							}
						}
					} else {
						if(isAttr){
							add2AttrParagraph(source.getContent(),!isAlpha);
						}else{
							sklProcess(
								transUnitId, 
								source.getContent(),
								(Element) markBeginning,
								(Element) markTrailing,
								!isAlpha);
						}
					}
				}

			}
			// Skeleton after the last paragraph is appended before the file is written.
			sklEndProcess();
			writeOutBuffer2File(outFileName, lang);

		}
	}
}
