/*
 * Converts an XLIFF document into a TMX 1.4 file. export parses the XLIFF from a file: URI or a
 * plain path. It writes the TMX header with the first file's source-language and a count of all
 * trans-units, then passes each trans-unit of each file's body to writeSegment. writeSegment
 * writes one tu with source and target tuvs per approved unit, optionally one per alt-trans, with
 * text built by extractText. The stream, resolver, file languages and counters are static, shared
 * by every call; the counters are never reset, so numbering carries on across exports in one JVM.
 */
package com.fentanix.eaglememex.util;

import com.fentanix.tmx.TmxConstants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import com.fentanix.xml.Attribute;
import com.fentanix.xml.Document;
import com.fentanix.xml.Element;
import com.fentanix.xml.SAXBuilder;

import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.SAXException;

public class TMXExporter {

	private static String VERSION = "3.2.1";

	private static FileOutputStream output;

	/**
	 * Set by the overloads that take a resolver and kept afterwards, so later calls of the other
	 * overloads reuse it.
	 */
	private static EntityResolver resolver = null;

	/**
	 * Language of the file element being exported; writeSegment falls back on it and on targetLang
	 * when a source or target has no xml:lang.
	 */
	private static String sourceLang;

	private static String targetLang;

	/**
	 * Source of the trans-unit whose alt-trans elements are being written, lent to any alt-trans
	 * without a source of its own; null otherwise.
	 */
	private static Element altTransSource;

	private static int iTuNum = 0;

	/**
	 * Raised twice per tu, so on a first export the first tu gets tuv numbers 1 and 2, the second
	 * 3 and 4.
	 */
	private static int iTuvNum = 0;

	/**
	 * Gives seg a segment id in the parsed document only: a prop-group holding one prop with
	 * prop-type segmentid and a timer value as text. It goes right after the first target child
	 * or, with no target, at the end.
	 */
	public static Element addId(Element seg, Document _doc) {

		Element group = new Element("prop-group", _doc);
		Element prop = new Element("prop", _doc);

		Date now = new Date();

		String id = TmxConstants.getTimerValue() + "";

		prop.setAttribute("prop-type", "segmentid");
		prop.setText(id);

		group.addContent(prop);

		// put prop-group after target
		List content = seg.getContent();
		boolean bAfterTarget = false;

		for (int i = 0; i < content.size(); i++) {
			Node node = (Node) content.get(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element e = new Element(node);
				if (e.getName().equals("target")) {
					content.add(i + 1, group);
					// getContent gives a copy: write it back to the segment
					seg.setContent(content);
					bAfterTarget = true;
					break;
				}
			}
		}

		if (!bAfterTarget)
			seg.addContent(group);

		return seg;

	}

	/**
	 * The & is replaced first so the & of the entities added next is not escaped again: "a<b&c"
	 * becomes "a&lt;b&amp;c". Quotes are left as they are.
	 */
	private static String cleanString(String input) {

		input = input.replaceAll("&", "&amp;");
		input = input.replaceAll("<", "&lt;");
		input = input.replaceAll(">", "&gt;");

		return input;

	}

	/**
	 * Writes no alt-trans and parses with whatever resolver an earlier call left set.
	 */
	public static void export(String xliff, String tmx)
			throws URISyntaxException, MalformedURLException, SAXException,
			IOException, ParserConfigurationException {
		export(xliff, tmx, false);
	}

	public static void export(String xliff, String tmx, boolean bWithAltTrans)
			throws URISyntaxException, MalformedURLException, SAXException,
			IOException, ParserConfigurationException {

		SAXBuilder builder = new SAXBuilder();
		if (resolver != null)
			builder.setEntityResolver(resolver);

		Document doc;

		// Any name containing file: is read as a URI, e.g. file:/tmp/a.xlf; anything else, such as
		// /tmp/a.xlf, is read as a file path.
		if (xliff.indexOf("file:") != -1) {
			URI uri = new URI(xliff);
			doc = builder.build(uri.toURL());
			uri = null;
		} else {
			File file = new File(xliff);
			URI uri = file.toURI();
			doc = builder.build(uri.toURL());
			uri = null;
			file = null;
		}
		builder = null;

		Element root = doc.getRootElement();

		output = new FileOutputStream(tmx);

		writeString("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		writeString("<!DOCTYPE tmx PUBLIC \"-//LISA OSCAR:1998//DTD for Translation Memory eXchange//EN\" \"tmx14.dtd\" >\n");

		// srclang comes from the first child element of the root, or en-en when there is none or
		// it lacks source-language.
		String headerLang = "en-en";
		List fileList = root.getChildren();
		if (!fileList.isEmpty())
			headerLang = ((Element) fileList.get(0)).getAttributeValue("source-language", headerLang);

		writeString("<tmx version=\"1.4\">\n");
		writeString("<header creationtool=\"Araya XLFEditor\" creationtoolversion=\""
				+ VERSION
				+ "\"  srclang=\"" + headerLang + "\" adminlang=\"en-en\"  datatype=\"xml\" o-tmf=\"XLIFF\" segtype=\"paragraph\">\n");

		List files = root.getChildren();
		Iterator fileiterator = files.iterator();

		int iNum = 0;

		// This pass only counts: every trans-unit, approved or not, and no alt-trans. A file
		// without a body child throws a NullPointerException here.
		while (fileiterator.hasNext()) {
			Element file = (Element) fileiterator.next();
			List segments = file.getChild("body").getChildren("trans-unit");
			iNum += segments.size();
			file = null;
		}

		writeString("<prop type=\"entrynumber\">" + iNum + "</prop>\n");
		writeString("</header>\n");
		writeString("<body>\n");

		fileiterator = files.iterator();

		while (fileiterator.hasNext()) {
			Element file = (Element) fileiterator.next();
			sourceLang = file.getAttributeValue("source-language", "");
			targetLang = file.getAttributeValue("target-language", "");

			List segments = file.getChild("body").getChildren("trans-unit");
			Iterator segmentiterator = segments.iterator();

			while (segmentiterator.hasNext()) {
				Element segment = (Element) segmentiterator.next();
				writeSegment(segment, doc, bWithAltTrans, false);
				segment = null;
			}

			file = null;
		}

		writeString("</body>\n");
		writeString("</tmx>");

		output.close();

		output = null;
		root = null;
		doc = null;

	}

	public static void export(String xliff, String tmx,
			EntityResolver _resolver) throws MalformedURLException,
			URISyntaxException, SAXException, IOException,
			ParserConfigurationException {

		// Stored in the static field, so it stays in force for later exports too.
		resolver = _resolver;

		export(xliff, tmx, false);
	}

	public static void export(String xliff, String tmx,
			EntityResolver _resolver, boolean bAltrans)
			throws MalformedURLException, URISyntaxException, SAXException,
			IOException, ParserConfigurationException {

		resolver = _resolver;

		export(xliff, tmx, bAltrans);

	}

	/**
	 * Turns an XLIFF element into TMX seg content. A term mrk gives its escaped text. source,
	 * target and seg give their escaped text, with ph and g children kept as markup around escaped
	 * content and any other child wrapped in ph; only text and element children count. Any other
	 * element is written as an escaped tag.
	 */
	public static String extractText(Element src) {

		String type = src.getName();
		if (type.equals("mrk") && src.getAttributeValue("mtype", "").equals("term")) {
			return cleanString(src.getText());
		} else if (type.equals("source") || type.equals("target")
				|| type.equals("seg")) {

			List items = src.getContent();
			Iterator i = items.iterator();
			String text = "";

			while (i.hasNext()) {

				Node node = (Node) i.next();
				switch (node.getNodeType()) {
				case Node.TEXT_NODE:
					text += cleanString(node.getNodeValue());
					break;

				case Node.ELEMENT_NODE:
					Element e = new Element(node);

					if (e.getName().equals("ph")) {
						String elementstring = e.toString();
						int endph = elementstring.indexOf(">");
						// An empty <ph></ph> or a self-closed ph fails the test below and is
						// copied just as toString gives it.
						int endbackph = elementstring.indexOf("</ph>");
						String kernel = "";
						// Only the content between the opening tag and the first closing tag is
						// escaped, so for <ph>a<b</ph> only "a<b" becomes "a&lt;b".
						if (endph > -1 && endbackph > endph + 1) {
							String ph = elementstring.substring(0, endph + 1);
							kernel = elementstring.substring(endph + 1,
									endbackph);
							kernel = kernel.replaceAll(">", "&gt;");
							kernel = kernel.replaceAll("<", "&lt;");
							elementstring = ph + kernel + "</ph>";
						}
						text += elementstring;

					} else if (e.getName().equals("g")) {
						String elementstring = e.toString();
						int endph = elementstring.indexOf(">");
						int endbackph = elementstring.indexOf("</g>");
						String kernel = "";
						// Same handling as for ph above.
						if (endph > -1 && endbackph > endph + 1) {
							String ph = elementstring.substring(0, endph + 1);
							kernel = elementstring.substring(endph + 1,
									endbackph);
							kernel = kernel.replaceAll(">", "&gt;");
							kernel = kernel.replaceAll("<", "&lt;");
							elementstring = ph + kernel + "</g>";
						}
						text += elementstring;
					} else
						text += "<ph>" + extractText(e) + "</ph>";
					e = null;
					break;
				}
				node = null;
			}

			i = null;
			items = null;

			return text;

		} else {
			List content = src.getContent();
			if (content.size() == 0) {

				// An empty element is written as escaped text such as "&lt;x id=\"1\"/&gt;", with
				// attribute values escaped once.
				String text = "&lt;" + type;
				List attributes = src.getAttributes();
				Iterator i = attributes.iterator();
				while (i.hasNext()) {
					Attribute a = (Attribute) i.next();
					text += " " + a.getQualifiedName() + "=\"" + cleanString(a.getValue())
							+ "\"";

				}

				i = null;
				attributes = null;
				content = null;

				return text + "/&gt;";

			} else {
				// A non-empty element is escaped whole, markup included.
				return cleanString(src.toString());
			}
		}
	}

	/**
	 * Searches the prop-groups in order and returns the text of the first prop whose prop-type is
	 * segmentid; null when there is none.
	 */
	public static String getId(Element seg) {

		List groups = seg.getChildren("prop-group");
		Iterator i = groups.iterator();

		while (i.hasNext()) {
			Element group = (Element) i.next();

			List props = group.getChildren("prop");
			Iterator p = props.iterator();
			while (p.hasNext()) {
				Element prop = (Element) p.next();
				if (prop.getAttributeValue("prop-type", "")
						.equals("segmentid")) {
					return prop.getText();
				}
			}
		}

		return null;
	}

	/**
	 * args[0] is the XLIFF input and args[1] the TMX output; failures are only printed.
	 */
	public static void main(String[] args) {
		try {
			export(args[0], args[1]);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

	}

	private static void writeSegment(Element segment, Document doc,
			boolean bWithAltTrans, boolean bForceWrite) throws IOException {

		// The id goes into the in-memory document only; nothing from it is written to the TMX.
		if (getId(segment) == null)
			segment = addId(segment, doc);

		// One fresh id per call, used for the creationid and changeid of the tu and of both tuvs.
		String id = TmxConstants.generateUniqueID();

		if (segment.getAttributeValue("approved").equals("yes") || bForceWrite) {

			Element source = segment.getChild("source");
			// An alt-trans without a source borrows the parent trans-unit's source through
			// altTransSource.
			if (source == null)
				source = altTransSource;
			Element target = segment.getChild("target");

			// The element's own xml:lang wins; without it the file language is used, e.g. a target
			// lacking xml:lang in a file with target-language de gets de.
			String srcLang = source.getAttributeValue("xml:lang", "");
			if (srcLang.equals(""))
				srcLang = sourceLang;

			String tgtLang = target.getAttributeValue("xml:lang", "");
			if (tgtLang.equals(""))
				tgtLang = targetLang;

			
			iTuNum++;
			iTuvNum++;
			
						
			// iTuNum fills both the tu's datatype attribute and its entrynumber prop.
			writeString("<tu creationtool=\"Araya XLFEditor\" creationtoolversion=\""
							+ VERSION
							+ "\" creationid=\""
							+ id
							+ "\" changeid=\""
							+ id
							+ "\" usagecount=\"0\" "
							+ "datatype=\""
							+ iTuNum
							+ "\">\n");
			
			writeString("<prop type=\"entrynumber\">" + iTuNum + "</prop>\n");
		
			// The creationid suffix is the element's own xml:lang attribute, not the fallback
			// chosen above.
			writeString("<tuv xml:lang=\""
					+ srcLang
					+ "\" creationid=\""
					+ id
					+ "."
					+ source.getAttributeValue("xml:lang")
					+ "\" changeid=\""
					+ id
					+ "\" usagecount=\"0\""
					+ " datatype=\""
					+ iTuvNum	
					+ "\"" + "><seg>"
					+ extractText(source)
					+ "</seg></tuv>\n");
			iTuvNum++;
			writeString("<tuv xml:lang=\""
					+ tgtLang
					+ "\" creationid=\""
					+ id
					+ "."
					+ target.getAttributeValue("xml:lang")
					+ "\" changeid=\""
					+ id
					+ "\" usagecount=\"0\""
					+ " datatype=\""
					+ iTuvNum
					+ "\"" + "><seg>"
					+ extractText(target)
					+ "</seg></tuv>\n");

			writeString("</tu>\n");

			source = null;
			target = null;
			srcLang = null;
			tgtLang = null;

		}

		// Alt-trans tus follow the main tu and are written even when the trans-unit was not
		// approved; passing false stops the recursion after one level, and each alt-trans can also
		// get an id through addId.
		if (bWithAltTrans) {
			altTransSource = segment.getChild("source");
			List segments = segment.getChildren("alt-trans");
			Iterator segmentiterator = segments.iterator();

			while (segmentiterator.hasNext()) {
				Element alttrans = (Element) segmentiterator.next();
				writeSegment(alttrans, doc, false, true);
				segment = null;
			}
			// Cleared so that later trans-units cannot borrow this source.
			altTransSource = null;
		}

	}

	/**
	 * Each piece is encoded as UTF-8, matching the declaration written first.
	 */
	private static void writeString(String input) throws IOException {
		output.write(input.getBytes("utf-8"));
	}

}
