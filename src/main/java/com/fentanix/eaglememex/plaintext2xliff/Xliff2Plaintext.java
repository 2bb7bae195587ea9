package com.fentanix.eaglememex.plaintext2xliff;

import com.fentanix.eaglememex.doc.TmxDocument;
import com.fentanix.eaglememex.doc.TmxDocumentImpl;
import com.fentanix.eaglememex.doc.XliffDocument;
import com.fentanix.eaglememex.util.EMXException;
import com.fentanix.eaglememex.util.LogPrint;

/**
 * Entry point for converting an XLIFF document back into plain text.
 * 
 * The Xliff2Plaintext.run() does following:
 * 
 * 		- create instance of PlaintextPost() to create the back conversion file.
 *      - if a TMX file is given, call addNewTranslations() to add the
 *  	  new translations to the TMX document.
 */

public class Xliff2Plaintext {

	/**
    * Runs the back conversion.
    * 
    * @return 0 on success
    */
	public static int run(String inputFileName, String outputFileName,
			String encName, String iniFileName, int matchQuality,
			String tmxFile, String logFileName, String phase,
			XliffDocument doc, String langs) throws EMXException
	{
		// Always returns 0, and failures surface as EMXException. langs selects targets for the
		// back conversion and is also the TMX target language.
		LogPrint.printVersion("XLIFF2PLAINTEXT", " version 1.6.8 from 28-07-2003");

		LogPrint.println("Back Conversion File Encoding", encName);
		PlaintextPost postProc = new PlaintextPost(doc,encName,matchQuality);
		postProc.process(outputFileName, langs);
		
		// The TMX update runs only after the back conversion has finished and only for a non-empty
		// TMX file name.
		if(tmxFile != null && !tmxFile.equals(""))
	    {
	    	LogPrint.println("Add new translations to Tmx Document");
	    	TmxDocument tmxDoc = new TmxDocumentImpl();
			tmxDoc.setXliffDoc(doc);
	    	tmxDoc.setTargetLang(langs);
	    	int number = tmxDoc.addNewTranslations(tmxFile);
	    	if(number>0)
	    		LogPrint.println( "Found " + number + " new translation(s)");
	    }
		
		postProc = null;
		tmxFile = null;
		doc = null;
		
		return 0;
	}
}
