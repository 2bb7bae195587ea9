/*
 * Converts a processed XLIFF document back to output files and can also feed its translations into
 * a TMX memory. One PostProcess is built from the document, settings file, encoding, match
 * quality, format and skeleton file. It writes one output per language, and the warning text it
 * collects decides the returned result. The TMX step runs only when a non-empty TMX file name is
 * given.
 */
package com.fentanix.eaglememex.sgml2xliff;

import com.fentanix.eaglememex.doc.TmxDocument;
import com.fentanix.eaglememex.doc.TmxDocumentImpl;
import com.fentanix.eaglememex.doc.XliffDocument;
import com.fentanix.eaglememex.util.EMXException;
import com.fentanix.eaglememex.util.ErrorHandler;
import com.fentanix.eaglememex.util.LogPrint;

import java.util.StringTokenizer;
import java.util.Vector;

public class Xliff2Sgml {
		
	public static Vector run(String inputFileName, String outputFileName, String encName, 
			String iniFileName, int matchQuality, String tmxFile, 
			String logFileName, String phase, String format,
			XliffDocument doc, String langs, String sklFileName) throws EMXException {
		LogPrint.printVersion("XLIFF2SGML", " version 1.6.8 from 28-07-2003");
	
		// postprocessing of the XLIFF file
		
		LogPrint.println("Back Conversion File Encoding", encName);
		 
        PostProcess postProc = new PostProcess(doc, iniFileName, null, 
        		encName, matchQuality, format, sklFileName);
        
        StringTokenizer ftok = new StringTokenizer(outputFileName, ";");
		StringTokenizer ltok = new StringTokenizer(langs, ";");
        // Names and languages are paired by position, so "a.sgm;b.sgm" with "de;fr" runs
        // process("a.sgm","de") then process("b.sgm","fr"). Tokens beyond the shorter list are
        // ignored.
        while (ftok.hasMoreTokens() && ltok.hasMoreTokens()) {
        	String output = ftok.nextToken();
        	String lang = ltok.nextToken();
        	postProc.process(output, lang);
        }
    
        // The warnings are read only after every pair has been processed, so they cover all
        // outputs.
        String postMessage = postProc.getWarningMessage();
    	   
		if (tmxFile != null && ! tmxFile.equals("")) {
	    	LogPrint.println("Add new translations to Tmx Document");
	        // add new translations to Tmx Document
	        TmxDocument tmxDoc = new TmxDocumentImpl();
	        tmxDoc.setXliffDoc(doc);
	        // The whole semicolon-separated language string is passed, not a single language.
	        tmxDoc.setTargetLang(langs);
	        
	        int number = tmxDoc.addNewTranslations(tmxFile);
	        if (number > 0)
	        	LogPrint.println("Found " + number +
	        		" new translation(s)");
		}
		
		
    	//-------------------- clean memory --------------------
		postProc = null;
		tmxFile = null;
		doc = null;
		
		// An empty warning text gives success; any other text becomes a warning result.
		return (postMessage.equals("")? ErrorHandler.retSuccess():
				ErrorHandler.retWarning(postMessage));
	}
	
}
