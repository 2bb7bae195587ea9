/*
 * Dispatches a JavaScript conversion described by a Hashtable of string keys and values. With
 * phase "back" it calls Xliff2jscript.run, and otherwise Jscript2xliff.run, each with a params
 * table whose keys are renamed from the input. Every argument and the converter's result are
 * logged to standard output. The return value is the result's first element or Integer 0.
 */
package com.fentanix.converters.javascript;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class JavaScript {

    public JavaScript() {
        System.out.println("Initialising JavaScript Converter ...");
    }

    /**
     * objarg must be a Hashtable with String keys and values, or a cast throws ClassCastException;
     * "phase" must be present, or equalsIgnoreCase throws NullPointerException.
     */
    public Object run(Object objarg) {

        System.out.println("Running JavaScriptConverter ...");
        Hashtable message=(Hashtable)objarg;
        // Logs each argument; the order follows the Hashtable's enumeration, not the order of
        // insertion.
        Enumeration en=message.keys();
        Vector resultvector = null;
        int i=0;
        Object retobj=null;

        while(en.hasMoreElements())
        {
            String param=(String)en.nextElement();
            String value=(String)message.get(param);
            System.out.println("Argument " + i + ": \"" + param + "\" = \"" + value + "\"");
            i++;
        }

        String phase = (String)message.get("phase");
        String sourcefile = (String)message.get("sourcefile");
        String xlifffile = (String)message.get("xlifffile");
        String sklfile = (String)message.get("sklfile");
        String segfile = (String)message.get("segfile");
        String tmxfile = (String)message.get("tmxfile");
        String sourcelanguage = (String)message.get("sourcelang");
        String targetlanguage = (String)message.get("targetlang");
        String backfile = (String)message.get("backfile");
        String format = (String)message.get("format");
        String formatcode = (String)message.get("formatcode");
        
        Hashtable params = new Hashtable();
        params.put("format", format);
        params.put("formatcode",formatcode);

        // The check is case-insensitive, so "BACK" also selects back conversion; any other phase
        // runs the forward conversion.
        if (phase.equalsIgnoreCase("back")) {
            System.out.println("Running back xliff to JavaScript conversion");
            params.put("backfile",backfile);
            // In the back phase, the input's "sourcefile" is the XLIFF, and the target language
            // fills both "lang" and "tgtLanguage".
            params.put("xliff",sourcefile);
            params.put("skeleton", sklfile);
            params.put("lang", targetlanguage);
            params.put("tgtLanguage", targetlanguage);
            params.put("tmxfile", tmxfile);
            resultvector = Xliff2jscript.run(params);
            System.out.println("Finished running back xliff to JavaScript conversion");
        }
        else {
            System.out.println("Running JavaScript to xliff conversion");
            params.put("source",sourcefile);
            params.put("segfile",segfile);
            params.put("xliff",xlifffile);
            params.put("skeleton", sklfile);
            params.put("lang", sourcelanguage);
            resultvector = Jscript2xliff.run(params);
            System.out.println("Finished running JavaScript to xliff conversion");
        }

        // With more than one element, the first is returned and all are printed; a one-element or
        // empty result is replaced by Integer 0.
        if (resultvector.size() > 1) {
            retobj = resultvector.elementAt(0);
            for ( int j=0; j < resultvector.size(); j++ )
                System.out.println(resultvector.elementAt(j) );
        }
        else {
            // Integer.decode("0") yields Integer 0.
            retobj = (Object)Integer.decode("0");
        }
        return retobj;
    }
}
