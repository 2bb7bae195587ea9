/*
 * Command-line entry that detects the input file's format with FormatDetector and converts only
 * "xml". For that format, Sgml2Xliff writes a temporary file and returns a document, which
 * Segmenter writes to the output file. Every other detected format yields an error Vector with
 * code 998. run returns an ErrorHandler status Vector whose first element main parses as the
 * process exit code.
 */
package com.fentanix.converters;

import com.fentanix.eaglememex.doc.XliffDocument;
import com.fentanix.eaglememex.segmenter.Segmenter;
import com.fentanix.eaglememex.sgml2xliff.Sgml2Xliff;
import com.fentanix.eaglememex.util.EMXException;
import com.fentanix.eaglememex.util.ErrorHandler;
import com.fentanix.eaglememex.util.FormatDetector;
import com.fentanix.eaglememex.util.LogPrint;

import java.io.File;
import java.util.Vector;

public class Convert2Xliff {

    private static void usage() {
        System.out.println("version 1.6.8 from 28-07-2003");
        System.out.println("Usage:\n" +
                           "    java -cp alignment-interface.jar;converters.jar com.fentanix.converters" +
                           ".Convert2Xliff <input file name> <output file name>" + " <encoding> <lang> <init file name>\n");
    }

    /**
     * Needs at least five arguments; logFileName stays null, so LogPrint is given null as its log
     * file.
     */
    public static Vector run(String[] args) {
        String inputFileName = args[0];
        String outputFileName = args[1];
        String encName = args[2];
        String lang = args[3];
        String iniFileName = args[4];
        String logFileName = null;
        String format;
        XliffDocument doc = null;
        String appID = "002";
        try {
            boolean bSupport = false;
            LogPrint.setLogFile(logFileName); // NOTE: the method printVersion must be called after the
            // call to setLogFile().
            LogPrint.printVersion("CONVERTERS", "version 1.6.8 from 28-07-2003");
            LogPrint.printStartedTime();
            FormatDetector fmDetect = new FormatDetector();
            LogPrint.println("Encoding for format detection set to \"" + encName + "\"");
            fmDetect.setEncoding(encName);
            // detection returns the format name; getEncoding then gives the detected encoding,
            // which Sgml2Xliff receives alongside the user's encName.
            format = fmDetect.detection(inputFileName);
            String detectEncoding = fmDetect.getEncoding();
                if (format.equals("xml")) {
                // The conversion output goes to a sibling file, e.g. "out.xlf" becomes
                // "out.xlf.tmp", which is deleted after segmentation.
                String outputOfConverter = outputFileName + ".tmp";
                doc =
 Sgml2Xliff.run(inputFileName, outputOfConverter, lang, encName, iniFileName, logFileName,
            null, format, null, detectEncoding, true, "");
                    // When Sgml2Xliff returns null, segmentation is skipped, yet the format still
                    // counts as supported and run reports success.
                    if (doc != null) {
                        appID = "003";
                        String outputSegFileName = outputFileName;
                        Segmenter.run(doc, outputSegFileName, false, 0);
                        doc = null;
                    }
                    File file = new File(outputOfConverter);
                    // The temporary file is removed whether or not segmentation ran.
                    if (file.exists()) file.delete();
                    bSupport = true;
                }
                
                else if (format.equals("mif")) {
                	 // mif, tmx and pdf are recognized but have no converter, so they lead to the
                	 // same 998 error as an unknown format.
                	 bSupport = false;
                }
                else if (format.equals("tmx")) {
                	 bSupport = false;
               }
                
                else if (format.equals("pdf")) {
               	 bSupport = false;
               }
                else { // Add your converters here
                    bSupport = false;
                }
            // Drops the detector's document reference before the result is decided.
            fmDetect.setXliffDocument(null);
            fmDetect = null;
            if (!bSupport) {
                System.err.println("There is no converter to support " + format + " format");
                ErrorHandler err = new ErrorHandler("002");
                // Error code 998, with the same text already printed to standard error.
                return err.vecError(Integer.toString(998),
                                    "There is no converter to support " + format + " format");
            }
        } catch (EMXException ex) { // catch the exceptions
            ErrorHandler err = new ErrorHandler("002");
            return err.vecExceptionError(ex);
        }
        format = null;
        logFileName = null;
        ErrorHandler err = new ErrorHandler("002");
        return err.vecSuccess();
    }


    public static void main(String[] args) {
        // Five arguments are required here because run reads args[4] as the init file.
        if (args.length < 5) {
            usage();
            System.exit(999);
        }
        Vector vector = run(args);
        String exitCode = (String)vector.get(0);
        System.exit(Integer.parseInt(exitCode));
    }

}
//Convert2Xliff
