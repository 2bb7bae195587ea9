/*
 * Rebuilds an XML document from a translated XLIFF file and its skeleton. The skeleton text holds
 * %%%id%%% placeholders: run writes the text between them unchanged and replaces each placeholder
 * with the text of the trans-unit that has that id. Before writing, run collects format patterns,
 * finds or extracts the skeleton (getSklFile), and indexes trans-units and entity definitions
 * (loadSegments); every piece of output then goes through writeString in the requested encoding.
 * Segment text comes from extractText and addEntities, which re-escape markup and can turn entity
 * values back into references. After writing, the output may be re-parsed and rewritten,
 * post-processed per target language and given a byte order mark. The static helpers give the
 * skeleton path and its text pieces without an instance. Per-run state such as segments, entities,
 * output and sklFile lives in fields, so concurrent runs on one instance would share it.
 */
package com.fentanix.xmlconverter;

import com.fentanix.conversion.FileEncodeConverter;
import com.fentanix.converters.Converters;
import com.fentanix.eaglememex.util.EMXProperties;
import com.fentanix.eaglememex.util.LogPrint;
import com.fentanix.eaglememex.util.PostProcessBackConversion;
import com.fentanix.xml.ArayaCatalogue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import com.fentanix.xml.Catalogue;
import com.fentanix.xml.Document;
import com.fentanix.xml.Element;
import com.fentanix.xml.SAXBuilder;
import com.fentanix.xml.XMLOutputter;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * 
 * This class is used to convert xliff to xml.<P>
 * 
 * For this, the xml skeleton is re-read and in between the parts of text coming from skl file, the corresponding translated segments 
 * are inserted.<P>
 *
 */
public class Xliff2Xml {
	
	/**
	 * Get the skeleton file name for a xliff.
	 * @param xliffFile	The xliff file name.
	 * @return The skeleton file name.
	 * @throws SAXException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 */
	public static String getSklFileName(String xliffFile) throws SAXException, IOException, ParserConfigurationException {
		
		LogPrint.println("getSklFile for " + xliffFile);
		SAXBuilder builder = new SAXBuilder();
		Catalogue catalogue = null;
		
		if (catalogue != null) {
			builder.setEntityResolver(catalogue);
		}
		Document doc = null;
		
		// Accepts either a file: URI or a plain path; any parse failure prints the trace and
		// returns null.
		try {
			if (xliffFile.indexOf("file:") != -1) {
				URI uri = new URI(xliffFile);
				doc = builder.build(uri.toURL());
				uri = null;
			} else {
				File file = new File(xliffFile);
				URI uri = file.toURI();
				doc = builder.build(uri.toURL());
				uri = null;
				file = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
		if (doc != null) {
			Element root = doc.getRootElement();
			if (root != null) {
				Element file = root.getChild("file");
				if (file == null) {
					return null;
				}
				Element header = file.getChild("header");
				if (header == null) {
					return null;
				}
				
				Element skl = header.getChild("skl");
				
				// Search order: an external-file whose href names an existing file wins; otherwise
				// an internal-file is decoded and written out; if neither gives a file, null is
				// returned.
				if (skl != null) {
					Element externalfile = skl.getChild("external-file");
					
					if (externalfile != null) {
						
						xliffFile = externalfile.getAttributeValue("href");
						File sk = new File(xliffFile);
						if (sk.exists()) {
							LogPrint.println("Xliff2XML getSklFile (exists): sklFile = \"" + xliffFile);
							return sk.getAbsolutePath(); 
						}
					}
					
					Element internalfile = skl.getChild("internal-file");
					String sklFile = xliffFile+".skl";
					
					if (internalfile != null) {
						
						//-- the skl is in gzip'd format encoded with base64, so unzip it
						
						String		newskeletonstring = internalfile.getText();							
						// The MIME decoder skips line breaks and other characters outside the
						// base64 alphabet, which wrapped element text can contain.
						byte []		bytes = Base64.getMimeDecoder().decode(newskeletonstring);
						String		skeletonstring = "";
						String mimestring = "mimestring-gzip";
												
						try {
							LogPrint.println("Xliff2XML getSklFile: try to ungzip \"" + sklFile + "\"");
							// If unzipStringFromBytes throws, the decoded bytes are read as plain
							// UTF-8 text, so an uncompressed internal skeleton is accepted too.
							skeletonstring = new Xml2Xliff().unzipStringFromBytes(bytes);											
							LogPrint.println("Xliff2XML getSklFile: done ungzip \"" + sklFile + "\"");
						} catch (Exception ex) {
							LogPrint.println("Xliff2XML getSklFile (problem): failed to ungzip \"" + sklFile + "\"");
							skeletonstring = new String(bytes, "UTF8");
						} 
	
						// FileOutputStream truncates any file already at this path; the returned
						// path is where callers read the skeleton from.
						FileOutputStream  skeleton = new FileOutputStream(sklFile);
						skeleton.write(skeletonstring.getBytes("UTF-8"));
						skeleton.close();						
						
						LogPrint.println("Xliff2XML getSklFile (from internal skl): sklFile = \"" + sklFile + "\"");
						return sklFile; 
					}

					
				}
			}
		}
		LogPrint.println("Xliff2XML getSklFile (problem): xliffFile = \"" + xliffFile);
		return null; 
	}

	/**
	 * Read segments for skeleton file name.
	 * @param xliffFile The xliff file name.
	 * @return  Vector with segment strings.
	 */
	public static Vector<String> readSklFileName(String xliffFile) {
			
		// Returns an empty vector when no skeleton is found, but null when the read is short or
		// anything throws, so callers must tell these cases apart.
		try {
			
			Vector<String> sklSegments = new Vector<String>();
			String sklFile = getSklFileName(xliffFile);
			if (sklFile == null) {
				return sklSegments;
			}
			if (sklFile.equals("")) {
				return sklSegments;
			}
			FileInputStream fiin = new FileInputStream(sklFile);
			
			// available() is taken as the whole file size, and a single read must return exactly
			// that many bytes or null is returned.
			int size = fiin.available();
			LogPrint.println("SKL file size = "+ size);
								
			byte[] array = new byte[size];
	
			if (size == fiin.read(array)) {
			            		                
	    		String line = new String(array, "UTF-8");
	    		
	    		while (line != null && !line.equals("")) {
				    int index = -1;
					
				    boolean bFirstSegment = true;
	
				    // Each pass consumes one %%%id%%% placeholder and keeps only the text after
				    // it; ids are dropped. Example: "A%%%1%%%B%%%2%%%C" gives "A", "B", "C", so n
				    // placeholders give n+1 entries. "%%%1%%%B" gives "" and "B", and "A%%%1%%%"
				    // gives "A" and "".
				    while ((index = line.indexOf("%%%")) != -1) {
	
				    	if (bFirstSegment) {
		        			
				    		if (index > 0) {
				    			String start = line.substring(0,index);
			        			sklSegments.add(start);
				    		} else {
				    			sklSegments.add("");
				    		}
				    	}
			        	bFirstSegment = false;
	
			        	// The first substring skips the opening marker, the second skips the id
			        	// and its closing marker.
			        	line = line.substring(index+3);
				    	index = line.indexOf("%%%");
			        	line = line.substring(line.indexOf("%%%")+3);
			        	index = line.indexOf("%%%");
			        	
			        	if (index == -1) {
			        		sklSegments.add(line);
			        		line = null;
			        		break;
			        	}
		        		sklSegments.add(line.substring(0,index));
		        	}
				    
				    if (line != null) {
				    	// no placeholder at all: keep the text as a single segment
				    	sklSegments.add(line);
				    	line = null;
				    }
		        }
	            
			} else {
				return null;
			}

			fiin.close();
            return sklSegments;
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return null;
	}	

	
	private String addSegmentEnd = "";			// content to be added at end of segment
	private String addSegmentStart = "";		// content to be added at start of segment
	private String addSourceAloneEnd = "";		// content to be added at end of segment in case of missing target
	private String addSourceAloneStart = "";	// content to be added at start of segment in case of missing target
	private String addSourceEnd = "";			// content to be added at end of source
	private String addSourceStart = "";			// content to be added at start of source
	private boolean bAdaptEncodingAfterConversion	// should encoding declaration be adapted to the one used in conversion, if not using final xml processing?
		= false;
	private boolean bAddSource = false;			// should source be added in comments?
	private boolean bDoFinalXMLProcessing = 
		true;									// Should final xml processing be done?
	/**
	 * Decides whether addEntities turns literal entity values back into &name; references and
	 * whether the final XMLOutputter replaces entities; run sets it from a property each time.
	 */
	private boolean bReplEnt = true;
	/**
	 * True when the skeleton was decoded from the XLIFF into a .skl file; run then deletes that
	 * file at the end if the log level is 0.
	 */
	private boolean bSklFileInternal = false;
	private BufferedReader buffer;
	/**
	 * Entity resolver for XLIFF parses; when null, parsing runs without one.
	 */
	private Catalogue catalogue;
	/**
	 * Replaces "--" in source text placed inside XML comments, where that sequence is not allowed.
	 * It is passed to replaceAll as a replacement string, so any $ or \ in it must be escaped.
	 */
	private String commRepl = "##++##";
	/**
	 * Output encoding from the encoding parameter; writeString, the final rewrite and the byte
	 * order mark all depend on it.
	 */
	private String encoding;
	/**
	 * Entity name to replacement text. loadSegments and fillEntities rebuild it from the header's
	 * entities prop-group, and both end by adding amp, lt and gt.
	 */
	private Hashtable entities = new Hashtable();
	/**
	 * Format pattern texts from the specialinfo prop-group; when it is non-empty, extractText
	 * escapes angle brackets in ph text.
	 */
	private Vector formatPatternsVec = null;
	private InputStreamReader input;
	/**
	 * Read position in the char array, carried across readLine calls.
	 */
	private int iPos = 0;
	/**
	 * Unconsumed skeleton text while run writes; it becomes null once the last piece is written,
	 * which ends the write loop.
	 */
	private String line;
	/**
	 * Stands in for quote characters in source text written into comments; like commRepl, it is
	 * used as a replaceAll replacement, so $ and \ must be escaped.
	 */
	private String mySpecialDoubleQuote = "myveryspecialmySpecialDoubleQuote";
	private String mySpecialSingleQuote = "myveryspecialmySpecialSingleQuote";
	
	/**
	 * Open only while run writes the skeleton and segments; writeString needs it.
	 */
	private FileOutputStream output;
	/**
	 * Maps trans-unit id to its element; loadSegments fills it before any placeholder is resolved.
	 */
	private Hashtable segments;
	/**
	 * Skeleton path, taken from the skeleton parameter or set by getSklFile.
	 */
	private String sklFile;
	private String xliffFile;
	
	/**
	 * Add entities in target.
	 * @param string	Target string.
	 * @return Modified string.
	 */
	private String addEntities(String string) {
		
		// First pass: each & that does not start a known reference becomes &amp;. An & counts as a
		// reference only if a ; follows with no space before it and the name between is a key of
		// entities. Example with nbsp known: "a & b &nbsp; c" becomes "a &amp; b &nbsp; c".
		int index = string.indexOf("&");
		
		while (index != -1) {
			
			int smcolon = string.indexOf(";",index);
			
			if (smcolon == -1) {
				// no ; at all
				string = string.substring(0,index) + "&amp;" + string.substring(index+1);
				// Stepping one past the & means the next search starts inside the inserted "amp;",
				// so it is never escaped twice.
				index++;
			} else {
			
				int space = string.indexOf(" ", index);
				if (space == -1) {
					// no space:
					String name = string.substring(index+1,smcolon);
					if (entities.containsKey(name)) {
						// A known reference is kept, and the scan goes on after its semicolon.
						index = smcolon;
					} else {
						string = string.substring(0,index) + "&amp;" + string.substring(index+1);
						index++;								
					}
				} else {
		
					// there is a space 
					if (space < smcolon) {
						// space before ; => no entity
						string = string.substring(0,index) + "&amp;" + string.substring(index+1);
						index++;
					} else {						
						// smcolon before space
						String name = string.substring(index+1,smcolon);
						if (entities.containsKey(name)) {
							index = smcolon;
						} else {
							string = string.substring(0,index) + "&amp;" + string.substring(index+1);
							index++;								
						}
					}
				}
			}
			
			// Stops once the position has run off the string.
			if ((index >= string.length()) || (index < 0)) {
				index = -1;
				break;
			} else {
				index = string.indexOf("&",index);
			}
		}
		
		//	Entities are unchanged, but <> in plain or as complete entity ...
		//	should be converted into entities when inserting further processed
		//	segment into xml, to avoid problems.
				
		StringTokenizer tok = new StringTokenizer(string,"<>",true);
		StringBuffer buff = new StringBuffer();
		
		while (tok.hasMoreElements()) {
			String str = tok.nextToken();
			
			if (str.equals("<")) {
				buff.append("&lt;");
			} else if (str.equals(">")) {
				buff.append("&gt;");
			} else {
				buff.append(str);
			}
		}
		string = buff.toString();
		
		// Each non-empty entity value other than amp, lt and gt is turned back into its reference:
		// with copy mapped to ©, "©" becomes "&copy;". The three are skipped so the escapes made
		// above are not escaped again.
		if (bReplEnt) {
			Enumeration enu = entities.keys();
			
			while (enu.hasMoreElements()) {
				String key = (String)enu.nextElement();
				String value = (String)entities.get(key);					
	
				if (!value.equals("") && !key.equals("amp") && !(key.equals("lt")) && !(key.equals("gt"))) {
		
					string = string.replace(value, "&"+key+";");
				}						
			}
			enu = null;
		}
		tok = null;
		buff = null;
	
		return string;
	}

	/**
	 * Get the text of an element, including its child elements.
	 * @param target	The element.
	 * @return Return the text for this element.
	 */
	public String extractText(Element target) {
				
		// Created on demand so the size check below also works when run has not loaded patterns.
		if (formatPatternsVec == null) {			
			formatPatternsVec = new Vector();
		}
		
		String result = "";		
		List content = target.getContent();
		Iterator i = content.iterator();
		
		// Walks the child nodes in order; only text and element nodes add to the result, and other
		// node types such as comments are dropped.
		while (i.hasNext()) {
			
			Node n = (Node)i.next();

			switch (n.getNodeType()) {
			
				case Node.TEXT_NODE:
					
					// Text directly inside a ph element bypasses addEntities; its angle brackets
					// are escaped only when format patterns are loaded.
					if (target.getName().equals("ph")) {
						String textvalue = n.getNodeValue();
						if (!n.hasAttributes()) {
							
							//-- escape < > in ph text when format patterns are in use
							if (formatPatternsVec != null && formatPatternsVec.size() > 0) {
							
								if (textvalue.indexOf("<") > -1) {
									textvalue = textvalue.replaceAll("<","&lt;");									
								}
								if (textvalue.indexOf(">") > -1) {
									textvalue = textvalue.replaceAll(">","&gt;");
								}
							}
						}
						result += textvalue; 
					} else {
						result += addEntities(n.getNodeValue());
					}

					break;
				case Node.ELEMENT_NODE:
					// A child element adds only its own extracted text, found recursively; its tag
					// is not written here.
					Element e = new Element(n);
					String ph = extractText(e);
					
					result += ph;
					break;
			}
		}

		return result;			
	}
	
	/**
	 * Fill entities phrases.
	 *@param root	Root element.
	 */
	public void fillEntities(Element root) {
		
		// Without a header this returns before the table is replaced, leaving entities as it was.
		// Otherwise each prop gives a name from prop-type and a value from its text, and a later
		// prop with the same name overwrites an earlier one.
		Element file = root.getChild("file");
		Element header = file.getChild("header");
		
		if (header == null) {
			return;
		}		
		List groups = header.getChildren("prop-group");
		entities = new Hashtable();

		if (groups != null) {
			Iterator g = groups.iterator();
			
			while (g.hasNext()) {
				Element group = (Element)g.next();
				
				if (group.getAttributeValue("name").equals("entities")) {
					List props = group.getChildren("prop");
					Iterator p = props.iterator();
					
					while (p.hasNext()) {
						Element prop = (Element)p.next();
						entities.put(prop.getAttributeValue("prop-type"), prop.getText());
					}
				}
			}
		}
		// amp, lt and gt are always present, so addEntities keeps these references even when the
		// header declares none.
		entities.put("amp", "&");
		entities.put("lt", "<");
		entities.put("gt", ">");
	}
	
	/**
	 * Get string added at end of segment.
	 * @return	String added at end of segment.
	 */
    public String getAddSegmentEnd() {
		return addSegmentEnd;
	}
    
    /**
     * Get string added at start of segment.
     * @return	String added at start of segment.
     */
	public String getAddSegmentStart() {
		return addSegmentStart;
	}

	/**
	 * Get string added at end of source.
	 * @return	String added at end of source.
	 */
	public String getAddSourceEnd() {
		return addSourceEnd;
	}

	/**
	 * Get string added at start of source.
	 * @return	String added at start of source.
	 */
	public String getAddSourceStart() {
		return addSourceStart;
	}

	/**
	 * Get string used to replace "--" in source text written into comments.
	 * @return	String used to replace "--" in source text written into comments.
	 */
	public String getCommRepl() {
		return commRepl;
	}

	/**
	 * Parses the XLIFF and appends the text of each formatPatterns prop in a specialinfo
	 * prop-group to formatPatternsVec, which must already exist; run creates it fresh before
	 * calling. On a parse failure the trace is printed and the vector is left as it was.
	 */
	private void getFormatPatterns() throws SAXException, IOException, ParserConfigurationException {
		
		SAXBuilder builder = new SAXBuilder();
		if (catalogue != null) {
			builder.setEntityResolver(catalogue);
		}

		Document doc = null;
		
		try {
			if (xliffFile.indexOf("file:") != -1) {
				URI uri = new URI(xliffFile);
				doc = builder.build(uri.toURL());
				uri = null;
			} else {
				File file = new File(xliffFile);
				URI uri = file.toURI();
				doc = builder.build(uri.toURL());				
				uri = null;
				file = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
		
		if (doc != null) {
			Element root = doc.getRootElement();
			if (root != null) {
				Element file = root.getChild("file");
				Element header = file.getChild("header");				
				List propgropus = header.getChildren("prop-group");
						
				if (propgropus != null) {
					for (int i = 0; i < propgropus.size(); i++) {
						Element propgroup = (Element)propgropus.get(i);
						String name = propgroup.getAttributeValue("name");
						
						if (name.equals("specialinfo")) {
							List formatPatterns = propgroup.getChildren("prop");
							
							for (int j = 0; j < formatPatterns.size(); j++) {
								Element prop = (Element)formatPatterns.get(j);
								String attname = prop.getAttributeValue("prop-type");
								
								if (attname.equals("formatPatterns")) {
									String pattern = prop.getText();
									formatPatternsVec.add(pattern);
									LogPrint.println("Formatpattern to use: \"" + pattern);
								}
							}							
						}
					}
				}
			}
		}
		LogPrint.println("Xliff2XML getFormatPatterns");
	}
	
	/**
	 * Get string used to replace double quotes in comments.
	 * @return	String used to replace double quotes in comments.
	 */
	public String getMySpecialDoubleQuote() {
		return mySpecialDoubleQuote;
	}

	/**
	 * Get string used to replace single quotes in comments.
	 * @return	String used to replace single quotes in comments.
	 */
	public String getMySpecialSingleQuote() {
		return mySpecialSingleQuote;
	}

	/**
	 * Makes sklFile point to a usable skeleton. An existing non-empty sklFile is kept. Otherwise
	 * an external-file href naming an existing file is used, or the internal-file is decoded and
	 * written to the XLIFF path plus .skl, which also sets bSklFileInternal. If neither works,
	 * sklFile is left as the href or empty, and only a log line records it.
	 */
	private void getSklFile() throws SAXException, IOException, ParserConfigurationException {
		
		LogPrint.println("getSklFile");
		
		if (sklFile != null) {
			
			File fi = new File(sklFile);
			
			if (fi.exists() && (fi.length() > 0)) {
				LogPrint.println("sklFile "+sklFile+" exists!");
				return;
			}
		}
		
		// Cleared before the lookup so that, when nothing is found and no href was read, the path
		// is empty rather than the one that failed the check above.
		sklFile = "";
		SAXBuilder builder = new SAXBuilder();
		if (catalogue != null) {
			builder.setEntityResolver(catalogue);
		}

		Document doc = null;
		
		try {
			if (xliffFile.indexOf("file:") != -1) {
				URI uri = new URI(xliffFile);
				doc = builder.build(uri.toURL());
				uri = null;
			} else {
				File file = new File(xliffFile);
				URI uri = file.toURI();
				doc = builder.build(uri.toURL());
				uri = null;
				file = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
		
		if (doc != null) {
			Element root = doc.getRootElement();
			if (root != null) {
				Element file = root.getChild("file");
				Element header = file.getChild("header");				
				Element skl = header.getChild("skl");
				
				if (skl != null) {
					Element externalfile = skl.getChild("external-file");
					
					if (externalfile != null) {
						
						sklFile = externalfile.getAttributeValue("href");
						File sk = new File(sklFile);
						
						if (sk.exists()) {
							LogPrint.println("Xliff2XML getSklFile (exists): sklFile = \"" + sklFile);
							bSklFileInternal = false; 
							return; 
						}
					}
					
					Element internalfile = skl.getChild("internal-file");
					
					if (internalfile != null) {
						
						//-- the skl is in gzip'd format encoded with base64, so unzip it
						
						String		newskeletonstring = internalfile.getText();							
						// Same decoding and plain-text fallback as in getSklFileName.
						byte []		bytes = Base64.getMimeDecoder().decode(newskeletonstring);
						String		skeletonstring = "";
						String mimestring = "mimestring-gzip";
												
						try {
							LogPrint.println("Xliff2XML getSklFile: try to ungzip \"" + sklFile + "\"");
							skeletonstring = new Xml2Xliff().unzipStringFromBytes(bytes);											
							LogPrint.println("Xliff2XML getSklFile: done ungzip \"" + sklFile + "\"");
						} catch (Exception ex) {
							LogPrint.println("Xliff2XML getSklFile (problem): failed to ungzip \"" + sklFile + "\"");
							skeletonstring = new String(bytes, "UTF8");
						} 
	
						String skeletonFile = xliffFile+".skl";
						
						sklFile = skeletonFile;
						FileOutputStream  skeleton = new FileOutputStream(skeletonFile);
						skeleton.write(skeletonstring.getBytes("UTF-8"));
						skeleton.close();						
						
						bSklFileInternal = true;
						LogPrint.println("Xliff2XML getSklFile (from internal skl): sklFile = \"" + sklFile + "\"");
						return; 
					}

					
				}
			}
		}
		LogPrint.println("Xliff2XML getSklFile (problem): sklFile = \"" + sklFile);
	}

	/**
	 * Parses the XLIFF to index every trans-unit by id and to rebuild entities. Returns the text
	 * of the encoding prop, or UTF-8 when there is none or the parse fails, and after a failed
	 * parse segments is not rebuilt. A duplicate id keeps the last unit, and a unit without an id
	 * makes Hashtable throw NullPointerException, which run reports as code 5.
	 */
	private String loadSegments() throws SAXException, IOException, ParserConfigurationException {

		String sklEncoding = "UTF-8";
 		SAXBuilder builder = new SAXBuilder();
		if (catalogue != null) {
			builder.setEntityResolver(catalogue);
		}
		
		Document doc = null;
		
		try {
			if (xliffFile.indexOf("file:") != -1) {
				URI uri = new URI(xliffFile);
				doc = builder.build(uri.toURL());
				uri = null;
			} else {
				File file = new File(xliffFile);
				URI uri = file.toURI();
				doc = builder.build(uri.toURL());
				uri = null;
				file = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return sklEncoding;
		}
		Element root = doc.getRootElement();
		Element file = root.getChild("file");
		Element body = file.getChild("body");					
		List units = body.getChildren("trans-unit");
		Iterator i = units.iterator();
		
		segments = new Hashtable();
		
		while (i.hasNext()) {
			Element unit = (Element)i.next();
			segments.put(unit.getAttributeValue("id"), unit);
		}
		
		entities = new Hashtable();
		Element header = file.getChild("header");
		List groups = header.getChildren("prop-group");
		
		if (groups != null) {
			Iterator g = groups.iterator();
			
			while (g.hasNext()) {
				Element group = (Element)g.next();
				
				if (group.getAttributeValue("name").equals("entities")) {
					List props = group.getChildren("prop");
					Iterator p = props.iterator();
					
					while (p.hasNext()) {
						Element prop = (Element)p.next();
						entities.put(prop.getAttributeValue("prop-type"), prop.getText());
					}
				} else if (group.getAttributeValue("name").equals("encoding")) {
					List props = group.getChildren("prop");
					Iterator p = props.iterator();
					
					while (p.hasNext()) {
						Element prop = (Element)p.next();
						String sklEncodingType = prop.getAttributeValue("prop-type");
						
						if (sklEncodingType.equals("encoding")) {
							sklEncoding = prop.getText();
						}
					}					
				}
			}
		}
		
		entities.put("amp", "&");
		entities.put("lt", "<");
		entities.put("gt", ">");
		
		return sklEncoding;
	}
	
	/**
	 * Main for this routine. Just for testing.
	 * @param args
	 */
	public void main(String[] args) {
		
		// Builds the parameter table that run expects, with example file names and the default
		// catalogue.
		Hashtable table = new Hashtable();
		
		table.put("xliff", "test.xlf");
		table.put("skeleton", "test.skl");
		table.put("backfile", "result.xml");
		table.put("tgtLang", "zh-hk");
		table.put("encoding", "utf-8");
		table.put("catalogue", ArayaCatalogue.getArayaDefaultCatalogue());
		
		run(table);
	}
	
	/**
	 * Returns the next line of chararray from iPos, including its line terminator, and null once
	 * iPos reaches the end; a last line without a terminator is returned as it is.
	 */
	private String readLine(char[] chararray) {
		
		String line = "";
		
		try {
			
			if (iPos >= chararray.length)
				return null;

			while (iPos < chararray.length) {
				
				char c = chararray[iPos];
				
				if (c == '\r') {
					
					line += c;
					iPos++;
					if (iPos < chararray.length) {
						if (chararray[iPos+1] == 'n') {
							line += 'n';
							iPos++;
						}
					}
					return line;
				} else if (c == '\n') {
					
					line += c;
					iPos++;
					return line;
				} else {
					line += c;
					iPos++;
				}
			}
		} catch (Exception ex) {
			return line;
		}
		
		return line;
	}
	
	/**
	 * 
	 * Convert XLIFF into XML with parameters as the string parameters in a Hashtable.
	 * catalogue - catalogue file (optional!)
	 * backfile  - file converted back.
	 * encoding  - encoding used for the file converted back.
	 * skeleton  - skeleton file for xliff, if not internal.
	 * xliff     - xliff file converted, should use UTF-8 as encoding. 
	 * 
	 * @param params			Parameters.
	 * @return The result of the conversion as a vector. On index 0, you find 0, if everything is fine, an error code otherwise.  
	 * 									On index 1, you find a String with error description otherwise. 
	 */
	public Vector run(Hashtable params) {

		// Result: index 0 holds "0" on success or an error code, and index 1 the message. Code "1"
		// covers a missing file, a failing pattern or skeleton lookup, a short read and an unknown
		// segment id; "2" is I/O, "3" parsing, "4" parser setup and "5" anything else.
		Vector result = new Vector();
				
		// Reset on each run; getFormatPatterns fills it and extractText reads it.
		formatPatternsVec = new Vector();
				
		sklFile = (String)params.get("skeleton");
		xliffFile = (String)params.get("xliff");
		encoding = (String)params.get("encoding");
		String catalogueFile = (String)params.get("catalogue");
		String outputFile = (String)params.get("backfile");
		String tgtLanguage = (String)params.get("tgtLang");
		String xmltype = (String)params.get("xmltype");
		
		String logfilename = (String)params.get("logfile");
		String addSource = (String)params.get("addsource");
		String nopostprocess = (String)params.get("nopostprocess");
		
		boolean bNopostprocess = false;
		if ((nopostprocess != null) && nopostprocess.equalsIgnoreCase("true")) {
			bNopostprocess = true;
		}
		
		if ((logfilename == null) || logfilename.equals("")) {
			logfilename = LogPrint.returnLogFileName();
		}
		
		LogPrint.setLogFile(logfilename);
		
		LogPrint.println("Xliff2Xml - run:");
		LogPrint.println("xliffFile:     \"" + xliffFile + "\"");
		LogPrint.println("sklFile:       \"" + sklFile + "\"");
		LogPrint.println("encoding:      \"" + encoding + "\"");
		LogPrint.println("catalogueFile: \"" + catalogueFile + "\"");
		LogPrint.println("outputFile:    \"" + outputFile + "\"");
		LogPrint.println("tgtLanguage:   \"" + tgtLanguage + "\"");
		LogPrint.println("xmltype:   \"" + xmltype + "\"");
		LogPrint.println("addsource:   \"" + addSource + "\"");
		LogPrint.println("nopostprocess:   \"" + nopostprocess + "\"");

		bReplEnt = true;
		// Entity restoring stays on unless the property is false in any letter case. Final XML
		// processing follows the same rule, while encoding adaption stays off unless its property
		// is true.
		String ShowTMXDBInfoInTarget = EMXProperties.getInstance().getEMXProperty("eaglememex.postprocess.replace.entities");
		
		if (ShowTMXDBInfoInTarget != null) {
			
			if (ShowTMXDBInfoInTarget.equalsIgnoreCase("false")) {
				bReplEnt = false;
			}
		}
		LogPrint.println("eaglememex.postprocess.replace.entities="+bReplEnt);	

		bDoFinalXMLProcessing = true;
		String DoFinalXMLProcessing = EMXProperties.getInstance().getEMXProperty("eaglememex.xml.DoFinalXMLProcessing");
		
		if (DoFinalXMLProcessing != null) {
			
			if (DoFinalXMLProcessing.equalsIgnoreCase("false")) {
				bDoFinalXMLProcessing = false;
			}
		}
		LogPrint.println("eaglememex.xml.DoFinalXMLProcessing="+bDoFinalXMLProcessing);	


		bAdaptEncodingAfterConversion = false;
		String AdaptEncodingAfterConversion = EMXProperties.getInstance().getEMXProperty("eaglememex.xml.AdaptEncodingAfterConversion");
		
		if (AdaptEncodingAfterConversion != null) {			
			if (AdaptEncodingAfterConversion.equalsIgnoreCase("true")) {
				bAdaptEncodingAfterConversion = true;
			}
		}
		LogPrint.println("eaglememex.xml.AdaptEncodingAfterConversion="+bAdaptEncodingAfterConversion);	

		
		bAddSource = false;
		if ((addSource != null) && addSource.equalsIgnoreCase("true")) {
			bAddSource = true;
		}
		
		System.getProperty("os.name");
		
		try {
			getFormatPatterns();
		} catch (Exception ex) {
			ex.printStackTrace();
			result.add(0,"1");
			result.add(1,ex.getLocalizedMessage());
			return result;
		}
		
		// An explicit skeleton path is used only if it names an existing non-empty file; otherwise
		// getSklFile looks in the XLIFF header.
		File sklf = (sklFile != null) ? new File(sklFile) : null;
		
		if ((sklFile != null) && !sklFile.equals("") && sklf.exists() && (sklf.length() != 0)) {
			LogPrint.println("sklFile "+sklFile+" exists.");			
		} else {
			try {
				getSklFile();
			} catch (Exception ex) {
				ex.printStackTrace();
				result.add(0,"1");
				result.add(1,ex.getLocalizedMessage());
				return result;
			}
		}
		
		LogPrint.println("Xliff2XML run: xliffFile = \"" + xliffFile + "\" sklFile = \"" + sklFile + "\" encoding = \"" + encoding + "\" catalogueFile = \"" + catalogueFile + "\"");
		

		// Each comment marker has a fixed default that a non-empty property of the same name
		// overrides.
		if (bAddSource) {

			addSourceStart = "<!-- ArayaSourceStart";
			addSourceEnd = "ArayaSourceEnd -->";
			addSegmentEnd = "<!-- ArayaTargetEnd -->";
			addSourceAloneStart = "<!-- ArayaSourceAloneStart -->";
			addSourceAloneEnd = "<!-- ArayaSourceAloneEnd -->";
			
			String addstuff = EMXProperties.getInstance().getEMXProperty("eaglememex.comment.addSourceStart");
			
			if ((addstuff != null) && !addstuff.equalsIgnoreCase("")) {
				addSourceStart = addstuff;
			}
			addstuff = EMXProperties.getInstance().getEMXProperty("eaglememex.comment.addSourceEnd");
			if ((addstuff != null) && !addstuff.equalsIgnoreCase("")) {
				addSourceEnd = addstuff;
			}
			addstuff = EMXProperties.getInstance().getEMXProperty("eaglememex.comment.addSegmentEnd");
			if ((addstuff != null) && !addstuff.equalsIgnoreCase("")) {
				addSegmentEnd = addstuff;
			}
			addstuff = EMXProperties.getInstance().getEMXProperty("eaglememex.comment.addSourceAloneStart");
			if ((addstuff != null) && !addstuff.equalsIgnoreCase("")) {
				addSourceAloneStart = addstuff;
			}
			addstuff = EMXProperties.getInstance().getEMXProperty("eaglememex.comment.addSourceAloneEnd");
			if ((addstuff != null) && !addstuff.equalsIgnoreCase("")) {
				addSourceAloneEnd = addstuff;
			}
			
			LogPrint.println("addSourceStart=\""+addSourceStart+"\"");
			LogPrint.println("addSourceEnd=\""+addSourceEnd+"\"");
			LogPrint.println("addSegmentEnd=\""+addSegmentEnd+"\"");
			LogPrint.println("addSourceAloneStart=\""+addSourceAloneStart+"\"");
			LogPrint.println("addSourceAloneEnd=\""+addSourceAloneEnd+"\"");
		}
		
		try {	
			
			if (catalogueFile != null) {
				catalogue = new Catalogue(catalogueFile);
			} else {
				catalogue = null;
			}
			// Opened before any skeleton text is written, because writeString needs it; an
			// existing file is truncated.
			output = new FileOutputStream(outputFile);
			String sklEncoding = loadSegments();
					
			LogPrint.println("Encoding original detected="+sklEncoding);
			// The skeleton is always decoded as UTF-8; the encoding returned by loadSegments is
			// only logged.
			sklEncoding = "UTF-8";
			LogPrint.println("SKL Encoding used="+sklEncoding);			
			
			File f = new File(sklFile);
			long iSize = f.length();
			
			char[] chararray = new char[(int) iSize];
			FileInputStream fiin = new FileInputStream(sklFile);
			int size = fiin.available();
			LogPrint.println("SKL file size = "+ size);
			
			byte[] array = new byte[size];

			// The skeleton is read in one call that must fill the buffer sized by available(); a
			// short read ends the run with code 1.
			if (size == fiin.read(array)) {
			            		                
	            line = new String(array, sklEncoding);
	            
				while (line != null) {
					
		        	// Same placeholder walk as readSklFileName, except that each %%%id%%% is
		        	// replaced by its segment text. Example: "A%%%1%%%B" writes "A", then unit 1,
		        	// then "B".
		        	if (line.indexOf("%%%") != -1) {
		        		
		        		int index = line.indexOf("%%%");
		        		
		        		while (index != -1) {
		        			
		        			
		        			String start = line.substring(0,index);
		        			writeString(start);
		        			
		        			line = line.substring(index+3);
		        			// The id runs up to the next marker; if no closing marker follows,
		        			// indexOf gives -1, substring throws, and the run ends with code 5.
		        			String code = line.substring(0,line.indexOf("%%%"));
		        			line = line.substring(line.indexOf("%%%")+3);
		        			// An id with no matching trans-unit stops the run with code 1.
		        			Element segment = (Element)segments.get(code);
		        			
		        			if (segment != null) { 
		        				Element target = segment.getChild("target");
		        				Element source = segment.getChild("source");
		        				
		        				if (target != null) {
		        					
		        					// Only a target marked approved="yes" is used (the default is
		        					// "no"). Otherwise the source text is written, between the
		        					// source-alone markers when source comments are on.
		        					if (segment.getAttributeValue("approved","no").equals("yes")) {
		        					
		        						if (bAddSource) {
				        					String stext = extractText(source);
		        							// Escaping angle brackets, quotes and "--" lets the
		        							// source sit inside an XML comment; the bracketed id
		        							// and the braces mark where the source starts and
		        							// ends.
		        							stext =	stext.replaceAll("<","&lt;");
		        							stext =	stext.replaceAll(">","&gt;");
		        							stext =	stext.replaceAll("\"",getMySpecialDoubleQuote());
		        							stext =	stext.replaceAll("'",getMySpecialSingleQuote());
		        							stext = stext.replaceAll("--",commRepl);
				        					writeString(addSourceStart + "["+code+"]{" + stext + "}" + addSourceEnd);
		        						}
		        						
		        						if (segment.getAttributeValue("translate").equals("no")) {
		        							
		        							// untranslatable segment: use the target only if extradata is set
		        							
		        							String extradata = segment.getAttributeValue("extradata");
		        						
		        						
		        							if ((extradata != null) && !extradata.equals("")) {
		        								writeString(extractText(target));
		        							} else {
		        								writeString(extractText(source));
		        							}
		        						} else {
		        							writeString(extractText(target));		
		        						}
		        						if (bAddSource) {
		        							writeString(addSegmentEnd);
		        						}
		        					} else {
		        						if (bAddSource) {
		        							writeString(addSourceAloneStart);
		        						}
			        					String stnew = extractText(source);
			        					writeString(stnew);
			        					if (bAddSource) {
			        						writeString(addSourceAloneEnd);
			        					}
		        					}
		        					
		        				} else {
		        					if (bAddSource) {
	        							writeString(addSourceAloneStart);
	        						}
		        					String stnew = extractText(source);
		        					writeString(stnew);
		        					if (bAddSource) {
		        						writeString(addSourceAloneEnd);
		        					}
		        				}
			        			
		        			} else {
		        				result.add(0,"1");
								result.add(1,"segment "+code+" not found");
								return result;
		        			}
		        			
		        			// After the last placeholder the rest of the text is written and line
		        			// becomes null, which ends both loops.
		        			index = line.indexOf("%%%");
		        			if (index == -1) {
		        				writeString(line);
		        				line = null;
		        			}
		        		}
		        	} else {
		         		// Skeleton text without any placeholder is copied through unchanged.
		         		writeString(line);
		        		line = null;
		        		
		        	}
		        }
	            
			} else {
				result.add("1");
				result.add("Error reading from input file.");
				return result;
			}				


			output.close();
            fiin.close();					
			
            // A copy of the raw output is kept: .copy for ordinary XML, deleted at the end when
            // the log level is 0, and .inx when xmltype matches the one special value tested here.
            if (!"indesign".equalsIgnoreCase(xmltype)) {
	            Converters.filecopy(outputFile, outputFile+".copy");
            } else {
	            Converters.filecopy(outputFile, outputFile+".inx");           	
            }
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			result.add(0,"1");
			result.add(1,e.getLocalizedMessage());
			return result;
    	} catch (IOException e) {
			e.printStackTrace();
			result.add(0,"2");
			result.add(1,e.getLocalizedMessage());
 			return result;
    	} catch (SAXException e) {
			e.printStackTrace();
			result.add(0,"3");
			result.add(1,e.getLocalizedMessage());
			return result;
    	} catch (ParserConfigurationException e) {
			e.printStackTrace();
			result.add(0,"4");
			result.add(1,e.getLocalizedMessage());
			return result;
    	} catch (Exception ex) {
			ex.printStackTrace();
			result.add(0,"5");
			result.add(1,ex.getLocalizedMessage());
			return result;
    	}
		
        
        try {
            // The second phase is skipped for that special xmltype; the byte order mark and the
            // clean-up below still run for it.
            if (!"indesign".equalsIgnoreCase(xmltype)) {
	    		SAXBuilder builder = new SAXBuilder(false,false);
	    		
	    		if (catalogue != null) {
	    			builder.setEntityResolver(catalogue);
	    		}
				Document doc = null;
				EMXProperties.getInstance().getEMXProperty("eaglememex.ini.dir");
				
			    
				// The default catalogue replaces any resolver set just above, so this parse does
				// not use the run's catalogue.
				builder.setEntityResolver(new Catalogue(ArayaCatalogue.getArayaDefaultCatalogue()));
				
				try {
					if (outputFile.indexOf("file:") != -1) {
						URI uri = new URI(outputFile);
						doc = builder.build(uri.toURL());
						uri = null;
					} else {
						File file = new File(outputFile);
						URI uri = file.toURI();
						doc = builder.build(uri.toURL());
						uri = null;
						file = null;
					}
				} catch (Exception ex) {
					// A parse failure is only printed, and doc stays null.
					ex.printStackTrace();
				}

				// With final processing on, the document is written back in the target encoding,
				// with entity replacement set by bReplEnt. With it off, the file is rewritten only
				// when bAdaptEncodingAfterConversion is set, so that its encoding declaration
				// matches; otherwise it stays as written.
				if (bDoFinalXMLProcessing) {
					
					// do final xml processing.
					
		         	XMLOutputter outputter = new XMLOutputter ();
		         	outputter.setEncoding(encoding);
		         	outputter.preserveSpace(true);
		         	outputter.setBReplaceEntities(bReplEnt);
		         	
		         	FileOutputStream outfile = new FileOutputStream(outputFile);

		         	outputter.output(doc, outfile);
		         	outfile.close();	    		
				
				} else if (bAdaptEncodingAfterConversion) {

					// if no final xml processing is done, still encoding declaration should be adapted if desired.
					
		         	XMLOutputter outputter = new XMLOutputter ();
		         	outputter.setEncoding(encoding);
		         	outputter.preserveSpace(true);
		         	
		         	FileOutputStream outfile = new FileOutputStream(outputFile);

		         	outputter.output(doc, outfile);
		         	outfile.close();	    		
					
				}
				
				// Language post-processing runs only without source comments and without
				// nopostprocess, and only when the property for the target language names an
				// existing file.
				if (!bAddSource) {
					if (!bNopostprocess) {
						String name = "eaglememex.postprocess.xml.back."+tgtLanguage;
						String exchangeFilename = EMXProperties.getInstance().getEMXProperty(name);
						
						LogPrint.println("Apply postprocess with name="+name+"="+exchangeFilename);
						
						if ((exchangeFilename == null) || exchangeFilename.equals("")) {
							
							LogPrint.println(exchangeFilename + " string is empty/null. No postprocessing applied!");
							
						} else {
							File fi = new File(exchangeFilename);
							if (fi.exists()) {
								new PostProcessBackConversion().runPostProcess(outputFile, tgtLanguage, exchangeFilename, encoding);
							} else {
								LogPrint.println(exchangeFilename + " not found. No postprocessing applied!");
							}
						}
					} else {
						LogPrint.println("No postprocessing applied!");
					}
				}
            }

			// UTF-16 and UTF-32 outputs get a byte order mark added.
			if (encoding.startsWith("UTF-16") || encoding.startsWith("UTF-32")) {
                FileEncodeConverter.addBOMToFile(outputFile, encoding);				
			}
			
			// Temporary files are kept for inspection whenever the log level is not 0.
			if (bSklFileInternal) {
				File fd = new File(sklFile);
				if (fd.exists()) {
					if (LogPrint.returnLogLevel() == 0) {
						fd.delete();
					}
				}
				bSklFileInternal = false;
			}
			
			File fd = new File(outputFile+".copy");
			if (fd.exists()) {
				if (LogPrint.returnLogLevel() == 0) {
					fd.delete();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			result.add(0,"1");
			result.add(1,e.getLocalizedMessage());
			return result;
    	} catch (IOException e) {
			e.printStackTrace();
			result.add(0,"2");
			result.add(1,e.getLocalizedMessage());
 			return result;
    	} catch (SAXException e) {
			e.printStackTrace();
			result.add(0,"3");
			result.add(1,e.getLocalizedMessage());
			return result;
    	} catch (ParserConfigurationException e) {
			e.printStackTrace();
			result.add(0,"4");
			result.add(1,e.getLocalizedMessage());
			return result;
    	} catch (Exception ex) {
			ex.printStackTrace();
			result.add(0,"5");
			result.add(1,ex.getLocalizedMessage());
			return result;
    	}

		result.add(0,"0");
		return result;
	}

	/**
	 * Set string added at end of segment.
	 * @param addSegmentEnd	String added at end of segment.
	 */
	public void setAddSegmentEnd(String addSegmentEnd) {
		this.addSegmentEnd = addSegmentEnd;
	}
	
	/**
	 * Set string added at start of segment.
	 * @param addSegmentStart	String added at start of segment.
	 */
	public void setAddSegmentStart(String addSegmentStart) {
		this.addSegmentStart = addSegmentStart;
	}
	
	/**
	 * Set string added at end of source.
	 * @param addSourceEnd	String added at end of source.
	 */
	public void setAddSourceEnd(String addSourceEnd) {
		this.addSourceEnd = addSourceEnd;
	}
	
	/**
	 * Set string added at start of source.
	 * @param addSourceStart	String added at start of source.
	 */	
	public void setAddSourceStart(String addSourceStart) {
		this.addSourceStart = addSourceStart;
	}

	/**
	 * Set string used to replace "--" in source text written into comments.
	 * @param commRepl	String used to replace "--" in source text written into comments.
	 */
	public void setCommRepl(String commRepl) {
		this.commRepl = commRepl;
	}

	/**
	 * Set string used to replace double quotes in comments.
	 * @param mySpecialDoubleQuote	String used to replace double quotes in comments.
	 */
	public void setMySpecialDoubleQuote(String mySpecialDoubleQuote) {
		this.mySpecialDoubleQuote = mySpecialDoubleQuote;
	}
	
	/**
	 * Set string used to replace single quotes in comments.
	 * @param mySpecialSingleQuote	String used to replace single quotes in comments.
	 */
	public void setMySpecialSingleQuote(String mySpecialSingleQuote) {
		this.mySpecialSingleQuote = mySpecialSingleQuote;
	}
	
	/**
	 * An unknown encoding name throws UnsupportedEncodingException, which is an IOException, so
	 * run reports it as code 2.
	 */
	private void writeString(String string) throws IOException {
						
		output.write(string.getBytes(encoding));
	}	
}
