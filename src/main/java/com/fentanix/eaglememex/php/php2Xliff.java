package com.fentanix.eaglememex.php;

import com.fentanix.eaglememex.doc.XliffDocument;
import com.fentanix.eaglememex.segmenter.Segmenter;
import com.fentanix.eaglememex.sgml2xliff.Sgml2Xliff;
import com.fentanix.eaglememex.util.EMXException;
import com.fentanix.eaglememex.util.ErrorHandler;
import com.fentanix.eaglememex.util.TTConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Hashtable;
import java.util.Vector;

import org.jdom.Element;

/**
 * PHP to XLIFF as Converters calls it. The text outside the PHP blocks is HTML and is converted
 * as Html2Xliff does; the blocks stay in the skeleton as they are. A block runs from "<?" to the
 * next "?>" or to the end of the file. To make it one tag for the HTML parser, everything after
 * its "<" is escaped and a ">" added: "<?php if ($a > 1) ?>" is parsed as
 * "<?php if ($a &gt; 1) ?&gt;>"; Xliff2php undoes this in the file it writes.
 */
public class php2Xliff {

	/**
	 * @param table source, xliff, segfile, skeleton, srcLang, srcEncoding, segByElement, iniFile
	 * @return [0] "0" on success or the error code, [1] the message
	 */
	public static Vector run(Hashtable table) {
		String source = (String) table.get("source");
		String encoding = (String) table.get("srcEncoding");
		File html = null;
		try {
			InputStreamReader input = new InputStreamReader(new FileInputStream(source), encoding);
			StringBuffer read = new StringBuffer();
			int ch;
			while ((ch = input.read()) != -1) read.append((char) ch);
			input.close();
			String text = read.toString();
			StringBuffer buffer = new StringBuffer();
			int start = 0;
			int open;
			while ((open = text.indexOf("<?", start)) >= 0) {
				int close = text.indexOf("?>", open + 2);
				// A block without "?>" runs to the end of the file.
				int end = (close < 0) ? text.length() : close + 2;
				// The "<" is kept as it is, so the HTML parser still sees a tag start.
				buffer.append(text.substring(start, open + 1));
				// & is escaped first, so the entities added next are not escaped again.
				buffer.append(text.substring(open + 1, end).replace("&", "&amp;").replace("<", "&lt;")
						.replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;")).append('>');
				start = end;
			}
			buffer.append(text.substring(start));
			// The temporary file is deleted in the finally, whether the conversion succeeds or
			// fails.
			html = File.createTempFile("php2Xliff", ".html");
			// Written in the source's encoding, which Sgml2Xliff is then given to read it.
			OutputStreamWriter output = new OutputStreamWriter(new FileOutputStream(html), encoding);
			output.write(buffer.toString());
			output.close();

			XliffDocument doc = Sgml2Xliff.run(html.getPath(), "", (String) table.get("srcLang"), encoding,
					(String) table.get("iniFile"), null, "CONV", "html", null, null, true,
					(String) table.get("skeleton"));
			Element file = (Element) doc.getFileElementList().get(0);
			// The document names the temporary file; original and datatype point back to the PHP
			// file and its converter.
			file.setAttribute("original", source);
			file.setAttribute("datatype", TTConstants.PHP2XLIFF);
			file.getChild("header").getChild("phase-group").getChild("phase").setAttribute("tool",
					TTConstants.PHP2XLIFF + TTConstants.SGML2XLIFF_VERSION);
			// The segment file is stored before segmentation.
			doc.storeAs(new File((String) table.get("segfile")));
			// segByElement "yes" passes false to Segmenter.run; any other value, or none, passes
			// true.
			Segmenter.run(doc, (String) table.get("xliff"),
					!"yes".equalsIgnoreCase((String) table.get("segByElement")), -1);
		} catch (IOException ex) {
			return new ErrorHandler("002").vecExceptionError(
					new EMXException("1110", new String[] {"__FILE__", source}, ex));
		} catch (EMXException ex) {
			return new ErrorHandler("002").vecExceptionError(ex);
		} finally {
			if (html != null) html.delete();
		}
		return ErrorHandler.retSuccess();
	}
}
