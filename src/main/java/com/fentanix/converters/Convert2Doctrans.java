/*
 * Command-line entry that loads the input file as an XliffDocument and passes it, with fixed
 * defaults, to Xliff2Sgml.run to write the output file. run returns an ErrorHandler status Vector
 * whose first element is the exit code as a string; main checks the argument count, calls run and
 * exits with that code.
 */
package com.fentanix.converters;

import com.fentanix.eaglememex.doc.XliffDocument;
import com.fentanix.eaglememex.doc.XliffDocumentImpl;
import com.fentanix.eaglememex.sgml2xliff.Xliff2Sgml;
import com.fentanix.eaglememex.util.EMXException;
import com.fentanix.eaglememex.util.ErrorHandler;

import java.io.File;
import java.util.Vector;

public class Convert2Doctrans {

    private static void usage() {
        System.out.println("version 1.6.8 from 28-07-2003");
        System.out.println("Usage:\n" +
                           "    java -cp alignment-interface.jar;converters.jar com.fentanix.converters" +
                           ".Convert2Doctrans <input file name> <output file name>" + " <encoding> <lang> <init file name>\n");
    }

    /**
     * Reads only args[0] to args[3] and needs at least four elements; the init file, log file,
     * phase and format are passed as empty strings and the TMX name as null.
     */
    public static Vector run(String[] args) {
        String inputFileName = args[0];
        String outputFileName = args[1];
        String encName = args[2];
        String lang = args[3];
        String iniFileName = "";
        int matchQuality = 100; // for set the match quality to mark the TU
        String logFileName = "";
        String phase = "";
        String format = "";
        String tmxFileName = null;
        try {
            // The input is parsed before conversion; an EMXException from either step ends up in
            // the same catch.
            XliffDocument xliffDoc = new XliffDocumentImpl(new File(inputFileName));

            Xliff2Sgml.run(inputFileName, outputFileName, encName, iniFileName, matchQuality, tmxFileName,
                           logFileName, phase, format, xliffDoc, lang, "");

        } catch (EMXException ex) { // catch the exceptions
            ErrorHandler err = new ErrorHandler("002");
            return err.vecExceptionError(ex);
        }
        ErrorHandler err = new ErrorHandler("002");
        return err.vecSuccess();
    }


    public static void main(String[] args) {
        // Exits with 999 when fewer than four arguments are given.
        if ( args.length < 4 ) {
            usage();
            System.exit(999);
        }
        Vector vector = run(args);
        // The first element is a numeric string, which becomes the process exit code.
        String exitCode = (String)vector.get(0);
        System.exit(Integer.parseInt(exitCode));
    }
}
