package com.fentanix.eaglememex.php;

import com.fentanix.eaglememex.util.EMXException;
import com.fentanix.eaglememex.util.ErrorHandler;
import com.fentanix.htmlconverter.Xliff2Html;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Hashtable;
import java.util.Vector;

/**
 * XLIFF to PHP as Converters calls it: Xliff2Html writes the file, then the PHP blocks that
 * php2Xliff escaped get their code back.
 */
public class Xliff2php {

	/**
	 * @param table the keys of Xliff2Html
	 * @return [0] "0" on success, "1" with a warning, or the error code, [1] the message
	 */
	public static Vector run(Hashtable table) {
		Vector result = new Xliff2Html().run(table);
		String code = (String) result.get(0);
		// "1" is a warning: the file was written
		if (!code.equals("0") && !code.equals("1")) return result;
		String backfile = (String) table.get("backfile");
		String encoding = (String) table.get("encoding");
		try {
			// Read and written back in the encoding given to Xliff2Html.
			InputStreamReader input = new InputStreamReader(new FileInputStream(backfile), encoding);
			StringBuffer read = new StringBuffer();
			int ch;
			while ((ch = input.read()) != -1) read.append((char) ch);
			input.close();
			String text = read.toString();
			StringBuffer buffer = new StringBuffer();
			int start = 0;
			int open;
			while ((open = text.indexOf("<?", start)) >= 0) {
				// This '>' is the one php2Xliff added, since everything else in the block was
				// escaped; start skips it, so it is dropped.
				int end = text.indexOf('>', open);
				buffer.append(text.substring(start, open + 1));
				// &amp; is decoded last, so "&amp;lt;" becomes "&lt;" and not "<": "<?php if ($a
				// &gt; 1) ?&gt;>" gives "<?php if ($a > 1) ?>".
				buffer.append(text.substring(open + 1, end).replace("&quot;", "\"").replace("&apos;", "'")
						.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
				start = end + 1;
			}
			buffer.append(text.substring(start));
			OutputStreamWriter output = new OutputStreamWriter(new FileOutputStream(backfile), encoding);
			output.write(buffer.toString());
			output.close();
		} catch (IOException ex) {
			// On this failure the error replaces the result of Xliff2Html, even a warning.
			return new ErrorHandler("002").vecExceptionError(
					new EMXException("1220", new String[] {"__FILE__", backfile}, ex));
		}
		return result;
	}
}
