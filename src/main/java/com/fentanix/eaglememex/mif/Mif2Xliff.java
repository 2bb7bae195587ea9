package com.fentanix.eaglememex.mif;

import com.fentanix.eaglememex.doc.XliffDocument;
import com.fentanix.eaglememex.doc.XliffDocumentImpl;
import com.fentanix.eaglememex.segmenter.Segmenter;
import com.fentanix.eaglememex.util.EMXException;
import com.fentanix.eaglememex.util.EMXProperties;
import com.fentanix.eaglememex.util.LogPrint;
import com.fentanix.eaglememex.util.StringUtil;
import com.fentanix.eaglememex.util.TTConstants;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * MIF (FrameMaker's text format, read as UTF-8) to XLIFF. The text of the String statements of
 * each Para statement becomes one trans-unit: the string texts, unescaped, are its text, and what
 * lies between them ("'> ... <String `", e.g. a Font change or the end of a ParaLine) and the \x
 * character codes become ph elements holding the MIF as it is. The rest of the file is the
 * skeleton, with %%%id%%% from the start of the first string text to the end of the last one;
 * it is kept in the XLIFF file as FilterHandler keeps it (hex, external above
 * skl.internal.max.size). Each unit starts with an x of its id, and the segmenter then splits the
 * units into sentences (id, id_1, ...), as it does the units of the other converters.
 */
public class Mif2Xliff {

	/**
	 * @param params source, xliff, skeleton, lang
	 * @return [0] Integer 0 on success or 1, then [1] the message
	 */
	public static Vector run(Hashtable params) {
		LogPrint.printVersion(TTConstants.MIF2XLIFF, TTConstants.MIF2XLIFF_VERSION);
		Vector result = new Vector();
		String source = (String) params.get("source");
		String lang = (String) params.get("lang");
		try {
			File mifFile = new File(source);
			// The whole file is read at once; the escapes are decoded later from the UTF-8 text.
			byte[] bytes = new byte[(int) mifFile.length()];
			DataInputStream in = new DataInputStream(new FileInputStream(mifFile));
			in.readFully(bytes);
			in.close();
			String mif = new String(bytes, "UTF-8");
			XliffDocument doc = new XliffDocumentImpl();
			doc.createDocument();
			Element file = doc.creatFileElement(lang, source, "mif");
			doc.createHeader(file, TTConstants.MIF2XLIFF + TTConstants.MIF2XLIFF_VERSION, null, null);
			Element body = new Element("body");
			file.addContent(body);

			StringBuffer skl = new StringBuffer();
			int copied = 0;
			Stack names = new Stack();
			// {start, end} of the texts of the String statements of the open Para
			Vector spans = null;
			int i = 0;
			while (i < mif.length()) {
				char c = mif.charAt(i);
				if (c == '`') {
					// A whole backquoted string is skipped, so '<', '>' and '#' in its text open
					// or close no statement.
					i = stringEnd(mif, i + 1) + 1;
				} else if (c == '#') {
					while (i < mif.length() && mif.charAt(i) != '\n') i++;
				} else if (c == '<') {
					// The name is the run of letters and digits after '<': "<Para " gives Para.
					int j = i + 1;
					while (Character.isLetterOrDigit(mif.charAt(j))) j++;
					String name = mif.substring(i + 1, j);
					// Every '<' pushes and every '>' pops, so the stack follows the nesting of the
					// statements.
					names.push(name);
					if (name.equals("Para")) {
						// Strings are gathered only inside a Para; with spans null, String
						// statements elsewhere stay in the skeleton.
						spans = new Vector();
					} else if (name.equals("String") && spans != null) {
						// The text starts after the next backquote; j moves past the closing
						// quote, so the scan resumes after the string.
						int start = mif.indexOf('`', j) + 1;
						j = stringEnd(mif, start);
						spans.add(new int[] {start, j});
						j++;
					}
					i = j;
				} else if (c == '>') {
					// A unit is made only when the '>' closes a Para that has strings.
					if (names.pop().equals("Para") && spans != null && spans.size() > 0) {
						Element unit = createTransUnit(mif, spans, body.getChildren().size() + 1, lang);
						if (unit != null) {
							body.addContent(unit);
							// Everything up to the first string's text stays in the skeleton; the
							// placeholder stands for the stretch from the first text to the end of
							// the last one, whose MIF between strings the unit holds as ph.
							skl.append(mif.substring(copied, ((int[]) spans.firstElement())[0]));
							skl.append("%%%" + unit.getAttributeValue("id") + "%%%");
							copied = ((int[]) spans.lastElement())[1];
						}
						// Cleared even when no unit was made, so a Para without text stays whole
						// in the skeleton.
						spans = null;
					}
					i++;
				} else {
					i++;
				}
			}
			skl.append(mif.substring(copied));
			// This counts the units made, not every Para of the file.
			LogPrint.println("Found " + body.getChildren().size() + " Paragraph(s)");

			StringBuffer hexSkl = StringUtil.toHexBuffer(skl.toString());
			String sklFileName = (String) params.get("skeleton");
			// The size is measured on the hex form; without a skeleton file name the skeleton
			// stays internal, however large.
			if (hexSkl.length() > EMXProperties.getInstance().getIntEMXProperty("skl.internal.max.size")
					&& sklFileName != null && !sklFileName.equals("")) {
				doc.addExternalSklData(hexSkl.toString(), sklFileName);
			} else {
				doc.addInternalSklData(hexSkl.toString());
			}
			Segmenter.run(doc, (String) params.get("xliff"), true, -1);
		} catch (IOException e) {
			result.add(new Integer(1));
			result.add(e.getLocalizedMessage());
			return result;
		} catch (EMXException e) {
			result.add(new Integer(1));
			result.add(e.getLocalizedMessage());
			return result;
		}
		result.add(new Integer(0));
		return result;
	}

	/**
	 * The index of the quote that ends the MIF string whose text starts at i.
	 */
	private static int stringEnd(String mif, int i) {
		// Steps over a backslash and the character after it, so an escaped \\ before the quote
		// does not hide it; with no closing quote, charAt throws StringIndexOutOfBoundsException.
		while (mif.charAt(i) != '\'') {
			i += (mif.charAt(i) == '\\') ? 2 : 1;
		}
		return i;
	}

	/**
	 * The trans-unit of one Para, or null when its strings hold no text to translate.
	 */
	private static Element createTransUnit(String mif, Vector spans, int id, String lang) {
		Element source = new Element("source");
		source.setAttribute("lang", lang, Namespace.XML_NAMESPACE);
		// The x comes before any text or ph; Xliff2mif writes nothing for it.
		Element x = new Element("x");
		x.setAttribute("id", Integer.toString(id));
		source.addContent(x);
		StringBuffer text = new StringBuffer();
		boolean bText = false;
		for (int k = 0; k < spans.size(); k++) {
			int[] span = (int[]) spans.get(k);
			if (k > 0) {
				// The MIF between two strings of the Para, e.g. "'> ... <String `", becomes one
				// ph.
				addPh(source, text, mif.substring(((int[]) spans.get(k - 1))[1], span[0]));
			}
			for (int p = span[0]; p < span[1]; p++) {
				char c = mif.charAt(p);
				if (c != '\\') {
					text.append(c);
					// Only non-white text makes the Para worth a unit.
					bText |= !Character.isWhitespace(c);
					continue;
				}
				// Each escape maps to the character at the same index of the second string: \q
				// gives ', \Q gives `, \t a tab.
				int escape = "\\>qQt".indexOf(mif.charAt(p + 1));
				if (escape >= 0) {
					text.append("\\>'`\t".charAt(escape));
					bText = true;
					p++;
				} else {
					// \xhh (ended by a space) and other codes stay as they are
					int end = (mif.charAt(p + 1) == 'x') ? mif.indexOf(' ', p) + 1 : p + 2;
					// The ph holds the code with its ending space, and Xliff2mif writes ph text
					// back unchanged.
					addPh(source, text, mif.substring(p, end));
					// One less than end, since the loop's p++ moves to end.
					p = end - 1;
				}
			}
		}
		// Null leaves the Para wholly in the skeleton; the caller makes no placeholder.
		if (!bText) return null;
		if (text.length() > 0) source.addContent(text.toString());
		Element unit = new Element("trans-unit");
		unit.setAttribute("id", Integer.toString(id));
		unit.addContent(source);
		return unit;
	}

	/**
	 * Adds the pending text and a ph with the MIF code.
	 */
	private static void addPh(Element source, StringBuffer text, String code) {
		if (text.length() > 0) source.addContent(text.toString());
		text.setLength(0);
		Element ph = new Element("ph");
		// ph ids run 1, 2, ... within the unit; the x is not counted.
		ph.setAttribute("id", Integer.toString(source.getChildren("ph").size() + 1));
		ph.addContent(code);
		source.addContent(ph);
	}
}
