package com.fentanix.xmlconverter;

import com.fentanix.segmenter.StringSegmenter;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.List;

import com.fentanix.xml.Catalogue;
import com.fentanix.xml.Document;
import com.fentanix.xml.SAXBuilder;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlStruct {

	// --- configuration section ---
	// ------- file names
	private static String xliffFile; // target xliff file
	private static String segFile; // segments to be translated
	private static String rootElement; // the root element name
	private static String catalogue; // the catalogue file
	private static Hashtable ctypes; // list of inline tags and their ctype
	// entities which should NOT be converted to entity-tags but inserted
	// back to the segments with full content
	private static Hashtable doNotConvertEntitiesHash = null;
	private static Hashtable entities; // holds the entities
	private static String iniDir; // the path to the ini files
	private static String entitiesMap; // the entities map to use
	private static String inputFile;// the name of the input XML file
	private static String srcEncoding; // source file encoding
	private static boolean segByElement = false; // if true, segment by
	// elements translate="true"

	private static int iLogLevel = 0; // how much logging?

	private static boolean bDoNotResolveEntities = false;

	// --- end of configuration

	private static FileInputStream input; // the XML file to process

	private static FileOutputStream output; // the structure file

	// --- document variables
	private static boolean keepFormat = false;

	// Important: this hash says keepFormatting="yes"
	private static Hashtable keepFormating;

	private static int tagId; // running number for <ph> tags

	/**
	 * Only the main and traverseNode path runs in this class; the configuration and segmenting
	 * fields above are never read or written here.
	 */
	private static List segments; // holds the segments
	private static int segId; // numbers segments created
	private static StringSegmenter segmenter; // the segmenter
	// ---
	private static boolean bTagMode = false;

	private static Hashtable inline;

	// Hashtable to hold the translatable attribute name
	private static Hashtable translatableAttributes;

	private static Hashtable levelHash;

	// The hashtable holds the startsSegment value of each element

	private static Hashtable startsSegment;

	// Hashtable to hold element hash table that have attribute translate="no"

	private static Hashtable translateElement;

	private static String sourceLanguage, targetLanguage;

	private static boolean bUseTranslateAttribute = false;

	/**
	 * Private constructor: the class is used only through its static methods and state.
	 */
	private XmlStruct() {
	}

	/*
	 * Parses the XML file and writes the name and type of every node to the
	 * structure file; any fourth argument turns validation off
	 */
	public static void main(String[] args) {
		try {
			if (args.length < 3){
				System.out.println("Usage: xml-file catalogue-file structfile [validate=true/false]\n");
				return;
			}
			String xmlfile = args[0];
			String catalogFile = args[1];
			String structfile = args[2];
			String s = "true";
			// Any fourth argument, whatever its value, turns validation off; with exactly three
			// arguments the document is validated.
			if (args.length > 3){
				s = "false";				
			}
			System.out.println("Checking NodeStructure XML FILE: " + xmlfile + " Catalogue: "
					+ catalogFile + " structfile: " + structfile + "\n");
			SAXBuilder builder = new SAXBuilder();

			Catalogue cat = new Catalogue(
					catalogFile);
			// Entities and DTDs are resolved through the catalogue, so validation can find local
			// copies.
			builder.setEntityResolver(cat);
			if(s.equals("false")){
			 builder.setValidating(false);
			}
			 else
			 builder.setValidating(true);
			Document doc = builder.build(xmlfile);
			// The shared static stream must be open before traverseNode runs, because writeString
			// writes to it directly.
			output = new FileOutputStream(
					structfile);

			NodeList nodelist = doc.getNodes();
			for (int i = 0; i < nodelist.getLength(); i++) {
				Node node = nodelist.item(i);
				traverseNode(node);
			}
			// Not reached if parsing or opening the file throws, so the stream then stays open.
			output.close();
			s = doc.toString();
			s += "\n\nSuccessfully parsed";
			System.out.println(s);

		} catch (Exception ex) {
			ex.printStackTrace();
			String s = "\n\nNot Successfully parsed";
			System.out.println(s);
		}
	}

	/*
	 * Writes the name and type of the given node and, recursively, of its
	 * child nodes
	 */
	public static void traverseNode(Node node) {
		try {
			short type = node.getNodeType();
			// getLocalName is null for nodes without a namespace-aware name, such as text nodes,
			// and the line then reads "null 3".
			String nodename = node.getLocalName();

			// Each node becomes one line, "name type", for example "para 1" for an element.
			writeString(nodename + " " + type + "\n");
			NodeList nodelist = node.getChildNodes();
			if (nodelist.getLength() == 0)
				return;
			for (int i = 0; i < nodelist.getLength(); i++) {
				Node nodenew = nodelist.item(i);
				// Recursion is depth-first in document order; very deep trees can overflow the
				// stack.
				traverseNode(nodenew);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static void writeString(String s) throws UnsupportedEncodingException, IOException {
		// Always UTF-8, whatever the source encoding of the XML file.
		output.write(s.getBytes("UTF-8"));
	}
}
