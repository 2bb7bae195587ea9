package com.fentanix.eaglememex.sgml2xliff;

import com.fentanix.eaglememex.doc.XliffDocument;
import com.fentanix.eaglememex.mapping.MapSgml2Xliff;
import com.fentanix.eaglememex.util.Attributes;
import com.fentanix.eaglememex.util.EMXException;
import com.fentanix.eaglememex.util.EMXProperties;
import com.fentanix.eaglememex.util.LogPrint;
import com.fentanix.eaglememex.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.jdom.Element;
import org.jdom.EntityRef;
import org.jdom.Text;

/**
 * FilterHandler is the class that provides a set of method to handle the 
 * conversions. The methods are expected to be used by its superclass. The
 * class writes the SkeletonFile. It also constructs portions of an XLIFF file
 * in a XliffDocument object, that later can be saved as a XLIFF file.
 * This class is still not very clear and some work may be needed to make it
 * nicer.
 *
 * @see com.fentanix.eaglememex.doc.XliffDocument
 * @see com.fentanix.eaglememex.mapping.MapSgml2Xliff
 */

class FilterHandler {
  private XliffDocument doc = null;
  private String srcFileName = null;
  private List nodeBuffer = new Vector();
  private Vector dataBuffer = new Vector();
  private Vector attrBuffer = new Vector();
  private StringBuffer removeNodeBuffer = new StringBuffer();
  private boolean paragraphOpen = false;
  private boolean textOpen = false;
  private int start_text = -1;
  private int end_text = -1;
  private MapSgml2Xliff mapping = null;
  private String srcLanguage = null;
  
  class DataType {
    String data;
    int type;

    public DataType(String data, int type) {
      this.data = data;
      this.type = type;
    }
  }
  
  // constants
  private static final int pb = 0;
  private static final int ph = 1;
  private static final int pt = 2;
  private static final int doct = 3;
  private static final int comm = 4;
  private static final int java_script = 5;
  private static final int txt = 6;
  private static final int white_space = 7;
  private static final int ph_rmn = 8; // placeholder remove node
  private int state;
  private static final int state_normal = 1;
  private static final int state_remove_node = 2;
  private int pbId;
  private int phId;
  private int pbLevel;
  
  protected static final String SKL_OPEN = "&#2;";
  
  protected static final String SKL_CLOSE = "&#3;";
  
  protected static final String SKL_SEPARATOR = "&#29;";
  
  protected static final String SKL_MARKER = "&#26;";
  
  protected static final String OUTSIDE_OPEN = SKL_OPEN + "o" + SKL_CLOSE;
  
  protected static final String PARAGRAPH_OPEN = SKL_OPEN + "x" + SKL_CLOSE;
  
  protected static final String TEXT_OPEN = SKL_OPEN + "t" + SKL_CLOSE;
  
  protected static final String NOTRANSLATESTART = "?nottotranslatestart?";

  protected static final String NOTRANSLATEEND = "?nottotranslateend?";
  
  private boolean bNottotranslate = false;
  
  private Element sourceElem;
  
  private Element fileElem;
  
  private StringBuffer sklBuffer = new StringBuffer();
  
  // variable added for XML2XLIFF
  private String format = "";
  
  private boolean isHtml = false;
  private boolean isXml = false;
  
  private String initFileName = null;
  
  private String boundaries = "";
  
  private boolean needSkl =false;
 
  private String sklFileName = null;
  
  private String encoding = "";
  
  /**
   * The constructor initializes the FilterHandler by providing the information
   * that it needs to know to perform the following conversions.
   *
   * @param initFileName the initialization file name is one of the inputs to
   * the DTDTools
   * @param doc the end document that is being populated
   * @exception EMXException parse the mapping file 
   */
  public FilterHandler(String initFileName, XliffDocument doc,String format,
		  			   boolean needSkl, String skeletonFileName )
  												throws EMXException {
    mapping = new MapSgml2Xliff(initFileName, true);
    this.doc = doc;
    isHtml = format.equals("html");
    isXml = format.equals("xml") || format.equals("doctrans");
    this.format=format;
    this.initFileName = initFileName;
    //needs for XML2XLIFF
    this.needSkl = needSkl;
    this.sklFileName = skeletonFileName;
    
  }
  
  /**
   * This constructor allows the use of a default encoding. Used for the 
   * command line to override the one encoding in the file.
   *
   * @param initFileName the initialization file name is one of the inputs to 
   * the DTDTools
   * @param doc the end document that is being populated
   * @param encoding the encoding defined on the command line
   * @exception EMXException parse the mapping file
   */
   public FilterHandler(String initFileName, XliffDocument doc,String format,
		  			   boolean needSkl, String skeletonFileName, String encoding )
																	throws EMXException {
    mapping = new MapSgml2Xliff(initFileName, true);
    this.doc = doc;
    isHtml = format.equals("html");
    isXml = format.equals("xml") || format.equals("doctrans");
    this.format=format;
    this.initFileName = initFileName;
    //needs for XML2XLIFF
    this.needSkl = needSkl;
    this.sklFileName = skeletonFileName;
    this.encoding = encoding;
   }

  /**
   * Set the XliffDocument
   *
   * @param doc the end document that is being populated
   */
  private void setXliffDoc(XliffDocument doc){
    this.doc=doc;
  }
  

  
  /**
   * This method allows overriding the encoding defined in the file.
   *
   * @param encoding the encoding defined on the command line
   */
  public void setEncoding(String encoding) {
    this.encoding = encoding;
  }
  
  
  
  /**
   * Set the name of the source file. This will be used to create the file name 
   * field in the XLIFF file
   *
   * @param fileName the source file name that will be used
   * to generate an original data.
   */
  protected void setSrcFileName(String fileName){
    this.srcFileName=fileName;
  }
  
 /**
   * Set the language of the source file. This will be used to create the source
   * language in the XLIFF file
   *
   * @param srcLan the language of the source file
   */
 protected void setSrcLanguage(String srcLan){
   this.srcLanguage=srcLan;
 }
 
 /**
   * Determine if a string has only whitespace (spaces,tabs,newlines,nbsp)
   *
   * @param str The string to test
   * @return <code>true</code> if the string is all whitespace, 
   * <code>false<code> otherwise
   */
  private boolean isWhiteSpace(String str) {
    char[] chars = str.toCharArray();
    for(int i=0;i<chars.length;i++) {
      if(chars[i]!='\n' && chars[i]!='\r' && chars[i]!='\t' && chars[i]!=' '
        && chars[i]!=(char)160) {
        return false;
      }
    }
    return true;
  }  
  
  /**
   * To process regular text data. It is sent here by the specific filter
   * class eac may have unique logic to detect the start an end of text.
   * This method verifies if the textData is WhiteSpace or translatable text.
   *
   * @param chars textData to be processed as 
   * PCDATA by the calling entity. 
   */
  protected void characters(String chars) {
    // Control characters are removed before the whitespace test and before the text node is built.
    chars=StringUtil.removeControlChar(chars);
    Text textNode = new Text(chars);
    processNode(textNode,
	    StringUtil.isUntranslatedText(chars) ? white_space : txt, false, chars);
  }
  
  /**
   * End of the Document processing. This will be the last event captured
   * by the DTDTools, this method allows the class to clean and tie the
   * document opened @see startDocument().
   *
   * @exception EMXException something happened during FilterHandler
   * processing events.
   */
  protected void endDocument()throws EMXException {
    // Close the last paragraph in the buffer first
    processParagraph();
    if (needSkl && sklBuffer.length()>0) {
    		StringBuffer hexSklBuffer = StringUtil.toHexBuffer(sklBuffer.toString());
    		int maxInternal = (EMXProperties.getInstance()).getIntEMXProperty("skl.internal.max.size");
	    // single skl is larger than maximum allowed "internal skl size"
    		if (hexSklBuffer.length() > maxInternal && sklFileName != null && !sklFileName.equals("")) {
    			doc.addExternalSklData(hexSklBuffer.toString(), sklFileName);
	    	}
	    	else {
	    		doc.addInternalSklData(hexSklBuffer.toString());
	    	}
    }
    else {
    	//clear up the skeleton buffer.
    	sklBuffer.setLength(0);
    	// After this, sklBuffer is null, so the handler cannot process another document without
    	// failing.
    	sklBuffer=null;
    }
    LogPrint.println("Found " + pbId + " Paragraph(s)");
    
  }
  

  /**
   * Entity processing. The utility rutines are accessed through the
   * StringUtil() calls
   *
   * @param ent the full entity that was detected by the calling entity 
   */
  protected void entity(String ent) {
    String entName = StringUtil.replaceSubstring(ent, "&", "");
    entName = StringUtil.replaceSubstring(entName, ";", "");
    Object node;
    String entValue = null;
    // Numeric references become a single char; values above 0xFFFF are cut to 16 bits, and a
    // malformed number throws NumberFormatException.
    if(entName.charAt(0)=='#') {
      char entChar;
      if(entName.charAt(1)=='x' || entName.charAt(1)=='X') { // Hex encoding
        entName= entName.substring(2);
        entChar = (char)Integer.parseInt(entName, 16);
      } else { // Decimel encoding
        entName= entName.substring(1);
        entChar = (char)Integer.parseInt(entName);
      }
      node = new Text(Character.toString(entChar));
    } else {
      // The five XML built-in entities stay as entity references so the output remains well
      // formed.
      if(entName.equalsIgnoreCase("gt")
	  || entName.equalsIgnoreCase("lt") 
	  || entName.equalsIgnoreCase("quot") 
	  || entName.equalsIgnoreCase("apos") 
	  || entName.equalsIgnoreCase("amp")) {
	node = new EntityRef(entName);
      } else {
	entValue = mapping.mapEntity2Chars(entName);
	if(entValue!=null) {
	  node = new Text(entValue);
	} else {
	  // Unknown entities are kept as literal text, and they always count as translatable.
	  node = new Text(ent);
	}
      }
    }
    processNode(node, (entValue!=null && 
	   StringUtil.isUntranslatedText(entValue)) ? white_space : txt, false, ent);
  }
  

  /**
   * This filter does not handle processing instructions
   *
   * @param pi processing instruction that may have been provided for this type of element
   */
  protected void processingInstruction(String pi) {}
  
  /**
   * comment is mostly a wrapper to processNode. the comment
   * will be added in the translated output
   * @param comment the comment detected by the calling entity
   */
  protected void comment(String comment) {
    Text comNode = new Text("");
    processNode(comNode, comm, false, comment);
  }
  /**
   * doctype is mostly a wrapper to processNode. This calls is expected
   * to be called from the specific entity that knows about some notation.
   * @param doctype The doctype markup idetified by the calling entity
   */
  protected void doctype(String doctype) {
    Text doctypeNode = new Text("");
    processNode(doctypeNode, doct, false, doctype);
  }
  
  /**
   * script is mostly a wrapper to processNode. This calls is expected
   * to be called from the specific script filter notation. This mechanism 
   * simply allows some post processing of the script either prior or after 
   * the FilterHandler performs any additional alterations. Currently this is 
   * not needed.
   * @param script The script data identified by the script filter
   */
  protected void script(String script) {
    Text scriptNode = new Text("");
    processNode(scriptNode, java_script, false, script);
  }
  
  /**
   * Start the processing of the SgmlSrc file. One of the xliff document 
   * dependency is the <original> node. This mandatory node uses attributes
   * that need to be filled in. The FilterHandler can do this after it
   * knows the name of the file that is being processed.
   * The original node that must be filled in @see XliffDocument
   */
  protected void startDocument(){
    // Counters and state are reset for each document, but the skeleton buffer and boundaries
    // string are not.
    this.reset();
    this.fileElem=doc.creatFileElement(srcLanguage, srcFileName, format);
    String toolName =  (format.equals("html")) ? "HTML2XLIFF" : 
    						(format.equals("sgml")) ? "SGML2XLIFF":"XML2XLIFF";
    toolName+= " version 1.6.8 from 28-07-2003";
    doc.createHeader(fileElem, toolName, null, initFileName, encoding);
    this.sourceElem = doc.createSourceElement(fileElem,srcLanguage);
  }
  
  /**
   * A <x> placeholder could be actually representing content of the 
   * attribute. This routine marks the location in the skeleton 
   *
   * @param data the startTag -element nodet and the attibute location 
   *	has to be marked for putting back the content of the attributes.
   * @param attrVal the value of the attribute for which the content 
   *	has to be put back
   */
  private String markAttrPlace(String data, String attrVal) {
    // The quoted form is tried first, then unquoted values ended by a space or '>'. The first
    // match in the tag wins, so a value that also appears earlier in the tag text may mark the
    // wrong spot.
    int index =  data.indexOf("\"" + attrVal + "\"");
    if (index < 0) {
    	index =  data.indexOf("=" + attrVal + " ");
    }
    if (index < 0) {
    	index =  data.indexOf("=" + attrVal + ">");
    }
    if (index >= 0) {
    	// For the quoted and '=' forms the value starts one character after the match, so the
    	// index is moved past the quote or '='.
    	index++;
    }
    if (index >= 0){
      char chr = data.charAt(index-1);
      if (chr == '"' || chr == '\'' || chr == ' '|| chr == '=') {
     	// The attribute value in the skeleton is replaced by SKL_MARKER, and its text goes to the
     	// source as a separate Text node.
     	data = data.substring(0, index) + SKL_MARKER 
    	     + data.substring(index+attrVal.length());
     }
    }
    return data;
  }
  
  /**
   * Buffers an x placeholder and the text of every non-empty mapped
   * attribute, and marks each attribute value in the tag data.
   *
   * @param data the startTag -element node and the attibute location 
   *	has to be marked for putting back the content of the attributes.
   */
  private String processAttrs(int type, ArrayList attrsList, String data) 
throws EMXException {
    Attributes attrs  = new Attributes(data);
    int record=0;
    int size=attrsList.size();
    for (int i=0; i<size; i++) {
      String attrName = new String((String)attrsList.get(i));
      String attrVal = (String)attrs.get(attrName);
      // Empty or absent attributes add nothing, so the x and Text entries in attrBuffer always
      // come in pairs.
      if (attrVal != null && !attrVal.equals("")){
 	Element xElem = new Element("x");
    	xElem.setAttribute("ctype", "attr");
	Text textNode = new Text(attrVal);
	attrBuffer.add(xElem);
	attrBuffer.add(textNode);
	data = markAttrPlace(data, attrVal);
      }
    }
    return data;
  }
  
  /**
   * StartElement is mostly a wrapper for processNode. This
   * calls is expected to be called from the specific entity
   * that knows when an element starts.The method also needs 
   * to pass the attribute list.
   *
   * @param e the tag as detected by the calling entity
   * @exception EMXException there was a failure in processing
   */
  protected void startElement(String e) throws EMXException {
    String elemName = "";
    int z = 1;
    String endElem = null;
    // Reads the name from index 1, right after '<', up to the first whitespace, '/' or '>'. A tag
    // with no such character runs past its end.
    while(e.charAt(z)!=' ' && e.charAt(z)!='/' && e.charAt(z)!='\n' 
	&& e.charAt(z)!='\r' && e.charAt(z)!='\t' && e.charAt(z)!='>') {
      elemName += e.charAt(z);
      z++;
    }
    
    char startChar = elemName.charAt(0);
    char endChar = elemName.charAt(elemName.length()-1);
    // A name written as ?...? is a marker that turns nottotranslate on or off; it is still mapped
    // like any other tag.
    if ((startChar=='?')&&(endChar=='?')) {
    	if(elemName.equals(NOTRANSLATESTART)) bNottotranslate = true;
    	if(elemName.equals(NOTRANSLATEEND)) bNottotranslate = false;
    	System.out.println("\t\tPI Detected: \"" + elemName + "\" nottotranslate="+bNottotranslate);
    }

    if (isXml) {
      String oe = e;
      int len = oe.length();
      // In XML a self-closing tag such as <br/> is rewritten to <br> and then followed by a
      // synthetic </br> end tag, so the mapping sees an open and a close.
      char ch = oe.charAt(len-2);
      if (ch == '/') {
	    e= e.substring(0,len-2);
    	e += '>';
	    endElem = "</" + elemName + '>';
      }
    }
    ArrayList attrsList = new ArrayList();
    Element mappingTag = null;
    mappingTag = mapping.mapSrcTag2XliffTag(doc.getDocument(), elemName, attrsList, true);
    if(mappingTag!=null) {
      mappingTag.addContent(e);
      String tagName = mappingTag.getName();
      int type = (tagName.equals("x")) ? pb : ((tagName.equals("ph")) 
			? ph : pt);
      if (type != pt) {
        if (type == ph) {
	  String ctype = mappingTag.getAttributeValue("ctype");
	  // ctype must be present on every ph mapping, or this line fails with a NullPointerException.
	  if (ctype.equals("rmn")) {
	    type = ph_rmn;
	  }
        }
      }
      int attrsLen = attrsList.size();
      if (attrsLen > 0) {
	e = processAttrs(type, attrsList, e);
      }
      processNode(mappingTag,type, true, e);
    }
    elemName = null;
    if (endElem != null) {
      endElement(endElem); 
      endElem = null;
    }
  }
  
  /**
   * endElement is mostly a wrapper for processNode. This
   * calls is expected to be called from the specific entity
   * that knows when an element ends.
   *
   * @param e the tag as detected by the calling entity
   */
  protected void endElement(String e) {
   
    String elemName = "";    
    // Skips "</" to read the end-tag name.
    int z = 2;
    while(e.charAt(z)!=' ' && e.charAt(z)!='\n' && e.charAt(z)!='\r' 
	&& e.charAt(z)!='\t' && e.charAt(z)!='>') {
      elemName += e.charAt(z);
      z++;
    }
    
    Element mappingTag = null;
    mappingTag = mapping.mapSrcTag2XliffTag(doc.getDocument(), elemName, null, false);
    
    if (mappingTag != null) {
      String tagName = mappingTag.getName();
      mappingTag.addContent(e);
      int type = (tagName.equals("x")) ? pb : ((tagName.equals("ph")) ? ph : pt);
      if (type != pt) {
	if (type == ph) {
	  String ctype = mappingTag.getAttributeValue("ctype");
	  if (ctype.equals("rmn")) {
	    type = ph_rmn;
	  }
        }
      }
      processNode(mappingTag,type, false, e);
    }
  }
  
  /**
   * Reset all the counters and define the processing state
   */
  private void reset(){
    pbId=0;
    phId=0;
    pbLevel=0;
    state=state_normal;
    paragraphOpen=false;
    textOpen=false;
    removeNodeBuffer.setLength(0);
  }
  
  /**
   * Add an id attribute to an element
   *
   * @param elem the elem to add the id attribute to
   * @param id the value to set the id attribute to
   */
  
  private void addIdAttr(Element elem, int id) {
    elem.setAttribute("id", Integer.toString(id));
  }
  
  /**
   * A common debuging display of problems found in paragraph to start with a 
   * particular elemName
   *
   * @param nodeName the given elementName, to be warned if its the first in 
   * a paragraph
   */
  private void warningParagraphBuffer(String nodeName){
    LogPrint.println("ERROR", "Paragraph is statred with " + nodeName);
  }
  
  /**
   * Clear all the buffered elements and reset them to reflect that the
   * paragraph is closed and ready for a new inputt
   */
  private void resetParagraph(){
    nodeBuffer.clear();
    dataBuffer.clear();
    attrBuffer.clear();
    paragraphOpen=false;
    textOpen=false;
    start_text=-1;
    end_text=-1;
  }

    /**
   * When Attributes have text to be translated, for example
   * href="See Above" will have a translation so it can be placed
   * into the XliffDocument too.
   *
   */
  private void addAttrTranslatedText2Doc() {
    int len = attrBuffer.size();
    for (int i=0; i< len; i++) {
      Object node =  attrBuffer.elementAt(i);
      if (node instanceof Element) {
	String nodeName = ((Element)node).getName();
	if (nodeName.equals("x")) {
	  pbId++;
          // pbId is shared with paragraph x nodes, so all x ids are unique and rise in order. An
          // attribute keeps its x even as the first x: only the first paragraph goes without one.
	  addIdAttr((Element)node, pbId);
	}
      }
      doc.appendChildOfSource(sourceElem,node);
    }
    attrBuffer.clear();
  }  
    
     /**
   * Used to get a section from the buffers. 
   * And write it to the skeleton.
   *
   */
  private void writeData2Skl(int start, int end, String typeMarker){
    // An empty range such as start 0 to end -1 writes nothing, not even the marker.
    if(start<=end){
      sklBuffer.append(typeMarker);
      DataType dataType;
      for(int i=start;i<=end;i++){
	dataType=(DataType)dataBuffer.get(i);
	sklBuffer.append(dataType.data);
      }
    }
  }

   
  /**
   * Create the translate unite from the paragraph buffer. 
   * And write it to the XLIFF output
   *
   */
  private void addParagraphNode(Element elem){
    String nodeName=elem.getName();
    if(nodeName.equals("x")){
      pbId++;
      // The first paragraph gets no x: trans-unit 1 opens it, as in RtfFilterHandler.
      if (pbId>1) {
	addIdAttr(elem, pbId);
	doc.appendChildOfSource(sourceElem,elem);
      }
    }else {
      warningParagraphBuffer(nodeName);
    }
  }

  /**
   * Boundaries need to bundle in a single x element. The elements have a "ts"
   * attribute, which defaults to "0" when missing.
   */
  private void bundleBoundaries() {
    if (nodeBuffer.size() > 0) {
    	Object node =  nodeBuffer.get(0);
    	if (node instanceof Element) {
	    	String nodeName = ((Element)node).getName();
	    	if (nodeName.equals("x")) {
	    		String boundary = ((Element)node).getAttributeValue("ts");
	    		if (boundary == null) {
	    			boundary = "0";
	    		}
	    		// The ts values of the x nodes that open successive paragraphs build up here, each
	    		// missing one counting as "0", until putAllBoundaries writes them; for ts values
	    		// "1", none and "2" it yields "102".
	    		String boundaries = this.boundaries;
	   			this.boundaries = boundaries + boundary;
	    	}
    	}    	
    }
  }
  
  
  private Element putAllBoundaries(Element x) {
  	x.setAttribute("ts", boundaries);
  	boundaries = "";
  	return x;
  }


  /**
   * Process the paragraph from the nodeBuffer into the appropriate translate unit
   * Write the text in the "source" in the xliffDocument. 
   * The text gats reconstructed and is written in the skeleton.
   *
   */
  private void processParagraph(){
    // Boundaries must be bundled before putAllBoundaries writes them onto the opening x, so the ts
    // value of this paragraph is included.
    bundleBoundaries();
    // Attribute units are written before the paragraph, so attribute text appears in the source
    // ahead of the paragraph text that holds it.
    addAttrTranslatedText2Doc();
    // Only a paragraph that received real text becomes a translate unit; anything else is written
    // to the skeleton whole.
    if(paragraphOpen && textOpen){
      // Data before the first text node, which includes the opening x at index 0, goes out under
      // the paragraph marker.
      writeData2Skl(0,start_text-1,PARAGRAPH_OPEN);
      Element x = (Element) nodeBuffer.get(0);
      x = putAllBoundaries(x);
      addParagraphNode(x);
      sklBuffer.append(TEXT_OPEN);
      Object node;
      for(int i=start_text;i<=end_text;i++){
	node=nodeBuffer.get(i);  
	if(node instanceof Element){
	  String nodeName = ((Element)node).getName();
	  if(nodeName.equals("ph")){
	    // A ph keeps its raw markup in the skeleton after a separator, as well as being copied
	    // into the source.
	    writeData2Skl(i,i,SKL_SEPARATOR);
	  } 
	}
	doc.appendChildOfSource(sourceElem,node);
      }
      // Data after the last text node, such as closing tags, goes to the skeleton as outside data.
      writeData2Skl(end_text+1,dataBuffer.size()-1,OUTSIDE_OPEN);
    }else{
      writeData2Skl(0,dataBuffer.size()-1,OUTSIDE_OPEN);
    }
    // The buffers are cleared even when nothing was written to the XLIFF source, so no node
    // carries over into the next paragraph.
    resetParagraph();
  }
  
  /**
   * Add data to the NodeBuffer and the DataBuffer
   * 
   * @param node a node that represents a way to rebuild the 
   * document
   * @param dataType the string value and type that will be used 
   */
  private void addNode2Buffer(Object node, DataType dataType){
    nodeBuffer.add(node);
    dataBuffer.add(dataType);
  }

  
  /**
   * Process the given node, this will receive calls from the following
   * methods startElement(), endElement, characters(), find code entity, etc.
   * The data is processed in a central place to simplify the logic.
   *
   * @param node the node receive from the calling entity
   * @param type flags to specify the elements type
   * @param bOpen whether the node opens an element
   * @param data the raw data written to the skeleton
   */
  private void processNode(Object node, int type, boolean bOpen, String data){
    // Every x placeholder closes the buffered paragraph first, so the node opening or closing a
    // paragraph always sits at index 0 of the new buffer.
    if(type==pb){
      processParagraph();
      paragraphOpen=true;
      if (bOpen) {
        pbLevel++;
      } else {
	if (pbLevel>0) {
          pbLevel--;
        }
        // In HTML the paragraph stays open after the outermost closing x, so trailing text still
        // joins it; other formats close it once pbLevel returns to 0.
        if(pbLevel==0 && !this.isHtml){
	  paragraphOpen=false;
	}
      }
      addNode2Buffer(node, new DataType(data, type));
    } else if (state == state_remove_node  && type != ph_rmn) {
        removeNodeBuffer.append(data);
    }else if(type==ph_rmn && bOpen){
	    removeNodeBuffer.append(data);
	    state = state_remove_node;
    }else if(state == state_remove_node  && type == ph_rmn && !bOpen){
	    removeNodeBuffer.append(data);
    	addNode2Buffer(node, new DataType(removeNodeBuffer.toString(),type));
	    removeNodeBuffer.setLength(0);
	    state = state_normal;
    }else if(paragraphOpen && type==pt){
      if(start_text<0){
	start_text=nodeBuffer.size();
      }
      end_text=nodeBuffer.size();  
      addNode2Buffer(node, new DataType(data,type));
    }else if(paragraphOpen && type==txt){
      textOpen=true;
      if(start_text<0){
	start_text=nodeBuffer.size();
      }
      end_text=nodeBuffer.size();  
      // Text is stored with empty skeleton data because it goes to the XLIFF source; the skeleton
      // only gets a TEXT_OPEN marker for it.
      addNode2Buffer(node, new DataType("", type));
    }else{
      addNode2Buffer(node, new DataType(data,type));
    }
  }
}
