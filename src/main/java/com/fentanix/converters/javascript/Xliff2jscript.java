/*
 * Rebuilds a translated file from a skeleton and an XLIFF document. run first opens the output
 * file, then loadSegments indexes the XLIFF trans-units by id. The skeleton is then copied line by
 * line, with each %%%id%%% marker replaced by the unit's target text when the unit is approved, or
 * by its source text otherwise. run, loadSegments and writeString share state through static
 * fields, so every call uses the same reader, output stream and segment map. Results come back as
 * a Vector: 0 on success, or 1 followed by the exception message.
 */
package com.fentanix.converters.javascript;

import com.fentanix.eaglememex.util.TMXExporter;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import com.fentanix.xml.Document;
import com.fentanix.xml.Element;
import com.fentanix.xml.SAXBuilder;

import org.xml.sax.SAXException;

public class Xliff2jscript {

	private static FileReader input;
	private static BufferedReader buffer;
	private static String sklFile;
	private static String xliffFile;
	private static String tmxfile;
	private static String line;
	private static Hashtable segments;
	private static FileOutputStream output;

	/**
	 * Reads the keys "skeleton", "xliff", "tmxfile" and "backfile". After any caught failure it
	 * returns at once with code 1 and the message.
	 */
	public static Vector run(Hashtable params) {
		Vector result = new Vector();

		sklFile = (String) params.get("skeleton");
		xliffFile = (String) params.get("xliff");
		tmxfile = (String) params.get("tmxfile");

		try {
			String outputFile = (String) params.get("backfile");			
			// The output is opened before the XLIFF is parsed, so a bad output path stops the run
			// before any reading.
			output = new FileOutputStream(outputFile);
		} catch (FileNotFoundException e2) {
			result.add(0, new Integer(1));
			result.add(1, e2.getLocalizedMessage());
			return result;		
		}
		

		try {
			loadSegments();
		} catch (SAXException e1) {
			result.add(0, new Integer(1));
			result.add(1, e1.getLocalizedMessage());
			return result;
		} catch (IOException e1) {
			result.add(0, new Integer(1));
			result.add(1, e1.getLocalizedMessage());
			return result;
		} catch (ParserConfigurationException e1) {
			result.add(0, new Integer(1));
			result.add(1, e1.getLocalizedMessage());
			return result;
		}
		try {
			input = new FileReader(sklFile);
			buffer = new BufferedReader(input);

			line = buffer.readLine();
			while (line != null) {
				// readLine strips the line terminator. Appending "\n" restores it, so the output
				// always uses \n endings and gains one after the skeleton's last line.
				line = line + "\n";
				if (line.indexOf("%%%") != -1) {
					// a tag has been found
					int index = line.indexOf("%%%");					
					// Example: for "x='%%%12%%%';\n", "x='" is written, code becomes "12", line
					// becomes "';\n", and with no marker left that rest is written too.
					while (index != -1) {
						String start = line.substring(0, index);
						writeString(start);
						line = line.substring(index+3);
						String code = line.substring(0, line.indexOf("%%%"));
						line = line.substring((line.indexOf("%%%"))+3);						
						Element segment = (Element) segments.get(code);
						if (segment != null) {
							// A unit with no approved attribute counts as "no". The test ignores
							// case, so "YES" is also approved.
							if (segment.getAttributeValue("approved","no").equalsIgnoreCase("Yes")) {
								Element target = segment.getChild("target");
								if (target != null) {
									writeString(target.getText());
								}
								else {
									System.out.println("target in segment " + code + " not found");
								}
							}
							else {
								Element source = segment.getChild("source");
								writeString(source.getText());
							}							
						}
						else {
							// An unknown id writes nothing in place of the marker and only prints
							// a console message.
							System.out.println("segment " + code + " not found");
						}
						index = line.indexOf("%%%");
						// The remainder is written only once no marker is left. Text between two
						// markers is written as the next pass's start substring.
						if (index == -1) {
							writeString(line);
						}
					}
				}
				else {
					writeString(line);
				}				
				line = buffer.readLine();				
			}			
			output.close();
			// A null or empty TMX path skips the export.
			if (tmxfile != null && !tmxfile.equals("")) {
				TMXExporter.export(xliffFile, tmxfile);
			}

		} catch (FileNotFoundException e) {
			result.add(0, new Integer(1));
			result.add(1, e.getLocalizedMessage());
			return result;
		} catch (IOException e) {
			result.add(0, new Integer(1));
			result.add(1, e.getLocalizedMessage());
			return result;
		} catch (URISyntaxException e) {
			result.add(0, new Integer(1));
			result.add(1, e.getLocalizedMessage());
			return result;
		} catch (SAXException e) {
			result.add(0, new Integer(1));
			result.add(1, e.getLocalizedMessage());
			return result;
		} catch (ParserConfigurationException e) {
			result.add(0, new Integer(1));
			result.add(1, e.getLocalizedMessage());
			return result;
		} finally {
			// This runs on both the success and the error returns, so the skeleton reader is
			// always released.
			if (buffer != null) {
				try {
					buffer.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
		// On success the Vector holds only the code 0, with no message.
		result.add(0, new Integer(0));
		return result;
	}	
	
	/**
	 * Maps each trans-unit under file/body by its id attribute. Hashtable.put replaces an earlier
	 * entry, so with duplicate ids the last unit wins.
	 */
	private static void loadSegments() throws SAXException, IOException, ParserConfigurationException {		
		SAXBuilder builder = new SAXBuilder();
		Document doc = builder.build(xliffFile);
		Element root = doc.getRootElement();
		Element body = root.getChild("file").getChild("body");
		List units = body.getChildren("trans-unit");
		Iterator i = units.iterator();
		segments = new Hashtable();
		while (i.hasNext()) {
			Element unit = (Element) i.next();
			segments.put(unit.getAttributeValue("id"), unit);
		}
	}
		
	private static void writeString(String string) throws IOException {
		// UTF-8, as the XLIFF file is, so every character of a translation can be written.
		output.write(string.getBytes("UTF-8"));
	}
	
	/**
	 * The arguments are, in order: XLIFF, output file, skeleton and target language. run never
	 * reads tgtLanguage, no TMX path is set, and the result Vector is discarded.
	 */
	public static void main(String[] argv) {
		Hashtable params = new Hashtable();
		params.put("xliff", argv[0]);
		params.put("backfile", argv[1]);
		params.put("skeleton", argv[2]);
		params.put("tgtLanguage", argv[3]);
		run(params);		
	}
}
