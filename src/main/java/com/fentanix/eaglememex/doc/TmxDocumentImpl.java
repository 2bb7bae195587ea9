package com.fentanix.eaglememex.doc;

import com.fentanix.eaglememex.util.DOMUtil;
import com.fentanix.eaglememex.util.EMXException;
import com.fentanix.eaglememex.util.LogPrint;
import com.fentanix.eaglememex.xml.EMXJDOMDocumentImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.Text;

//=============================================================================
/**
 * This is implementation of the TMX format document - implemented as 
 * JDOM solution.
 * The approved translations of the xliff document are added to this JDOM
 * or written directly to a TMX file.
 */
public class TmxDocumentImpl extends EMXJDOMDocumentImpl
	implements TmxDocument {
	
	// ------------------------------------------------------------------------
	XliffDocument xliffDoc;
	/**
	 * Last tuid handed out by the in-memory export. The file export does not change it.
	 */
	int tuId;
	/**
	 * The body element of the loaded TMX document, which createTuNode appends to. addNewTranslations()
	 * takes it from the root.
	 */
	Element bodyElem;
	/**
	 * Used only by addNewTranslations() as the fallback when a file element has no
	 * target-language.
	 */
	String trglan;
	
	// ------------------------------------------------------------------------
	/**
	 * Constructor.
	 * @param file      xml file to set this document with 
	 * @exception EMXException
	 */
	public TmxDocumentImpl(File file) throws EMXException {
		super(file);
		xliffDoc = null;
		tuId = 0;
		// use additional variable bodyElem 
		bodyElem = null;
		trglan = null;
	}

	// ------------------------------------------------------------------------
	/**
	 * Constructor.
	 */
	public TmxDocumentImpl() {
		super();
		
		xliffDoc = null;
		tuId = 0;
		// use additional variable bodyElem 
		bodyElem = null;
		trglan = null;
	}
	
	// ------------------------------------------------------------------------
	public void setTargetLang (String trglang) {
		trglan = trglang;
	}

	// ------------------------------------------------------------------------
	public void setXliffDoc (XliffDocument xliffDoc) {
		this.xliffDoc = xliffDoc;
	}

	// ------------------------------------------------------------------------
	public void addNewTranslations () {
		//explore list of xliff segments (translations)
		//add all relevant segments to current tmx document
		
		Namespace namespace = Namespace.XML_NAMESPACE;
		
		// xliffDoc is used without a null check, so setXliffDoc must come first.
		List fileList = xliffDoc.getFileElementList();
		bodyElem = root.getChild("body");
		int fileCount = fileList.size();
		
		for (int i = 0; i < fileCount; i++) {
		    Element fileElem = (Element)fileList.get(i);
		    String sourceLang = fileElem.getAttributeValue("source-language");
		    if (sourceLang == null || sourceLang.equals("")) 
		    	sourceLang = "en";  
		
		    String targetLang = fileElem.getAttributeValue("target-language");
		    // Fallback order for the target language: the file attribute, then setTargetLang, then
		    // the source language.
		    if (targetLang == null || targetLang.equals(""))
		    	targetLang = trglan; 
		    if (targetLang == null || targetLang.equals(""))
		    	targetLang = sourceLang; //copy from source, if everything fails
		
		    List transUnitList = xliffDoc.getTransUnitElementList(fileElem);
		    int transUnitCount = transUnitList.size();
		    for (int n = 0; n < transUnitCount; n++) {
		    	Element transUnit = (Element)transUnitList.get(n);
		        // this translation is only added, if this is approved translation
		        String approved = transUnit.getAttributeValue("approved");			
		        // A missing or empty approved attribute counts as not approved. Only a
		        // case-insensitive "yes" is exported.
		        if (approved == null || approved.equals("")) 
		        	approved = "no";  

		        if (approved.equalsIgnoreCase("yes")) {
		            // Approved units without a target are skipped. A source child is assumed to be
		            // present.
		            Element target = transUnit.getChild("target");
		            if (target != null) {
		                // first create the segment in this document,
		                // then properly add the segment pair
		                Element source = transUnit.getChild("source");
	            		// first get the correct source language
		                String lang = source.getAttributeValue("lang", namespace);
		                // xml:lang wins over a plain lang attribute, and the file-level language
		                // comes last.
		                if (lang == null) lang = source.getAttributeValue("lang");
		                if (lang == null) lang = sourceLang;
		                
		                // Pre-increment makes tuids start at 1, so tuId also equals the number of
		                // tu elements added.
		                Element tuNode = createTuNode(++tuId);
		                addSegment (tuNode, lang, source.getContent());
		                // now again a few steps for the the target
	                	lang = target.getAttributeValue("lang", namespace);
	                	if (lang == null) lang = target.getAttributeValue("lang");
	                	if (lang == null) lang = targetLang;
		                addSegment (tuNode, lang, target.getContent());
		            }
		        }
		    }
		}
	}

	/**
	 * Builds a TMX timestamp of the form YYYYMMDDThhmmssZ. The fields come from the default time
	 * zone's calendar, and the Z is appended as literal text.
	 */
	private String retTMXDate() {
    	String date;
    	Calendar calendar = Calendar.getInstance(Locale.US); 
		String sec = (calendar.get(Calendar.SECOND) < 10)?"0":""; 
		sec = sec + calendar.get(Calendar.SECOND);
		
		String min = (calendar.get(Calendar.MINUTE) < 10)?"0":"";
		min = min + calendar.get(Calendar.MINUTE);
		String hour = (calendar.get(Calendar.HOUR_OF_DAY) < 10)?"0":"";
		hour = hour + calendar.get(Calendar.HOUR_OF_DAY);
		String mday = (calendar.get(Calendar.DAY_OF_MONTH) < 10)?"0":"";
		mday = mday + calendar.get(Calendar.DAY_OF_MONTH);
		// Calendar.MONTH is zero-based: index 8 pads to "09" after the +1, and index 9 gives "10"
		// with no padding.
		String mon = (calendar.get(Calendar.MONTH) <9)?"0":"";
		mon = mon + (calendar.get(Calendar.MONTH)+1); 
		String longyear = ""+calendar.get(Calendar.YEAR); 
		
		date = longyear + mon + mday + "T" + hour + min + sec + "Z";
		return date;
	}
	//-----------------------------------------------------------------------
    public int addNewTranslations (String tmxfile) throws EMXException 
    {
		int number = 0;
		boolean tmxCreated = false;
		// One timestamp is taken up front and reused for the header and every tu.
		String retdate = retTMXDate();
		Writer write = null;
    	
		//explore list of xliff segments (translations)
		//add all relevant segments to the tmx file
		// language is an attribute of the XML namespace
		Namespace namespace = Namespace.XML_NAMESPACE;
		
		List fileList = xliffDoc.getFileElementList();
		Iterator fileit = fileList.iterator();
		while (fileit.hasNext()) {
		    Element fileElem = (Element)fileit.next(); 
		    String sourceLang = fileElem.getAttributeValue("source-language");
		    if (sourceLang == null || sourceLang.equals("")) 
		    	sourceLang = "en";  
		
		    String targetLang = fileElem.getAttributeValue("target-language");
		    // Unlike the in-memory variant, the setTargetLang value is not consulted here.
		    if (targetLang == null || targetLang.equals(""))
		    	targetLang = sourceLang; //copy from source, if everything fails
		
			List transUnitList = xliffDoc.getNewTranslations(fileElem);
		    
			// The file is opened on the first non-empty unit list, so nothing is created when
			// there is nothing to export. It is still created if that list holds no approved
			// units. The header srclang comes from the file element that triggered creation.
			if (!tmxCreated && transUnitList.size() > 0) {
				tmxCreated = true;
				LogPrint.println("Open output tmx file", tmxfile);
			    try {
					write = new OutputStreamWriter (new FileOutputStream(tmxfile), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					// The second argument follows the placeholder/value pair convention of
					// ErrorDocument.getErrorMessageforCode.
					throw new EMXException("1810", new String[] {"__ENCODING__", "UTF-8"}, e);
				} catch (FileNotFoundException e) {
					throw new EMXException("1110", new String[] {"__FILE__", tmxfile}, e);
				}
				// write the tmx header based on the data of this xliffdocument
				try {
					// The declaration must match the UTF-8 writer opened above.
					write.write("<?xml version=\"1.0\"  encoding=\"UTF-8\" ?>\n");
					write.write("<tmx version=\"1.4\">\n");
				    write.write("<header\n");
				    write.write("\t creationtool=\"Araya TMX Export Tool\"\n");
				    write.write("\t creationtoolversion=\"Version v1.0\"\n");
				    write.write("\t segtype=\"sentence\"\n");
				    write.write("\t o-tmf=\"Araya\"\n");
				    write.write("\t adminlang=\"EN-US\"\n");
				    write.write("\t srclang=\"" + sourceLang + "\"\n");
				    write.write("\t datatype=\"xliff\"\n");
				    write.write("\t creationdate=\"" + retdate + "\"\n");
				    write.write("\t creationid=\"araya_xliff\"\n");
				    write.write(">\n");
				    write.write("</header>\n");
				    write.write("<body>\n");		
				} catch (IOException e) {
					throw new EMXException("1220", new String[] {"__FILE__", tmxfile}, e);
				}
			}
		    
			Iterator transit = transUnitList.iterator();
			while (transit.hasNext()) {
				Element transUnit = (Element)transit.next();
		        // this translation is only added, if this is approved translation
		        String approved = transUnit.getAttributeValue("approved");			
		        if (approved == null || approved.equals("")) 
		        	approved = "no";  

		        if (approved.equalsIgnoreCase("yes")) {
		    		Element target = transUnit.getChild("target");
		            if (target != null) {
		                // Counts approved units that have a target. This is the method's return
		                // value.
		                number++;
		                Element source = transUnit.getChild("source");
		                
					    // write this segment in the text file directly to tmx
					    try {
		            		// first get the correct source language
			                String lang = source.getAttributeValue("lang", namespace);
			                if (lang == null) lang = source.getAttributeValue("lang");
			                if (lang == null) lang = sourceLang;
			                
			                // Tu elements written to the file carry a creationdate but no tuid.
			                write.write("\t<tu creationdate=\"" + retdate + "\">\n");
						    write.write("\t\t<tuv xml:lang=\"" + lang + "\">");
						    String segmentfull = gettmxsegment(source.getContent());
						    write.write(segmentfull + "</tuv>\n");
						    // now we repeat - process the target
		                	lang = target.getAttributeValue("lang", namespace);
		                	if (lang == null) lang = target.getAttributeValue("lang");
		                	if (lang == null) lang = targetLang;
						    write.write("\t\t<tuv xml:lang=\"" + lang + "\">");
						    segmentfull = gettmxsegment(target.getContent());
						    write.write(segmentfull + "</tuv>\n");
						    write.write("\t</tu>\n");
					    } catch (IOException e) {
					    	throw new EMXException("1220", new String[] {"__FILE__", tmxfile}, e);
					    }
		            }
		        }
		    }
		}
		// The writer is null unless a file was opened, so the footer and close only happen in that
		// case.
		if (tmxCreated) {
		    try {
		    	write.write("</body>\n");
		    	write.write("</tmx>\n");
		    	LogPrint.println("Close output tmx file", tmxfile);
		    	write.close();
		    } catch (IOException e) {
		    	throw new EMXException("1220", new String[] {"__FILE__", tmxfile}, e);
		    } 
		}

		return number;
	}
	
	// ------------------------------------------------------------------------
	public Document getDocument() {
		return null;
	}

	// ------------------------------------------------------------------------			    
	public int getNumberOfNewSegments () {
		// Counts only units added by addNewTranslations(). The file variant returns its own count
		// instead.
		return tuId;
	}

	//------------------------------------------------------------------------
	/**
	 * Forms the tuid attribute from the number passed as a method 
	 * parameter. This attribute is added to the tu element.
	 * @param elem  Element to add the attribute to. 
	 * @param id   Id number.
	 */
	private void addTuIdAttr (Element elem, int id) {
		String strID = Integer.toString(id);
		elem.setAttribute("tuid", strID); 
	}
			    
	//------------------------------------------------------------------------
	/**
	 * Creates tu element and adds it to the body - only the tu element is
	 * created, no child is initialized
	 * @param tuId Id number of the tu element
	 * @return org.jdom.Element object  
	 */
	private Element createTuNode (int tuId) {
	    Element tuElem = new Element("tu");
	    addTuIdAttr(tuElem, tuId);
		// Appended in call order, so tu order follows the xliff file and unit order.
		bodyElem.addContent(tuElem);
	   	return tuElem;
	}
	
	//------------------------------------------------------------------------
	/**
	 * Converts the xliff segment content to a TMX seg element string
	 */
	private String gettmxsegment (List segList) {
		// This seg element is never attached to the document. It exists only to be serialized.
		Element segElem = new Element("seg");
		
		Iterator it = segList.iterator();
		while (it.hasNext()) {
			Object obj = it.next();
			// Only ph, it, bpt and ept are mapped, and any other inline element is dropped with
			// its content. Text nodes, including CDATA since it extends Text, are copied. Comments
			// and processing instructions are skipped.
			if (obj instanceof Element) {
				String elemName = ((Element)obj).getName();
				// collect the element and attributes
				if (elemName.equals("ph")) {
					String ctype = ((Element)obj).getAttributeValue("ctype");
					Element phElem = new Element("ph");
					// The xliff ctype becomes the TMX type attribute. The ph content is not
					// carried over.
					if (ctype != null) phElem.setAttribute("type", ctype);
					segElem.addContent(phElem);
					continue;
				} else if (elemName.equals("it")) {
					String pos = ((Element)obj).getAttributeValue("pos");
					String ctype = ((Element)obj).getAttributeValue("ctype");
					Element itElem = new Element("it");
					// Only pos "open" maps to "begin", and any other value becomes "end". A
					// missing pos throws.
					itElem.setAttribute("pos", pos.equals("open")?"begin":"end");
					itElem.setAttribute("type", ctype);
					segElem.addContent(itElem);
					continue;
				} else if (elemName.equals("bpt")) {
					String text = ((Element)obj).getText();
					String ctype = ((Element)obj).getAttributeValue("ctype");
					String id = ((Element)obj).getAttributeValue("id");
					Element bptElem = new Element("bpt");
					// The xliff id becomes TMX i, which pairs each bpt with its ept.
					bptElem.setAttribute("i", id);
					bptElem.setAttribute("type", ctype);
					// Only the direct text of the xliff element is copied. Nested elements inside
					// it are lost.
					bptElem.addContent(text);
					segElem.addContent(bptElem);
					continue;
				} else if (elemName.equals("ept")) {
					String text = ((Element)obj).getText();
					String id = ((Element)obj).getAttributeValue("id");
					Element eptElem = new Element("ept");
					eptElem.setAttribute("i", id);
					eptElem.addContent(text);
					segElem.addContent(eptElem);
					continue;
				}
			} else if (obj instanceof Text) {
				segElem.addContent(((Text)obj).getText());
				continue;
			}
		}
			
		String str = DOMUtil.node2string(segElem);
		segElem = null;
		return str;
	}
	
	//------------------------------------------------------------------------
	/**
	 * Adds the segment contents for the tuv element of inserted translation unit
	 * Needs to distinguish between the various XML tags
	 * @param tuNode TU element to add the tuv and corresponding segment and 
	 *     	inline tags elements to
	 * @param lang Language of the tuv element
	 * @param segList List of string and element objects
	 */
	private void addSegment (Element tuNode, String lang, List segList) {
		Element tuvElem = new Element("tuv");
	    tuvElem.setAttribute("lang", lang, Namespace.XML_NAMESPACE);
		// The mapping below mirrors gettmxsegment. Change both together, or the in-memory and file
		// exports will differ.
		tuNode.addContent(tuvElem);
		
		Element segElem = new Element("seg");
		tuvElem.addContent(segElem);
		Iterator it = segList.iterator();
		while (it.hasNext()) {
			Object obj = it.next();
			if (obj instanceof Element) {
				String elemName = ((Element)obj).getName();
				if (elemName.equals("ph")) {
					String ctype = ((Element)obj).getAttributeValue("ctype");
					Element phElem = new Element("ph");
					if (ctype != null) phElem.setAttribute("type", ctype);
					segElem.addContent(phElem);
					continue;
				} else if (elemName.equals("it")) {
					String pos = ((Element)obj).getAttributeValue("pos");
					String ctype = ((Element)obj).getAttributeValue("ctype");
					Element itElem = new Element("it");
					itElem.setAttribute("pos", pos.equals("open")?"begin":"end");
					itElem.setAttribute("type", ctype);
					segElem.addContent(itElem);
					continue;
				} else if (elemName.equals("bpt")) {
					String text = ((Element)obj).getText();
					String ctype = ((Element)obj).getAttributeValue("ctype");
					String id = ((Element)obj).getAttributeValue("id");
					Element bptElem = new Element("bpt");
					bptElem.setAttribute("i", id);
					bptElem.setAttribute("type", ctype);
					bptElem.addContent(text);
					segElem.addContent(bptElem);
					continue;
				} else if (elemName.equals("ept")) {
					String text = ((Element)obj).getText();
					String id = ((Element)obj).getAttributeValue("id");
					Element eptElem = new Element("ept");
					eptElem.setAttribute("i", id);
					eptElem.addContent(text);
					segElem.addContent(eptElem);
				}
			} else if (obj instanceof Text) {
				segElem.addContent(((Text)obj).getText());
				continue;
			}
		}
	}

	// ------------------------------------------------------------------------
	
	public List getTuList () {
		return DOMUtil.getDeepChildren(root, new String[] {"body"}, "tu");
	}
	
	// ------------------------------------------------------------------------
	public List getTuvList() {
		return DOMUtil.getElementsListByName(root, "tuv");
	}
	// ------------------------------------------------------------------------
	public List getSegList() {
		return DOMUtil.getElementsListByName(root, "seg");
		
	}
	//---------------------------------------------
	// TODO no error messages no warnings!!!
	public String[] getTMXAttributes() {
				// order attributes fields for getting all
		// 1. tmxfilename 
		// 2. dbname
		// 3. domain
		// 4. documentid
		// 5. attributes
		// 6. ARAYA::DocFile
		String [] retArray = new String[6];
		List props = DOMUtil.getElementsListByName(root, "prop");
		LogPrint.println("getTMXAttributes");
		Iterator it = props.iterator();
		// Slots start as "", so a prop type that is absent yields an empty string rather than
		// null.
		for (int i=0; i<retArray.length; i++) {retArray[i] = "";}
		while (it.hasNext()) {
			Object obj = it.next();
			if (obj instanceof Element) {
				Element el = (Element) obj;
				String elemName = ((Element)obj).getName();
				// Every prop must carry a type attribute, because equals is called on it directly.
				String attrvalue = el.getAttributeValue("type");
				String content = el.getText();
				// A repeated type keeps the last value in document order. Any other type is only
				// logged.
				if (attrvalue.equals("tmxfilename")) {retArray[0] = content;}
				if (attrvalue.equals("dbname")) {retArray[1] = content;}
				if (attrvalue.equals("domain")) {retArray[2] = content;}
				if (attrvalue.equals("documentid")) {retArray[3] = content;}
				if (attrvalue.equals("attributes")) {retArray[4] = content;}
				if (attrvalue.equals("ARAYA::DocFile")) {
						retArray[5] = content;
				}
				LogPrint.println("Attribute "+elemName+" / " + attrvalue+ " / " 
						+ content);
			}
		}
		return retArray;
	}

}
