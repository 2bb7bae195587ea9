package com.fentanix.htmlconverter;

import com.fentanix.eaglememex.doc.XliffDocument;
import com.fentanix.eaglememex.segmenter.Segmenter;
import com.fentanix.eaglememex.sgml2xliff.Sgml2Xliff;
import com.fentanix.eaglememex.util.EMXException;
import com.fentanix.eaglememex.util.ErrorHandler;

import java.util.Hashtable;
import java.util.Vector;

/**
 * HTML to XLIFF as Converters calls it: Sgml2Xliff converts the file with the ini file (tool
 * HTML2XLIFF) and writes "segfile", the Segmenter segments it and writes "xliff".
 */
public class Html2Xliff {

	/**
	 * @param table source, xliff, segfile, skeleton, srcLang, srcEncoding, segByElement, iniFile
	 * @return [0] "0" on success or the error code, [1] the message
	 */
	public Vector run(Hashtable table) {
		try {
			// The converted document is handed to the segmenter in memory; segfile is written on
			// the way.
			XliffDocument doc = Sgml2Xliff.run((String) table.get("source"), (String) table.get("segfile"),
					(String) table.get("srcLang"), (String) table.get("srcEncoding"),
					(String) table.get("iniFile"), null, "CONV", "html", null, null, true,
					(String) table.get("skeleton"));
			Segmenter.run(doc, (String) table.get("xliff"),
					!"yes".equalsIgnoreCase((String) table.get("segByElement")), -1);
		} catch (EMXException ex) {
			return new ErrorHandler("002").vecExceptionError(ex);
		}
		// Success is reached only when both steps returned without an exception.
		return ErrorHandler.retSuccess();
	}
}
