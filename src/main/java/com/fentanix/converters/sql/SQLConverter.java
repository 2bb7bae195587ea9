/*
 * Prints the parameters it receives and the conversion direction, then reports success without
 * converting anything.
 */
package com.fentanix.converters.sql;

import java.util.Enumeration;
import java.util.Hashtable;

public class SQLConverter
{

    public SQLConverter()
    {
        System.out.println("Initialising SQLConverter ...");

        
    }
                
    /**
     * Expects a Hashtable whose keys and values are all Strings, since each one is cast. The pairs
     * are numbered in the Hashtable's enumeration order, which is unspecified. Of the values read
     * out, only phase is used, and it must be present.
     */
    public Object run(Object objarg)
    { 
        System.out.println("Running SQLConverter ...");
        String param, value;
        Hashtable message = (Hashtable) objarg;
        Enumeration en = message.keys();
        int i = 0;
        Object retobj = null;
        while (en.hasMoreElements())
        {
            param = (String) en.nextElement();
            value = (String) message.get(param);
            System.out.println("Argument "+i+": \""+param+"\" = \""+ value + "\"");
            i++;
        }
        String phase = (String) message.get("phase");
        String sourcefile = (String) message.get("sourcefile");
        String xlifffile = (String) message.get("xlifffile");
        String sklfile = (String) message.get("sklfile");
        String sourceencoding = (String) message.get("sourcecharset");
        String sourcelanguage = (String) message.get("sourcelang");
        String targetencoding = (String) message.get("targetcharset");
        String targetlanguage = (String) message.get("targetlang");
        String backfile = (String) message.get("backfile");
        String format = (String) message.get("format");
        String formatcode = (String) message.get("formatcode");
        String initfile = (String) message.get("initfile");
        String initdir = (String) message.get("initdir");
        String matchquality = (String) message.get("matchquality");

        // "back", in any case, selects the back-conversion message. Any other value counts as
        // conversion to XLIFF.
        if (phase.equalsIgnoreCase("back"))
        	System.out.println("Running back conversion");
        else
        	System.out.println("Running to xliff conversion");	
        
        // Integer.decode("0") gives the Integer 0, the only value ever returned.
        retobj = Integer.decode("0");
        return retobj;
    }
}
