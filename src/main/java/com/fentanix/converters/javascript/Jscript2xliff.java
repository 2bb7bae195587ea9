package com.fentanix.converters.javascript;

import com.fentanix.eaglememex.doc.XliffDocument;
import com.fentanix.eaglememex.doc.XliffDocumentImpl;
import com.fentanix.eaglememex.segmenter.Segmenter;
import com.fentanix.eaglememex.util.EMXException;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * JavaScript to XLIFF, the mirror of Xliff2jscript: every string literal ('...' or "...", outside
 * comments) with text becomes a trans-unit holding the literal as written, escapes included, and
 * the skeleton keeps the script with %%%id%%% in the place of the literal's text. The files are
 * read and written in the platform encoding, as Xliff2jscript reads and writes them.
 */
public class Jscript2xliff {

	/**
	 * @param params format, formatcode, source, segfile, xliff, skeleton, lang
	 * @return [0] Integer 0 on success or 1, then [1] the message
	 */
	public static Vector run(Hashtable params) {
		Vector result = new Vector();
		String source = (String) params.get("source");
		String lang = (String) params.get("lang");
		String skeleton = (String) params.get("skeleton");
		// Without a skeleton name it goes next to the source: app.js gives app.js.skl.
		if (skeleton == null || skeleton.equals("")) skeleton = source + ".skl";
		String segfile = (String) params.get("segfile");
		try {
			StringBuffer script = new StringBuffer();
			FileReader input = new FileReader(source);
			int ch;
			while ((ch = input.read()) != -1) script.append((char) ch);
			input.close();

			XliffDocument doc = new XliffDocumentImpl();
			doc.createDocument();
			Element file = doc.creatFileElement(lang, source, "javascript");
			// Converters dispatches the way back on "external;<format>;<format code>"
			doc.createHeader(file, "external;" + params.get("format") + ";" + params.get("formatcode"), null, null);
			Element body = new Element("body");
			file.addContent(body);

			StringBuffer skl = new StringBuffer();
			int copied = 0;
			int i = 0;
			while (i < script.length()) {
				char c = script.charAt(i);
				// A // comment is skipped up to its newline, so quotes in it open no literal.
				if (c == '/' && i + 1 < script.length() && script.charAt(i + 1) == '/') {
					while (i < script.length() && script.charAt(i) != '\n') i++;
				} else if (c == '/' && i + 1 < script.length() && script.charAt(i + 1) == '*') {
					int end = script.indexOf("*/", i + 2);
					i = (end < 0) ? script.length() : end + 2;
				} else if (c == '"' || c == '\'') {
					int start = i + 1;
					i = start;
					while (i < script.length() && script.charAt(i) != c) {
						// A backslash steps over the next character, so \' and \" do not end the
						// literal; a final backslash can step past the end.
						i += (script.charAt(i) == '\\') ? 2 : 1;
					}
					// An unclosed literal takes the rest of the script; min keeps substring in
					// range.
					String text = script.substring(start, Math.min(i, script.length()));
					// Empty or blank literals get no unit and stay in the skeleton as they are.
					if (text.trim().length() > 0) {
						// The body holds only trans-units, so ids run 1, 2, 3 in the order of the
						// literals.
						String id = Integer.toString(body.getChildren().size() + 1);
						Element unit = new Element("trans-unit");
						unit.setAttribute("id", id);
						Element src = new Element("source");
						src.setAttribute("lang", lang, Namespace.XML_NAMESPACE);
						src.addContent(text);
						unit.addContent(src);
						body.addContent(unit);
						// Copies up to the opening quote, then the placeholder; copied skips the
						// text, so the closing quote is copied next: alert("Hi") gives
						// alert("%%%1%%%").
						skl.append(script.substring(copied, start)).append("%%%" + id + "%%%");
						copied = start + text.length();
					}
					// Steps over the closing quote.
					i++;
				} else {
					i++;
				}
			}
			skl.append(script.substring(copied));
			FileWriter output = new FileWriter(skeleton);
			output.write(skl.toString());
			output.close();

			Element header = file.getChild("header");
			Element external = new Element("external-file");
			external.setAttribute("href", skeleton);
			// Index 0 puts skl before what createHeader wrote, as the XLIFF header expects.
			header.addContent(0, new Element("skl").addContent(external));
			// The literals are the segments: segmenting them again would change the ids of the skeleton.
			Segmenter.addPhase(file);
			doc.storeAs(new File((String) params.get("xliff")));
			if (segfile != null && !segfile.equals("")) {
				// The segment file gets the same document as the XLIFF file.
				doc.storeAs(new File(segfile));
			}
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
}
