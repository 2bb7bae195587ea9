package com.fentanix.eaglememex.rtf2xliff;

import com.fentanix.eaglememex.doc.XliffDocument;
import com.fentanix.eaglememex.mapping.MapRtf2Xliff;
import com.fentanix.eaglememex.util.DOMUtil;
import com.fentanix.eaglememex.util.EMXException;
import com.fentanix.eaglememex.util.LogPrint;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.Text;

/**
 * Creates a new file with the original document and translation contained in the XLIFF document.
 * Fills the RTF skeleton with the translation.
 */

public class RtfPost
{
    private XliffDocument doc = null;
    private MapRtf2Xliff mapping = null;
    private String outFileName = null;
    /**
     * alt-trans targets are used only at or above this quality.
     */
    private int matchQuality = 100;                 // TgtMatchQuality for TM
    private String lang = null;

    private StringBuffer sklBuffer = null;

    private int phIndex = 0; //  position in the <ph> group inside skl group
    private int phLength = 0; //  length of the <ph> group inside skl group
    private StringBuffer outBuffer = new StringBuffer(); 

	private String encoding = "Cp1252";
    /** Inside skl <ph> group */
    private String[] phList = null;
    private String format = "";

  
    private String sklFileName = null;
    
    /**
     * 57344 is U+E000, the first private-use code point. This private-use char stands for a
     * backslash that is written raw, unescaped.
     */
    private static final int E0_BACKSLASH = (57344 + '\\');



    public RtfPost(XliffDocument doc,
                        String iniFileName,
                        String outFileName,
                        String encoding,
                        int matchQuality,
                        String sklFileName) throws EMXException
    {
        this.doc = doc;
        this.outFileName = outFileName;
        this.matchQuality = matchQuality;

        // The iniFileName argument is replaced by the document's own. With none, text is written
        // without mapChars2Entity.
        iniFileName = doc.getInitFileName();
        LogPrint.println("Initialize File",iniFileName);

        if (!encoding.equals("")) this.encoding = encoding;
        
        if (iniFileName != null) mapping = 
            new com.fentanix.eaglememex.mapping.MapRtf2Xliff(iniFileName, false);
        
        this.sklFileName = sklFileName;
    }

    private StringBuffer getSkl(Element fileNode) throws EMXException
    {
        StringBuffer buffer = doc.getSkl(fileNode,sklFileName);

        return buffer;
    }

    private void sklEndProcess()
    {
       if (sklBuffer.length()>0) {
           String restSkl = sklBuffer.toString();
           // Every "&#2;", any single char, "&#3;" marker left in the skeleton is dropped.
           restSkl = restSkl.replaceAll("&#2;.&#3;","");        
           outBuffer.append(restSkl);
       }
    }
    
    /** Retrieves the tag encoded in the <ph> tags */
    private String getPhTag(int index)
    {
        // Element 0 of phList is the text before the first "&#29;" and is never returned, so ph
        // number n takes element n+1. Past the end gives null and nothing is written.
        if (index + 1 < phLength) {
            return phList[index + 1];
        } else {
            return null;
        }
    }

    /** Creates the array from &#29; tags in the skl <ph> group */
    private void loadPhList(String tags)
    {
        // split drops trailing empty pieces, so phLength stops at the last non-empty one.
        phList = tags.split("&#29;");
        phLength = phList.length;
    }

    /** Fills output buffer with the skl data in front of the next paragraph
     * and loads the ph tags of that paragraph
     */
    private void processSklParagraph(int xIndex)
    {
        // Skeleton before the x marker is copied out with "&#2;o&#3;" markers removed.
        if (xIndex > 0)
        {
        String outSide = sklBuffer.substring(0, xIndex);
        outSide = outSide.replaceAll("&#2;o&#3;","");
        outBuffer.append(outSide);
        sklBuffer = sklBuffer.delete(0, xIndex); // process inside <x></x>
        }
        // From the x marker to the t marker is copied out without the x marker.
        int tIndex = sklBuffer.indexOf("&#2;t&#3;"); // <x><ph></ph>
                                                  // <ph></ph></x>
        String x = sklBuffer.substring(0,tIndex); // process inside <t> tags
        x = x.replaceAll("&#2;x&#3;","");
        outBuffer.append(x);
        sklBuffer = sklBuffer.delete(0, tIndex);
        
        // Searching from 1 skips the t marker at position 0. Everything up to the next "&#2;" is
        // this paragraph's ph list.
        int index = sklBuffer.indexOf("&#2;",1);
        String t = sklBuffer.substring(0,index); // process inside <x><ph>
        t = t.replaceAll("&#2;t&#3;",""); 
        loadPhList(t);
        sklBuffer = sklBuffer.delete(0, index);
    }

    /** Looks for the corresponding <x> tag in the skeleton */
    private void handleParagraph(String id) throws EMXException
    {
        // ph numbering restarts at zero for each paragraph.
        phList = null;
        phIndex = 0;
        phLength = 0;

        int xIndex = sklBuffer.indexOf("&#2;x&#3;"); // next <x></x> tags

        // skel tag is OK check for <ph> tags inside
        if (xIndex >= 0)
        {
            processSklParagraph(xIndex);
        } else {
            // No x marker left means the XLIFF has more paragraphs than the skeleton.
            throw new EMXException("2010", new String[] { "__ID__", id });
        }
    }

    /** Moves on to the skeleton paragraph of the given <x> node
     * @param xNode
     * @throws EMXException
     */
    private void resolveXParagraph(Element xNode) throws EMXException
    {
        String ctype;
        ctype = xNode.getAttributeValue("ctype");
 
        String id = xNode.getAttributeValue("id");

        handleParagraph(id);
    }

    /**
     * With bNewParagraph the next skeleton paragraph is entered first. Inside, x elements also
     * enter the next paragraph, and ph elements take the paragraph's ph entries in order.
     */
    private void sklProcess(String paraID,List nodeList,Element mrkAtBegining, Element mrkAtTrailing, boolean bNewParagraph) throws EMXException
    {   
        if (bNewParagraph) handleParagraph(paraID);
        // Add skl information for this part of the paragraph
        nodeList = doc.mergeMarkNode(mrkAtBegining,mrkAtTrailing,nodeList);
        int count = nodeList.size();      
        for (int i = 0; i < count;i++)
        {
            Object node = nodeList.get(i);
            
            if (node instanceof Element)
            {
                Element elem = (Element) node;
                String nodeName = elem.getName();

                if (nodeName.equals("x"))
                {
                    // NOTE: Do not add output to buffer
                    // Added inside resolveXParagraph
                    resolveXParagraph(elem);
                }
                else if (nodeName.equals("ph"))
                {
                    String text;
                    if ((text = getPhTag(phIndex++)) != null) outBuffer.append(text);
                }
                else if (nodeName.equals("it"))
                {
                 System.out.println("There should not be it");
                }
                else if (nodeName.equals("bpt"))
                {
                 System.out.println("There should not be bpt");
                }
                else if (nodeName.equals("ept"))
                {
                 System.out.println("There should not be ept");
                }
               

            } else if (node instanceof Text)
            {
                // map Ctrl-chars to NCRs
                String text = ((Text) node).getText();
				if (mapping != null) text = mapping.mapChars2Entity(text);

				// write non-ASCII characters as RTF unicode escapes
				int len = text.length();
				for (int z = 0; z < len; z++) 
				{
					char chr = text.charAt(z);
					int ch = (int) chr;

					// private-use backslash is written as a plain backslash
					if (ch == E0_BACKSLASH)
					{
						// This char skips the escaping below, so it reaches the output as an RTF
						// control backslash.
						chr = '\\';
					}
					else if (ch > 127)
					{
						if (ch > 32767) ch -= 65535 + 1;

						int countIgnore = 0;
					
						try
						{
							byte[] bytes = (Character.toString(chr)).getBytes(encoding);
							countIgnore = bytes.length;
						}
						catch(UnsupportedEncodingException exc)
						{
							// no \\uc prefix then
						}
					
						if (countIgnore > 0) outBuffer.append("\\uc"+countIgnore);

						outBuffer.append("\\u");
						outBuffer.append(Integer.toString(ch)+" ");
					}
					else if ((char) ch == '\\' || (char) ch == '{' || (char) ch == '}')
					{
						outBuffer.append('\\');
					}
					outBuffer.append(chr);
				}
            }
        }
    }

    private Element getUsedTarget(List targetList)
    {
        Element target = null;
        boolean bFound = false;

        int len = targetList.size();
        for (int i = 0; i < len;i++)
        {
            target = (Element) targetList.get(i);
            Element parent = target.getParentElement();
            String nodeName = parent.getName();
            if (nodeName.equals("trans-unit"))
            {
                bFound = true;
                break;
            }
            String state = target.getAttributeValue("state");
            if (state.equals("apply"))
            {
                bFound = true;
                break;
            }
        }
        if (!bFound) target = (Element) targetList.get(0);
        return target;
    }

    private void writeOutBuffer2File(String outFileName) throws EMXException
    {
        try
        {
			LogPrint.println("Creating Back Conversion file",outFileName);
            OutputStream os = new FileOutputStream(outFileName);
            OutputStreamWriter writer = new OutputStreamWriter(os, encoding);
            writer.write(outBuffer.toString());
            writer.close();
            os.close();
        }
        catch(UnsupportedEncodingException exc1)
        {
            throw new EMXException("1810", new String[] { "__ENCODING__", encoding },exc1);
        }
        catch(IOException ex)
        {
            throw new EMXException("1220", new String[] { "__FILE__", outFileName },ex);
        }

    }

    /**
     * Returns the first alt-trans target whose xml:lang attribute
     * matches the current target language, or null.
     */
    private Element getAltTran(Element transUnit)
    {
        Namespace namespace = Namespace.XML_NAMESPACE;
        List altTrans = transUnit.getChildren("alt-trans");
        Iterator it = altTrans.iterator();
        Element target = null;
        while (it.hasNext())
        {
            Element altTran = (Element) it.next();
            
            target = altTran.getChild("target");
            if (target == null) continue;
            
            String langValue = target.getAttributeValue("lang", namespace);
            if (langValue != null && langValue.equals(lang))
            break; 
            
            // A target in the wrong language is dropped, so a full pass without a match returns
            // null.
            target = null;
        }
        return target;
        
    }
    
    protected void process(String outFileFromCmd,String lang) throws EMXException
    {
        this.lang = lang;
        Namespace namespace = Namespace.XML_NAMESPACE;
        
        List fileList = doc.getFileElementList();
        int fileCount = fileList.size();
        for (int i = 0; i < fileCount;i++)
        {
            // Both buffers are reset per file element, so one instance serves several languages.
            outBuffer.setLength(0);
            Element fileElem = (Element) fileList.get(i);

            // A given output name overrides the original attribute. With several file elements,
            // each overwrites the same file.
            if (outFileFromCmd == null)
                 outFileName = fileElem.getAttributeValue("original");
            else
                 outFileName = outFileFromCmd;
            
            String targetLang = fileElem.getAttributeValue("target-language"); 
            if (targetLang == null) targetLang = ""; 
            
            LogPrint.println("Starting Process Back Conversion");
            sklBuffer = getSkl(fileElem);

            // loop through trans-units
            List transUnitList = doc.getTransUnitElementList(fileElem);
            
  
            // match type of the last alt-trans target used
            int matchType = 0;
            
            int transUnitCount = transUnitList.size();
            for (int n = 0; n < transUnitCount; n++)
            {
                Element transUnit = (Element) transUnitList.get(n);
                String transUnitId = transUnit.getAttributeValue("id");

                boolean isAlpha = true;

                // Numeric ids start a new skeleton paragraph. An id that Integer.parseInt rejects,
                // null included, continues the current one.
                try {
                    int x = Integer.parseInt(transUnitId);
                    isAlpha = false;
                } catch (Exception ex) {
                    isAlpha = true;
                }

                Element source = transUnit.getChild("source");

                Element target = null;

                // search for approved trans-unit
                String approved = transUnit.getAttributeValue("approved");
                // test whether approved was noted
                if (approved == null || approved.equals("")) approved = "no";
                
                // first test trans-unit for desired target-language
                target = transUnit.getChild("target");
                
                // The unit's own target counts only with non-blank text and an xml:lang equal to
                // lang, or with no xml:lang when lang equals the file's target-language.
                if (target != null)
                {
                	if (target.getTextNormalize().equals(""))  
                		target = null;
                	else {
	                    String trglan  = target.getAttributeValue("lang", namespace);
	                    // only use transunits with correspondent target language
	                    if (trglan != null && !trglan.equals(lang))
	                    {
	                        target = null;
	                    }
	                    else if ((trglan == null || trglan.equals("")) && !lang.equals(targetLang)) target = null;
             	}
                
                }
                
                // leading and trailing <mrk> nodes of the source
                Object mrkAtBegining =  DOMUtil.getFirstChild(source);
                
                // A trailing mrk must be a different node from the leading one, so a source
                // holding a single mrk passes it only once.
                if (mrkAtBegining == null || !(mrkAtBegining instanceof Element) ||
                     !((Element) mrkAtBegining).getName().equals("mrk")) mrkAtBegining = null;
               
                Object mrkAtTrailing = DOMUtil.getLastChild(source);
                if (mrkAtTrailing != mrkAtBegining && mrkAtTrailing != null && (mrkAtTrailing instanceof Element) &&
                      ((Element) mrkAtTrailing).getName().equals("mrk"))
                {          
                     
                } else
                   mrkAtTrailing = null; 
                     
               	
                // target entry of the trans-unit is used
                if (target != null)
                {
                    sklProcess(transUnitId,doc.synchronizeTags(source.getContent(), target.getContent()),
                                        (Element) mrkAtBegining,(Element) mrkAtTrailing,!isAlpha);
                    continue;
                }                

                // otherwise look for a matching alt-trans target
                Element altTarget = getAltTran(transUnit);
                        
                // previous alt-trans match had match type 1
                if (matchType == 1)
                {
                    sklProcess(transUnitId,doc.filterInlineTags(source.getContent()),
                                        (Element) mrkAtBegining,(Element) mrkAtTrailing,!isAlpha);
                    matchType = 0;
                    continue;
                }
                // use the alt-trans target if its match quality is high enough
                else if (altTarget != null)
                {
                    target = altTarget;
                    // Below the threshold the alt-trans is ignored and the source text is written.
                    if (doc.getMatchQuality(target) >= matchQuality)
                    {
                        matchType = doc.getMatchType(target);
                        // merge p- or mrk-nodes
                            sklProcess(transUnitId,doc.synchronizeTags(source.getContent(), target.getContent()),
                                        (Element) mrkAtBegining,(Element) mrkAtTrailing,!isAlpha);
                            continue;
                        }
                }

                // no match or match has to be changed manually so take the source text
                // merge possible mrk-nodes
                sklProcess(transUnitId,source.getContent(), (Element) mrkAtBegining,
                        (Element) mrkAtTrailing,!isAlpha);
            }
            sklEndProcess();
            writeOutBuffer2File(outFileName);
        }
    }
}
