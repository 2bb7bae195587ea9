/*
 * Converts an RTF file to XLIFF by loading the default RTF init file named in the EMX properties
 * and creating an empty XliffDocument. An RtfParser then feeds its tokens to an RtfFilterHandler,
 * which builds that document. One entry point takes every setting as an argument, returns the
 * document and throws EMXException. The other reads its settings from a parameter file and returns
 * an error code.
 */
package com.fentanix.eaglememex.rtf2xliff;

import com.fentanix.eaglememex.doc.InputFileProperties;
import com.fentanix.eaglememex.doc.ParaDocument;
import com.fentanix.eaglememex.doc.ParaDocumentImpl;
import com.fentanix.eaglememex.doc.XliffDocument;
import com.fentanix.eaglememex.doc.XliffDocumentImpl;
import com.fentanix.eaglememex.util.EMXException;
import com.fentanix.eaglememex.util.EMXProperties;
import com.fentanix.eaglememex.util.LogPrint;
import com.fentanix.eaglememex.util.Tools;

import java.io.File;

public class Rtf2Xliff {

    /**
     * Executes filter in single file mode
     * @param inputFileName source file
     * @param outputFileName output file
     * @param lang source language code
     */
    public static XliffDocument run(
        String inputFileName,
        String outputFileName,
        String lang,
        String encName,
        String iniFileName,
        String logFileName,
        String phase,
        boolean needSkl,
        String sklFileName)
        throws EMXException {

        LogPrint.printVersion("RTF2XLIFF", " version 1.6.8 from 28-07-2003");

		//check source codepage
        boolean rc = Tools.checkSrcCodepage(inputFileName, encName);
		// A failed codepage check aborts with error 1815, naming the encoding, before any document
		// exists.
		if (rc == false)
            throw new EMXException("1815", new String[] { "__ENCODING__", encName });

		//Get the default RTF init file
		String iniFile = EMXProperties.getInstance().getEMXProperty("init.rtf.default");

        LogPrint.println("Initialize File", iniFile);

		//Create a new XliffDocument
		XliffDocument doc = new XliffDocumentImpl();
		doc.createDocument();

		//Create a RTFFilter handler
		RtfFilterHandler handler = 
				new RtfFilterHandler(iniFile, doc, needSkl, sklFileName);

        //Create a RTF Parser
        RtfParser rtfParser = new RtfParser(handler);
        LogPrint.println("Source File Encoding", encName);
		// The encoding must reach the handler before parsing. It is written into the XLIFF header
		// and used to decode \' hex escapes, with CP1252 as the fallback when re-encoding changes
		// the text.
		handler.setEncoding(encName);
        rtfParser.parse(inputFileName, lang, encName);

        LogPrint.println("Creating Xliff Document", outputFileName);

        // With a null or empty output name nothing is written, but the document is still returned.
        if (outputFileName != null && !outputFileName.equals(""))
            doc.storeAs(new File(outputFileName));

	    iniFile = null;
	    handler = null;
	    rtfParser = null;

        return doc;

    }

    /**
     * args[0] names the parameter file that supplies the input file, language, encoding and
     * default output name; an optional args[1] overrides that output name. Returns 0 on success,
     * and no codepage check is made here.
     */
    public static int run(String[] args)
    {
        LogPrint.printVersion("RTF2XLIFF", " version 1.6.8 from 28-07-2003");

        // An empty args array throws here, outside the try, so it never becomes an error code.
        String paraFileName = args[0];

	    try {

			ParaDocument para = new ParaDocumentImpl(new File(paraFileName));

			String iniFile = EMXProperties.getInstance().getEMXProperty("init.rtf.default");

            LogPrint.println("Initialize File", iniFile);

			String outFile = (args.length > 1) ? args[1] : para.getOutputFileName();

            InputFileProperties inputProps = para.getInputFileProps();

			para = null;

			XliffDocument doc = new XliffDocumentImpl();
			doc.createDocument();

			RtfFilterHandler handler = new RtfFilterHandler(iniFile, doc, false, "");

            //Create a RTF Parser
            RtfParser rtfParser = new RtfParser(handler);

			String inFile = inputProps.getFileName();
			String srcLanguage = inputProps.getLanguage();
			String encoding = inputProps.getEncoding();
            LogPrint.println("Source File Encoding", encoding);
			handler.setEncoding(encoding);
            rtfParser.parse(inFile, srcLanguage, encoding);

            inputProps = null;
            inFile = null;
            srcLanguage = null;
            encoding = null;

            LogPrint.println("Creating Xliff Document", outFile);
			// The output is always written here, with no check for an empty name.
			doc.storeAs(new File(outFile));

			outFile = null;
		    iniFile = null;
		    handler = null;
		    rtfParser = null;
			doc = null;

	    }
        catch (EMXException ex)
        {
		    // Only EMXException becomes a return code; other exceptions reach the caller.
		    return ex.getErrorCode();
	    }

        return 0;

    }

}
