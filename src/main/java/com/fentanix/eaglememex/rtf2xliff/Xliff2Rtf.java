/*
 * Converts an XLIFF document back to RTF. One RtfPost is built from the document, encoding, match
 * threshold and skeleton file, and its process method runs once for each pairing of an output file
 * name with a target language, taken in order from two semicolon-separated lists. Afterwards, if a
 * TMX file name is given, new translations from the document are added to it.
 */
package com.fentanix.eaglememex.rtf2xliff;

import com.fentanix.eaglememex.doc.TmxDocument;
import com.fentanix.eaglememex.doc.TmxDocumentImpl;
import com.fentanix.eaglememex.doc.XliffDocument;
import com.fentanix.eaglememex.util.EMXException;
import com.fentanix.eaglememex.util.LogPrint;

import java.util.StringTokenizer;

public class Xliff2Rtf
{
	public static int run(	String inputFileName,
                                    String outputFileName,
                                    String encName,
                                    String iniFileName,
                                    int matchQuality,
                                    String tmxFile,
                                    String logFileName,
                                    String phase,
                                    XliffDocument doc, 
                                    String langs,
                                    String sklFileName) throws EMXException
	{
            LogPrint.printVersion("XLIFF2RTF"," version 1.6.8 from 28-07-2003");

            LogPrint.println("Back Conversion File Encoding",encName);

            // No output name is set here; each call to process supplies a non-null token, so it is
            // used instead of the file element's original attribute.
            com.fentanix.eaglememex.rtf2xliff.RtfPost postProc = 
                new com.fentanix.eaglememex.rtf2xliff.RtfPost(doc,iniFileName,null,encName,matchQuality,sklFileName);
                
            StringTokenizer ftok = new StringTokenizer(outputFileName,";"); 
            StringTokenizer ltok = new StringTokenizer(langs,";"); 
                    
   
            // Pairing stops when either list runs out, so "a.rtf;b.rtf" with "de" writes only
            // a.rtf, for de.
            while (ftok.hasMoreTokens() && ltok.hasMoreTokens()) {
                String output = ftok.nextToken();
                String lang = ltok.nextToken();
                postProc.process(output,lang);
            }

            if (tmxFile != null && !tmxFile.equals(""))
            {
                    LogPrint.println("Add new translations to Tmx Document");
                    TmxDocument tmxDoc = new TmxDocumentImpl();
                    tmxDoc.setXliffDoc(doc);
                    // The whole semicolon-separated language list is passed unsplit.
                    tmxDoc.setTargetLang(langs);

                    int number = tmxDoc.addNewTranslations(tmxFile);
                    if (number > 0)
                    {
                        LogPrint.println("Found " + number + " new translation(s)");
                    }
            }
            postProc = null;

            tmxFile = null;
            doc = null;

            // Failures leave only as EMXException, so a normal return is always 0.
            return 0;
	}



}
