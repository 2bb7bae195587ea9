/*
 * Writes a DOM document to a file as UTF-8 XML text by walking it by hand. The constructor stores
 * the document in a static field, so a Printer must be built before the static print is called,
 * and every instance shares the document most recently passed in. print writes the XML
 * declaration, a DOCTYPE when present, then the root element. printElement recurses through
 * elements, escaping text, comments and attribute values through cleanString.
 */
package com.fentanix.eaglememex.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Printer {
	/**
	 * Null until a Printer is constructed; print then fails at getDoctype with a
	 * NullPointerException.
	 */
	private static Document _doc = null;

	/**
	 * Open only while print runs; writeString sends all output to it.
	 */
	private static FileOutputStream output = null;

	public Printer(Document doc) {
		_doc = doc;
	}

	private static String cleanString(String input) {

		// Delimiters are returned as tokens, so "a<b" comes out as "a&lt;b". Quotes are not
		// escaped.
		StringTokenizer tok = new StringTokenizer(input, "&<>", true);

		StringBuffer buff = new StringBuffer();

		while (tok.hasMoreElements()) {

			String token = tok.nextToken();
			if (token.equals("&")) {
				buff.append("&amp;");
			} else if (token.equals("<")) {
				buff.append("&lt;");
			} else if (token.equals(">")) {
				buff.append("&gt;");
			} else
				buff.append(token);

		}

		input = buff.toString();
		tok = null;
		buff = null;

		return input;

	}

	public static void print(String fileName)
			throws java.io.FileNotFoundException, java.io.IOException {

		output = new FileOutputStream(fileName);

		writeString("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");

		// Only the doctype's name and system identifier are written.
		DocumentType type = _doc.getDoctype();
		if (type != null) {
			writeString("<!DOCTYPE " + type.getName() + " SYSTEM " + "\""
					+ type.getSystemId() + "\" >\n");
			type = null;
		}
		Element root = _doc.getDocumentElement();

		printElement(root);
		output.close();
		root = null;
		output = null;

	}

	private static void printElement(Element el) throws java.io.IOException {

		String type = el.getNodeName();
		writeString("<" + type);

		// print attributes
		NamedNodeMap attList = el.getAttributes();
		int size = attList.getLength();

		for (int i = 0; i < size; i++) {
			Attr attr = (Attr) attList.item(i);

			// After the & < > escaping, double quotes become &quot; because the value sits inside
			// double quotes, e.g. a"b is written as a&quot;b.
			if (attr.getNamespaceURI() != null) {
				writeString(" " + (attr.getNamespaceURI()) + ":"
						+ attr.getName() + "=\"" + cleanString(attr.getValue()).replace("\"", "&quot;") + "\"");
			} else {
				writeString(" " + attr.getName() + "=\"" + cleanString(attr.getValue()).replace("\"", "&quot;") + "\"");
			}
			attr = null;
		}
		attList = null;

		// print children
		NodeList nodes = el.getChildNodes();
		size = nodes.getLength();

		// An element with no child nodes is closed in its start tag, e.g. <br/> comes out as <br
		// />, and no end tag follows.
		if (size == 0) {
			writeString(" />");
		} else {
			writeString(">");
		}

		for (int i = 0; i < size; i++) {
			Node child = nodes.item(i);

			// Node types other than these three, such as CDATA sections and processing
			// instructions, are left out of the output.
			switch (child.getNodeType()) {
			case Node.ELEMENT_NODE:

				printElement((Element) child);
				break;

			case Node.TEXT_NODE:

				writeString(cleanString(child.getNodeValue()));
				break;

			case Node.COMMENT_NODE:

				writeString("<!--" + cleanString(child.getNodeValue())
						+ " -->");
				break;
			}

			child = null;

		}

		if (size != 0)
			writeString("</" + type + ">");
		type = null;

	}

	private static void writeString(String input) throws IOException {
		output.write(input.getBytes("utf-8"));
	}

}
