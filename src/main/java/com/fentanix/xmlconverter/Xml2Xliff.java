package com.fentanix.xmlconverter;

import com.fentanix.eaglememex.doc.XliffDocument;
import com.fentanix.eaglememex.doc.XliffDocumentImpl;
import com.fentanix.eaglememex.segmenter.Segmenter;
import com.fentanix.eaglememex.util.EMXException;
import com.fentanix.eaglememex.util.EMXProperties;
import com.fentanix.eaglememex.util.ErrorHandler;
import com.fentanix.eaglememex.util.LogPrint;
import com.fentanix.eaglememex.util.PostProcessBackConversion;
import com.fentanix.eaglememex.util.StringUtil;
import com.fentanix.eaglememex.util.TTConstants;
import com.fentanix.xml.Catalogue;
import com.fentanix.xml.SAXBuilder;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

import org.jdom.Element;
import org.jdom.Namespace;
import org.w3c.dom.Attr;
import org.w3c.dom.DocumentType;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Converts an XML document into XLIFF and a skeleton.<P>
 * 
 * The configuration file of the document's root element (getIniFile) says which elements start a
 * segment, which are inline markup (and their ctype), which attributes are translatable and where
 * white space is kept. Elements it does not name start a segment when they hold translatable text,
 * otherwise they stay markup. Inline markup goes into the segments as &lt;ph&gt; elements holding
 * the markup itself; everything else goes into the skeleton, with %%%&lt;id&gt;%%% where a
 * segment or a translatable attribute value was.<P>
 * 
 * The converted document ("segfile") has one trans-unit whose source holds every segment after an
 * &lt;x&gt; with its id (ctype "attr" for an attribute value), as the segmenter reads it. The
 * segmented document ("xliff") has one trans-unit per sentence; a paragraph split into sentences
 * gets the ids of its sentences and the white space between them in its place in the skeleton.
 * Xliff2Xml puts the document back together from it.
 */
public class Xml2Xliff {

	// true while Converters.callAlign converts for the aligner (it sets it on its own instance):
	// the x before a segment then tells in ts the segment starting elements opened and closed
	// since the segment before, e.g. "title(-1)p(1)"
	private static boolean bTagMode = false;

	// matches an entity reference left as text when entities are not resolved
	private static final Pattern ENTITY_REF = Pattern.compile("&([^#;&<>\\s]+);");

	// --- configuration
	private String inputFile;			// the XML file
	private String catalogue;			// the catalogue file
	private String iniDir = "";			// the directory of the configuration files
	private String srcEncoding = "UTF-8";
	private String rootElement;			// name of the root element
	private boolean bPrintInfos = true;
	private boolean bDoNotResolveEntities = false;
	private boolean bUseTranslateAttribute = true;
	private String sourceLanguage, targetLanguage;

	private Hashtable startsSegment;	// elements starting a segment
	private Hashtable inline;			// inline elements
	private Hashtable ctypes;			// ctype of the inline elements
	private Hashtable translatableAttributes;	// element -> Vector of attribute names
	private Hashtable keepFormating;	// elements with keep-format="yes"
	private Hashtable levelHash;		// boundary level of the elements starting a segment

	// entities declared for the document, name -> value
	private Hashtable entities;
	// entities inserted with their content although entities are not resolved
	private Hashtable doNotConvertEntitiesHash;

	// --- document variables
	private org.w3c.dom.Document document;
	private StringBuffer skeleton;
	private Vector parts;				// the segment being collected: Strings (text) and <ph> Elements
	private Element sourceElem;			// the source holding the segments
	private Hashtable preserve;			// ids of the segments in keep-format elements
	private StringBuffer boundaries;	// boundaries for the ts of the next x
	private int segId;					// numbers the segments
	private int tagId;					// numbers the <ph> of a segment
	private int keepFormat;				// > 0 inside keep-format elements

	/**
	 * Converts the XML file.<P>
	 * 
	 * Keys: source, xliff (segmented XLIFF), segfile (XLIFF as converted), skeleton, srcLang,
	 * srcEncoding, trgLang, segByElement (yes: no sentence rules), donotresolveentities (yes/no),
	 * donotresolveentitiesfile (entity names, one a line, resolved all the same), iniDir,
	 * catalogue, useTranslateAttribute (yes/no); from the office converters nopreprocess (true:
	 * no eaglememex.preprocess.xml.&lt;srcLang&gt;), ToOpenOffice, origformat. initSegmenter is not
	 * read: the segmenter reads its ini file from init.segmenter.default.
	 * 
	 * @param params The parameters.
	 * @return On index 0 "0" if the conversion went well, an error code otherwise; on index 1 the message.
	 */
	public Vector run(Hashtable params) {
		
		ErrorHandler err = new ErrorHandler("002");
		
		LogPrint.printVersion(TTConstants.XML2XLIFF, TTConstants.CONVERTERS_VERSION);
		
		inputFile = (String)params.get("source");
		String xliffFile = (String)params.get("xliff");
		String segFile = (String)params.get("segfile");
		String sklFile = (String)params.get("skeleton");
		sourceLanguage = (String)params.get("srcLang");
		targetLanguage = (String)params.get("trgLang");
		catalogue = (String)params.get("catalogue");
		iniDir = (String)params.get("iniDir");
		if (iniDir == null) {
			iniDir = "";
		}
		String encoding = (String)params.get("srcEncoding");
		if ((encoding == null) || encoding.equals("")) {
			encoding = "UTF-8";
		}
		String segByElement = (String)params.get("segByElement");
		String donotresolveentitiesfile = (String)params.get("donotresolveentitiesfile");
		String useTranslateAttribute = (String)params.get("useTranslateAttribute");
		String nopreprocess = (String)params.get("nopreprocess");
		String toOpenOffice = (String)params.get("ToOpenOffice");
		String origformat = (String)params.get("origformat");
		
		// Entities stay unresolved only for "yes".
		bDoNotResolveEntities = "yes".equalsIgnoreCase((String)params.get("donotresolveentities"));
		// The translate attribute is used unless the value is "no".
		bUseTranslateAttribute = !"no".equalsIgnoreCase(useTranslateAttribute);
		
		LogPrint.println("Xml2Xliff - run: source \"" + inputFile + "\" xliff \"" + xliffFile + "\" segfile \"" + segFile
			+ "\" skeleton \"" + sklFile + "\" bTagMode " + bTagMode);
		
		try {
			if (!"true".equalsIgnoreCase(nopreprocess)) {
				String name = "eaglememex.preprocess.xml." + sourceLanguage;
				String exchangeFilename = EMXProperties.getInstance().getEMXProperty(name);
				LogPrint.println("Apply preprocess with name=" + name + "=" + exchangeFilename + " to " + inputFile);
				// Preprocessing runs before the input is parsed, and only when the property names
				// an existing file.
				if ((exchangeFilename != null) && !exchangeFilename.equals("") && new File(exchangeFilename).exists()) {
					new PostProcessBackConversion().runPostProcess(inputFile, sourceLanguage, exchangeFilename, encoding);
				}
			}
			
			doNotConvertEntitiesHash = new Hashtable();
			// The exception list is read only when entities are not resolved; otherwise the hash
			// stays empty.
			if (bDoNotResolveEntities && (donotresolveentitiesfile != null) && !donotresolveentitiesfile.equals("")) {
				readDoNotConvertEntities(donotresolveentitiesfile);
			}
			
			// getIniFile parses the document and fills entities, so it runs before buildTables,
			// the header props and writeDocument.
			String iniFile = getIniFile(encoding);
			buildTables(iniFile);
			
			// the XLIFF document
			XliffDocument doc = new XliffDocumentImpl();
			doc.createDocument();
			Element root = doc.getDocument().getRootElement();
			root.setAttribute("version", "1.1");
			Element fileElem = doc.creatFileElement(sourceLanguage, inputFile, "xml");
			if ((targetLanguage != null) && !targetLanguage.equals("")) {
				fileElem.setAttribute("target-language", targetLanguage);
			}
			doc.createHeader(fileElem, TTConstants.XML2XLIFF + " " + TTConstants.CONVERTERS_VERSION, null, iniFile, srcEncoding);
			Element header = fileElem.getChild("header");
			
			if (entities.size() > 0) {
				Element group = new Element("prop-group");
				group.setAttribute("name", "entities");
				Enumeration names = entities.keys();
				while (names.hasMoreElements()) {
					String name = (String)names.nextElement();
					group.addContent(createProp(name, (String)entities.get(name)));
				}
				header.addContent(group);
			}
			
			Element xmlformat = new Element("prop-group");
			xmlformat.setAttribute("name", "xmlformat");
			if ("true".equalsIgnoreCase(toOpenOffice)) {
				xmlformat.addContent(createProp("type", "ToOpenOffice"));
			}
			if ((origformat != null) && !origformat.equals("")) {
				xmlformat.addContent(createProp("origformat", origformat));
			}
			xmlformat.addContent(createProp("iniFile", iniFile));
			header.addContent(xmlformat);
			
			sourceElem = doc.createSourceElement(fileElem, sourceLanguage);
			// The document state starts empty for each run.
			skeleton = new StringBuffer();
			parts = new Vector();
			preserve = new Hashtable();
			boundaries = new StringBuffer();
			segId = 0;
			keepFormat = 0;
			writeDocument();
			
			String sklString = skeleton.toString();
			// An unset property counts as true; only "false" keeps the skeleton out of the XLIFF.
			boolean bSkeletonToXliff = !"false".equalsIgnoreCase(
				EMXProperties.getInstance().getEMXProperty("eaglememex.xml.writeSkeletonToXLIFF"));
			
			addSkeleton(doc, sklString, sklFile, bSkeletonToXliff);
			LogPrint.println("Xml2Xliff: " + segId + " segments, writing " + segFile);
			// Written before segmenting, while the skeleton holds one place per segment.
			doc.storeAs(new File(segFile));
			
			// Sentence rules apply unless segByElement is "yes"; with them a segment can become
			// several trans-units.
			Segmenter.run(doc, xliffFile, !"yes".equalsIgnoreCase(segByElement), -1);
			
			// The segfile kept one place per segment; the segmented file gets sentence places, and
			// the old skl is removed so the header holds only one.
			sklString = placeSegments(doc, sklString);
			header.removeContent(header.getChild("skl"));
			addSkeleton(doc, sklString, sklFile, bSkeletonToXliff);
			LogPrint.println("Xml2Xliff: writing segmented " + xliffFile);
			doc.storeAs(new File(xliffFile));
			
		} catch (EMXException ex) {
			ex.printStackTrace();
			// Errors come back in the Vector, not as exceptions.
			return err.vecExceptionError(ex);
		} catch (Exception ex) {
			ex.printStackTrace();
			return err.vecExceptionError(new EMXException(null, ex));
		}
		
		return err.vecSuccess();
	}

	/**
	 * Writes the skeleton to its file and puts it into the XLIFF header, gzip'd and Base64 encoded
	 * or as a reference to the file.
	 */
	private void addSkeleton(XliffDocument doc, String sklString, String sklFile, boolean bSkeletonToXliff) throws EMXException, IOException {
		
		// Without a skeleton file the skeleton has to go into the XLIFF, whatever the property
		// says.
		if (bSkeletonToXliff || (sklFile == null) || sklFile.equals("")) {
			if ((sklFile != null) && !sklFile.equals("")) {
				FileOutputStream out = new FileOutputStream(sklFile);
				out.write(sklString.getBytes("UTF-8"));
				out.close();
			}
			// Base64 in lines of 76 characters, each ended by '\n'.
			doc.addInternalSklData(Base64.getMimeEncoder(76, new byte[] {(byte)'\n'}).encodeToString(zipStringToBytes(sklString)));
		} else {
			doc.addExternalSklData(sklString, sklFile);
		}
	}

	/**
	 * Gives the trans-units of the segmented document their places in the skeleton: the place of
	 * segment &lt;id&gt; becomes the places of its sentences (&lt;id&gt;, &lt;id&gt;_1, ...) with the
	 * white space the segmenter kept around them in mrk elements, which leave the sources.
	 */
	private String placeSegments(XliffDocument doc, String sklString) {
		
		Hashtable places = new Hashtable();
		List units = doc.getTransUnitElementList();
		
		for (int i = 0; i < units.size(); i++) {
			Element unit = (Element)units.get(i);
			String id = unit.getAttributeValue("id");
			String segment = id;
			// Sentence ids are "<segment>_<n>" and the first sentence keeps the segment id, so
			// "12" and "12_1" both go to the place of segment 12.
			if (id.indexOf('_') != -1) {
				segment = id.substring(0, id.indexOf('_'));
			}
			StringBuffer place = (StringBuffer)places.get(segment);
			if (place == null) {
				place = new StringBuffer();
				places.put(segment, place);
			}
			if (preserve.containsKey(segment)) {
				unit.setAttribute("space", "preserve", Namespace.XML_NAMESPACE);
			}
			Element source = unit.getChild("source");
			List content = source.getContent();
			String trailing = "";
			// The leading mrk holds the white space before the sentence and goes before its
			// placeholder, the trailing one after it. E.g. units "3" and "3_1" with " " between
			// them turn "<p>%%%3%%%</p>" into "<p>%%%3%%% %%%3_1%%%</p>".
			if ((content.size() > 0) && isMark(content.get(0))) {
				place.append(escape(((Element)content.get(0)).getText(), false));
				source.removeContent(0);
			}
			// Checked after the leading mrk is handled, so a lone mrk counts as leading.
			if ((content.size() > 0) && isMark(content.get(content.size() - 1))) {
				trailing = ((Element)content.get(content.size() - 1)).getText();
				source.removeContent(content.size() - 1);
			}
			place.append("%%%" + id + "%%%" + escape(trailing, false));
		}
		
		StringBuffer result = new StringBuffer();
		int start = 0;
		int index = sklString.indexOf("%%%");
		while (index != -1) {
			int end = sklString.indexOf("%%%", index + 3);
			String id = sklString.substring(index + 3, end);
			result.append(sklString.substring(start, index));
			// Placeholders without a trans-unit stay as they are.
			result.append(places.containsKey(id) ? places.get(id).toString() : "%%%" + id + "%%%");
			start = end + 3;
			index = sklString.indexOf("%%%", start);
		}
		result.append(sklString.substring(start));
		return result.toString();
	}

	private static boolean isMark(Object node) {
		return (node instanceof Element) && ((Element)node).getName().equals("mrk");
	}

	private Element createProp(String type, String value) {
		Element prop = new Element("prop");
		prop.setAttribute("prop-type", type);
		prop.addContent(value);
		return prop;
	}

	/**
	 * Reads the names of the entities to resolve although entities are not resolved, one a line.
	 */
	private void readDoNotConvertEntities(String file) throws EMXException {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				// Lines are trimmed and blank ones skipped.
				if (!line.equals("")) {
					doNotConvertEntitiesHash.put(line, line);
				}
			}
			reader.close();
		} catch (IOException ex) {
			throw new EMXException("1115", new String[] {"__FILE__", file}, ex);
		}
	}

	/**
	 * Parses the input file and returns the configuration file for its root element:
	 * &lt;iniDir&gt;config_&lt;root element, ':' as '_'&gt;.xml, else &lt;iniDir&gt;config_xml.xml.
	 * 
	 * @param enc The encoding of the input file.
	 * @return The configuration file name.
	 * @throws EMXException
	 */
	public String getIniFile(String enc) throws EMXException {
		
		srcEncoding = enc;
		parseDocument();
		rootElement = document.getDocumentElement().getNodeName();
		
		// ':' in a prefixed name becomes '_', e.g. "xsl:stylesheet" gives
		// config_xsl_stylesheet.xml; iniDir is prefixed as it stands, so it needs its trailing
		// separator.
		String iniFile = iniDir + "config_" + rootElement.replace(':', '_') + ".xml";
		if (!new File(iniFile).exists()) {
			iniFile = iniDir + "config_xml.xml";
		}
		if (bPrintInfos) {
			LogPrint.println("Root element \"" + rootElement + "\" configuration file", iniFile);
		}
		return iniFile;
	}

	/**
	 * Reads the configuration file into the tables. Its root holds one &lt;tag&gt; per element name:
	 * attribute hard-break "segment" (the element starts a segment; level: its boundary level for
	 * the aligner, default 5, the level structalign starts at) or "inline" (with ctype), attributes (translatable attributes,
	 * separated by ';'), keep-format "yes".
	 * 
	 * @param cfg The configuration file.
	 * @throws EMXException
	 */
	public void buildTables(String cfg) throws EMXException {
		
		startsSegment = new Hashtable();
		inline = new Hashtable();
		ctypes = new Hashtable();
		translatableAttributes = new Hashtable();
		keepFormating = new Hashtable();
		levelHash = new Hashtable();
		
		File file = new File(cfg);
		if (!file.exists()) {
			throw new EMXException("1310", new String[] {"__FILE__", cfg});
		}
		com.fentanix.xml.Document doc = null;
		try {
			doc = new SAXBuilder().build(file.toURI().toURL());
		} catch (Exception ex) {
			throw new EMXException("1110", new String[] {"__FILE__", cfg}, ex);
		}
		List tags = doc.getRootElement().getChildren("tag");
		
		for (int i = 0; i < tags.size(); i++) {
			com.fentanix.xml.Element tag = (com.fentanix.xml.Element)tags.get(i);
			String name = tag.getText().trim();
			String hardBreak = tag.getAttributeValue("hard-break");
			
			if (hardBreak.equals("segment")) {
				startsSegment.put(name, name);
				String level = tag.getAttributeValue("level");
				// An empty level is taken as 5.
				levelHash.put(name, level.equals("") ? "5" : level);
			} else if (hardBreak.equals("inline")) {
				inline.put(name, name);
				ctypes.put(name, tag.getAttributeValue("ctype"));
			}
			StringTokenizer tok = new StringTokenizer(tag.getAttributeValue("attributes"), ";");
			// Names are trimmed; a tag with no attribute names gets no entry.
			if (tok.hasMoreTokens()) {
				Vector attributes = new Vector();
				while (tok.hasMoreTokens()) {
					attributes.add(tok.nextToken().trim());
				}
				translatableAttributes.put(name, attributes);
			}
			if (tag.getAttributeValue("keep-format").equals("yes")) {
				keepFormating.put(name, name);
			}
		}
		if (bPrintInfos) {
			LogPrint.println("Configuration " + cfg + ": " + startsSegment.size() + " segment, " + inline.size() + " inline elements");
		}
	}

	/**
	 * @return The elements starting a segment, keyed by element name.
	 */
	public Hashtable getStartsSegment() {
		return startsSegment;
	}

	/**
	 * Parses the input file into document and reads the declared entities.
	 */
	private void parseDocument() throws EMXException {
		
		try {
			Catalogue resolver = null;
			if ((catalogue != null) && !catalogue.equals("")) {
				resolver = new Catalogue(catalogue);
			}
			File file = new File(inputFile);
			String systemId = file.toURI().toString();
			
			// the declarations, as the parser sees them
			entities = new Hashtable();
			SAXParserFactory saxFactory = SAXParserFactory.newInstance();
			saxFactory.setNamespaceAware(true);
			XMLReader reader = saxFactory.newSAXParser().getXMLReader();
			if (resolver != null) {
				reader.setEntityResolver(resolver);
			}
			DefaultHandler2 declarations = new DefaultHandler2() {
				public void internalEntityDecl(String name, String value) {
					// Parameter entities (%) are skipped, and the first declaration of a name is
					// kept, as XML binds the first.
					if (!name.startsWith("%") && !entities.containsKey(name)) {
						entities.put(name, value);
					}
				}
				public void externalEntityDecl(String name, String publicId, String systemId) {
					if (!name.startsWith("%") && !entities.containsKey(name)) {
						// An external entity is listed with an empty value.
						entities.put(name, "");
					}
				}
			};
			reader.setProperty("http://xml.org/sax/properties/declaration-handler", declarations);
			reader.setContentHandler(declarations);
			// This first parse only collects the declarations; the DOM comes from the builder
			// below.
			reader.parse(new InputSource(systemId));
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			if (resolver != null) {
				builder.setEntityResolver(resolver);
			}
			InputSource source = new InputSource(systemId);
			
			// With entities not resolved, the file is rewritten so that a reference to a declared
			// entity reads "&amp;name;" and parses to the text "&name;", e.g. "&copy;" stays
			// "&copy;" in the text. Names from donotresolveentitiesfile stay references and are
			// resolved.
			if (bDoNotResolveEntities && (entities.size() > 0)) {
				// references to declared entities stay as text "&name;"
				document = builder.parse(source);
				String charset = document.getXmlEncoding();
				if (charset == null) {
					charset = "UTF-8";
				}
				FileInputStream in = new FileInputStream(file);
				byte[] bytes = in.readAllBytes();
				in.close();
				String text = new String(bytes, charset);
				// References in the DOCTYPE and its internal subset are left as they are: the
				// rewrite starts at the '>' closing it, found after the first ']' when there is a
				// subset.
				int start = text.indexOf("<!DOCTYPE");
				if (start != -1) {
					int subset = text.indexOf("[", start);
					int end = text.indexOf(">", start);
					if ((subset != -1) && (subset < end)) {
						end = text.indexOf("]", subset);
						end = text.indexOf(">", end);
					}
					start = end;
				} else {
					start = 0;
				}
				StringBuffer buffer = new StringBuffer(text.substring(0, start));
				Matcher m = ENTITY_REF.matcher(text.substring(start));
				while (m.find()) {
					String name = m.group(1);
					if (entities.containsKey(name) && !doNotConvertEntitiesHash.containsKey(name)) {
						m.appendReplacement(buffer, "&amp;" + name + ";");
					} else {
						m.appendReplacement(buffer, "&" + name + ";");
					}
				}
				m.appendTail(buffer);
				source = new InputSource(new StringReader(buffer.toString()));
				// The system id lets relative DTD and entity locations still resolve against the
				// file.
				source.setSystemId(systemId);
			}
			document = builder.parse(source);
			
		} catch (Exception ex) {
			throw new EMXException("1110", new String[] {"__FILE__", inputFile}, ex);
		}
	}

	/**
	 * Writes the document into the skeleton and the trans-units.
	 */
	private void writeDocument() {
		
		// The XML declaration and DOCTYPE are rebuilt from the DOM.
		String version = document.getXmlVersion();
		String charset = document.getXmlEncoding();
		skeleton.append("<?xml version=\"" + version + "\"");
		if (charset != null) {
			skeleton.append(" encoding=\"" + charset + "\"");
		}
		if (document.getXmlStandalone()) {
			skeleton.append(" standalone=\"yes\"");
		}
		skeleton.append("?>\n");
		
		NodeList list = document.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			if (node.getNodeType() == Node.DOCUMENT_TYPE_NODE) {
				DocumentType doctype = (DocumentType)node;
				skeleton.append("<!DOCTYPE " + doctype.getName());
				if (doctype.getPublicId() != null) {
					skeleton.append(" PUBLIC \"" + doctype.getPublicId() + "\" \"" + doctype.getSystemId() + "\"");
				} else if (doctype.getSystemId() != null) {
					skeleton.append(" SYSTEM \"" + doctype.getSystemId() + "\"");
				}
				if ((doctype.getInternalSubset() != null) && !doctype.getInternalSubset().trim().equals("")) {
					skeleton.append(" [\n" + doctype.getInternalSubset().trim() + "\n]");
				}
				skeleton.append(">");
			} else {
				processNode(node);
				// Each top-level node ends its own segment, so nothing runs past the root element.
				flushSegment();
			}
			skeleton.append("\n");
		}
	}

	/**
	 * Puts a node into the segment being collected or, for an element starting a segment, into
	 * the skeleton.
	 */
	private void processNode(Node node) {
		
		switch (node.getNodeType()) {
			case Node.TEXT_NODE:
			case Node.CDATA_SECTION_NODE:
				addText(node.getNodeValue());
				break;
			case Node.ELEMENT_NODE:
				processElement(node);
				break;
			case Node.COMMENT_NODE:
			case Node.PROCESSING_INSTRUCTION_NODE:
				parts.add(createPh(serialize(node), null));
				break;
		}
	}

	private void processContent(Node node) {
		NodeList list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			processNode(list.item(i));
		}
	}

	private void processElement(Node node) {
		
		String name = node.getNodeName();
		String ctype = (String)ctypes.get(name);
		
		if (isNotTranslated(node)) {
			// With translate="no" a segment-starting element goes whole into the skeleton after
			// the open segment is ended; any other becomes one ph.
			if (startsSegment.containsKey(name)) {
				flushSegment();
				skeleton.append(serialize(node));
			} else {
				parts.add(createPh(serialize(node), ctype));
			}
			return;
		}
		if (inline.containsKey(name)) {
			// An empty inline element is a single ph; otherwise its start and end tags are
			// separate ph around its content.
			if (!node.hasChildNodes()) {
				parts.add(createPh(serialize(node), ctype));
				return;
			}
			parts.add(createPh(startTag(node, false), ctype));
			processContent(node);
			parts.add(createPh("</" + name + ">", ctype));
			return;
		}
		// An element neither configured nor holding translatable text stays one ph with all its
		// markup and content.
		if (!startsSegment.containsKey(name) && !hasText(node)) {
			parts.add(createPh(serialize(node), ctype));
			return;
		}
		
		// the element starts a segment
		flushSegment();
		boolean bKeep = keepFormating.containsKey(name);
		// keepFormat counts nested keep-format elements, so an inner one ending leaves the outer
		// in force.
		if (bKeep) {
			keepFormat++;
		}
		// Only configured segment elements have a level; elements starting a segment because they
		// hold text add no boundary.
		String level = (String)levelHash.get(name);
		if (level != null) {
			boundaries.append(name + "(" + level + ")");
		}
		skeleton.append(startTag(node, true));
		if (node.hasChildNodes()) {
			processContent(node);
			// The last segment of the content ends before the end tag goes into the skeleton.
			flushSegment();
			skeleton.append("</" + name + ">");
		}
		if (level != null) {
			boundaries.append(name + "(-" + level + ")");
		}
		if (bKeep) {
			keepFormat--;
		}
	}

	private boolean isNotTranslated(Node node) {
		if (!bUseTranslateAttribute) {
			return false;
		}
		Node translate = node.getAttributes().getNamedItem("translate");
		// Only the exact value "no" stops translation.
		return (translate != null) && translate.getNodeValue().equals("no");
	}

	/**
	 * @return true if the node holds text or a translatable attribute value
	 */
	private boolean hasText(Node node) {
		
		switch (node.getNodeType()) {
			case Node.TEXT_NODE:
			case Node.CDATA_SECTION_NODE:
				return !StringUtil.isUntranslatedText(node.getNodeValue());
			case Node.ELEMENT_NODE:
				if (isNotTranslated(node)) {
					return false;
				}
				// A translatable attribute with text counts as text, so its element starts a
				// segment.
				Vector attributes = (Vector)translatableAttributes.get(node.getNodeName());
				if (attributes != null) {
					for (int i = 0; i < attributes.size(); i++) {
						Node attribute = node.getAttributes().getNamedItem((String)attributes.get(i));
						if ((attribute != null) && !StringUtil.isUntranslatedText(attribute.getNodeValue())) {
							return true;
						}
					}
				}
				NodeList list = node.getChildNodes();
				for (int i = 0; i < list.getLength(); i++) {
					if (hasText(list.item(i))) {
						return true;
					}
				}
		}
		return false;
	}

	/**
	 * Adds text to the segment; entity references left as text become &lt;ph&gt;.
	 */
	private void addText(String text) {
		
		if (!bDoNotResolveEntities) {
			parts.add(text);
			return;
		}
		Matcher m = ENTITY_REF.matcher(text);
		int start = 0;
		while (m.find()) {
			// Only references to declared entities become ph with ctype x-entity, e.g. "a &copy;
			// b" gives "a ", the ph and " b"; others stay in the text.
			if (entities.containsKey(m.group(1))) {
				if (m.start() > start) {
					parts.add(text.substring(start, m.start()));
				}
				parts.add(createPh(m.group(), "x-entity"));
				start = m.end();
			}
		}
		if (start < text.length()) {
			parts.add(text.substring(start));
		}
	}

	private Element createPh(String markup, String ctype) {
		Element ph = new Element("ph");
		if ((ctype != null) && !ctype.equals("")) {
			ph.setAttribute("ctype", ctype);
		}
		ph.addContent(markup);
		return ph;
	}

	/**
	 * Ends the segment being collected: markup and white space at its start and end go into the
	 * skeleton, the rest after a new x into the source, and the skeleton gets its place. A
	 * segment without text goes into the skeleton as a whole.
	 */
	private void flushSegment() {
		
		int first = -1;
		int last = -1;
		for (int i = 0; i < parts.size(); i++) {
			Object part = parts.get(i);
			// first and last are the first and last text parts StringUtil.isUntranslatedText does
			// not reject; parts outside them go to the skeleton.
			if ((part instanceof String) && !StringUtil.isUntranslatedText((String)part)) {
				if (first == -1) {
					first = i;
				}
				last = i;
			}
		}
		// Without translatable text everything goes to the skeleton and no x or id is used.
		if (first == -1) {
			for (int i = 0; i < parts.size(); i++) {
				writeSkeletonPart(parts.get(i));
			}
			parts = new Vector();
			return;
		}
		for (int i = 0; i < first; i++) {
			writeSkeletonPart(parts.get(i));
		}
		
		addX(false);
		if (keepFormat > 0) {
			// Marked by segment id; placeSegments gives all its sentences xml:space="preserve".
			preserve.put(String.valueOf(segId), "");
		}
		// ph ids count from 1 in each segment.
		tagId = 0;
		String trailing = "";
		// E.g. parts ["\n  Hello ", ph "<br/>"] give the skeleton "\n  %%%7%%% <br/>" and the
		// source x 7 followed by "Hello".
		for (int i = first; i <= last; i++) {
			Object part = parts.get(i);
			if (part instanceof String) {
				String text = (String)part;
				if (i == first) {
					int k = 0;
					while ((k < text.length()) && Character.isWhitespace(text.charAt(k))) {
						k++;
					}
					skeleton.append(escape(text.substring(0, k), false));
					text = text.substring(k);
				}
				if (i == last) {
					int k = text.length();
					while ((k > 0) && Character.isWhitespace(text.charAt(k - 1))) {
						k--;
					}
					trailing = text.substring(k);
					text = text.substring(0, k);
				}
				sourceElem.addContent(text);
			} else {
				Element ph = (Element)part;
				ph.setAttribute("id", String.valueOf(++tagId));
				sourceElem.addContent(ph);
			}
		}
		skeleton.append("%%%" + segId + "%%%");
		skeleton.append(escape(trailing, false));
		for (int i = last + 1; i < parts.size(); i++) {
			writeSkeletonPart(parts.get(i));
		}
		parts = new Vector();
	}

	/**
	 * Starts the next segment in the source.
	 */
	private void addX(boolean bAttribute) {
		segId++;
		Element x = new Element("x");
		x.setAttribute("id", String.valueOf(segId));
		if (bAttribute) {
			// ctype attr tells an attribute value from element text.
			x.setAttribute("ctype", "attr");
		}
		// Boundaries go to the x only in tag mode and are cleared once used, so the next x gets
		// only those after it.
		if (bTagMode && (boundaries.length() > 0)) {
			x.setAttribute("ts", boundaries.toString());
			boundaries = new StringBuffer();
		}
		sourceElem.addContent(x);
	}

	private void writeSkeletonPart(Object part) {
		if (part instanceof String) {
			skeleton.append(escape((String)part, false));
		} else {
			// The ph text is markup already escaped by serialize or startTag, so it goes in
			// unchanged.
			skeleton.append(((Element)part).getText());
		}
	}

	/**
	 * The start tag of an element; with places, a translatable attribute value becomes a
	 * trans-unit and its place.
	 */
	private String startTag(Node node, boolean bPlaces) {
		
		StringBuffer tag = new StringBuffer("<" + node.getNodeName());
		Vector translatable = (Vector)translatableAttributes.get(node.getNodeName());
		NamedNodeMap attributes = node.getAttributes();
		
		for (int i = 0; i < attributes.getLength(); i++) {
			Attr attribute = (Attr)attributes.item(i);
			// Attributes defaulted by the DTD are left out, so the skeleton holds only what the
			// file had.
			if (!attribute.getSpecified()) {
				continue;
			}
			String value = attribute.getValue();
			tag.append(" " + attribute.getName() + "=\"");
			// Only start tags of segment-starting elements pass true; in inline tags and serialize
			// translatable attributes stay inside the markup. The value goes raw into the source,
			// its place into the tag.
			if (bPlaces && (translatable != null) && translatable.contains(attribute.getName())
					&& !StringUtil.isUntranslatedText(value)) {
				addX(true);
				sourceElem.addContent(value);
				tag.append("%%%" + segId + "%%%");
			} else {
				tag.append(escape(value, true));
			}
			tag.append("\"");
		}
		// An empty element closes itself; callers then write no end tag.
		tag.append(node.hasChildNodes() ? ">" : "/>");
		return tag.toString();
	}

	/**
	 * The markup of a node as it is.
	 */
	private String serialize(Node node) {
		
		switch (node.getNodeType()) {
			case Node.ELEMENT_NODE:
				if (!node.hasChildNodes()) {
					return startTag(node, false);
				}
				StringBuffer buffer = new StringBuffer(startTag(node, false));
				NodeList list = node.getChildNodes();
				for (int i = 0; i < list.getLength(); i++) {
					buffer.append(serialize(list.item(i)));
				}
				buffer.append("</" + node.getNodeName() + ">");
				return buffer.toString();
			case Node.TEXT_NODE:
				return escape(node.getNodeValue(), false);
			case Node.CDATA_SECTION_NODE:
				return "<![CDATA[" + node.getNodeValue() + "]]>";
			case Node.COMMENT_NODE:
				return "<!--" + node.getNodeValue() + "-->";
			case Node.PROCESSING_INSTRUCTION_NODE:
				String data = node.getNodeValue();
				if ((data == null) || data.equals("")) {
					return "<?" + node.getNodeName() + "?>";
				}
				return "<?" + node.getNodeName() + " " + data + "?>";
		}
		// Other node types give no markup.
		return "";
	}

	/**
	 * Escapes text for the skeleton; entity references left as text stay references.
	 */
	private String escape(String text, boolean attribute) {
		
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&':
					if (bDoNotResolveEntities) {
						Matcher m = ENTITY_REF.matcher(text);
						// A declared entity reference left as text stays a reference: "&copy;"
						// remains, while "&x;" with x undeclared becomes "&amp;x;".
						if (m.find(i) && (m.start() == i) && entities.containsKey(m.group(1))) {
							buffer.append(c);
							break;
						}
					}
					buffer.append("&amp;");
					break;
				case '<':
					buffer.append("&lt;");
					break;
				case '>':
					buffer.append("&gt;");
					break;
				case '"':
					buffer.append(attribute ? "&quot;" : "\"");
					break;
				// A carriage return is always a reference, since a parser turns a literal one into
				// a line feed.
				case '\r':
					buffer.append("&#13;");
					break;
				case '\n':
					// In attribute values line feed and tab are references, since attribute value
					// normalization would turn them into spaces.
					buffer.append(attribute ? "&#10;" : "\n");
					break;
				case '\t':
					buffer.append(attribute ? "&#9;" : "\t");
					break;
				default:
					buffer.append(c);
			}
		}
		return buffer.toString();
	}

	private byte[] zipStringToBytes(String string) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream zip = new GZIPOutputStream(bytes);
		zip.write(string.getBytes("UTF-8"));
		zip.close();
		return bytes.toByteArray();
	}

	/**
	 * Unzips a skeleton stored gzip'd in the XLIFF file.
	 * 
	 * @param bytes The gzip'd bytes.
	 * @return The skeleton.
	 * @throws IOException
	 */
	public String unzipStringFromBytes(byte[] bytes) throws IOException {
		// Reverse of zipStringToBytes: gzip over UTF-8 bytes.
		GZIPInputStream zip = new GZIPInputStream(new ByteArrayInputStream(bytes));
		byte[] result = zip.readAllBytes();
		zip.close();
		return new String(result, "UTF-8");
	}

	public boolean isBTagMode() {
		return bTagMode;
	}

	/**
	 * bTagMode is static: setting it on one instance sets it for all.
	 */
	public void setBTagMode(boolean tagMode) {
		bTagMode = tagMode;
	}

	public void setBPrintInfos(boolean printInfos) {
		bPrintInfos = printInfos;
	}

	public void setInputFile(String inputFile) {
		this.inputFile = inputFile;
	}

	public void setCatalogue(String catalogue) {
		this.catalogue = catalogue;
	}

	public void setIniDir(String iniDir) {
		this.iniDir = iniDir;
	}
}
