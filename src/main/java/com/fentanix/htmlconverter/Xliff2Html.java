package com.fentanix.htmlconverter;

import com.fentanix.eaglememex.doc.XliffDocument;
import com.fentanix.eaglememex.doc.XliffDocumentImpl;
import com.fentanix.eaglememex.sgml2xliff.Xliff2Sgml;
import com.fentanix.eaglememex.util.EMXException;
import com.fentanix.eaglememex.util.ErrorHandler;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

/**
 * XLIFF to HTML as Converters calls it: Xliff2Sgml writes the targets of "tgtLang" (or the
 * sources) into the skeleton of the XLIFF file.
 */
public class Xliff2Html {

	/**
	 * @param table xliff, skeleton, backfile, tgtLang, encoding, tmxfile, matchquality
	 * @return [0] "0" on success, "1" with a warning, or the error code, [1] the message
	 */
	public Vector run(Hashtable table) {
		String xliff = (String) table.get("xliff");
		// The default of 100 applies when matchquality is missing or no number; parseInt(null)
		// throws and is caught too.
		int quality = 100;
		try {
			quality = Integer.parseInt((String) table.get("matchquality"));
		} catch (Exception e) {
		}
		try {
			// The file is parsed here once, both for its first tool and as the document Xliff2Sgml
			// works on.
			XliffDocument doc = new XliffDocumentImpl(new File(xliff));
			// The vector of Xliff2Sgml is returned as it is, so a warning "1" passes through.
			return Xliff2Sgml.run(xliff, (String) table.get("backfile"), (String) table.get("encoding"),
					(String) table.get("iniFile"), quality, (String) table.get("tmxfile"), null, "BACK",
					doc.getFirstTool(), doc, (String) table.get("tgtLang"), (String) table.get("skeleton"));
		} catch (EMXException ex) {
			return new ErrorHandler("002").vecExceptionError(ex);
		}
	}
}
