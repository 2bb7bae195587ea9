/*
 * Strips process markup from an XLIFF file and writes the result to a new file.
 * removePTTagsFromXLIFF parses the input with a catalogue-based entity resolver. Only when the
 * root is named xliff does it have removePTElement rebuild the tree from the root down, then write
 * it with space preservation on; any other root leaves the output file unwritten. martif elements,
 * and elements whose tool or process-name attribute is PT, are removed with their subtree.
 */
package com.fentanix.eaglememex.util;

import com.fentanix.xml.ArayaCatalogue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import com.fentanix.xml.Catalogue;
import com.fentanix.xml.Document;
import com.fentanix.xml.Element;
import com.fentanix.xml.SAXBuilder;
import com.fentanix.xml.XMLOutputter;

import org.w3c.dom.Node;

public class PreProcessor {

	/**
	 * Builds a new child list for e in document order and installs it at the end; text and other
	 * non-element nodes are kept unchanged.
	 */
	private static void removePTElement(Element e) {
			
		List contents = e.getContent();
		Iterator it = contents.iterator();
		List newContents = new Vector();

		while (it.hasNext()) {
			Node node = (Node) it.next();

			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = new Element(node);
				// A missing attribute reads as the empty default, so it never matches PT.
				if (element.getName().equals("martif") || element.getAttributeValue("tool", "").equals("PT") || element.getAttributeValue("process-name", "").equals("PT")) {
					// don't add
				} else if (element.getName().equals("mrk") && !element.getAttributeValue("mtype", "").equals("protected")) {
				
				// the mrk element itself is dropped, its children are kept (a protected one, the
				// white space around a segment that the back conversion writes around a target, stays)
				removePTElement(element);
				// The mrk's children are spliced into the parent's list where the mrk stood, e.g.
				// <mrk mtype="x">a<b/></mrk> leaves a and then <b/> directly in the parent.
				List strings = element.getContent();
				Iterator stringIt = strings.iterator();
				
				while (stringIt.hasNext()) {
					Node child = (Node) stringIt.next();
					switch (child.getNodeType()) {					
					case Node.ELEMENT_NODE:
						Element el = new Element(child);
						removePTElement(el);
						newContents.add(el.getElement());
						break;
					default:
						newContents.add(child);
						break;
					}
				}

				} else {					
					removePTElement(element);
					newContents.add(element.getElement());
				}
			} else {
				newContents.add(node);
			}
		}
	
		// All edits went into newContents, so this call is what applies them to e.
		e.setContent(newContents);
	}

	public static void removePTTagsFromXLIFF(String xlfFile, String outFile) throws Exception
	{
		File xlf = new File(xlfFile);

		SAXBuilder builder = new SAXBuilder();
		builder.setEntityResolver(new Catalogue(ArayaCatalogue
				.getArayaDefaultCatalogue()));

		File file = new File(xlfFile);
		URI uri = file.toURI();
		Document doc = builder.build(uri.toURL());

		Element root = doc.getRootElement();
		if (root.getName().equals("xliff")) {

			removePTElement(root);
			
			  XMLOutputter outputter = new XMLOutputter();
			  outputter.preserveSpace(true);
			  FileOutputStream outputStream = new FileOutputStream(new File(outFile));
			  outputter.output(doc, outputStream);
			  outputStream.close();

		}		
	}
	
}
