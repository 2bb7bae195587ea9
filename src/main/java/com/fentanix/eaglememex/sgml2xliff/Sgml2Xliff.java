/*
 * Converts an SGML file into an XLIFF document: SgmlParser reads the input and passes it to a
 * FilterHandler, which fills a new XliffDocument using the init file's settings. The first run
 * takes every setting as an argument, checks the input against the given encodings, stores the
 * result only for a non-empty output name and returns the document. The second reads its settings
 * from a parameter file named in args[0] and returns 0 or the error code of an EMXException.
 */
package com.fentanix.eaglememex.sgml2xliff;

import com.fentanix.eaglememex.doc.InputFileProperties;
import com.fentanix.eaglememex.doc.ParaDocument;
import com.fentanix.eaglememex.doc.ParaDocumentImpl;
import com.fentanix.eaglememex.doc.XliffDocument;
import com.fentanix.eaglememex.doc.XliffDocumentImpl;
import com.fentanix.eaglememex.util.EMXException;
import com.fentanix.eaglememex.util.LogPrint;
import com.fentanix.eaglememex.util.Tools;

import java.io.File;

//----------------------------------------------------------------------

public class Sgml2Xliff {

	public static XliffDocument run(
		String inputFileName,
		String outputFileName,
		String lang,
		String encName,
		String iniFileName,
		String logFileName,
		String phase,
		String format,
		String autoInitFileName,
		String detectEncoding,
		boolean needSkl,
		String sklFileName)
		throws EMXException {

		LogPrint.printVersion("SGML2XLIFF", " version 1.6.8 from 28-07-2003");
		
		// If the input does not fit the detected encoding, encName is tried instead; if that fits,
		// detectEncoding is set to null so the parser does not get the rejected one, and if
		// neither fits, error 1815 names both.
		if(detectEncoding!=null){		
			if(!Tools.checkSrcCodepage(inputFileName,detectEncoding)){
				if(!Tools.checkSrcCodepage(inputFileName,encName)){
					throw new EMXException("1815",new String[]{"__ENCODING__",encName+" and "+detectEncoding});
				}else{
					detectEncoding = null;
				}
			} 
		}else{
			if(!Tools.checkSrcCodepage(inputFileName,encName)){
				throw new EMXException("1815",new String[]{"__ENCODING__",encName+" and "+detectEncoding});
			}			
		}

		String iniFile;
		// An automatically found init file takes precedence over iniFileName.
		if (autoInitFileName == null) {
			iniFile = iniFileName;
		} else {
			iniFile = autoInitFileName;
		}
		LogPrint.println("Initialize File", iniFile);

		XliffDocument doc = new XliffDocumentImpl();
		doc.createDocument();

		FilterHandler handler =
			new FilterHandler(iniFile, doc, format, needSkl, sklFileName, encName);
		SgmlParser sgmlParser = new SgmlParser(handler);

		String suppliedEncoding = encName;
		sgmlParser.parse(inputFileName, lang, detectEncoding,suppliedEncoding);
		suppliedEncoding = null;

		LogPrint.println("Creating Xliff Document", outputFileName);
		// The document is stored only when an output name is given, but it is returned in every
		// case.
		if (outputFileName != null && !outputFileName.equals("")) {
			doc.storeAs(new File(outputFileName));
		}
		iniFile = null;
		handler = null;
		sgmlParser = null;
		return doc;
	}

	public static int run(
		String[] args, String format, String initFileName, String encoding) {
		LogPrint.printVersion("SGML2XLIFF", " version 1.6.8 from 28-07-2003");
		String paraFileName = args[0];
		try {
			ParaDocument para = new ParaDocumentImpl(new File(paraFileName));
			String iniFile = initFileName;
			// A non-null initFileName overrides the init file named in the parameter file.
			if (iniFile == null) {
				iniFile = para.getInitFileName();
			}
			LogPrint.println("Initialize File", iniFile);

			// A second argument overrides the output name from the parameter file.
			String outFile = (args.length > 1) ? args[1] : para.getOutputFileName();

			InputFileProperties inputProps = para.getInputFileProps();
			para = null;
			XliffDocument doc = new XliffDocumentImpl();
			doc.createDocument();

			// No skeleton is built here; the input file's own encoding goes to the handler and,
			// along with the encoding argument, to the parser.
			FilterHandler handler = new FilterHandler(iniFile, doc, format, false, "");
			SgmlParser sgmlParser = new SgmlParser(handler);

			String inFile = inputProps.getFileName();
			String srcLanguage = inputProps.getLanguage();
			String suppliedEncoding = inputProps.getEncoding();
			LogPrint.println("Source File Encoding", encoding);
			LogPrint.println("suppliedEncoding=",suppliedEncoding);
			handler.setEncoding(suppliedEncoding);
			
			sgmlParser.parse(inFile, srcLanguage, encoding,suppliedEncoding);
			inputProps = null;
			inFile = null;
			srcLanguage = null;
			suppliedEncoding = null;

			LogPrint.println("Creating Xliff Document", outFile);
			doc.storeAs(new File(outFile));
			iniFile = null;
			outFile = null;
			handler = null;
			sgmlParser = null;
			doc = null;
		} catch (EMXException ex) {
			// Only an EMXException becomes a return code; other exceptions reach the caller.
			return ex.getErrorCode();
		}
		return 0;
	}

}
