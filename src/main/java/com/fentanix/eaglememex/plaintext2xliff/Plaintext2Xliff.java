package com.fentanix.eaglememex.plaintext2xliff;

import com.fentanix.eaglememex.doc.InputFileProperties;
import com.fentanix.eaglememex.doc.ParaDocument;
import com.fentanix.eaglememex.doc.ParaDocumentImpl;
import com.fentanix.eaglememex.doc.XliffDocument;
import com.fentanix.eaglememex.doc.XliffDocumentImpl;
import com.fentanix.eaglememex.util.EMXException;
import com.fentanix.eaglememex.util.LogPrint;
import com.fentanix.eaglememex.util.Tools;

import java.io.File;

/**
 * Entry point for converting a plain text file into an XLIFF document.
 * <p>
 * Both run methods do the following:
 * <p>
 * 	1) create an XLIFF document instance
 *  2) create an instance of PlaintextHandler
 *  3) get input file, language and encoding; 
 *  	call PlaintextHandler.process to fill the document,
 *  	then store the document to the output file.
 */
public class Plaintext2Xliff {

	/**
	 * Converts one file from explicit arguments and returns the filled document, which is written
	 * to disk only when an output name is given.
	 */
	public static XliffDocument run(String inputFileName, String outputFileName,
			String lang, String encName, String iniFileName, String logFileName,
			String phase, boolean needSkl, String sklFileName) throws EMXException
	{

		LogPrint.printVersion("PLAINTEXT2XLIFF", " version 1.6.8 from 28-07-2003");
		
		// The source codepage is checked before any document is built, so a mismatch fails with
		// error 1815 and writes nothing.
		if(Tools.checkSrcCodepage(inputFileName,encName) == false)
		{
			throw new EMXException("1815", new String[] { "__ENCODING__", encName });
			  
		}

		/** create the XLIFF document instance */
		XliffDocument doc = new XliffDocumentImpl();
		doc.createDocument();

		 PlaintextHandler handler = new PlaintextHandler(doc);

		
		LogPrint.println("Source File Encoding", encName);
		handler.process(inputFileName, lang, encName);

		LogPrint.println("Creating Xliff Document", outputFileName);		
		// A null or empty output name leaves the document in memory only, for the caller.
		if(outputFileName != null && ! outputFileName.equals(""))
			doc.storeAs( new File(outputFileName));

		handler = null;
		return doc;
	}

    /**
    * Converts using the settings of a parameter file.
    * 
    * @param args args[0] name of parameter file, args[1] optional output file name
    * @return 0 on success, otherwise the error code
    */
	public static int run(String[] args)
	{
		LogPrint.printVersion("PLAINTEXT2XLIFF", " version 1.6.8 from 28-07-2003");

		// At least one argument is required, and args[0] names the parameter file.
		String paraFileName = args[0];

		try {
			
			ParaDocument para = new ParaDocumentImpl( new File(paraFileName ));
			para.getInitFileName();
			// A second argument overrides the output file named in the parameter file.
			String outFile = args.length > 1 ? args[1] : para.getOutputFileName();

			InputFileProperties inputProps = para.getInputFileProps();

			para = null;

			/** create the XLIFF document instance */
			XliffDocument doc = new XliffDocumentImpl();
			doc.createDocument();

			PlaintextHandler handler = new PlaintextHandler(doc);						
			
			String inFile = inputProps.getFileName();
			String srcLanguage = inputProps.getLanguage() ;
			String encoding = inputProps.getEncoding();
			/** start process */
			LogPrint.println("Source File Encoding", encoding);
			handler.process(inFile, srcLanguage, encoding);

			inputProps = null;
			inFile = null;
			srcLanguage = null;
			encoding = null;
			
			LogPrint.println("Creating Xliff Document", outFile);	
			doc.storeAs( new File(outFile ));
			handler = null;
			doc = null;
		}
		catch(EMXException ex)
		{
			// Only EMXException becomes a return code; any other exception propagates.
			return ex.getErrorCode();
		}

		return 0;
	}
}
