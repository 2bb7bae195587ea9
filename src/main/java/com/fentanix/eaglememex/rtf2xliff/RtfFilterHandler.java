package com.fentanix.eaglememex.rtf2xliff;

import com.fentanix.eaglememex.doc.XliffDocument;
import com.fentanix.eaglememex.mapping.MapRtf2Xliff;
import com.fentanix.eaglememex.util.EMXException;
import com.fentanix.eaglememex.util.EMXProperties;
import com.fentanix.eaglememex.util.LogPrint;
import com.fentanix.eaglememex.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.jdom.Element;
import org.jdom.Text;

/* This class is the handler class for specific RTF filter. All the do-back
   events of Rtf Parser are handled here and will build up Element tree */
class RtfFilterHandler implements RtfNodeType {

	private XliffDocument doc = null;

	private String srcFileName = null;

    private List nodeBuffer = new Vector();

    private Vector dataBuffer = new Vector();

    private boolean isTextOn = false;

	private StringBuffer strBuffer = new StringBuffer();

	private StringBuffer strsklBuffer = new StringBuffer();

	private MapRtf2Xliff mapping = null;

	private String extFileName = null;

	private String srcLanguage = null;

	private String encoding = null;

    private final static int un = 10; //unknow group

	private final static int pb = (int)'\u0000'; //paragraph

	int currentIndex = 0;

	int size = 0;

    boolean ph_start;

    int xlevel;

	StringBuffer specialCharBuffer = new StringBuffer();

    //Start condition

	private final int start_text = 1;

    private final int ph = 2;

    private final int text = 3;

    private final int x = 4;

	private final int white_space = 5;

	// Vector holding Nodes...
	private Vector rtfNodeList;

	private int startRtf;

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

	private boolean outsideOpen = false;

	private boolean paragraphOpen = false;

	private boolean textOpen = false;

	private Element sourceElem;

	private Element fileElem;

	private StringBuffer sklBuffer = new StringBuffer();

    String lastNodeName = "";

	private String initFileName = null;
	
	private boolean needSkl = false;	
	
	private String sklFileName = null;

    /** Create a RtfFilterHandler instance 
	    @param the .ini file
		@param the xlifDocumentImpl to handler with
	*/
	public RtfFilterHandler(String initFileName, XliffDocument doc, boolean needSkl, String sklFileName) 
		throws EMXException {
	    mapping = new MapRtf2Xliff(initFileName, true);
		this.doc = doc;
		this.initFileName = initFileName;
		this.needSkl = needSkl;
		this.sklFileName = sklFileName;
    }

	void setXliffDoc(XliffDocument doc) {
	    this.doc = doc;
	}

    void setSrcFileName(String fileName) {
		srcFileName = fileName;
	}

	void setSrcLanguage(String srcLan) {
		srcLanguage = srcLan;
	}

    void setExtFileName(String extFNa) {
	    extFileName = extFNa;
	}

	void setEncoding(String encode) {
	    encoding = encode;
	}

    void endDocument() throws EMXException {

		if (strBuffer.length() != 0)
		    dataBuffer.add(strBuffer.toString());

		writeNodeBuff2Doc1();

		if (needSkl&&sklBuffer.length()>0)
		{
			StringBuffer hexSklBuffer = StringUtil.toHexBuffer(sklBuffer.toString());
			int maxInternal = EMXProperties.getInstance().getIntEMXProperty("skl.internal.max.size");
			if (hexSklBuffer.length()>maxInternal&&sklFileName!=null&&!sklFileName.equals(""))
				doc.addExternalSklData(hexSklBuffer.toString(), sklFileName);
			else
				doc.addInternalSklData(hexSklBuffer.toString());
		}
		else
		{
			sklBuffer.setLength(0);
			sklBuffer = null;
		}
        

		LogPrint.println("Found " + pbId + " Paragraph(s)");

    }

	void startDocument() {
	    reset();

		fileElem = doc.creatFileElement(srcLanguage, srcFileName, "rtf");

		doc.createHeader(fileElem, 
		    "RTF2XLIFF version 1.6.8 from 28-07-2003",
		    null, initFileName, encoding);

	    sourceElem = doc.createSourceElement(fileElem, srcLanguage);

	}

	void openGroupElement(int type, String e) {
		
		org.jdom.Element elem = doc.createUnknowTag();
		processNode(elem, ph, e);
	    
	}

	void closeGroupElement(int type, String e) {

		org.jdom.Element elem = doc.createUnknowTag();
		processNode(elem, ph, e);

	}

	void textElement(int type, String e) {

        //to remove the '\n' character
        e = e.replaceAll("\n", "");

        //to remove '\r' character
        e = e.replaceAll("\r", "");

		Text textNode = new Text(e);
		processNode(textNode, StringUtil.isUntranslatedText(e)?white_space:text, e);

	}


	void specialCharElement() throws EMXException {
	   //\'
	    String str = specialCharBuffer.toString();

		if (paragraphOpen) {

			StringTokenizer hexToken = new StringTokenizer(str, "\\'");
			int count = hexToken.countTokens();
			byte[] bytes = new byte[count];
			for (int z = 0; z < count; z++) {
    			String hexValue = hexToken.nextToken().trim();
			    try {
				    bytes[z] = (byte) Integer.parseInt(hexValue, 16);
			    } catch (NumberFormatException ex) {
                    throw new EMXException(
                        "2210",
                        new String[] { "__CHAR__", str },
                        ex);
			    }
		    }

            StringBuffer buffer = new StringBuffer();
            try {
                String textStr = new String (bytes, encoding);
                byte[] backBytes = textStr.getBytes (encoding);
                String strCompare = new String (backBytes, encoding);
                if (!textStr.equals (strCompare))
                    textStr = new String (bytes, "CP1252");
                org.jdom.Text textNode = new org.jdom.Text(textStr);
    		    processNode(textNode, text, textStr);
            } catch (UnsupportedEncodingException ex) {
                throw new EMXException(
                    "1810",
                    new String[] { "__ENCODING__", encoding },
                    ex);
            }

		} else {
			org.jdom.Element elem = doc.createUnknowTag();
			processNode(elem, ph, str);
		}
		specialCharBuffer.setLength(0);

	}

	void escapeElement(int type, String e) {
	 //\:

		String data = e.substring(1);
		Text textNode = new org.jdom.Text(data);
		processNode(textNode, white_space, e);

	}

	void startTextElement(int type, String e) {
		
		org.jdom.Element elem = doc.createUnknowTag();
		processNode(elem, start_text, e);
	}


    Object mapTagElement(int type, String e) {
		int xlifftype = un;
		String elemName = "";
		int len  = e.length();
		for (int z = 1; z < len; z++) {
            if (!Character.isLetter(e.charAt(z))) {
				elemName =  e.substring(1, z);
				break;
			}
		}

		if (elemName.equals(""))
		    elemName =  e.substring(1);

		Object mappingTag = mapping.mapSrcTag2XliffTag(doc.getDocument(), elemName, true); 

        return mappingTag;

    }

    private boolean isUnicodeTag (String tag)
    {
        if (tag.startsWith ("\\u"))
        {
            if (tag.startsWith ("\\uc"))
            {
                String chk = tag.substring (3);
                try
                {
                    int number = Integer.parseInt (chk);
                    if (number <= 1) // skip (only one char is used forward)
                        return false;
                    return true;
                }
                catch (NumberFormatException ex)
                {
                    return false;
                }
            }
            else
            {
                if (tag.length () > 2)
                {
                    String chk = tag.substring (2);
                    try
                    {
                        Integer.parseInt (chk);
                        return true;
                    }
                    catch (NumberFormatException ex)
                    {
                        return false;
                    }
                }
            }
        }
        return false;
    } //isUnicodeTag

	protected int tagElement(Element mappingTag, int type, String e) {

		int ret = 0;
		if (mappingTag!=null&&!isUnicodeTag(e))
		{
				String tagName = mappingTag.getName();
				if (tagName.equals("x"))
				{
						paragraphOpen = true;
						outsideOpen = false;
						ret = 1;
						processNode(mappingTag, x, e);
				}
				else if (tagName.equals("ph"))
				{
					processNode(mappingTag, ph, e);
				}
		}
        return ret;

    } //tagElement

    void reset() {
		pbId = 0;
		phId = 0;
		pbLevel = 0;
		outsideOpen = false;
		paragraphOpen = false;
		textOpen = false;
		sklBuffer.setLength(0);
		strBuffer.setLength(0);
		specialCharBuffer.setLength(0);
		dataBuffer.clear();
		ph_start = false;
    }

	void addIdAttr(Element elem, int id) {
		elem.setAttribute("id", Integer.toString(id));
	}

	void addNode2Doc(Object obj) {
		if (obj instanceof Element) {
		Element elem = (Element) obj;
	            doc.appendChildOfSource(sourceElem, elem);
		} else
	        if (obj instanceof Text) {
		    doc.appendChildOfSource(sourceElem, (Text) obj);
		}
	}

	private boolean isWhiteSpace(String str) {
	    char[] chars = str.toCharArray();
		for (int i = 0; i < chars.length; i++) {
    		if (chars[i] != '\n'&&chars[i] != '\r'&&chars[i] != '\t'&&chars[i] != ' '&&chars[i] !='\u00a0')
	    		return false;
		}
		return true;
	}

    void writeNodeBuff2Doc1 () {
        int nodeCount = nodeBuffer.size();

        if (nodeCount == 0) {
            return;
        }
        
        if (!isTextOn) { //outside
            sklBuffer.append (OUTSIDE_OPEN);
            for (int z = 0; z < nodeCount; z++) {
				sklBuffer.append ((String) dataBuffer.elementAt (z));
            }
            nodeBuffer.clear ();
            dataBuffer.clear ();
            return;
        }
        
        sklBuffer.append (PARAGRAPH_OPEN);

        //if not the first x, add to the doc
		pbId++;
        if (pbId > 1) {
            Element xNode = (Element) nodeBuffer.get (0);
			String nodeName = xNode.getName ();
            if (xNode instanceof Element && nodeName.equals ("x"))
			{
				addIdAttr (xNode, pbId);
				addNode2Doc ((Object) xNode);
	        } else {
			    System.out.println ("Warning:: There maybe some errors\n");
				return;
	        }
	    }
        
        for (int z = 0; z < nodeCount; z++) {
            Object node = nodeBuffer.get (z);
            if (dataBuffer.size () != 0) {
                if (node instanceof Element) {
		            org.jdom.Element elem = (Element) node;
			        String nodeName = elem.getName ();

                    if (nodeName.equals ("x")) {
						String data = (String) dataBuffer.elementAt (z);
					    sklBuffer.append((String)dataBuffer.elementAt (z));
                        sklBuffer.append (TEXT_OPEN);

                    } else if (nodeName.equals ("ph")) {
                      
                        if (z + 1 == nodeCount) { //no text nodes accumulated
                            sklBuffer.append (OUTSIDE_OPEN);
                            sklBuffer.append ((String)dataBuffer.elementAt (z));
                        } else {
						    sklBuffer.append (SKL_SEPARATOR); //start a new sentence
                            sklBuffer.append ((String)dataBuffer.elementAt (z));
		                    addNode2Doc (node);
						}
                    } else {
                        addNode2Doc (elem);
                    }
                } else if (node instanceof Text) {
                    addNode2Doc ((Text)node);
                } else {
	                addNode2Doc (node);
		        }
            }
        }
        nodeBuffer.clear ();
        dataBuffer.clear ();

    } //writeNodeBuff2Doc1

    void processNode (Object node, int type, String data) {
        int size = nodeBuffer.size ();
        if (size != 0) {
            Object lastNode = nodeBuffer.get(size - 1);

            if (lastNode instanceof Element) {
                lastNodeName = ((Element)lastNode).getName ();
            } else if (lastNode instanceof Text) {
                lastNodeName = "#text";
            }
        } else {
            lastNodeName = "";
        }
        
        if (paragraphOpen) {
		    if (type==x) {
                if (lastNodeName.equals ("")) { //<x> is the first child in para
                    nodeBuffer.add (node);
                    strBuffer.append (data);
                } else if (isTextOn) {
                    if (lastNodeName.equals ("ph"))
					    dataBuffer.add (strBuffer.toString ());
                    writeNodeBuff2Doc1 ();
                    strBuffer.setLength (0);
                    nodeBuffer.add(node);
                    strBuffer.append(data);
                } else {
                    strBuffer.append (data);
                }
                outsideOpen = false;
		isTextOn= false;
            } else if (type == ph) {
                if (lastNodeName.equals ("#text")) {
                    nodeBuffer.add (node);
                    strBuffer.append (data);
                } else {
                    strBuffer.append (data);
                }
            } else if (type ==white_space&&!isTextOn) {
		            strBuffer.append (data);
		    } else if (type == text || type == white_space) {
		        isTextOn = true;
                if (!lastNodeName.equals ("#text")) {
			        dataBuffer.add (strBuffer.toString ());
				    strBuffer.setLength(0);
               }
			    nodeBuffer.add(node);
			    dataBuffer.add("X");
                } else if (type == start_text) {
                    strBuffer.append(data);
                }
            } else {  //outside paragraph (text and white space)
			    if (!outsideOpen) {
                    sklBuffer.append (OUTSIDE_OPEN);
                    outsideOpen = true;
				}
	            sklBuffer.append (data);
        }

    } //processNode

	void setRtfNodeList(Vector nodeList) {

		rtfNodeList = nodeList;
		size = rtfNodeList.size();
		dataBuffer.add(strBuffer.toString());
	}

	void ignoreElementTag() {
		String nodeName = "";

		while (currentIndex < size) {
			RTFNode rtfNode = (RTFNode) rtfNodeList.elementAt(currentIndex);
			int type = rtfNode.nodeType;
                	String data = rtfNode.data;
			currentIndex++;
			switch (type) {
                	case CLOSE_GROUP:
				if (paragraphOpen) 
					strBuffer.append(data);
				else 
					sklBuffer.append(data);
	                	return;
            		case OPEN_GROUP:
				if (paragraphOpen) 
					strBuffer.append(data);
				else 
					sklBuffer.append(data);
				ignoreElementTag();
	                	break;
            		default:
				if (paragraphOpen) 
					strBuffer.append(data);
				else 
					sklBuffer.append(data);
	                	break;
			}
		}
	}

	void filterElement() throws EMXException {

		while (currentIndex < size) {

           	RTFNode rtfNode = (RTFNode) rtfNodeList.elementAt(currentIndex);

			int type = rtfNode.nodeType;
                	String data = rtfNode.data;
			currentIndex++;

			if (specialCharBuffer.length() != 0&&type!=SPECIAL_CHAR)
				specialCharElement();

			switch (type) {
            		case OPEN_GROUP:
                		openGroupElement(type, data);
                		break;
			case CLOSE_GROUP:
                		closeGroupElement(type, data);
                		break;
            		case TEXT:
                		textElement(type, data);
                		break;
            		case TAG:
			{
                		Object node = mapTagElement(type, data);

				String ctype = "";
				if (node instanceof Text) {
					textElement(type, ((Text)node).getText());
				    RTFNode tmpRtfNode = (RTFNode) 
					  rtfNodeList.elementAt(currentIndex);
					if (tmpRtfNode.nodeType == RtfNodeType.START_TEXT) {
				        currentIndex++;
				    }
				    break;
				}
				ctype = ((Element)node).getAttributeValue("ctype");
				if (ctype.equals("rmn")) {
                		    tagElement((Element)node, type, data);
			        ignoreElementTag();
			    } else {
			        tagElement((Element)node, type, data);
		        }
			break;
			}
            		case SPECIAL_CHAR:
			{
				specialCharBuffer.append(data);
			    break;
			}
            		case IGNORE_GROUP:
			{
				Element ignoreNode = doc.createUnknowTag();
                		tagElement(ignoreNode, type, data);
			ignoreElementTag();
			break;
			}
            		case ESCAPE_CHAR:
                		escapeElement(type, data);
                		break;
            		case NONE:
                		break;
            		case START_TEXT:
                        startTextElement(type, data);
                		break;
                  	default:
                    		break;
            	}
			rtfNodeList.setElementAt(null, currentIndex-1);
        	}

	} //filterElement


} //rtfFilterHandler
