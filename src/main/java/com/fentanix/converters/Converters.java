/*
 * Drives a document through conversion to XLIFF, segmentation, translation-memory lookup, term
 * pretranslation (PT) and back conversion, picking a converter from the format the detector
 * reports for the input file. The Hashtable entry point run reads the phase string and the file
 * names, may decode Base64 inputs into temp files, and converts. Each later phase then picks up
 * the XliffDocument objects that earlier steps left in preXliff, segXliff and transXliff, and a
 * phase is skipped when its document is already set. Results go back as a Vector whose first
 * element is a code, followed by messages or by TRANSSTRING, SKLSTRING or BACKSTRING entries, each
 * followed by Base64 file content. main reads parameters from the command line or a command file
 * and hands them to run, to callAlign (which converts a source and a target file and aligns their
 * segments) or to database creation.
 */
package com.fentanix.converters;

import com.fentanix.align.TmxAlign;
import com.fentanix.alignment.Segment;
import com.fentanix.conversion.FileEncodeConverter;
import com.fentanix.eaglememex.OpenOffice.convert;
import com.fentanix.eaglememex.doc.XliffDocument;
import com.fentanix.eaglememex.doc.XliffDocumentImpl;
import com.fentanix.eaglememex.mif.Mif2Xliff;
import com.fentanix.eaglememex.mif.Xliff2mif;
import com.fentanix.eaglememex.php.Xliff2php;
import com.fentanix.eaglememex.php.php2Xliff;
import com.fentanix.eaglememex.plaintext2xliff.Plaintext2Xliff;
import com.fentanix.eaglememex.plaintext2xliff.Xliff2Plaintext;
import com.fentanix.eaglememex.rtf2xliff.Rtf2Xliff;
import com.fentanix.eaglememex.rtf2xliff.Xliff2Rtf;
import com.fentanix.eaglememex.segmenter.SegmentProcess;
import com.fentanix.eaglememex.segmenter.Segmenter;
import com.fentanix.eaglememex.sgml2xliff.Sgml2Xliff;
import com.fentanix.eaglememex.sgml2xliff.Xliff2Sgml;
import com.fentanix.eaglememex.util.EMXException;
import com.fentanix.eaglememex.util.EMXProperties;
import com.fentanix.eaglememex.util.ErrorHandler;
import com.fentanix.eaglememex.util.FormatDetector;
import com.fentanix.eaglememex.util.LogPrint;
import com.fentanix.eaglememex.util.PreProcessor;
import com.fentanix.eaglememex.util.StringUtil;
import com.fentanix.eaglememex.util.TMXExporter;
import com.fentanix.htmlconverter.Html2Xliff;
import com.fentanix.htmlconverter.Xliff2Html;
import com.fentanix.openoffice.openOfficeConverter;
import com.fentanix.pt.ptbasic;
import com.fentanix.term.InternalTermDb;
import com.fentanix.tm.CreateDatabase;
import com.fentanix.tmx.XliffObject;
import com.fentanix.utilities.FileTextReplacer;
import com.fentanix.utilities.ZipArchive;
import com.fentanix.utilities.checkArayaLicense;
import com.fentanix.winword.docToDocx;
import com.fentanix.winword.winWordConverter;
import com.fentanix.xml.ArayaCatalogue;
import com.fentanix.xmlconverter.Xliff2Xml;
import com.fentanix.xmlconverter.Xml2Xliff;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Base64;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fentanix.xml.Attribute;
import com.fentanix.xml.Catalogue;
import com.fentanix.xml.Document;
import com.fentanix.xml.Element;
import com.fentanix.xml.SAXBuilder;
import com.fentanix.xml.XMLOutputter;

/**
* Converters is the main application class used to perform conversion, segmentation, translation and back-conversion
*/
public class Converters {

    /**
     * Prints the version line and the command-line synopsis to standard output.
     */
    static void usage() {
        System.out.println("version 1.6.8 from 28-07-2003");
        System.out.println("Usage:\n    java -jar converters.jar <Parameter file> [output file name] [-p properties file]\n");
    }
    
    // the loader of the additional jars (loadAdditionalJars), parent of the external converters' loaders
    private static ClassLoader additionalJarsLoader = ClassLoader.getSystemClassLoader();

    /**
     * loadAdditionalJars reads a file with a list of jar file names, separated by
     * commas or semicolons, and creates a URLClassLoader for them, the parent of the
     * class loaders of the external converters (runExternal).
     * Example: 
     *     xalan.jar,test.jar,exp.jar
     * 
     * @param jarfilename Name of an ASCII file that contains the list of jar files
     * @return 0 on success, -1 on error
     */
    private static int loadAdditionalJars(String jarfilename) {
    	
		int len = 0;
    	try {
        	
		    FileReader inread = new FileReader(jarfilename);
		    BufferedReader in = new BufferedReader(inread);
		    // Each line gets a trailing semicolon, so line breaks act as separators too. For the
		    // lines "a.jar,b.jar" and "c.jar", resultline becomes "a.jar,b.jar;c.jar;".
		    String resultline = "";
		    // join all lines of the jar file list
		    String line = "";
		    while ((line = in.readLine()) != null) {
		    	resultline+=line+";";
		    }
		    in.close();
		    inread.close();
		    
		    // Splits on either separator. String.split drops the trailing empty piece, so the
		    // example above yields exactly three names.
		    String[] extnames = resultline.split("[;,]");
		    len = extnames.length;
		    LogPrint.println("Converters: Read "+len+" external jars: "+resultline);
	
			URL[] urls = new URL[len];
			// Each name is resolved as a local file, relative to the working directory when not
			// absolute, and turned into a file URL.
			for (int k = 0; k < extnames.length; k++) {
				File fi = new File(extnames[k]);
				urls[k] = fi.toURI().toURL();
				LogPrint.println("Adding jar file " + (k+1) + " of " + extnames.length + ":\"" + urls[k] + "\"");
			}
			
			// This constructor makes the system class loader the parent. Lookups delegate to the
			// parent first, so classes on the normal classpath win over same-named classes in the
			// listed jars.
			URLClassLoader ucl = new URLClassLoader(urls);
			if (ucl == null) {
				LogPrint.println("Converters / loadAdditionalJars: URLClassLoader returned null");
				return -2;
			} 
			// The new loader affects only external converters started after this point. run calls
			// this method again on every call that finds the property set, so each such call
			// builds a fresh loader.
			additionalJarsLoader = ucl;

    	} catch (Exception ex) {
    		// Any failure, including a missing list file, leaves the previous loader in place and
    		// returns -1. run does not act on the return value.
    		LogPrint.println("Converters: " + ex.toString());
			ex.printStackTrace();
    		return -1;
    	}
    	
    	return 0;
    }
    
    /**
     * copyFileToString reads a given file and returns its bytes BASE64 encoded as a string
     *
     * @param filename, String filename that represents a file to get copied
     * @return String created buffer, empty if the file does not exist or on error
     */
    public static String copyFileToString(String filename) {

        try {
        	
			LogPrint.println("Copy file into string: \"" + filename + "\"");
			// A missing file yields the same empty string as a read failure. run relies on that
			// empty result to fall back from the trans file to the seg file.
			File ifile = new File(filename);
			
			if (!ifile.exists())
				return ""; //$NON-NLS-1$
				
			// The length is cast to int, so the whole file has to fit into a single byte array.
			int filesize = (int)ifile.length();
			LogPrint.println(filename + " filesize: \"" + filesize + "\"");
			FileInputStream in = new FileInputStream(filename);
			String content = ""; //$NON-NLS-1$

			byte[] bytes = new byte[filesize];
			in.read(bytes, 0, filesize);
			
			in.close();
			
			// The MIME encoder breaks its output into lines of 76 characters. copyStringToFile
			// decodes with the MIME decoder, which skips those line breaks, so content passes
			// through the two methods unchanged.
			content = Base64.getMimeEncoder().encodeToString(bytes);
			
			LogPrint.println("Copied " + content.length() + " characters to file into string: \"" + filename + "\"");
			return content;
			
        } catch (IOException  ioex) {
            ioex.printStackTrace();
			LogPrint.println("Could not copy file into buffer: \"" + filename + "\"");
			return ""; //$NON-NLS-1$
        } catch (Exception ex) {
            ex.printStackTrace();
			LogPrint.println("Could not copy file into buffer: \"" + filename + "\"");
			return ""; //$NON-NLS-1$
        }
    }

    /**
     * copy string to file. Decodes the BASE64 string into bytes and writes them into a file
     *
     * returns true if success
     *
     * @param content, BASE64 encoded content
     * @param filename, String filename of the file to write
     * @return true if success
     */
    public static boolean copyStringToFile(String content, String filename) {

        try {
        	
            LogPrint.println("Copy string to file: \"" + filename + "\" with length content = " + content.length());
			// The output file is opened before decoding, so invalid Base64 leaves an empty file
			// behind. The IllegalArgumentException from the decoder is not caught here; saveToFile
			// catches it and returns an empty name.
			FileOutputStream fileout = new FileOutputStream(filename);
			
            // The MIME decoder ignores line separators and any other characters outside the Base64
            // alphabet.
            byte[] bytes = Base64.getMimeDecoder().decode(content);
			
			LogPrint.println("Length in bytes BASE64 decoded: \"" + bytes.length + "\"");
			fileout.write(bytes);
			fileout.close();
			
			return true;
			
        } catch (IOException  ioex) {
            ioex.printStackTrace();
			LogPrint.println("Could not copy buffer into file: \"" + filename + "\"");
			return false;
        }
    }

    /**
     * URL-decodes a string and writes it to a file with UTF-8 encoding
     *
     * returns true if success
     *
     * @param content, URL encoded content
     * @param filename, String filename of the file to write
     * @return true if success
     */
    private static boolean copyStringToFileURL(String content, String filename) {

        try {

			FileOutputStream fileout = new FileOutputStream(filename);
			// The decoded text is always written as UTF-8, whatever the platform default is.
			OutputStreamWriter filewritter = new OutputStreamWriter(fileout, "UTF8");
			
			// URLDecoder.decode without a charset uses the platform default. Both "%20" and "+"
			// turn into a space, so "a%20b+c" is written as "a b c".
			content = URLDecoder.decode(content);
			filewritter.write(content);
			filewritter.close();
			fileout.close();
			return true;
			
        } catch (IOException  ioex) {
            ioex.printStackTrace();
			LogPrint.println("Could not copy buffer into file: \"" + filename + "\"");
			return false;
        }
    }
    
    /**
     * Checks that the keys each phase needs are present and stops at the first missing one. Only
     * null counts as missing, so the empty strings that main presets for every allowed key pass.
     * sourcefile is always required. CONV needs xlifffile, sourcelang and sourcecharset; SEG needs
     * segfile; TRANS needs transfile, dbname, user, password and dbtype; BACK needs backfile,
     * targetlang and targetcharset; TRANS or BACK needs matchquality. A missing phase fails at
     * once.
     */
    private static boolean validateArgs(Hashtable message) {
        boolean valid = true;
        boolean CONV = false;
        boolean SEG = false;
        boolean TRANS = false;
        boolean BACK = false;
        boolean PT = false;

        String value = (String)message.get("phase"); 
        if (value == null) {
               valid = false;
        } else {
            // Phase flags are substring tests, so one phase value can name several steps: "CONV
            // SEG" and "CONVSEG" both set CONV and SEG.
            if (value.indexOf("CONV") >= 0) CONV = true;
    	    if (value.indexOf("SEG") >= 0) SEG = true;
            if (value.indexOf("TRANS") >= 0) TRANS = true;
            if (value.indexOf("PT") >= 0) PT = true;
            if (value.indexOf("BACK") >= 0) BACK = true;
        }
        if (valid) {
           value = (String)message.get("sourcefile");
           if (value == null) valid = false;
        }
        if (valid) {  
           value = (String)message.get("xlifffile");
           if (CONV) 
              if (value == null) valid = false;
        }
        if (valid) {  
           value = (String)message.get("segfile");
           if (SEG) 
              if (value == null) valid = false;
        }
        if (valid) {  
           value = (String)message.get("transfile");
           if (TRANS) 
              if (value == null) valid = false;
        }
        if (valid) {  
           value = (String)message.get("backfile");
           if (BACK) 
              if (value == null) valid = false;
        }
        if (valid) {  
           value = (String)message.get("sourcelang");
           if (CONV) 
              if (value == null) valid = false;
        }
        if (valid) {  
           value = (String)message.get("targetlang");
           if (BACK) 
              if (value == null) valid = false;
        }
        if (valid) {  
           value = (String)message.get("sourcecharset");
           if (CONV) 
              if (value == null) valid = false;
        }
        if (valid) {  
           value = (String)message.get("targetcharset");
           if (BACK) 
              if (value == null) valid = false;
        }
        if (valid) {  
           value = (String)message.get("matchquality");
           if ((TRANS) || (BACK))
              if (value == null) valid = false;
        }
        if (valid) {  
           value = (String)message.get("dbname");
           if (TRANS) 
              if (value == null) valid = false;
        }
        if (valid) {  
           value = (String)message.get("user");
           if (TRANS) 
              if (value == null) valid = false;
        }
        if (valid) {  
           value = (String)message.get("password");
           if (TRANS) 
              if (value == null) valid = false;
        }
        if (valid) {  
           value = (String)message.get("dbtype");
           if (TRANS) 
              if (value == null) valid = false;
        }
        return valid;
    }

    /**
     * Loads the named converter class from the given jars and calls its public one-argument run
     * method with the message; that method's return value is ignored. Success is signalled by
     * returning null and any failure by an error vector with code 998. That is why both callers in
     * run test for null before going on.
     */
    public static Vector runExternal(Hashtable message, String format, String detectEncoding, 
                                     int formatCode, String ExternalConverterJarFiles, 
                                     String JavaMethodString) {

        Vector vecWarning = null;

        // Extension based jar converters
        LogPrint.println("Running external converters for \"" + JavaMethodString + "\" ...");
            
        String urlname = "";
        // Jar names are split on semicolons or commas, so "x.jar;y.jar" gives two URLs.
        String[] extnames = ExternalConverterJarFiles.split("[;,]");
        
        try { 
        	URL[] urls = new URL[extnames.length];
            for (int k = 0; k < extnames.length; k++) {
                LogPrint.println("Using jar file " + (k+1) + " of " + extnames.length + ":\"" + extnames[k] + "\"");
                File fi = new File(extnames[k]);
                LogPrint.println("Absolute path = "+ fi.getAbsolutePath());
                urls[k] = fi.toURI().toURL(); //$NON-NLS-1$
                LogPrint.println("Using jar file " + (k+1) + " of " + extnames.length + ":\"" + urls[k] +"\"");
            }
				// The per-call loader asks additionalJarsLoader first, so classes from the
				// additional jars, and from the system classpath above them, take precedence over
				// same-named classes in the converter jars.
				URLClassLoader ucl = new URLClassLoader(urls, additionalJarsLoader);
				try {
                	
                	// newInstance needs an accessible no-argument constructor. Without one the
                	// call ends in InstantiationException or IllegalAccessException, both handled
                	// below.
                	Object objconv = ucl.loadClass(JavaMethodString).newInstance();
					Class cl = objconv.getClass();
					
					Method[] convmethods = cl.getMethods();
					int l;
					boolean runfound = false;
					// getMethods lists public methods, inherited ones included. The loop takes the
					// first run overload with a single parameter that accepts the message
					// Hashtable and skips every other overload.
					for (l = 0; l < convmethods.length; l++) {
						if (convmethods[l].getName().equals("run")) { //$NON-NLS-1$
							Class[] params = convmethods[l].getParameterTypes();
							// run may be overloaded (OpenOffice2Xliff): the converter's entry is run(<the message>)
							if (params.length != 1 || !params[0].isInstance(message)) continue;
							
							if (params.length != 1) {
									ErrorHandler err = new ErrorHandler("002");
									return err.vecError(
										Integer.toString(998),
										"Illegal Agument Number "+params.length+" in " +
										ExternalConverterJarFiles + " for " + JavaMethodString + 
										" for " + format + " format");
							}
			
							int modifiers= convmethods[l].getModifiers();
							if (!Modifier.isPublic(modifiers)) {
									ErrorHandler err = new ErrorHandler("002");
									return err.vecError(
										Integer.toString(998),
										"Illegal Method Type "+modifiers+" in " +
											ExternalConverterJarFiles + " for " + JavaMethodString + 
											" for " + format + " format");
							}

							Object[] obj = new Object[1];
							
							// add format, format code and encoding to message
							message.put("format", format);
							// The caller's table is changed in place. format, formatcode as a
							// decimal string and, when known, detectEncoding stay in it after the
							// call, and run later passes the same table again. Hashtable rejects
							// null values, hence the check before putting detectEncoding.
							message.put("formatcode", String.valueOf(formatCode));
                            if (detectEncoding != null) {
                                message.put("detectEncoding", detectEncoding);
                            }
							obj[0] = message;
							
                            try {
                            
								// An exception thrown by the converter arrives wrapped in
								// InvocationTargetException and becomes an error vector. A normal
								// return sets runfound and leaves the loop.
								convmethods[l].invoke(objconv, obj);
								runfound = true;
								break;
                            
							} catch (InvocationTargetException e) {
								e.printStackTrace(); 
								ErrorHandler err = new ErrorHandler("002"); //$NON-NLS-1$
								return err.vecError(
									Integer.toString(998),
									"InvocationTargetException in " +
									ExternalConverterJarFiles + " for " + JavaMethodString + 
									" for " + format + " format");
							} catch(IllegalArgumentException e) {
								e.printStackTrace();
									ErrorHandler err = new ErrorHandler("002"); //$NON-NLS-1$
									return err.vecError(
										Integer.toString(998),
										"IllegalArgumentException in " +
											ExternalConverterJarFiles + " for " + JavaMethodString + 
											" for " + format + " format");
							}

						}
					}
					// runfound is still false here only when no public run method accepts a single
					// Hashtable.
					if (runfound == false) {
						ErrorHandler err = new ErrorHandler("002"); //$NON-NLS-1$
						return err.vecError(
							Integer.toString(998),
							"No run methods found in " +
						 	ExternalConverterJarFiles + " for " + JavaMethodString + 
						 	" for " + format + " format");
					}
				} catch(InstantiationException e) {
					e.printStackTrace();
					ErrorHandler err = new ErrorHandler("002"); //$NON-NLS-1$
					return err.vecError(
						Integer.toString(998),
						"InstantiationException in "+"\"" +
						ExternalConverterJarFiles + "\" for " + "\""+JavaMethodString+"\" for "+
						"\""+format+"\" format");
				} catch(IllegalAccessException e) {
					e.printStackTrace();
					ErrorHandler err = new ErrorHandler("002"); //$NON-NLS-1$
					return err.vecError(
							Integer.toString(998),
							"IllegalAccessException in "+"\"" +
							ExternalConverterJarFiles + "\" for " + "\""+JavaMethodString+"\" for "+
							"\""+format+"\" format");
				} catch(ClassNotFoundException e) {
					e.printStackTrace();
					ErrorHandler err = new ErrorHandler("002"); //$NON-NLS-1$
					return err.vecError(
						Integer.toString(998),
						"ClassNotFoundException in "+"\"" +
						ExternalConverterJarFiles + "\" for " + "\""+JavaMethodString+"\" for "+
						"\""+format+"\" format");
				}
			} catch(MalformedURLException e) {
				// A jar name that cannot form a URL ends the call with code 998 before any class
				// is loaded.
				e.printStackTrace();
				ErrorHandler err = new ErrorHandler("002"); //$NON-NLS-1$
				return err.vecError(
					Integer.toString(998),
					"MalformedURLException for "+urlname+" for "+JavaMethodString+
					" for "+format+" format");
			}
        // Still null at this point, which tells run that the converter succeeded.
        return vecWarning;
    }
		
    /**
     * Joins year, month, day, hour, minute, second and millisecond of the current time with dashes
     * and no zero padding. Calendar.MONTH counts from 0 and Calendar.HOUR uses a 12-hour clock.
     * saveToFile uses the result only to keep temp file names apart.
     */
    private static String getDateString() {
		
		String datestring;
		
        Calendar calendar = new GregorianCalendar();
		
		datestring = Integer.toString(calendar.get(Calendar.YEAR));
		datestring += "-"+Integer.toString(calendar.get(Calendar.MONTH)); //$NON-NLS-1$
		datestring += "-"+Integer.toString(calendar.get(Calendar.DATE)); //$NON-NLS-1$
		datestring += "-"+Integer.toString(calendar.get(Calendar.HOUR)); //$NON-NLS-1$
		datestring += "-"+Integer.toString(calendar.get(Calendar.MINUTE)); //$NON-NLS-1$
		datestring += "-"+Integer.toString(calendar.get(Calendar.SECOND)); //$NON-NLS-1$
		datestring += "-"+Integer.toString(calendar.get(Calendar.MILLISECOND)); //$NON-NLS-1$
		
		return datestring;
	}
		
    /**
     * saveToFile
     * decodes the BASE64 content into a new temp file in the configured temp directory
     *
     * @param content BASE64 encoded content
     * @return name of the temp file, empty on error
     */
    public static String saveToFile(String content) {

		try {
			
			String name = "temp";
			Random rand = new Random();
			// The random part ranges from 0 to 99. Together with the millisecond stamp it
			// separates temp files created close together.
			String randstring = Integer.toString(rand.nextInt(100));
			
			name += "_"+randstring+"_"+getDateString(); //$NON-NLS-1$ //$NON-NLS-2$
			
			String extension = ".internal"; //$NON-NLS-1$
			
			EMXProperties propref = EMXProperties.getInstance();

			String directory = propref.getEMXProperty("eaglememex.tmp.dir"); //$NON-NLS-1$
			if (directory == null)
				directory = ""; //$NON-NLS-1$
			
			// The directory property is used as a plain prefix, so it has to end with a path
			// separator. With "/tmp/" and a random value of 42, the name is
			// "/tmp/temp_42_<stamp>.internal". Without the property the file is created in the
			// working directory.
			String filename = directory + name + extension;
			
			LogPrint.println("Save to temp file: \"" + filename + "\" - original content length: " + content.length());
			
			copyStringToFile(content, filename);
			
			// An empty string comes back only when an exception was thrown here, for example on
			// null content or invalid Base64. run treats any non-empty result as the name of the
			// new input file.
			return filename;
			
		}  catch  (Exception ioex)  {
			ioex.printStackTrace();
			return ""; //$NON-NLS-1$
		}
	}
		
    /**
     * saveToFile
     * decodes the BASE64 content into the given file
     *
     * @param content BASE64 encoded content
     * @param filename name of the file to write
     * @return filename, empty on error
     */
    public static String saveToFile(String content, String filename) {

		// Works like the one-argument form but writes to the name the caller gives. run uses it
		// for the decoded skeleton, so that it lands next to the decoded input as <input>.skl.
		try {
			
			String name = "temp";
			
			LogPrint.println("Save content to temp file: \"" + filename + "\" - original content length: " + content.length());
			
			copyStringToFile(content, filename);
			
			return filename;
			
		}  catch  (Exception ioex)  {
			ioex.printStackTrace();
			return ""; //$NON-NLS-1$
		}
	
	}
	
    /**
     * run is the main entry method of the converters tool
     *
     * @param message Hashtable with the parameters (phase, file names, languages, ...)
     * @return Vector with the result code and messages
     */
    public static Vector run(Hashtable message) {

        // vecWarning holds the most recent converter result. Whatever it holds at the end is
        // returned instead of a fresh success vector, and the generic exception handler prepends
        // its code to it.
        Vector vecWarning = null;
        // appID is passed to ErrorHandler for the final success or exception vector and changes as
        // phases run: "003" for segmentation, "001" for TM translation, "004" for PT, and "002"
        // otherwise.
        String appID = "002"; //$NON-NLS-1$ 
        String inputType = ""; //$NON-NLS-1$
        String sklFileName = ""; //$NON-NLS-1$
        String outputFileName = ""; //$NON-NLS-1$
        String outputSegFileName = ""; //$NON-NLS-1$
        String outputTransFileName = ""; //$NON-NLS-1$
        String outputBackFileName = ""; //$NON-NLS-1$
        String newinputfile = ""; //$NON-NLS-1$
        String newsklfile = ""; //$NON-NLS-1$
		String inputFileName = ""; //$NON-NLS-1$
		String tempoutfile = ""; //$NON-NLS-1$
		String addsource = "false"; // use target, not source content for back converted file
		
        try {
            String logFileName = (String)message.get("logfile"); //$NON-NLS-1$
	        
			String phase = (String)message.get("phase"); //$NON-NLS-1$
	
            // Logging is set up first, so everything below, including the parameter dump, goes to
            // the requested log file.
            LogPrint.setLogFile(logFileName);
			LogPrint.printVersion("CONVERTERS", VERSION); //$NON-NLS-1$
            LogPrint.printStartedTime();
	        
	        LogPrint.println("Converters - run - phase \"" + phase + "\"");
	        
			Enumeration keys = message.keys();
			while (keys.hasMoreElements()) {
				String key = (String)keys.nextElement();
                try {
    				String value = (String)message.get(key);
    				// do not write passwords into the log
    				if (key.toLowerCase().indexOf("password") >= 0) {
    					value = "********";
    				}
                    // Values longer than 75 characters are cut to 74 plus a marker unless the log
                    // level is above 0. A value that is not a String throws at the cast above,
                    // which only skips that key.
                    if (value.length() > 75) {
                    	// values dont get shortened if loglevel > 0
                        if (LogPrint.returnLogLevel() > 0) {
                            LogPrint.println(key + "=" + value); //$NON-NLS-1$
                        } else {
                            LogPrint.println(key + "=" + value.substring(0, 74) + " ... (shortened)"); //$NON-NLS-1$
                        }
                    } else {
                                LogPrint.println(key + "=" + value); //$NON-NLS-1$
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
			}
            
            // The validation result is acted on only after the additional jars are loaded, so an
            // invalid call still installs the jar loader.
            boolean valid = validateArgs(message);

            LogPrint.println("Converters - Params valid = " + valid);
	        
            // load additional jar files listed in the configured file
            String aditionalJars = EMXProperties.getInstance().getEMXProperty("eaglememex.additionaljars");
            if (aditionalJars != null) {
            	loadAdditionalJars(aditionalJars);
            }
            
            // Returns code 999 with a hint listing the keys. Apart from logging and jar loading,
            // nothing has run yet.
            if (!valid) {
                Vector vec = new Vector();
                vec.add(Integer.toString(999)); //$NON-NLS-1$ //$NON-NLS-2$
                vec.add("keys -> message, sourcefile, xlifffile, sklfile, " + //$NON-NLS-1$
                "segfile, transfile, sourcelang, targetlang, matchquality, dbname, user, password, dbtype, logfile"); //$NON-NLS-1$
                return vec;
            }
            inputFileName = (String)message.get("sourcefile"); //$NON-NLS-1$
			inputType = (String)message.get("inputtype"); //$NON-NLS-1$
            sklFileName = (String)message.get("sklfile"); //$NON-NLS-1$
			outputFileName = (String)message.get("xlifffile"); //$NON-NLS-1$
            outputSegFileName = (String)message.get("segfile"); //$NON-NLS-1$
            outputTransFileName = (String)message.get("transfile"); //$NON-NLS-1$
			outputBackFileName = (String)message.get("backfile"); //$NON-NLS-1$
			
			addsource = (String)message.get("addsource"); //$NON-NLS-1$
			if (addsource == null)
				addsource = "false"; //$NON-NLS-1$
			
            String supportTranslateAttribute = (String)message.get("useTranslateAttribute");
            if (supportTranslateAttribute == null) supportTranslateAttribute = "yes";
            
            newsklfile = ""; //$NON-NLS-1$
            
            if (null != inputType ) {
				// For an inputtype other than FILE in a TRANS or BACK run, sourcefile holds Base64
				// content rather than a path. The content is decoded into a temp file, and all
				// output names are derived from that temp name, overriding the names given.
				// STRING, ZIP and MIME are decoded the same way; any other value leaves sourcefile
				// as a path.
				if (!inputType.equals("FILE")) { //$NON-NLS-1$
					if ((phase.indexOf("TRANS") >= 0) || phase.indexOf("BACK") >= 0) {				 //$NON-NLS-1$ 
						if (inputType.equals("STRING")) { //$NON-NLS-1$
							newinputfile = saveToFile(inputFileName);
						} else
						if (inputType.equals("ZIP")) { //$NON-NLS-1$
							newinputfile = saveToFile(inputFileName);
						} else
						if (inputType.equals("MIME")) { //$NON-NLS-1$
							newinputfile = saveToFile(inputFileName);
						}
						// newinputfile stays empty for an unknown inputtype or a failed decode,
						// and in that case the given sourcefile is kept.
						if (!newinputfile.equals("")) inputFileName = newinputfile;
                        
						// Only TRANS resets the skeleton name here. In a BACK run the sklfile
						// value is Base64 content and is decoded below.
						if (phase.indexOf("TRANS")>=0)
							sklFileName = inputFileName + ".skl"; //$NON-NLS-1$
                        outputTransFileName = inputFileName + ".trans"; //$NON-NLS-1$
						outputSegFileName=inputFileName + ".seg"; //$NON-NLS-1$
						outputBackFileName=inputFileName + ".back"; //$NON-NLS-1$                        
						outputFileName = inputFileName + ".xlf"; //$NON-NLS-1$
					}					
					
					// In BACK the sklfile value is Base64 skeleton content. It is written to
					// <input>.skl when an input name exists, or else to a new temp file, and
					// sklFileName then points at that file. For an unknown inputtype newsklfile
					// stays empty, and the default below turns the name into <input>.skl.
					if (phase.indexOf("BACK") >= 0) { //$NON-NLS-1$
						if (inputFileName != null && !inputFileName.equals("")) { //$NON-NLS-1$
							if (inputType.equals("STRING")) { //$NON-NLS-1$
								newsklfile = saveToFile(sklFileName, inputFileName + ".skl"); //$NON-NLS-1$
							} else
							if (inputType.equals("ZIP")) { //$NON-NLS-1$
								newsklfile = saveToFile(sklFileName, inputFileName + ".skl"); //$NON-NLS-1$
							} else
							if (inputType.equals("MIME")) { //$NON-NLS-1$
								newsklfile = saveToFile(sklFileName, inputFileName + ".skl"); //$NON-NLS-1$
							}
						} else {
							if (inputType.equals("STRING")) { //$NON-NLS-1$
								newsklfile = saveToFile(sklFileName);
							} else
							if (inputType.equals("ZIP")) { //$NON-NLS-1$
								newsklfile = saveToFile(sklFileName);
							} else
							if (inputType.equals("MIME")) { //$NON-NLS-1$
								newsklfile = saveToFile(sklFileName);
							}
						}

						sklFileName = newsklfile;
					}
				}
			} else {
				// A missing inputtype is marked FILEDEFAULT. This later keeps the Base64 copies of
				// the result files out of the returned vector.
				inputType = "FILEDEFAULT"; //$NON-NLS-1$
			}
            		
			//test if necessary  Hashtable parameters are set. 
			if ( sklFileName == null || sklFileName.equals("")) {
				// Empty names, which main presets for keys not given, fall back to the input name
				// plus a fixed suffix. For input "a.html" the names become a.html.skl,
				// a.html.trans, a.html.seg, a.html.back and a.html.xlf.
				sklFileName = inputFileName + ".skl"; //$NON-NLS-1$
			}
			
			if ( outputTransFileName == null || outputTransFileName.equals("")) { //$NON-NLS-1$
				outputTransFileName = inputFileName + ".trans"; //$NON-NLS-1$
			}
			
			if ( outputSegFileName == null || outputSegFileName.equals("")) { //$NON-NLS-1$
				outputSegFileName = inputFileName + ".seg"; //$NON-NLS-1$
			}
			if ( outputBackFileName == null || outputBackFileName.equals("")) { //$NON-NLS-1$
				outputBackFileName = inputFileName + ".back"; //$NON-NLS-1$
			}
			if ( outputFileName == null || outputFileName.equals("")) { //$NON-NLS-1$
				outputFileName = inputFileName + ".xlf"; //$NON-NLS-1$
			}
			
				// Debug
            LogPrint.println("Converters - run inputType = \"" + inputType + "\"");
            LogPrint.println("inputFileName       = \"" + inputFileName + "\"");
            LogPrint.println("sklFileName         = \"" + sklFileName + "\"");
            LogPrint.println("outputSegFileName   = \"" + outputSegFileName + "\"");
            LogPrint.println("outputFileName      = \"" + outputFileName + "\"");
            LogPrint.println("outputTransFileName = \"" + outputTransFileName + "\"");
            LogPrint.println("outputBackFileName  = \"" + outputBackFileName + "\"");
            
	    String srcLan = (String)message.get("sourcelang"); //$NON-NLS-1$
		if (srcLan != null) {
			// Semicolons are removed from the language code, so "de-DE;" becomes "de-DE". An empty
			// or missing code is only logged, not rejected; the target language below follows the
			// same rule.
			srcLan = srcLan.replaceAll(";", ""); //$NON-NLS-1$ //$NON-NLS-2$
			if (srcLan.equals("")) {
				LogPrint.println("WARNING: srcLan - empty");
			}
		} else {
		    LogPrint.println("WARNING: srcLan - null");
		}
		
        String trgLan = (String)message.get("targetlang"); //$NON-NLS-1$
		if (trgLan != null) {
			trgLan = trgLan.replaceAll(";", ""); //$NON-NLS-1$ //$NON-NLS-2$
			if (trgLan.equals("")) {
				LogPrint.println("WARNING: trgLan - empty");
			}
		} else {
		    LogPrint.println("WARNING: trgLan - null");
		}
        
        // An empty or missing source charset defaults to UTF-8, and the target charset below does
        // the same.
        String srcEnc = (String)message.get("sourcecharset"); //$NON-NLS-1$
		if (srcEnc != null) {
			if (srcEnc.equals("")) {
				srcEnc = "UTF-8"; //$NON-NLS-1$ //$NON-NLS-2$
				LogPrint.println("WARNING: srcEnc - use default  = \"" + srcEnc + "\"");
			}
		} else {
		    srcEnc = "UTF-8"; //$NON-NLS-1$
		    LogPrint.println("WARNING: srcEnc - use default  = \"" + srcEnc + "\"");
		}
        
        String trgEnc = (String)message.get("targetcharset"); //$NON-NLS-1$
		if (trgEnc != null) {
			if (trgEnc.equals("")) {
				trgEnc = "UTF-8"; //$NON-NLS-1$ //$NON-NLS-2$
				LogPrint.println("WARNING: trgEnc - use default  = \"" + trgEnc + "\"");
			}
		} else {
		    trgEnc = "UTF-8"; //$NON-NLS-1$
		    LogPrint.println("WARNING: trgEnc - use default  = \"" + trgEnc + "\"");
		}
        
		String breakOnCrlf = (String)message.get("breakoncrlf"); //$NON-NLS-1$
		if (breakOnCrlf == null || breakOnCrlf.equals("")) { // main presets "" for every key not given
			breakOnCrlf = "-1"; //$NON-NLS-1$
		} else {
			if (breakOnCrlf.equalsIgnoreCase("yes")) { //$NON-NLS-1$
				breakOnCrlf = "1"; //$NON-NLS-1$
			} else
				if (breakOnCrlf.equalsIgnoreCase("no")) { //$NON-NLS-1$
					breakOnCrlf = "0"; //$NON-NLS-1$
				} else {
					// Other values keep only the part before the first 'n' when that 'n' is not
					// the first character, so "2n" becomes "2". Overall "yes" maps to 1, "no" to 0
					// and an empty value to -1, and the result must parse as an int when SEG runs
					// the segmenter.
					int nIndex = breakOnCrlf.indexOf('n'); //$NON-NLS-1$
					if (nIndex>=1)
					{
						breakOnCrlf = breakOnCrlf.substring(0,nIndex);
					}					
				}
		}
		
		String donotresolveentities = (String)message.get("donotresolveentities"); //$NON-NLS-1$
		if (donotresolveentities == null) {
			donotresolveentities = "no"; //$NON-NLS-1$
		}
		String donotresolveentitiesfile = (String)message.get("donotresolveentitiesfile"); //$NON-NLS-1$
		if (donotresolveentitiesfile == null) {
			donotresolveentitiesfile = ""; //$NON-NLS-1$
        }
		
        String matchquality = (String)message.get("matchquality"); //$NON-NLS-1$
		if (matchquality == null || matchquality.equals("")) matchquality = "100"; // as the back converters take it
			
		String matchmaximum = (String)message.get("matchmaximum"); //$NON-NLS-1$
		if (matchmaximum == null || matchmaximum.equals("")) { // main presets "" for every key not given
			matchmaximum = "-1"; //$NON-NLS-1$
			} else { 
				// As with breakoncrlf, "5n" becomes "5". The value is parsed as an int only in the
				// TRANS phase, where -1 is passed on when nothing was given.
				int nIndex = matchmaximum.indexOf('n'); //$NON-NLS-1$
				if (nIndex>=1)
				{
					matchmaximum = matchmaximum.substring(0,nIndex);
				}					
			}
		
        String paraseg = (String)message.get("paraseg"); //$NON-NLS-1$
        // Paragraph segmentation defaults to "no", and "NO" is treated the same way. Only "yes",
        // in any case, turns off the segmentation rules handed to the segmenter.
        if ((paraseg == null) || (paraseg.equals("")) || (paraseg.equals("NO"))) { //$NON-NLS-1$ //$NON-NLS-2$
            paraseg = "no"; //$NON-NLS-1$
        }
        
        String tmxFile = (String)message.get("tmxfile"); //$NON-NLS-1$
        if (tmxFile == null) tmxFile = "";
        
        boolean enableSegRule = true;

        // enableSegRule goes to Segmenter.run and to nothing else in this method, and is false
        // only for paraseg "yes".
        if (paraseg.equalsIgnoreCase("yes")) enableSegRule = false; //$NON-NLS-1$
        
        int percentCharIndex = 0;
        if (matchquality != null) {
            // A trailing percent sign is cut off, so "85%" becomes "85" before Float.parseFloat in
            // the TRANS phase. An empty value was already defaulted to "100" above.
            percentCharIndex = matchquality.indexOf('%'); //$NON-NLS-1$
            if (percentCharIndex>=1)
            {
                
                matchquality = matchquality.substring(0,percentCharIndex);
                
            }							
        }
		
		String dbname = (String)message.get("dbname"); //$NON-NLS-1$
		String user = (String)message.get("user"); //$NON-NLS-1$
		String password = (String)message.get("password"); //$NON-NLS-1$
		String dbtype = (String)message.get("dbtype"); //$NON-NLS-1$
		String dbhost = (String)message.get("dbhost"); //$NON-NLS-1$
		if (dbhost == null) dbhost = ""; //$NON-NLS-1$
		String dbport = (String)message.get("dbport"); //$NON-NLS-1$
		if (dbport == null) dbport = ""; //$NON-NLS-1$
        String searchrepl = (String)message.get("replclass"); //$NON-NLS-1$
        // Database host and port default to empty strings and replclass to "no", so none of them
        // is null when used later.
        if (searchrepl == null) searchrepl = "no"; //$NON-NLS-1$
        
        String useExtensions = (String)message.get("useextensions"); //$NON-NLS-1$

        // External converters stay enabled unless useextensions is "no" in any case. Any other
        // value, or no value, keeps them on.
        boolean bUseExtensions = true;

        if (useExtensions != null) {
            if (useExtensions.equalsIgnoreCase("yes")) { //$NON-NLS-1$
                bUseExtensions = true;
            } else
                if (useExtensions.equalsIgnoreCase("no")) { //$NON-NLS-1$
                    bUseExtensions = false;
                }
        }

        String[] transArgs = new String[14]; //$NON-NLS-1$
        transArgs[0] = outputSegFileName;
        transArgs[1] = outputTransFileName;
        transArgs[2] = srcLan;
        transArgs[3] = trgLan;
        transArgs[4] = matchquality;
        transArgs[5] = dbname;
        transArgs[6] = user;
        transArgs[7] = password;
        transArgs[8] = dbtype;
		transArgs[9] = dbhost;
		transArgs[10] = dbport;
        transArgs[11] = searchrepl;
        transArgs[12] = matchmaximum;
		transArgs[13] = logFileName;

        // initialize the format detector
			FormatDetector fmDetect = new FormatDetector(bUseExtensions);

            // Reset encoding for detection if BACK phase
            if (phase.indexOf("BACK")>=0) {
                // In a BACK run the input is an XLIFF file, so detection always reads it as UTF-8
                // whatever sourcecharset says.
                srcEnc = "UTF-8";
            }
            
			LogPrint.println("Encoding for format detection set to \""+srcEnc+"\" for "+
			"\""+inputFileName+"\"");

            fmDetect.setEncoding(srcEnc);

            // FileEncodeConverter
            String bomformat = FileEncodeConverter.determineBOMFromFile(inputFileName);
            // The byte order mark found is only logged.
            LogPrint.println("bomformat= \""+bomformat+"\"");
            
			// The detected format name drives the if/else chain below. Conversion branches then
			// replace it with the key the BACK phase tests for.
			String format = fmDetect.detection(inputFileName);
            
			// Test format again if plain, may have been internal encoding not UTF-8 before
			if (format.equals("plaintext")) {
				LogPrint.println("Running aditional test for File Format for plaintext!");

				// A second detection with no preset encoding catches files that are not in the
				// given encoding. Its result replaces plaintext only when it names some other
				// format, and the encoding is restored in either case.
				fmDetect.setEncoding("");
				String extFormat = fmDetect.detection(inputFileName);
				// reset encoding
                fmDetect.setEncoding(srcEnc);
				
				// if detection without a given encoding finds a format other than plaintext,
                // use this result
				if (!extFormat.equals("plaintext")) {
                    format = extFormat;
                }
			}
			
			if (format.equals("zip")) {
				// extract file in temp dir
				boolean bIsArchive = ZipArchive.isArchive(inputFileName);
				if (bIsArchive) {
					Vector fileNames = ZipArchive.getArchiveFileNames(inputFileName);
                    if (fileNames.size() > 0) {
						String destdirname = EMXProperties.getInstance().getEMXProperty("eaglememex.tmp.dir");
                        ZipArchive.extractArchive(inputFileName, destdirname);
						for (int j = 0; j < fileNames.size(); j++) {
							String filename = destdirname+fileNames.get(j);
							File fi = new File(filename);
							if (!fi.isDirectory() && fi.exists()) {
								LogPrint.println("Extracted "+j+" "+fileNames.get(j)+
									"("+inputFileName+") ->"+destdirname+fileNames.get(j));
							}
						}
					}
				}
			}
			
            String JavaMethodString = fmDetect.returnJavaMethodString();
            boolean bExtensionFormat = fmDetect.bExtensionFormat();
            String ExternalConverterJarFiles = fmDetect.returnExternalConverterJarFiles();
            String datatype = fmDetect.returnDataType();
			String xmltype = ""; //$NON-NLS-1$
            // detectEncoding is the encoding the detector settled on, which can differ from
            // srcEnc.
            String detectEncoding = fmDetect.getEncoding();
			// Format codes 100 to 103 mark inputs the detector has already parsed into a document.
			// They select the branches below that reuse getXliffDocument instead of running a
			// converter.
			int formatCode = fmDetect.getFormatCode();
            boolean bSupport = true;

			// get xliff-document
			XliffDocument preXliff = null;
			// These three documents carry the work from phase to phase. A phase that finds its
			// document already set skips its own processing, so each conversion branch decides
			// which later phases still do work.
			XliffDocument segXliff = null;
			XliffDocument transXliff = null;

            LogPrint.println("Runnig converter for format " + format + " and encoding " + detectEncoding +
				" (formatcode) " + formatCode + " and bUseExtensions="+bUseExtensions);
            LogPrint.println("Using JavaMethodString=\""+JavaMethodString+"\" and bExtensionFormat=\""+bExtensionFormat+
			"\" ExternalConverterJarFiles=\""+ExternalConverterJarFiles+"\"");
			
			// Run OpenOffice converter and generates file to odt/ods/odp
			String useOpenOffice = EMXProperties.getInstance().getEMXProperty("eaglememex.useOpenOffice");
			boolean bToOpenOffice = false;
			String origformat = format;
			
			// When the office conversion property is "true", word-processor, rtf and wpd inputs
			// are first turned into odt, ods or odp files by an external converter and detected
			// again. origformat remembers the source type for the way back.
			if (useOpenOffice != null && useOpenOffice.equals("true") && 
				(format.equals("WinWord") || format.equals("winword") || format.equalsIgnoreCase("rtf") || format.equalsIgnoreCase("wpd"))) {
					LogPrint.println("Running OpenOffic converters to odt/ods/odp ...");
					boolean bSuccess = false;
					String oofilename = "";
					// The target type is chosen by substring of the file name, in this order. For
					// example, "report.docx" contains ".doc" and becomes "report.docx.odt" with
					// origformat "doc".
					if (inputFileName.indexOf(".ppt")>-1) {
						oofilename = inputFileName + ".odp";
						origformat = "ppt";
					} else if (inputFileName.indexOf(".xls")>-1) {
						oofilename = inputFileName + ".ods";
						origformat = "xls";
					} else if (inputFileName.indexOf(".rtf")>-1) {
						oofilename = inputFileName + ".odt";
						origformat = "rtf";
					} else if (inputFileName.indexOf(".doc")>-1) {
						oofilename = inputFileName + ".odt";
						origformat = "doc";
					} else if (inputFileName.indexOf(".wpd")>-1) {
						oofilename = inputFileName + ".odt";
						origformat = "odt";
					} else {
						oofilename = inputFileName + ".odt";
						origformat = "odt";
					}
					// On failure the original file and format are kept, and the normal converter
					// for that format runs instead.
					bSuccess = convert.runConverter(inputFileName, oofilename);
					if (bSuccess) {
						inputFileName = oofilename;
						format = fmDetect.detection(inputFileName);
						LogPrint.println("Running OpenOffic converters "+origformat+" to odt/ods/odp "
							+ inputFileName + " successful!");
						bToOpenOffice = true;
					} else {
						LogPrint.println("Error: Running OpenOffic converters to odt failed!");
					}
			}
			
		// A configured extension format takes precedence over every built-in converter below.
		if (bUseExtensions && bExtensionFormat) {  
                LogPrint.println("Running external converters to xliff...");
				String autoInitFile = fmDetect.getInitFileName();
				// The detector's init file and the ini directory reach the external converter
				// through the message itself. Hashtable rejects null values, hence the checks
				// before each put.
				if (autoInitFile != null) {
					message.put("initfile", autoInitFile);
				}
				String initdir = EMXProperties.getInstance().getEMXProperty("eaglememex.ini.dir");
				if (initdir != null) {
					message.put("initdir", initdir);
				}
				vecWarning = runExternal(message, format, detectEncoding, 
									     formatCode, ExternalConverterJarFiles, JavaMethodString);
				
				// A non-null result from runExternal is an error and ends the run. Null means the
				// converter wrote the XLIFF file named by the message's xlifffile key.
				if (vecWarning!=null) return vecWarning;
				
				// A fresh detector reads the external converter's output. Format code 102 makes it
				// segXliff, so SEG is skipped; anything else makes it preXliff, which is still
				// segmented.
				FormatDetector fmlocalDetect = new FormatDetector(bUseExtensions);
				fmlocalDetect.detection((String)message.get("xlifffile"));
				int formatCodelocal = fmlocalDetect.getFormatCode();
				
				if (formatCodelocal == 102)
					segXliff = (XliffDocument) new XliffDocumentImpl(new File((String)message.get("xlifffile")));
				else
					preXliff = (XliffDocument) new XliffDocumentImpl(new File((String)message.get("xlifffile")));
				
			} else if (format.equals("doctrans") || format.equals("xml") || format.equals("sgml")) { 
	              // format becomes XML2XLIFF, the key the BACK phase matches with startsWith.
	              format = "XML2XLIFF";
				  LogPrint.println("Runnig Xml2Xliff...");
				  Hashtable table = new Hashtable();
				  table.put("source", inputFileName);
				  // The converter's xliff output goes to the seg file name. That file is loaded
				  // below as both preXliff and segXliff, so the segmenter in the SEG phase does
				  // not run for this path.
				  table.put("xliff", outputSegFileName);
				  table.put("segfile", outputFileName);
				  table.put("skeleton", sklFileName);
				  table.put("srcLang", srcLan);
				  table.put("srcEncoding", srcEnc);
				  table.put("segByElement", paraseg);
				  table.put("iniDir", EMXProperties.getInstance().getEMXProperty("eaglememex.ini.dir"));
				  // The ini directory property is used as a plain prefix, so it must end with a
				  // path separator for init_segmenter.xml to be found.
				  table.put("initSegmenter", EMXProperties.getInstance().getEMXProperty("eaglememex.ini.dir") + "init_segmenter.xml");
				  table.put("catalogue", ArayaCatalogue.getArayaDefaultCatalogue());
                  table.put("useTranslateAttribute", supportTranslateAttribute);
                  // A missing target language falls back to the source language, and this also
                  // changes trgLan for the later phases.
                  if (trgLan == null) trgLan = srcLan;
                  table.put("trgLang", trgLan);
				  table.put("donotresolveentities", donotresolveentities); //$NON-NLS-1$
				  table.put("donotresolveentitiesfile", donotresolveentitiesfile); //$NON-NLS-1$
				  vecWarning = new Xml2Xliff().run(table);
				  
				  // Converter results carry the String "0" at index 0 on success. Any other code
				  // is returned to the caller unchanged.
				  String res = (String)vecWarning.get(0);
                  if (!res.equals("0")) {
					  if (vecWarning.size() > 1)
						LogPrint.println("Error converting XML file: " + res + " " + vecWarning.get(1));
					  else
						LogPrint.println("Error converting XML file: " + res);
                      return vecWarning; 
                  }

				  XliffDocumentImpl spreXliff = new XliffDocumentImpl();
				  // convertFileName returns its argument unchanged, so this loads exactly the seg
				  // file the converter wrote.
				  spreXliff.load(new File(convertFileName(outputSegFileName)));
				  preXliff = (XliffDocument) spreXliff;
				  segXliff = (XliffDocument) spreXliff;
				  
			} else if (format.equals("OpenOffice")) {
				  format = "XML2XLIFF"; // Output format XLIFF
                  LogPrint.println("Runnig openOfficeConverter...");
				  Hashtable table = new Hashtable();
				  table.put("source", inputFileName);
				  table.put("xliff", outputSegFileName);
				  table.put("segfile", outputFileName);
				  table.put("skeleton", sklFileName);
				  table.put("srcLang", srcLan);
				  table.put("srcEncoding", srcEnc);
				  table.put("segByElement", paraseg);
				  table.put("iniDir", EMXProperties.getInstance().getEMXProperty("eaglememex.ini.dir"));
				  table.put("initSegmenter", EMXProperties.getInstance().getEMXProperty("eaglememex.ini.dir") + "init_segmenter.xml");
				  table.put("catalogue", ArayaCatalogue.getArayaDefaultCatalogue());
                  table.put("useTranslateAttribute", supportTranslateAttribute);
                  if (trgLan == null) trgLan = srcLan;
                  table.put("trgLang", trgLan);
				  table.put("donotresolveentities", donotresolveentities); //$NON-NLS-1$
				  table.put("donotresolveentitiesfile", donotresolveentitiesfile); //$NON-NLS-1$
				  table.put("nopreprocess", "true");
				  // ToOpenOffice tells the converter whether the file came from the pre-conversion
				  // above. When it did not, ods and odp inputs are tagged by their own extension,
				  // and other inputs keep the detected format name as origformat.
				  table.put("ToOpenOffice", new StringBuilder(String.valueOf(bToOpenOffice)).toString());
				  if (!bToOpenOffice) {
					  if (inputFileName.endsWith(".ods")) {
						  origformat = "ods";
					  } else if (inputFileName.endsWith(".odp")) {
						  origformat = "odp";
					  }
				  }
				  table.put("origformat", origformat);
				  vecWarning = openOfficeConverter.run(table);
				  
				  String res = (String)vecWarning.get(0);
                  if (!res.equals("0")) {
					  if (vecWarning.size() > 1)
						LogPrint.println("Error converting Open Office file: " + res + " " + vecWarning.get(1));
					  else
						LogPrint.println("Error converting Open Office file: " + res);
                      return vecWarning; 
                  }
                  LogPrint.println("Conversion of Open Office to XLIFF completed."); 
				  XliffDocumentImpl spreXliff = new XliffDocumentImpl();
				  spreXliff.load(new File(convertFileName(outputSegFileName)));
				  preXliff = (XliffDocument) spreXliff;
				  segXliff = (XliffDocument) spreXliff;
				  			  
			} else if (format.equals("WinWord") || format.equals("winword")) { 
				  docToDocx doc = null;
				  
				  // Lower-case "winword" means the input first needs a doc to docx conversion. A
				  // failure returns code "2590" with the file name; after success the converted
				  // file is the input and is read as UTF-8.
				  if (format.equals("winword")) {
					LogPrint.println("Runnig doc to docxconverter ...");
					doc = new docToDocx(inputFileName);
				  	if (!doc.isBConversionResult()) {
						vecWarning = new Vector();
						vecWarning.add("2590");
                    	vecWarning.add("doc to docx conversion failed: "+inputFileName);
                    	return vecWarning;
					}
					inputFileName = doc.getConvFileName();
					srcEnc = "UTF-8";
				  }
		
	              format = "XML2XLIFF"; // Output format XLIFF
                  LogPrint.println("Runnig winWordConverter...");
				  Hashtable table = new Hashtable();
				  table.put("source", inputFileName);
				  table.put("xliff", outputSegFileName);
				  table.put("segfile", outputFileName);
				  table.put("skeleton", sklFileName);
				  table.put("srcLang", srcLan);
				  table.put("srcEncoding", srcEnc);
				  table.put("segByElement", paraseg);
				  table.put("iniDir", EMXProperties.getInstance().getEMXProperty("eaglememex.ini.dir"));
				  table.put("initSegmenter", EMXProperties.getInstance().getEMXProperty("eaglememex.ini.dir") + "init_segmenter.xml");
				  table.put("catalogue", ArayaCatalogue.getArayaDefaultCatalogue());
                  table.put("useTranslateAttribute", supportTranslateAttribute);
                  if (trgLan == null) trgLan = srcLan;
                  table.put("trgLang", trgLan);
				  table.put("donotresolveentities", donotresolveentities); //$NON-NLS-1$
				  table.put("donotresolveentitiesfile", donotresolveentitiesfile); //$NON-NLS-1$
				  table.put("nopreprocess", "true");
				  vecWarning = winWordConverter.run(table);
				  
				  String res = (String)vecWarning.get(0);
                  if (!res.equals("0")) {
					  if (vecWarning.size() > 1)
						LogPrint.println("Error converting WinWord file: " + res + " " + vecWarning.get(1));
					  else
						LogPrint.println("Error converting WinWord file: " + res);
                      return vecWarning; 
                  }
                  LogPrint.println("Conversion of WinWord to XLIFF completed."); 
				  
				  // The temp files from the docx conversion are removed only after the converter
				  // succeeded. On the error return above they stay on disk.
				  if (doc != null) doc.removeTempFiles();
				  XliffDocumentImpl spreXliff = new XliffDocumentImpl();
				  spreXliff.load(new File(convertFileName(outputSegFileName)));
				  preXliff = (XliffDocument) spreXliff;
				  segXliff = (XliffDocument) spreXliff;
				  
			  } else if (format.equals("html")) { 
	              // HTML also uses init_html.xml from the ini directory, next to the segmenter
	              // init file. The PHP branch below uses the same two files.
	              format = "HTML2XLIFF"; // Output format XLIFF
				  LogPrint.println("Runnig Html2Xliff...");
				  Hashtable table = new Hashtable();
				  table.put("source", inputFileName);
				  table.put("xliff", outputSegFileName);
				  table.put("segfile", outputFileName);
				  table.put("skeleton", sklFileName);
				  table.put("srcLang", srcLan);
				  table.put("srcEncoding", srcEnc);
				  table.put("segByElement", paraseg);
				  table.put("iniFile", EMXProperties.getInstance().getEMXProperty("eaglememex.ini.dir") + "init_html.xml");
				  table.put("initSegmenter", EMXProperties.getInstance().getEMXProperty("eaglememex.ini.dir") + "init_segmenter.xml");
				  vecWarning = new Html2Xliff().run(table);
				  
				  String res = (String)vecWarning.get(0);
                  if (!res.equals("0")) {
					  LogPrint.println("Error converting HTML file: " + res + " " + vecWarning.get(1));
                      return vecWarning; 
                  }
                  LogPrint.println("Conversion of HTML to XLIFF completed."); 
				  XliffDocumentImpl spreXliff = new XliffDocumentImpl();
				  spreXliff.load(new File(convertFileName(outputSegFileName)));
				  preXliff = (XliffDocument) spreXliff;
				  segXliff = (XliffDocument) spreXliff;
				  
              } else if (format.equals("php")) { 
  	              format = "PHP2XLIFF"; // Output format XLIFF
  				  LogPrint.println("Runnig php2Xliff...");
  				  Hashtable table = new Hashtable();
  				  table.put("source", inputFileName);
  				  table.put("xliff", outputSegFileName);
  				  table.put("segfile", outputFileName);
  				  table.put("skeleton", sklFileName);
  				  table.put("srcLang", srcLan);
  				  table.put("srcEncoding", srcEnc);
  				  table.put("segByElement", paraseg);
  				  table.put("iniFile", EMXProperties.getInstance().getEMXProperty("eaglememex.ini.dir") + "init_html.xml");
  				  table.put("initSegmenter", EMXProperties.getInstance().getEMXProperty("eaglememex.ini.dir") + "init_segmenter.xml");
  				  vecWarning = php2Xliff.run(table);
  				  
  				  String res = (String)vecWarning.get(0);
                    if (!res.equals("0")) {
  					  LogPrint.println("Error converting php file: " + res + " " + vecWarning.get(1));
                        return vecWarning; 
                    }
                    LogPrint.println("Conversion of php to XLIFF completed."); 
              XliffDocumentImpl spreXliff = new XliffDocumentImpl();
				  spreXliff.load(new File(convertFileName(outputSegFileName)));
				  preXliff = (XliffDocument) spreXliff;
				  segXliff = (XliffDocument) spreXliff;
				  
			} else if (format.equals("plaintext")) { 
				  LogPrint.println("Runnig Plaintext2Xliff");
				  // The plaintext converter returns the document directly and leaves segXliff
				  // empty, so SEG runs the segmenter on it. The rtf branch below behaves the same
				  // way.
				  preXliff = Plaintext2Xliff.run(inputFileName, outputFileName, srcLan, srcEnc, "", logFileName, phase, true, sklFileName);
				  format = "PLAINTEXT2XLIFF";
				  
			} else if (format.equals("rtf")) { 
				  LogPrint.println("Runnig Rtf2Xliff");
				  preXliff = Rtf2Xliff.run(inputFileName, outputFileName, srcLan, srcEnc, "", logFileName, phase, true, sklFileName);
				  format = "RTF2XLIFF";
				  
			} else if (formatCode == 100) {
				LogPrint.println("Runnig based Pre Xliff (100)");
				// datatype and format is already set in this case
				preXliff = fmDetect.getXliffDocument();

				// Format 100: the detected document serves as pre, seg and trans document at once.
				// Segmentation and TM translation are therefore skipped, and the document is only
				// stored under the CONV and SEG names when those phases are requested.
				if (phase.indexOf("CONV")>=0) {
					preXliff.storeAs(new File(outputFileName));
				}
				segXliff = preXliff;
				transXliff = preXliff;
				
				if (segXliff != null) {
					if (phase.indexOf("SEG") >= 0) {
						appID = "003";
						segXliff.storeAs(new File(convertFileName(outputSegFileName)));
					}
				}
			} else if (formatCode == 101) {
				LogPrint.println("Runnig based Pre Xliff (101)");
				// Format 101: the document is reused as pre and trans document. segXliff stays
				// empty, so SEG still runs the segmenter, while TM translation is skipped.
				preXliff = fmDetect.getXliffDocument();
				transXliff = preXliff;
				
				if (phase.indexOf("CONV")>=0) {
					preXliff.storeAs(new File(outputFileName));
				}

			} else if (formatCode == 102) {
				// Format 102: the document counts as already segmented. It becomes the trans
				// document only for BACK, so a TRANS phase still runs the TM lookup on the seg
				// file.
				LogPrint.println("Runnig based on Segmenter format (102)");
				// datatype and format is already set in this case
				preXliff = fmDetect.getXliffDocument();

				if (phase.indexOf("CONV")>=0) {
					LogPrint.println("Using as segmented file "+outputFileName);
					preXliff.storeAs(new File(outputFileName));
				}
				
				segXliff = preXliff;
				if (segXliff != null)
					if (phase.indexOf("SEG") >= 0) {
						appID = "003";
						LogPrint.println("Using as segmented file "+outputSegFileName);
						segXliff.storeAs(new File(convertFileName(outputSegFileName)));
					}
				if (segXliff != null)
					if (phase.indexOf("BACK") >= 0) {
						segXliff = preXliff;
						transXliff = segXliff;
					}

			} else if (formatCode == 103) {
				// Format 103: pre, seg and trans all refer to the detected document. With TRANS it
				// is stored under the trans name, and no TM lookup runs.
				LogPrint.println("Runnig based on TM format (103)");
				// datatype and format is already set in this case
				preXliff = fmDetect.getXliffDocument();

				if (phase.indexOf("CONV")>=0) {
					LogPrint.println("Using as pre xliff file "+outputFileName);
					preXliff.storeAs(new File(outputFileName));
				}
				
				segXliff = preXliff;
				transXliff = segXliff;
				
				if (segXliff != null)
					if (phase.indexOf("SEG") >= 0) {
						LogPrint.println("Using as segmented file "+outputSegFileName);
						appID = "003";
						segXliff.storeAs(new File(convertFileName(outputSegFileName)));
					}
				
				if (transXliff != null)
					if (phase.indexOf("TRANS") >= 0) {
						appID = "001";
						transXliff.storeAs(new File(convertFileName(outputTransFileName)));
					}

			} else if (format.equals("mif")) { 
					
					Hashtable params = new Hashtable();
                    bSupport = true;

					LogPrint.println("Runnig MIF Converter");
					params.put("source", inputFileName); //$NON-NLS-1$
					params.put("xliff", outputSegFileName); //$NON-NLS-1$
					params.put("skeleton", sklFileName); //$NON-NLS-1$
					params.put("lang", srcLan); //$NON-NLS-1$
					// The MIF converter writes its XLIFF to the seg file name and reports an
					// Integer, not a String, at index 0. A null result is turned into a generic
					// error with code "1".
					Vector resultmif = Mif2Xliff.run(params);
					
					if (resultmif == null) {
						LogPrint.println("Unknown error while converting from MIF to XLIFF."); //$NON-NLS-1$
						resultmif = new Vector();
						resultmif.add("1"); //$NON-NLS-1$
						resultmif.add("Unknown error while converting from MIF to XLIFF."); //$NON-NLS-1$
						return resultmif;
					}

					Integer result = (Integer)resultmif.get(0);
					
					if (result.intValue() != 0) {
						LogPrint.println("Error converting file: " + (String)resultmif.get(1)); //$NON-NLS-1$
						return resultmif;
					}

				  	XliffDocumentImpl spreXliff = new XliffDocumentImpl();
				  	spreXliff.load(new File(convertFileName(outputSegFileName)));
				  	preXliff = (XliffDocument) spreXliff;
				  	segXliff = (XliffDocument) spreXliff;
					// format becomes MIFF2XLIFF, the key the BACK branch below matches.
					format = "MIFF2XLIFF"; //$NON-NLS-1$

			} else if (format.equals("tmx")) { //$NON-NLS-1$
                    // TMX, PDF and any other format have no converter here and end the run with
                    // code 998 below.
                    bSupport = false;
					
			} else if (format.equals("pdf")) { //$NON-NLS-1$
                    bSupport = false;
			} else {
                    bSupport = false;
            }
			
            // clean up and set fmDetect to null
			fmDetect.setXliffDocument(null);
            // The detector's document reference is cleared and the detector dropped. From here on,
            // BACK takes its document from transXliff, segXliff or preXliff, or from a new
            // detection.
            fmDetect = null;
            
            if (!bSupport) {
                System.err.println("There is no converter to support " + format + " format");
				ErrorHandler err = new ErrorHandler("002"); //$NON-NLS-1$
				return err.vecError(
					Integer.toString(998),
					"There is no converter to support " + format + " format");
            }

			if (phase.indexOf("SEG") >= 0) {
				// The segmenter runs only when no earlier step supplied a segmented document. It
				// works on preXliff itself and writes outputSegFileName, after which the same
				// object stands for the segmented document. breakOnCrlf must parse as an int here,
				// for example "-1" for an empty value.
				if (segXliff == null) {
				    LogPrint.println("Runnig segmenter ");
					appID = "003";
					Segmenter.run(preXliff, outputSegFileName, enableSegRule, Integer.parseInt(breakOnCrlf));
					segXliff = preXliff;
				} 
			}
			
			// TM translation runs when the phase names TRANS and no step supplied a translated
			// document. It reads the seg file from disk, not segXliff.
			if (phase.indexOf("TRANS") >= 0 && transXliff == null) {
				
				LogPrint.println("Runnig TM translation ");
				appID = "001";
                
            	// matchquality must parse as a float and matchmaximum as an int. A value such as
            	// "high" throws NumberFormatException, and the run ends with the generic "-1"
            	// result.
            	float quality = Float.parseFloat(matchquality) ;
				int mquality = Integer.parseInt(matchmaximum);
				XliffObject xliffObject = new XliffObject();
				
				// The TM call gets the language pair, the threshold and maximum parsed above, and
				// the database settings. Host and port may be empty strings.
				Vector vec = xliffObject.translateFile(outputSegFileName, srcLan, trgLan, quality, 
				      mquality, dbname, user, password, dbtype, dbhost, dbport,""); 
				
                new ErrorHandler("001");   //$NON-NLS-1$
				
				// The translation result carries the String "0" on success. On failure every
				// element is logged and the vector is returned as it is.
				String exitCode = (String) vec.get(0);
				
				LogPrint.println("Rename segmented file: "+ outputSegFileName + " to: " + outputTransFileName);
				LogPrint.println("exitCode = "+exitCode+" for srcLan = "+srcLan+" to trgLan = "+trgLan);

				if (!exitCode.equals("0")) {
					LogPrint.println("Error translating document:");
					for (int i = 0; i < vec.size(); i++) {
						LogPrint.println("Vec "+i+": "+(String)vec.get(i));
					}
					return vec;
				} else {
					// Step 2: Rename File
					File segFile = new File(outputSegFileName);
					
					// Control and insert missing IDs if any
					validateXLIFFFile(outputSegFileName);
					LogPrint.println("Validation done for "+outputSegFileName);
					
					// The seg file has just been normalized in place by validateXLIFFFile and is
					// now moved to the trans name. When renaming fails it is copied instead, and
					// the seg file stays on disk.
					File newFile = new File(outputTransFileName);
					if (!segFile.renameTo(newFile)) {
						LogPrint.println("Could not rename segmented file: "+ outputSegFileName + " to: " + outputTransFileName);
						try {
							// The copy runs in blocks of 1024 bytes until read returns no more
							// data.
							InputStream in = new FileInputStream(segFile);
							OutputStream out = new FileOutputStream(newFile);
		
							// Copy
							byte[] buf = new byte[1024];
							int len;
							while ((len = in.read(buf)) > 0){
								out.write(buf, 0, len);
							}
							in.close();
							out.close();
							LogPrint.println("Copied: "+ outputSegFileName + " to " + outputTransFileName);
						}  catch  (IOException  ioex)  {
							ioex.printStackTrace();
							LogPrint.println("Could not copy segmented file: "+ outputSegFileName + " to: " + outputTransFileName);
				        }  catch  (Exception  ex)  {
							ex.printStackTrace();
						}
					}
                
	            	// Without PT the run ends here, and no BACK step follows. The translation
	            	// vector gets TRANSSTRING and SKLSTRING entries with the Base64 contents of
	            	// the trans and skeleton files, using the seg file when the trans file is
	            	// missing.
	            	if (phase.indexOf("PT") < 0) {
	            		
	            		if (inputType.equals("FILE")) { //$NON-NLS-1$
							String content = copyFileToString(outputTransFileName);
							if (content.equals("")) content = copyFileToString(outputSegFileName); //$NON-NLS-1$
							vec.add("TRANSSTRING"); //$NON-NLS-1$
							vec.add(content);
							content = copyFileToString(sklFileName);
							vec.add("SKLSTRING"); //$NON-NLS-1$
							vec.add(content);
	                    
	                    } else {
							// FILEDEFAULT, the value for a call without inputtype, returns only
							// the translation result. Any other inputtype gets the file contents,
							// as FILE does.
							if (!inputType.equals("FILEDEFAULT")) {
								String content = copyFileToString(outputTransFileName);
								if (content.equals("")) content = copyFileToString(outputSegFileName); //$NON-NLS-1$
								vec.add("TRANSSTRING"); //$NON-NLS-1$
								vec.add(content);
								content = copyFileToString(sklFileName);
								vec.add("SKLSTRING"); //$NON-NLS-1$
								vec.add(content);
							}
	                    }
	                    
						// For STRING input the files of the run exist only to produce the returned
						// strings, so all of them are removed. A file that cannot be deleted now
						// is scheduled for deletion when the JVM exits. System.gc is called first
						// so that unreferenced streams can be finalized before deleting.
						if (inputType.equals("STRING")) { //$NON-NLS-1$
	                        // Try to remove files from disk
							System.gc();
							File fi = new File(inputFileName);
							if (fi.exists()) {
								boolean bDel = fi.delete();
								if (!bDel) {
									LogPrint.println("Could not remove inputFileName "+inputFileName);
									fi.deleteOnExit();
								}
							}
							fi = new File(newinputfile);
							if (fi.exists()) {
								boolean bDel = fi.delete();
								if (!bDel) {
									LogPrint.println("Could not remove newinputfile "+newinputfile);
									fi.deleteOnExit();
								}
							}
							fi = new File(outputTransFileName);
							if (fi.exists()) {
								boolean bDel = fi.delete();
								if (!bDel) {
									LogPrint.println("Could not remove outputTransFileName "+outputTransFileName);
									fi.deleteOnExit();
								}
							}
							fi = new File(outputSegFileName);
							if (fi.exists()) {
								boolean bDel = fi.delete();
								if (!bDel) {
									LogPrint.println("Could not remove outputSegFileName "+outputSegFileName);
									fi.deleteOnExit();
								}
							}
							fi = new File(outputBackFileName);
							if (fi.exists()) {
								boolean bDel = fi.delete();
								if (!bDel) {
									LogPrint.println("Could not remove outputBackFileName "+outputBackFileName);
									fi.deleteOnExit();
								}
							}
							fi = new File(outputFileName);
							if (fi.exists()) {
								boolean bDel = fi.delete();
								if (!bDel) {
									LogPrint.println("Could not remove outputFileName "+outputFileName);
									fi.deleteOnExit();
								}
							}
							fi = new File(newsklfile);
							if (fi.exists()) {
								boolean bDel = fi.delete();
								if (!bDel) {
									LogPrint.println("Could not remove newsklfile "+newsklfile);
									fi.deleteOnExit();
								}
							}
							fi = new File(sklFileName);
							if (fi.exists()) {
								boolean bDel = fi.delete();
								if (!bDel) {
									LogPrint.println("Could not remove sklFileName "+sklFileName);
									fi.deleteOnExit();
								}
							}
							fi = new File(tempoutfile);
							if (fi.exists()) {
								boolean bDel = fi.delete();
								if (!bDel) {
									LogPrint.println("Could not remove tempoutfile "+tempoutfile);
									fi.deleteOnExit();
								}
							}
						}
	                    return vec;
	                 }
                }
                // Reached only when the phase also contains PT, which reads the trans file that TM
                // translation has just written.
                transXliff = segXliff;
			}
			
			// PT applies the term database to an XLIFF file, and every path through this block
			// returns, so BACK never follows PT in the same run.
			if (phase.indexOf("PT") >= 0) {
    			
				LogPrint.println("Runnig PT translation ");
				appID = "004";
                
                ptbasic ptinst = new ptbasic();
				
				String termdbname = (String)message.get("termdb"); //$NON-NLS-1$
                
				// Each term setting has a second key: termdbname, termserver and termport are read
				// when termdb, termdbhost or termdbport are missing or empty. getOrDefault returns
				// an empty string when neither key is present.
				if (termdbname == null || termdbname.equals("")) termdbname = (String)message.getOrDefault("termdbname", "");
				
				String termuser = (String)message.get("termuser"); //$NON-NLS-1$
				String termpassword = (String)message.get("termpassword"); //$NON-NLS-1$
				String termdbtype = (String)message.get("termdbtype"); //$NON-NLS-1$
				String termdbhost = (String)message.get("termdbhost"); //$NON-NLS-1$
				if (termdbhost == null || termdbhost.equals("")) termdbhost = (String)message.getOrDefault("termserver", "");
                
				String termdbport = (String)message.get("termdbport"); //$NON-NLS-1$
                
                if (termdbport == null || termdbport.equals("")) termdbport = (String)message.getOrDefault("termport", "");

				// Colons and ASCII letters are stripped from the port, so ":1234" and "port1234"
				// both become "1234".
				termdbport = termdbport.replaceAll(":", ""); //$NON-NLS-1$
				termdbport = termdbport.replaceAll("[a-z]", ""); //$NON-NLS-1$
				termdbport = termdbport.replaceAll("[A-Z]", ""); //$NON-NLS-1$
				
                LogPrint.println(termdbname+"/"+termuser+"/"+termdbtype+"/"+termdbhost+"/"+termdbport);
                
				ptinst.addTermDB(termdbname, termuser, termpassword, termdbtype, termdbhost, termdbport);

				Hashtable termparams = new Hashtable();
				
				// Without TRANS, PT reads the seg file and writes the trans file. With TRANS, it
				// reads the trans file and writes <trans>.pt, which later takes the trans file's
				// place.
				String inputXLFFileName = outputSegFileName;
				String outputXLFFileName = outputTransFileName;
				
				// with TRANS the translated file is the PT input
				boolean bneedrename = false;
				if (phase.indexOf("TRANS") >= 0) {
					inputXLFFileName = outputTransFileName;
					outputXLFFileName = outputTransFileName + ".pt";
					bneedrename = true;
				}

				LogPrint.println("Using temporary PT file names:\n\tinputXLFFileName=\""+inputXLFFileName+" \n\t\"outputXLFFileName=\""+outputXLFFileName+"\"");
				
				// Both names derive from the input name by default, so they are empty only when
				// set that way explicitly.
				if (!inputXLFFileName.equals("") && !outputXLFFileName.equals("")) { //$NON-NLS-1$

					// segXlifffile
					termparams.put("inputfile", inputXLFFileName); //$NON-NLS-1$
					termparams.put("outputfile", outputXLFFileName); //$NON-NLS-1$
					termparams.put("sourcelan", srcLan); //$NON-NLS-1$
                    termparams.put("targetlan", trgLan); //$NON-NLS-1$
                    termparams.put("dbname", termdbname); //$NON-NLS-1$
                    termparams.put("user", termuser); //$NON-NLS-1$
                    termparams.put("password", termpassword); //$NON-NLS-1$
                    termparams.put("dbtype", termdbtype); //$NON-NLS-1$
		    		termparams.put("dbhost", termdbhost); //$NON-NLS-1$
		    		termparams.put("dbport", termdbport); //$NON-NLS-1$
                    // The nested PT run always treats its inputs as file names, whatever inputtype
                    // this run had.
                    termparams.put("inputtype", "FILEDEFAULT"); //$NON-NLS-1$
					// ptbasic.run reports a String code at index 0. On anything other than "0", a
					// failure note is appended and the vector is returned.
					Vector vec = ptbasic.run(termparams);
					
					String exitCode = (String)vec.get(0);
					
					if (!exitCode.equals("0")) { //$NON-NLS-1$
						LogPrint.println(exitCode);
						vec.add("Failure in PT conversion");
						return vec;
					}
					
                    transXliff = segXliff;

				    // The PT output is normalized by validateXLIFFFile before it is moved into
				    // place.
				    validateXLIFFFile(outputXLFFileName);
    				if (bneedrename) {
    					LogPrint.println("Renaming temporary PT file names from \n\t\""+outputXLFFileName+"\n\t to \n\t\""+inputXLFFileName+"\"");
    					File newfile = new File(inputXLFFileName);
    					File tempfile = new File(outputXLFFileName+".old");
    					// move the input file away, delete it and put the PT output file in its place
    					boolean brename = myRename(newfile, tempfile);
    					LogPrint.println("Renaming result 1 = "+brename);
    					boolean bdelete = tempfile.delete();
    					LogPrint.println("Delete result = "+bdelete);
    					File oldfile = new File(outputXLFFileName);
                                            newfile = new File(inputXLFFileName);		    					
    					// The PT output now carries the input's name, so the TRANSSTRING below
    					// reads the pretranslated content from inputXLFFileName.
    					brename = myRename(oldfile, newfile);
						LogPrint.println("Renaming result 2 = "+brename);
    				}

                    // For FILE and the string-type inputs, the PT result is replaced by a success
                    // vector with the Base64 contents of inputXLFFileName and of the skeleton. For
                    // FILEDEFAULT the PT result vector itself is returned.
                    if (inputType.equals("FILE")) { //$NON-NLS-1$
						vec = new Vector();
						vec.add("0"); //$NON-NLS-1$
						String content = copyFileToString(inputXLFFileName);
						vec.add("TRANSSTRING"); //$NON-NLS-1$
						vec.add(content);
						content = copyFileToString(sklFileName);
						vec.add("SKLSTRING"); //$NON-NLS-1$
						vec.add(content);
                    
                    } else {
                        
						if (!inputType.equals("FILEDEFAULT")) {
							vec = new Vector();
							vec.add("0"); //$NON-NLS-1$
							String content = copyFileToString(inputXLFFileName);
							vec.add("TRANSSTRING"); //$NON-NLS-1$
							vec.add(content);
							content = copyFileToString(sklFileName);
							vec.add("SKLSTRING"); //$NON-NLS-1$
							vec.add(content);
						}
                    }
                    
					// The same cleanup as after TM translation, except that files that cannot be
					// deleted are only logged, not scheduled for deletion at exit.
					if (inputType.equals("STRING")) { //$NON-NLS-1$
                        // Try to remove files from disk
						System.gc();
						File fi = new File(inputFileName);
						if (fi.exists()) {
							boolean bDel = fi.delete();
							if (!bDel) {
								LogPrint.println("Could not remove inputFileName "+inputFileName);
							}
						}
						fi = new File(newinputfile);
						if (fi.exists()) {
							boolean bDel = fi.delete();
							if (!bDel) {
								LogPrint.println("Could not remove newinputfile "+newinputfile);
							}
						}
						fi = new File(outputTransFileName);
						if (fi.exists()) {
							boolean bDel = fi.delete();
							if (!bDel) {
								LogPrint.println("Could not remove outputTransFileName "+outputTransFileName);
							}
						}
						fi = new File(outputSegFileName);
						if (fi.exists()) {
							boolean bDel = fi.delete();
							if (!bDel) {
								LogPrint.println("Could not remove outputSegFileName "+outputSegFileName);
							}
						}
						fi = new File(outputBackFileName);
						if (fi.exists()) {
							boolean bDel = fi.delete();
							if (!bDel) {
								LogPrint.println("Could not remove outputBackFileName "+outputBackFileName);
							}
						}
						fi = new File(outputFileName);
						if (fi.exists()) {
							boolean bDel = fi.delete();
							if (!bDel) {
								LogPrint.println("Could not remove outputFileName "+outputFileName);
							}
						}
						fi = new File(newsklfile);
						if (fi.exists()) {
							boolean bDel = fi.delete();
							if (!bDel) {
								LogPrint.println("Could not remove newsklfile "+newsklfile);
							}
						}
						fi = new File(sklFileName);
						if (fi.exists()) {
							boolean bDel = fi.delete();
							if (!bDel) {
								LogPrint.println("Could not remove sklFileName "+sklFileName);
							}
						}
						fi = new File(tempoutfile);
						if (fi.exists()) {
							boolean bDel = fi.delete();
							if (!bDel) {
								LogPrint.println("Could not remove tempoutfile "+tempoutfile);
							}
						}
                    }

					return vec;
				}
				// Reached only when one of the two PT file names is empty; returns -1 with a
				// message.
				Vector vec = new Vector();
				vec.add("-1"); //$NON-NLS-1$
				vec.add("Empty xliff inputfile or output name");
				
				return vec;
			}
            if (phase.indexOf("BACK") >= 0) {
    			
            	String origbeforeopenofficeformat = "";
            	// The data type, XML type and original format stored in the document steer the
            	// back converters. When no trans document exists, the segmented or pre document
            	// from this run is used instead.
            	if (transXliff != null) {
                    LogPrint.println("Determining datatype for back conversion ...");
					datatype = transXliff.getDataType();
					xmltype = transXliff.getXMLType();
					origbeforeopenofficeformat = transXliff.getOrigFormat();
				} else {
    				transXliff = (segXliff != null) ? segXliff : preXliff; // converted in this run; fmDetect is null by now
					datatype = transXliff.getDataType();
					xmltype = transXliff.getXMLType();
					origbeforeopenofficeformat = transXliff.getOrigFormat();
				}
					
				LogPrint.println("Runnig back conversion for datatype " + datatype + " with encoding " + trgEnc + " for format "+format);
				
				// Step 1: Preprocess inputFileName, remove PT tags from the trans file
				PreProcessor preprocessor = new PreProcessor();
				try {
					// Back conversion works on a copy of the input with PT tags removed,
					// <input>.prep.temp. The name is recorded before preprocessing, so cleanup
					// still covers the temp file. If preprocessing throws, inputFileName keeps the
					// original file and back conversion goes on with it.
					tempoutfile = inputFileName + ".prep.temp";
					LogPrint.println("Preprocessing file \""+inputFileName+"\" for pt tags into \""+tempoutfile+"\"");
					preprocessor.removePTTagsFromXLIFF(inputFileName, tempoutfile);
					inputFileName = tempoutfile;
					
					FormatDetector fmDetectNew = new FormatDetector(bUseExtensions);
					fmDetectNew.setEncoding(srcEnc);
					String formatNew = fmDetectNew.detection(tempoutfile);
					String JavaMethodStringNew = fmDetectNew.returnJavaMethodString();
					boolean bExtensionFormatNew = fmDetectNew.bExtensionFormat();
					String ExternalConverterJarFilesNew = fmDetectNew.returnExternalConverterJarFiles();
					String datatypeNew = fmDetectNew.returnDataType();
					String detectEncodingNew = fmDetectNew.getEncoding();
					int formatCodeNew = fmDetectNew.getFormatCode();
					// Of the new detection only the parsed document is kept. It replaces
					// transXliff, which the plaintext and rtf back converters receive.
					transXliff = fmDetectNew.getXliffDocument();
				} catch (Exception e) {
					e.printStackTrace();
					LogPrint.println("Exception: Preprocessing file "+inputFileName+"for pt tags");
				}
				
				// end of PT preprocessing file creation

                appID = "002"; //$NON-NLS-1$
                // The branch is chosen by the format name, which was either set by a conversion
                // branch in this run or returned by detection of the XLIFF input. Matching uses
                // startsWith.
                if (format.startsWith("XML2XLIFF")) { //$NON-NLS-1$
					Hashtable table = new Hashtable();
					// The XML back converter reads the preprocessed XLIFF and the skeleton, and
					// writes the back file in the target language and encoding. The XML type read
					// from the document is passed along as xmltype.
					table.put("xliff", inputFileName);
					table.put("skeleton", sklFileName);
					table.put("backfile", outputBackFileName);
					table.put("tgtLang", trgLan);
					table.put("encoding", trgEnc);
					table.put("matchquality", matchquality);
					table.put("initSegmenter", EMXProperties.getInstance().getEMXProperty("eaglememex.ini.dir") + "init_segmenter.xml");
					table.put("catalogue", ArayaCatalogue.getArayaDefaultCatalogue());
                    table.put("xmltype", xmltype);
					table.put("addsource", addsource);
                    
                    // A missing log file name is passed as an empty string, because a Hashtable
                    // cannot hold null.
                    if ((logFileName == null) || (logFileName.equals(""))) { //$NON-NLS-1$
                        table.put("logfile", ""); //$NON-NLS-1$
                    } else {
                        table.put("logfile", logFileName);
                    }
  
                    // Office documents are back converted in two steps: first the XML back
                    // converter, then the matching backConvert on the same table. For them
                    // nopostprocess is forced to "true", overriding any value from the message.
                    boolean bIsOpenOffice = openOfficeConverter.isOpenOfficeDocument(inputFileName);
                    boolean bIsWordDoc = winWordConverter.isWinWordDocument(inputFileName);
                    String nopostprocess = (String)message.get("nopostprocess");
                    if (nopostprocess != null) {
                        table.put("nopostprocess", nopostprocess);
                    }
                    if (bIsOpenOffice | bIsWordDoc) {
                        table.put("nopostprocess", String.valueOf(bIsOpenOffice | bIsWordDoc));
                    }
					LogPrint.println("Performing reverse conversion...");
					vecWarning = new Xliff2Xml().run(table);
					
					String res = (String)vecWarning.get(0);
                    if (!res.equals("0")) {
						LogPrint.println("Error converting XLIFF file to XML: " + res + " " + vecWarning.get(1));
                        return vecWarning; 
                    }
                    LogPrint.println("Conversion of XLIFF to XML completed.");
                    
                    if (bIsOpenOffice) {
						openOfficeConverter.backConvert(table);
						// handle OpenOffice output, odt to the original format
						if (xmltype != null && xmltype.equals("ToOpenOffice")) {
							LogPrint.println("Running OpenOffic converters from odt to doc ...");
							String outputBackFileNameNew = outputBackFileName + "." + origbeforeopenofficeformat;
							boolean bSuccess = convert.runConverter(outputBackFileName, outputBackFileNameNew);
							if (bSuccess) {
								LogPrint.println("Running OpenOffic converters from odt to "
									+ outputBackFileNameNew + " successful!");
								File convFile = new File(outputBackFileNameNew);
								File oldFile = new File(outputBackFileName);
								oldFile.delete();
								convFile.renameTo(new File(outputBackFileName));
								bToOpenOffice = true;
							} else {
								// On failure the back file stays in its odt, ods or odp form.
								LogPrint.println("Error: Running OpenOffic converters from odt to doc failed!");
							}
						}
							LogPrint.println("Conversion of XLIFF to XML  -> Open Office completed.");
					} else if (bIsWordDoc) {
						winWordConverter.backConvert(table);
						LogPrint.println("Conversion of XLIFF to XML  -> WinWord completed.");
                    }
                    
                } else if (format.startsWith("HTML2XLIFF")) { //$NON-NLS-1$
					Hashtable table = new Hashtable();
					table.put("xliff", inputFileName);
					table.put("skeleton", sklFileName);
					table.put("backfile", outputBackFileName);
					table.put("tgtLang", trgLan);
					table.put("encoding", trgEnc);
					// HTML and PHP back conversion also receive the TMX file and the init_html.xml
					// settings.
					table.put("tmxfile", tmxFile);
					table.put("matchquality", matchquality);
					table.put("addsource", addsource);
					table.put("iniFile", EMXProperties.getInstance().getEMXProperty("eaglememex.ini.dir") + "init_html.xml");
					table.put("initSegmenter", EMXProperties.getInstance().getEMXProperty("eaglememex.ini.dir") + "init_segmenter.xml");
					table.put("catalogue", ArayaCatalogue.getArayaDefaultCatalogue());
					LogPrint.println("Performing reverse conversion...");
					vecWarning = new Xliff2Html().run(table);
					String res = (String)vecWarning.get(0);
                    if (!res.equals("0")) {
						LogPrint.println("Error converting XLIFF file to HTML: " + res + " " + vecWarning.get(1));
                        return vecWarning; 
                    }
                    LogPrint.println("Conversion of XLIFF to HTML completed."); 

					} else if (format.startsWith("PHP2XLIFF")) { //$NON-NLS-1$
						Hashtable table = new Hashtable();
						table.put("xliff", inputFileName);
						table.put("skeleton", sklFileName);
						table.put("backfile", outputBackFileName);
						table.put("tgtLang", trgLan);
						table.put("encoding", trgEnc);
						table.put("tmxfile", tmxFile);
						table.put("matchquality", matchquality);
						table.put("addsource", addsource);
						table.put("iniFile", EMXProperties.getInstance().getEMXProperty("eaglememex.ini.dir") + "init_html.xml");
						table.put("initSegmenter", EMXProperties.getInstance().getEMXProperty("eaglememex.ini.dir") + "init_segmenter.xml");
						table.put("catalogue", ArayaCatalogue.getArayaDefaultCatalogue());
						LogPrint.println("Performing reverse conversion...");
						vecWarning = Xliff2php.run(table);
						String res = (String)vecWarning.get(0);
	                    if (!res.equals("0")) {
							LogPrint.println("Error converting XLIFF file to PHP: " + res + " " + vecWarning.get(1));
	                        return vecWarning; 
	                    }
	                    LogPrint.println("Conversion of XLIFF to PHP completed."); 

                } else if (format.startsWith("PLAINTEXT2XLIFF")) { //$NON-NLS-1$
					int iRes;
					// matchquality is parsed as an int here and falls back to 100, so "85.5" gives
					// 100. The plaintext back converter returns an int, where 0 means success, and
					// the result is stored as its String form.
					int imatch = 100;
					try {
						imatch = Integer.parseInt(matchquality);
					} catch (Exception e) {
					}
					iRes = Xliff2Plaintext.run(inputFileName, outputBackFileName, trgEnc,  "", imatch,
					 tmxFile, logFileName, phase, transXliff, trgLan);
                    if (iRes != 0) {
						vecWarning = new Vector();
						vecWarning.add(new StringBuilder(String.valueOf(iRes)).toString());
						LogPrint.println("Error converting XLIFF file to TXT: " + String.valueOf(iRes));
                        return vecWarning; 
                    }
					vecWarning = new Vector();
					vecWarning.add(new StringBuilder(String.valueOf(iRes)).toString());

                } else if (format.startsWith("RTF2XLIFF")) { //$NON-NLS-1$
                    
					int iRes;
					int imatch = 100;
					try {
						imatch = Integer.parseInt(matchquality);
					} catch (Exception e) {
					}
					// Unlike plaintext, the rtf back converter also receives the skeleton file.
					iRes = Xliff2Rtf.run(inputFileName, outputBackFileName, trgEnc,  "", imatch,
					 tmxFile, logFileName, phase, transXliff, trgLan, sklFileName);
                    if (iRes != 0) {
						vecWarning = new Vector();
						vecWarning.add(new StringBuilder(String.valueOf(iRes)).toString());
						LogPrint.println("Error converting XLIFF file to RTF: " + String.valueOf(iRes));
                        return vecWarning; 
                    }
					vecWarning = new Vector();
					vecWarning.add(new StringBuilder(String.valueOf(iRes)).toString());

                } else if (format.startsWith("MIFF2XLIFF")) { //$NON-NLS-1$
					Hashtable mparams = new Hashtable();
					mparams.put("sklfile", sklFileName); //$NON-NLS-1$
					mparams.put("xliff", inputFileName); //$NON-NLS-1$
					mparams.put("tmxfile", tmxFile); //$NON-NLS-1$
					mparams.put("backfile", outputBackFileName); //$NON-NLS-1$
					mparams.put("addsource", addsource); //$NON-NLS-1$
					
					Vector resultmif = Xliff2mif.run(mparams);

					if (resultmif == null) {
						LogPrint.println("Unknown error while converting from XLIFF to MIF."); //$NON-NLS-1$
						resultmif = new Vector();
						resultmif.add("1"); //$NON-NLS-1$
						resultmif.add("Unknown error while converting from XLIFF to MIF."); //$NON-NLS-1$
						return resultmif;
					}
					
					// As in the forward MIF step, index 0 holds an Integer. On success a fresh
					// success vector under the current appID replaces the MIF result.
					Integer result = (Integer)resultmif.get(0);
					
					if (result.intValue() != 0) {
						LogPrint.println("Error converting file: " + (String)resultmif.get(1)); //$NON-NLS-1$
						return resultmif;
					}
					vecWarning = new ErrorHandler(appID).vecSuccess();

				} else if (format.startsWith("external")) {
					LogPrint.println("Running external converters from xliff... for format (datatype) \""+format+"\"");
					
					// format should contain
					// external;<real format>;<format code>;<Java class in jar>;
					// <path of jar file>;...;<path of jar file n>
					String[] formats = format.split("[;,]");
					
					// Fewer than three parts cannot name a format and a code. With exactly three,
					// as in "external;foo;7", the class and jars come from the properties. With
					// more, as in "external;foo;7;a.B;x.jar;y.jar", the class is a.B and the jars
					// from index 4 on are joined into "x.jar ;y.jar".
					if (formats.length < 3) {
                        ErrorHandler err = new ErrorHandler("002"); //$NON-NLS-1$
                        return err.vecError(
                        Integer.toString(998),
                        "Arguments missing in external format description "+format+" format");
					}
					
					format = formats[1];
					// A code that is not an integer throws NumberFormatException, which ends the
					// run with the generic "-1" result.
					formatCode = Integer.parseInt(formats[2]);

					JavaMethodString = "";
					
					if (formats.length > 3) {
						JavaMethodString = formats[3];
					}
					
					ExternalConverterJarFiles = "";

					LogPrint.println(formats.length+": format = "+format+" formatCode = "+formatCode);
					
					// The properties formatext.id0, formatext.id1 and so on are read until one
					// equals the format or a key is missing. The matching index n selects the
					// class from method.<format>.idn, and the jars always come from ext.jarfiles.
					if (formats.length == 3) {
						int id = 0;
						String patID = "formatext.id"+id;
						String patStr = EMXProperties.getInstance().getEMXProperty(patID);
						String methodkey = "";
						while (patStr != null) {
							if (patStr.equals(format)) {
								methodkey = "method."+format+".id"+id;
								break;
							}
							id++;
							patID = "formatext.id"+id;
							patStr = EMXProperties.getInstance().getEMXProperty(patID);
						}
						JavaMethodString = EMXProperties.getInstance().getEMXProperty(methodkey);
						String extID = "ext.jarfiles";
						ExternalConverterJarFiles = EMXProperties.getInstance().getEMXProperty(extID);
						LogPrint.println("Found: JavaMethodString = \""+JavaMethodString+"\" and "+
							"ExternalConverterJarFiles = \""+ExternalConverterJarFiles+"\"");
					} else {
						for (int k = 4; k < formats.length; k++) {
							if (ExternalConverterJarFiles.equals("")) {
								ExternalConverterJarFiles = formats[k];
							} else {
								ExternalConverterJarFiles = ExternalConverterJarFiles + " ;" + 
								formats[k];
							}
						}
					}
					vecWarning = runExternal(message, format, detectEncoding, 
								     formatCode, ExternalConverterJarFiles, JavaMethodString);
			
					// On error, the back file content, or an empty string when there is no back
					// file, is still appended to the error vector after BACKSTRING.
					if (vecWarning!=null) {
						// on error, also return the back file content
						LogPrint.println("vecWarning != null: Copying Back Converted File Content to string \""+ outputBackFileName+"\"");
						String content = copyFileToString(outputBackFileName);
						vecWarning.add("BACKSTRING"); //$NON-NLS-1$
						vecWarning.add(content);
						return vecWarning;
					}
					vecWarning = new ErrorHandler(appID).vecSuccess();
                }

				LogPrint.println("Copying Back Converted File Content to string \""+ outputBackFileName+"\"");
				// The back file is returned Base64 encoded after BACKSTRING. A missing back file
				// yields an empty string.
				String content = copyFileToString(outputBackFileName);				
				
				// delete if exist tempoutput
				File fd = new File(tempoutfile);
				// The preprocessed temp file is kept when the log level is above 0.
				if (fd.exists() && LogPrint.returnLogLevel() == 0) { 
					fd.delete();
				}
				
				vecWarning.add("BACKSTRING"); //$NON-NLS-1$
				vecWarning.add(content);
            } // end phase BACK

			format = null;
			logFileName = null;

			preXliff = null;
			segXliff = null;
			transXliff = null;
           
            LogPrint.printFinishedTime();
            LogPrint.close();
		} catch (EMXException ex) {
            // An EMXException becomes an error vector under the appID of the phase that was
            // running.
            ErrorHandler err = new ErrorHandler(appID); //$NON-NLS-1$
            return err.vecExceptionError(ex);
		} catch (Exception exall) {
			exall.printStackTrace();
			// Any other exception puts "-1" and "Exception" in front of whatever vector the last
			// converter returned, or in front of a new empty one.
			if (vecWarning == null) {
				vecWarning = new Vector();
			}
			vecWarning.add(0, "-1");
			vecWarning.add(1, "Exception");
            return vecWarning;
		}

		// Delete Files that are not longer needed
		if (vecWarning!=null) {
			// STRING runs are cleaned up here only when a converter left a result vector. That
			// vector is then returned instead of a fresh success vector.
			if (inputType.equals("STRING")) { //$NON-NLS-1$
				System.gc();
				File fi = new File(inputFileName);
				if (fi.exists()) {
					boolean bDel = fi.delete();
					if (!bDel) {
						LogPrint.println("Could not remove inputFileName "+inputFileName);
						fi.deleteOnExit();
					}
				}
				fi = new File(newinputfile);
				if (fi.exists()) {
					boolean bDel = fi.delete();
					if (!bDel) {
						LogPrint.println("Could not remove newinputfile "+newinputfile);
						fi.deleteOnExit();
					}
				}
				fi = new File(outputTransFileName);
				if (fi.exists()) {
					boolean bDel = fi.delete();
					if (!bDel) {
						LogPrint.println("Could not remove outputTransFileName "+outputTransFileName);
						fi.deleteOnExit();
					}
				}
				fi = new File(outputSegFileName);
				if (fi.exists()) {
					boolean bDel = fi.delete();
					if (!bDel) {
						LogPrint.println("Could not remove outputSegFileName "+outputSegFileName);
						fi.deleteOnExit();
					}
				}
				fi = new File(outputBackFileName);
				if (fi.exists()) {
					boolean bDel = fi.delete();
					if (!bDel) {
						LogPrint.println("Could not remove outputBackFileName "+outputBackFileName);
						fi.deleteOnExit();
					}
				}
				fi = new File(outputFileName);
				if (fi.exists()) {
					boolean bDel = fi.delete();
					if (!bDel) {
						LogPrint.println("Could not remove outputFileName "+outputFileName);
						fi.deleteOnExit();
					}
				}
				fi = new File(newsklfile);
				if (fi.exists()) {
					boolean bDel = fi.delete();
					if (!bDel) {
						LogPrint.println("Could not remove newsklfile "+newsklfile);
						fi.deleteOnExit();
					}
				}
				fi = new File(sklFileName);
				if (fi.exists()) {
					boolean bDel = fi.delete();
					if (!bDel) {
						LogPrint.println("Could not remove sklFileName "+sklFileName);
						fi.deleteOnExit();
					}
				}
				fi = new File(tempoutfile);
				if (fi.exists()) {
					boolean bDel = fi.delete();
					if (!bDel) {
						LogPrint.println("Could not remove tempoutfile "+tempoutfile);
						fi.deleteOnExit();
					}
				}
			}
            return vecWarning;
        }
		// Reached when no step left a result vector, for example a CONV run on a format the
		// detector parsed itself. The success vector uses the last appID.
		ErrorHandler err = new ErrorHandler(appID);
	    return err.vecSuccess();
    }

	/**
	 * convert a file to xliff or an xliff file back, depending on the detected format
	 *
	 * @param inputFileName, String file name to get converted
	 * @param outputFileName, String file name of the converted file
	 * @param lang, String language identification
	 * @param encName, String encoding
	 * @param iniFileName, String global init file for text filters, placed in config dir
	 * @param matchQuality, int matchQuality percent value for databse matching
	 * @param tmxFileName, String TMX file name
	 * @param logFileName, String logFile to write logging info from converters, segmenter or translation memory
	 * @param phase, String must have at least one of CONV, SEG, TRANS, BACK; may have PT or not.
	 * @return Vector with the result code, and the xliff document if one was created
	 */
    public static Vector run(String inputFileName, String outputFileName,
    						 String lang, String encName,
    						 String iniFileName, int matchQuality,
    						 String tmxFileName, String logFileName,
    						 String phase) {

        // Runs only one step, chosen by detection alone: forward formats go to XLIFF through the
        // text-filter converters, and XLIFF inputs whose detected format names a back conversion
        // go back to the original format. A forward converter's document is appended after the
        // success entries; back conversions add nothing.
        XliffDocument doc = null;
        
        try {
            LogPrint.setLogFile(logFileName);
			LogPrint.printVersion("CONVERTERS", VERSION); //$NON-NLS-1$
            LogPrint.printStartedTime();
            
		    FormatDetector fmDetect = new FormatDetector();
			String format = fmDetect.detection(inputFileName);
            
            String detectEncoding = fmDetect.getEncoding();
            
            boolean bSupport = true;
            
        	// Every markup input, HTML, XML, SGML or doctrans, goes through the SGML converter,
        	// which receives the detector's init file and encoding.
        	if (format.equals("html") || format.equals("xml") 
        		 || format.equals("sgml") || format.equals("doctrans")) { // Input goes into the converter
				
				String autoInitFile = fmDetect.getInitFileName();
				doc = Sgml2Xliff.run(inputFileName, outputFileName, lang, encName, iniFileName, logFileName, phase, format, autoInitFile, detectEncoding, false, "");
	            
        	} else if (format.startsWith("SGML2XLIFF") || format.startsWith("XML2XLIFF") || format.startsWith("HTML2XLIFF")) { // Input from back converter
            
    	        // Back conversion passes the detector's parsed document to the converter together
    	        // with the input file name.
    	        Xliff2Sgml.run(inputFileName, outputFileName, encName, iniFileName, matchQuality, tmxFileName, logFileName, phase, format, fmDetect.getXliffDocument(), lang, "");
              
			} else if (format.equals("plaintext")) { 
            	
               	doc = Plaintext2Xliff.run(inputFileName, outputFileName, lang, encName, iniFileName, logFileName, phase, false, "");

            } else if (format.equals("XLIFF DOCUMENT(External)")) {
            	
            	// An external XLIFF document is written out as plain text, in the same way as the
            	// PLAINTEXT2XLIFF case below.
            	Xliff2Plaintext.run(inputFileName, outputFileName, encName,  iniFileName, matchQuality, tmxFileName, logFileName, phase, fmDetect.getXliffDocument(), lang);
            	
            } else if (format.startsWith("PLAINTEXT2XLIFF")) {
            	
            	Xliff2Plaintext.run(inputFileName, outputFileName, encName,  iniFileName, matchQuality, tmxFileName,logFileName, phase, fmDetect.getXliffDocument(), lang);
            	
            } else if (format.equals("rtf")) { 
            	
               	doc = Rtf2Xliff.run(inputFileName, outputFileName, lang, encName, iniFileName, logFileName, phase, false, "");

            } else if (format.startsWith("RTF2XLIFF")) {
            	
            	Xliff2Rtf.run(inputFileName, outputFileName, encName,  iniFileName, matchQuality, tmxFileName, logFileName, phase, fmDetect.getXliffDocument(), lang, "");
            	
            } else if (format.equals("mif")) { 
					
                bSupport = false;
					
            } else if (format.equals("tmx")) { //$NON-NLS-1$
                    
            	bSupport = false;
					
			} else if (format.equals("pdf")) { //$NON-NLS-1$
                    
				bSupport = false;
			} else {
                
            	bSupport = false;
            }

            // clean up and set fmDetect to null
			fmDetect.setXliffDocument(null);
            fmDetect = null;
            
            if (!bSupport) {
                System.err.println("There is no converter to support " + format + " format");
				ErrorHandler err = new ErrorHandler("002"); //$NON-NLS-1$
				return err.vecError(
					Integer.toString(998),
					"There is no converter to support " + format + " format");
            }

			format = null;
			logFileName = null;
            
            LogPrint.printFinishedTime();
            
        } catch  (EMXException  ex)  {
            
			// Only EMXException is caught here; any other exception reaches the caller.
			ErrorHandler err = new ErrorHandler("002"); //$NON-NLS-1$
			return err.vecExceptionError(ex);
        }
        
		ErrorHandler err = new ErrorHandler("002");
        
		Vector vec = err.vecSuccess();
		
		// The document exists only after a forward conversion.
		if (doc != null)
			vec.add(doc);
	        
	    return vec;
    }

    /**
     * The parameter names accepted on the command line; main and command files preset each of them
     * to an empty string. Keys outside this list, such as inputtype or donotresolveentities, are
     * rejected on the command line but accepted from a command file.
     */
    static String[] allowedParams={"phase","sourcefile","xlifffile","sklfile","segfile","transfile",
                "targetfile","outputfile","backfile","sourcelang","targetlang","sourcecharset",
                "targetcharset","breakoncrlf","matchquality","matchmaximum","paraseg","tmxfile",
                "dbname","user","password","dbtype","dbhost","dbport","replclass","logfile",
                "preferencefile", "translationmapfile", "alignouttype", "propertiesfile",
				"loglevel", "listlocation","filepath","useextensions","termdb",
				"termuser","termpassword","termdbtype","termdbhost","termdbport",
                "addsource"};
 
    /**
     * Charset name used to decode command files.
     */
    static String codepage = "UTF8";
    
    /**
     * Reads a command file line by line and accepts only lines that consist of a single element
     * such as <key name="phase">CONV</key>. The name must be in double quotes and nothing may come
     * before or after the element, so an indented line is logged as not interpreted. A later line
     * overwrites an earlier one with the same name.
     */
    static Hashtable getCommandfileArguments(String commandfile) {
        Hashtable message = new Hashtable();
        initMessage(message);
        String line;
        Pattern pattern;
        Matcher mat;
        boolean bmat;

        // Group 1 captures the name and group 2 the value, taken as written without decoding any
        // entities.
        pattern = Pattern.compile("<key name=\\\"(.*?)\\\">(.*?)<\\/key>");

        try {
			// The file is decoded with the codepage field, "UTF8".
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(commandfile), codepage));
            while ((line = in.readLine()) != null) {
                mat = pattern.matcher(line);
                bmat = mat.matches();
                if (bmat) {
                    String command = mat.group(1);
                    String value = mat.group(2);
                    message.put(command, value);
                    // do not write passwords into the log
                    String logvalue = command.toLowerCase().indexOf("password") >= 0 ? "********" : value;
                    LogPrint.println("Parameter: \"" + command + "\" value = \"" + logvalue + "\"");
                } else {
                    LogPrint.println("Line: \""+line + "\" could not be interpreted");
                }
            }
        } catch (IOException e) {
            // A read error stops reading; the keys read so far and the empty presets are returned.
            LogPrint.println("Could not read commandfile \""+commandfile+"\"");
        }
        return message;
    }

    /**
     * Exact, case-sensitive lookup in allowedParams, so "Phase" is rejected.
     */
    static boolean checkParams(String param) {
        boolean allowed = false;
        
        for (int i=0;i<allowedParams.length;i++) {
            if (param.equals(allowedParams[i])) {
                return true;
            }
        }
        return allowed;
    }

    /**
     * Presets every allowed key to an empty string, so looking up any of these keys never returns
     * null. validateArgs and run therefore see all of them as present.
     */
    static void initMessage(Hashtable hash) {
        for (int i=0;i<allowedParams.length;i++) {
            hash.put(allowedParams[i],"");
        }
    }

    /**
     * callAlign: convert source and target file to xliff, segment them and align the segments
     *
     * */

    public static Vector callAlign(Hashtable message) {

        // B-tag mode is switched on before the two conversions and switched off again on each path
        // that leaves the conversion steps. The setting is also passed to run as the setBTagMode
        // parameter.
        Xml2Xliff xml2Xliff = new Xml2Xliff();

        // if the EMXProperties are not already initialized, load the given properties file
        // otherwise reuse the content
        EMXProperties prop = null;
        String propertiesfile = (String)message.get("propertiesfile");
        // Properties are loaded from the propertiesfile key only when no instance exists yet. A
        // load failure returns null rather than an error vector.
        if (EMXProperties.getInstance() == null) {
            try {
                prop = new EMXProperties(propertiesfile);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
    	    System.out.println("EMXProperties File now used: "+EMXProperties.getPropfileName());
        } else {
    	    System.out.println("EMXProperties File reused: "+EMXProperties.getPropfileName());
    		prop = EMXProperties.getInstance();
        }		    

        xml2Xliff.setBTagMode(true);
        
		String sourcefile = (String)message.get("sourcefile");
		String targetfile = (String)message.get("targetfile");
		String alifile = (String)message.get("outputfile");
        String sourcelan = (String)message.get("sourcelang");
        String targetlan = (String)message.get("targetlang");
        String srcEncName = (String)message.get("sourcecharset");
        String trgEncName = (String)message.get("targetcharset");
        if (srcEncName == null) srcEncName = ""; // run takes "" as UTF-8; Hashtable takes no null
        if (trgEncName == null) trgEncName = "";
		String donotresolveentities = (String)message.get("donotresolveentities");
		if (donotresolveentities == null) donotresolveentities = "no"; // as run takes it; main never sets it
		String donotresolveentitiesfile = (String)message.get("donotresolveentitiesfile");
		if (donotresolveentitiesfile == null) donotresolveentitiesfile = ""; // Hashtable takes no null

        String preferencefile = (String)message.get("preferencefile");
        if (preferencefile == null) preferencefile = "";
        String translationmapfile = (String)message.get("translationmapfile");
        if (translationmapfile == null) translationmapfile = "";
		
		// Same mapping as in run. The mapped value feeds SegmentProcess here, while the raw value
		// is passed on to run.
		String breakOnCrlf = (String)message.get("breakoncrlf"); //$NON-NLS-1$
		if (breakOnCrlf == null || breakOnCrlf.equals("")) { // main presets "" for every key not given
			breakOnCrlf = "-1"; //$NON-NLS-1$
		} else {
			if (breakOnCrlf.equalsIgnoreCase("yes")) { //$NON-NLS-1$
				breakOnCrlf = "1"; //$NON-NLS-1$
			} else
				if (breakOnCrlf.equalsIgnoreCase("no")) { //$NON-NLS-1$
					breakOnCrlf = "0"; //$NON-NLS-1$
				} else {
					int nIndex = breakOnCrlf.indexOf('n'); //$NON-NLS-1$
					if (nIndex>=1)
					{
						breakOnCrlf = breakOnCrlf.substring(0,nIndex);
					}					
				}
		}
        
		String logfile = (String)message.get("logfile");
        String sloglevel = (String)message.get("loglevel");
        String alignouttype = (String)message.get("alignouttype");
        
        String paraseg = (String) message.get("paraseg"); //$NON-NLS-1$

		String stNormalAlignment = (String) message.get("normalalignment"); //$NON-NLS-1$
        boolean bNormalAlignment = true;
        // normalalignment is read first, and NormalAlignment only when it is absent. Only "false",
        // in any case, turns normal alignment off.
        if ( stNormalAlignment != null) {
        	if (stNormalAlignment.equalsIgnoreCase("false")) //$NON-NLS-1$
        		bNormalAlignment = false;
        } else {
            stNormalAlignment = (String)message.get("NormalAlignment");
        	if ( stNormalAlignment != null && stNormalAlignment.equalsIgnoreCase("false")) { //$NON-NLS-1$
        		bNormalAlignment = false;
            }
        }
            	
        Segment[] srcSegs = (Segment[])null;
        Segment[] trgSegs = (Segment[])null;
        XliffDocument doc = null;
        
        if ((paraseg == null) || (paraseg.equals("")) || (paraseg.equals("NO"))) { //$NON-NLS-1$ //$NON-NLS-2$
            paraseg = "no"; //$NON-NLS-1$
        }

        boolean enableSegRule = true;

        if (paraseg.equalsIgnoreCase("yes")) enableSegRule = false; //$NON-NLS-1$

	Vector retVec = new Vector();

        // ---- Create Source Xliff File
	try {
            // The source file goes through run with phase CONV only, which writes <source>.xlf,
            // .skl and .seg.xlf. The pre-XLIFF is then read back and segmented here for alignment,
            // using the default segmenter init file from the properties.
            Hashtable sourceparams = new Hashtable();
            
            // Set Parameters for extracting source xliff file from input file
            sourceparams.put("sourcefile", sourcefile);
            sourceparams.put("phase", "CONV");
            sourceparams.put("xlifffile", sourcefile + ".xlf");
            sourceparams.put("sklfile", sourcefile + ".skl");
            sourceparams.put("segfile", sourcefile + ".seg.xlf");
            sourceparams.put("sourcelang", sourcelan);
            sourceparams.put("sourcecharset", srcEncName);
            sourceparams.put("breakoncrlf", (String)message.get("breakoncrlf"));
            sourceparams.put("paraseg", (String)message.get("paraseg"));
            sourceparams.put("donotresolveentities", donotresolveentities);
            sourceparams.put("donotresolveentitiesfile", donotresolveentitiesfile);
            sourceparams.put("logfile", logfile);
            sourceparams.put("setBTagMode", String.valueOf(xml2Xliff.isBTagMode()));
            
            Vector vec = run(sourceparams);

            // Read back the source xliff file
            XliffDocumentImpl preXliffsource = new XliffDocumentImpl();
            preXliffsource.load(new File(sourcefile + ".xlf"));
    		String inisegFile = prop.getEMXProperty("init.segmenter.default");
            SegmentProcess segproc = new SegmentProcess(preXliffsource, inisegFile, enableSegRule, Integer.parseInt(breakOnCrlf));
            srcSegs = segproc.processForAlignment();

        } catch (Exception e) {
            LogPrint.println(e.getMessage());
            // Any failure while converting or segmenting the source returns code "004998" with the
            // file name.
            retVec.add("004998");
            retVec.add("Error 004998 (Aligner/Fatal): Problem in converting  "+sourcefile);
            xml2Xliff.setBTagMode(false);
            return retVec;
        }

        // ---- Create Target Xliff File

        try {
            // The target file gets the same treatment, with its own language and charset passed
            // under sourcelang and sourcecharset, the keys that CONV reads.
            Hashtable targetparams = new Hashtable();
            
            // all parameter are copied from source
            // except for single parameters

            targetparams.put("sourcefile", targetfile);
            targetparams.put("phase", "CONV");
            targetparams.put("xlifffile", targetfile + ".xlf");
            targetparams.put("sklfile", targetfile + ".skl");
            targetparams.put("segfile", targetfile + ".seg.xlf");
            targetparams.put("sourcelang", targetlan);
            targetparams.put("sourcecharset", trgEncName);
            targetparams.put("breakoncrlf", (String)message.get("breakoncrlf"));
            targetparams.put("paraseg", (String)message.get("paraseg"));
            targetparams.put("donotresolveentities", donotresolveentities);
            targetparams.put("donotresolveentitiesfile", donotresolveentitiesfile);
            targetparams.put("logfile", logfile);
            targetparams.put("setBTagMode", String.valueOf(xml2Xliff.isBTagMode()));

            Vector vec = run(targetparams);
            
            // Read back the target xliff file
            XliffDocumentImpl preXlifftarget = new XliffDocumentImpl();
            preXlifftarget.load(new File(targetfile + ".xlf"));
    		String inisegFile = prop.getEMXProperty("init.segmenter.default");
            SegmentProcess segproc = new SegmentProcess(preXlifftarget, inisegFile, enableSegRule, Integer.parseInt(breakOnCrlf));
            trgSegs = segproc.processForAlignment();
            
            doc = preXlifftarget;
        } catch (Exception e) {
            LogPrint.println(e.getMessage());
            xml2Xliff.setBTagMode(false);
            retVec.add("004998");
            retVec.add("Error 004998 (Aligner/Fatal): Problm in converting  "+targetfile);
            return retVec;
        }
        
        xml2Xliff.setBTagMode(false);
        boolean bSuccess = false;
        
        // ---- Doing TmxAlignment

        if (srcSegs != null && trgSegs != null) {

			FileHandler fh = null;

            String VersionInfo = "ARAYA XLIFFALIGN Version 2.00/28.11.2002";

			Level loglevel;
				
			// Level names map to java.util.logging levels, and an unknown name gives OFF.
			// sloglevel must not be null, which main's empty presets ensure.
			if (sloglevel.equals("OFF")) loglevel = Level.OFF; else
			if (sloglevel.equals("ALL")) loglevel = Level.ALL; else
			if (sloglevel.equals("SEVERE")) loglevel = Level.SEVERE; else
			if (sloglevel.equals("WARNING")) loglevel = Level.WARNING; else
			if (sloglevel.equals("INFO")) loglevel = Level.INFO; else
			if (sloglevel.equals("CONFIG")) loglevel = Level.CONFIG; else
			if (sloglevel.equals("FINE")) loglevel = Level.FINE; else
			if (sloglevel.equals("FINER")) loglevel = Level.FINER; else
			if (sloglevel.equals("FINEST")) loglevel = Level.FINEST; else
    	    loglevel = Level.OFF;
		
				// The alignment log is written as an HTML fragment: a heading, then one line per
				// setting.
				LogPrint.printPure("<html><body>\n");
				LogPrint.printPure("<h1>"+VersionInfo+"</h1>\n");
				LogPrint.printPure("Xliff based Alignments<p>\n");
		    	LogPrint.printlnPure("\tOverall Argument no 11<p>");
		    	LogPrint.printlnPure("\tsource file : \""  + sourcefile + "\"" + "<br>");
		    	LogPrint.printlnPure("\ttarget file : \""  + targetfile + "\"" + "<br>");
		    	LogPrint.printlnPure("\ttmx file : \""  + alifile + "\"" + "<br>");
		    	LogPrint.printlnPure("\tsource language : \""  + sourcelan + "\"" + "<br>");
	    		LogPrint.printlnPure("\ttarget language : \""  + targetlan + "\"" + "<br>");
	    		LogPrint.printlnPure("\tsource charset : \""  + srcEncName + "\"" + "<br>");
	    		LogPrint.printlnPure("\ttarget charset : \""  + trgEncName + "\"" + "<br>");
	    		LogPrint.printlnPure("\tlog file : \""  + logfile + "\"" + "<br>");
	    		LogPrint.printlnPure("\tlog level : \""  + sloglevel + "\"" + "<br>");
	    		LogPrint.printlnPure("\toutput type : \""  + alignouttype + "\"" + "<br>");
	    		LogPrint.printlnPure("\telement segmentation : \""  + paraseg + "\"" + "<br>");
	    		LogPrint.printlnPure("\tpreference file : \""  + preferencefile + "\"" + "<br>");
	    		LogPrint.printlnPure("\ttranslation map file : \""  + translationmapfile + "\"" + "<br>");
	    		LogPrint.printlnPure("\tbNormalAlignment : \""  + bNormalAlignment + "\"" + "<br>");

    		TmxAlign aligner = new TmxAlign();
    		aligner.setBNormalAlignment(bNormalAlignment);

            try {
                // The aligner's TMX database is built from the source pre-XLIFF written above
                // before the two segment arrays are aligned.
                aligner.setTmxdatabase(TmxAlign.setTmxDatabaseFromXliffFile(sourcefile+".xlf"));
                doc = null;
                bSuccess = aligner.tmxalign(srcSegs, trgSegs, sourcefile, targetfile, alifile, sourcelan, targetlan,
                                           null, alignouttype, VersionInfo, preferencefile, translationmapfile); 
           } catch (Exception ex) {
               ex.printStackTrace();
               retVec = new Vector();
               retVec.add("004997");
               retVec.add(ex.toString());
               return retVec;
            }

            srcSegs = (Segment[])null;
            trgSegs = (Segment[])null;

            // Success returns "0", "Success" and the aligner's boolean result as a string. An
            // exception from the aligner gives "004997" with its text, and missing segments give
            // "004997" with "Can not align".
            retVec = new Vector();
            retVec.add("0");
            retVec.add("Success");
			retVec.add(String.valueOf(bSuccess));
        } else {
            retVec = new Vector();
            retVec.add("004997");
            retVec.add("Can not align");
        }
        
        return retVec;
    }
    
    // command line entry: parameters as name value pairs or -c <command file>
    public static void main (String args[]) {
        
        // main first runs the license check, then uses a properties file in the library directory
        // named after the license user when that file exists. Otherwise the properties file name
        // is not set here.
        String propertiesFile = "";
		
	// The license data supplies the user name for the properties file, which is also passed to
	// FileTextReplacer.
	checkArayaLicense.bCheckLicenseGetData("com.fentanix.editor.Editor");
	String licenseUser = checkArayaLicense.getLicenseUser();
        int ILicensed = checkArayaLicense.getILicensed();
        String StLicenseApplication = checkArayaLicense.getStLicenseApplication();
	
	FileTextReplacer.setLicenseUser(licenseUser);
	    
	System.out.println("licenseUser: \""+licenseUser+"\"");
	String libdir = checkArayaLicense.getLibdir();
	propertiesFile = libdir+"eaglememex."+licenseUser+".properties";
	File fp = new File(propertiesFile);
	if (!fp.exists()) {
		propertiesFile = "";
	}
	System.out.println("propertiesFile: \""+propertiesFile+"\"");
	
	if (propertiesFile != null && !propertiesFile.equals("")) {
		EMXProperties.setPropfileName(propertiesFile); 
	}
        
        // todo properties file as command line argument
        String commandfile = "";
        boolean bcommand = false;
        
        Hashtable message = null;
        
        int iarglen = args.length;
        // Exactly two arguments, starting with -c, select a command file. Any other argument list
        // is read as name and value pairs.
        if (iarglen == 2) {
            if (args[0].equals("-c")) {
                commandfile = args[1];
                bcommand = true; // only -c names a command file; other pairs are parameters
            }
        }
		
        try {
			
            if (!bcommand) {
                message = new Hashtable();
                initMessage(message);
                // Arguments are taken in pairs, with one leading dash stripped from the name:
                // "-phase CONV sourcefile a.html" gives phase=CONV and sourcefile=a.html. A
                // trailing name without a value is ignored, and unknown names are logged and
                // dropped.
                for (int i=0;i<iarglen;i++) {
                    String command = args[i];
                    if (command.startsWith("-")) {
                        command = command.replaceFirst("-","");
                    }
                    if (++i<iarglen) {
                        String value = args[i];
                        // do not write passwords into the log
                        String logvalue = command.toLowerCase().indexOf("password") >= 0 ? "********" : value;
                        if (checkParams(command)) {
                            message.put(command,value);
                            LogPrint.println("Parameter "+i+": \"" + command + "\" value = \"" + logvalue + "\"");
                        } else {
                            LogPrint.println("Illegal parameter "+i+": \"" + command + "\" value = \"" + logvalue + "\"");
                        }
                    }
                }
            } else {                
                message = getCommandfileArguments(commandfile);
            }
            	
            String phase = (String)message.get("phase");

            Vector result = null;
            
            if (message != null) {
                // ALIGN runs callAlign. CREATEDB fills nine slots in this order: name, user,
                // password, type, host, port, log file, list location and file path. Anything else
                // goes to run, which validates the phase itself.
                if (phase.equals("ALIGN")) {
                    result = callAlign(message);
                } else
    			if (phase.equals("CREATEDB")) {
                    String[] commandargs = new String[9];
                    commandargs[0] = (String)message.get("dbname");  //0
                    commandargs[1] = (String)message.get("user"); //1
                    commandargs[2] = (String)message.get("password"); //2
                    commandargs[3] = (String)message.get("dbtype"); //3
                    commandargs[4] = (String)message.get("dbhost"); //4
                    commandargs[5] = (String)message.get("dbport"); //5
                    commandargs[6] = (String)message.get("logfile"); //6
                    commandargs[7] = (String)message.get("listlocation"); //7
                    commandargs[8] = (String)message.get("filepath"); //8
                    result = CreateDatabase.run(commandargs);
                } else {
                    result =  run(message);
                }
            }
			
            // Each result element is logged; main returns without setting an exit code.
            if (result != null) {
                for (int i=0;i<result.size();i++) {
                    LogPrint.println(String.valueOf(result.get(i))); // MIF codes are Integers
                }
                return;
			}
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

	/**
	 * Rename a file; copies it if renaming fails
	 *
	 * @param segFile, old file
	 * @param newFile, new file
	 * @return true if renamed or copied
	 */
	private static boolean myRename(File segFile, File newFile) {
		
		// Returns false only when the fallback copy throws. After a copy the source file still
		// exists, so a caller that needs it gone has to delete it.
		String outputSegFileName   = segFile.getAbsolutePath();
		String outputTransFileName = newFile.getAbsolutePath();
		
		if (!segFile.renameTo(newFile)) {
			LogPrint.println("Could not rename file: "+ outputSegFileName + " to: " + outputTransFileName);
			try {
				InputStream in = new FileInputStream(segFile);
				OutputStream out = new FileOutputStream(newFile);

				// Copy
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0){
					out.write(buf, 0, len);
				}
				in.close();
				out.close();
				LogPrint.println("Copied: "+ outputSegFileName + " to " + outputTransFileName);
			}  catch  (IOException  ioex)  {
				ioex.printStackTrace();
				LogPrint.println("Could not copy file: "+ outputSegFileName + " to: " + outputTransFileName);
				return false;
	        }
		}
		return true;
    }
    
    /**
     * Buffer size in bytes for filecopy.
     */
    private static int BSIZE = 1024;
    /**
     * Copies a file through NIO channels in 1024-byte chunks: each read fills the buffer, flip
     * prepares it for writing, and clear prepares it for the next read. Errors are printed and not
     * passed on, so callers get no signal of failure.
     */
    public static void filecopy(String infile,String outfile) {
    	
    	try {
    		FileChannel in = new FileInputStream(infile).getChannel(),
    		out = new FileOutputStream(outfile).getChannel();
    		ByteBuffer buffer = ByteBuffer.allocate(BSIZE);
    		while(in.read(buffer) != -1) {
    			buffer.flip();  // Prepare for writing
    			out.write(buffer);
    			buffer.clear(); // Prepare for reading
    		}
    		in.close();
    		out.close();
    	} catch(Exception ex) {
    		ex.printStackTrace();
    	}
    }

	/**
	 * Normalizes an XLIFF file in place. Each trans-unit gets a resname, an id, an approved flag
	 * and a target placed directly after its source with a language, and ph elements without an id
	 * get numbered ids. The tree is then written back over the same file. Any exception is
	 * printed, and the file stays as it was unless writing had already begun.
	 */
	public static void validateXLIFFFile(String filename) {

		Vector segments = new Vector();
		try {
			Document doc = null;
		    SAXBuilder builder = null;
			builder = new SAXBuilder(); 
			
			String initdir = EMXProperties.getInstance().getEMXProperty("eaglememex.ini.dir");
	    	// The default catalogue resolves external entities, such as DTD references, while
	    	// parsing.
	    	Catalogue catalogue = new Catalogue(ArayaCatalogue.getArayaDefaultCatalogue());
	    	builder.setEntityResolver(catalogue);
	    	
			// A name containing "file:" is parsed as a URI; anything else is taken as a local
			// path.
			if (filename.indexOf("file:")!=-1) {
                URI uri = new URI(filename);
				doc = builder.build(uri.toURL());
				uri=null;
			} else {
				File file = new File(filename);
                URI uri = file.toURI();
				doc = builder.build(uri.toURL());
				uri=null;
				file=null;
			}
			
	        Element root = doc.getRootElement();
			Element fileel =  root.getChild("file");
			// Files without a file or a body element are left untouched.
			if (fileel==null) return;
			
			String origSourceLanguage = fileel.getAttributeValue("source-language");
			String origTargetLanguage = fileel.getAttributeValue("target-language");

			Element body =  fileel.getChild("body");
			if (body==null) return;
			
			// readSegments normalizes every trans-unit of the body, including those inside nested
			// groups, and collects them.
			readSegments(body, doc, segments, origSourceLanguage, origTargetLanguage);
				    
			for (int j = 0; j < segments.size(); j++) {

				Element seg = (Element)segments.get(j);

				boolean bAfterTarget=false;
				int k=0;
				
				Element target = seg.getChild("target");
				// The target is detached and put back after the source. Its language comes from
				// xml:lang, then lang, then the file's target-language.
				if (target!=null) {
					String targetLanguage = target.getAttributeValue("xml:lang");
					if (targetLanguage == null || targetLanguage.equals("")) {
						targetLanguage = target.getAttributeValue("lang");
					}
					if (targetLanguage == null || targetLanguage.equals("")) targetLanguage = origTargetLanguage;
					seg.removeChild("target");
					addTarget(seg, target, targetLanguage);
					}
							
				List content = seg.getContent();
				int iSize = content.size();
				String elems[] = new String[content.size()];
				
				// Element children are scanned in order, and elems records their names, so a
				// source or target in the wrong slot is logged together with the element that
				// holds its expected slot. Order problems are only logged, never corrected.
				for (int i=0;i<content.size();i++) {
					org.w3c.dom.Node o = (org.w3c.dom.Node) content.get(i);
					if (o.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
						Element e = new Element(o);
						String name = e.getName();
						elems[k] = name;
						if (name.equals("source")) {
							if (k!=0) {
	    						LogPrint.println("Error trans-unit order ("+j+"):"+name+" = "+k+" !"+elems[0]);
							}
						} else if (name.equals("target")) {
							if (k!=1) {
	    						LogPrint.println("Error trans-unit order ("+j+"):"+name+" = "+k+" !"+elems[1]);
							}
						}
						// Missing ph ids are numbered per element, separately for source and
						// target, starting at #0. With three ph children where only the second has
						// an id, the first gets "#0" and the third "#1".
						int k1=0, k2=0;
						if (name.equals("source")) {
							List phs = e.getChildren("ph");
							for (int m = 0; m<phs.size(); m++) {
								Element ph = (Element)phs.get(m);
								String att = ph.getAttributeValue("id");
								if (att == null || att.equals("")) {
									ph.setAttribute("id", "#"+k1);
									k1++;
								}
							}
						} else if (name.equals("target")) {
                            List phs = e.getChildren("ph");
							for (int m = 0; m<phs.size(); m++) {
								Element ph = (Element)phs.get(m);
								String att = ph.getAttributeValue("id");
								if (att == null || att.equals("")) {
									ph.setAttribute("id", "#"+k2);
									k2++;
								}
							}
						}
						k++;
					}
												
				}
				List alttrans = seg.getChildren("alt-trans");
				iSize = alttrans.size();
				// For alt-trans the counters run across all alt-trans elements of the unit, so the
				// second alt-trans source continues where the first stopped, for example at "#2".
				int k1=0, k2=0;
				for (int i=0; i<iSize; i++) {
					Element e = (Element)alttrans.get(i);
					if (e != null) {
						List children = e.getChildren();
						for (int l = 0; l<children.size(); l++) {
							Element es = (Element)children.get(l);
							if (es != null) {
								String name = es.getName();
								if (name.equals("source")) {
									List phs = es.getChildren("ph");
									for (int m = 0; m<phs.size(); m++) {
										Element ph = (Element)phs.get(m);
										String att = ph.getAttributeValue("id");
										if (att == null || att.equals("")) {
											ph.setAttribute("id", "#"+k1);
											k1++;
										}
									}
								} else if (name.equals("target")) {
		                            List phs = es.getChildren("ph");
									for (int m = 0; m<phs.size(); m++) {
										Element ph = (Element)phs.get(m);
										String att = ph.getAttributeValue("id");
										if (att == null || att.equals("")) {
											ph.setAttribute("id", "#"+k2);
											k2++;
										}
									}
								}
							}
						}
					}
				}
			}
				
	    	// The term dictionary is serialized into the document before it is written.
	    	InternalTermDb.serializeDictionary(doc);
	    
			FileOutputStream output=null;
	    	XMLOutputter outputter = new XMLOutputter();		    	
	        // preserveSpace keeps whitespace in text as parsed when the document is written.
	        outputter.preserveSpace(true);
			root = doc.getRootElement();
	        Element file = root.getChild("file");
	        Element header = file.getChild("header");
	        
			// The original file is overwritten with the normalized tree.
			output = new FileOutputStream(filename);
			outputter.output(doc, output);
			output.close();
			output = null;
			outputter = null;
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
    /**
     * Removes the target from el and puts tg back directly after the source. tg gets
     * targetLanguage as xml:lang only when that language is non-empty and tg has no xml:lang yet.
     * An el without a source element ends up with no target at all.
     */
    private static void addTarget(Element el, Element tg, String targetLanguage) {

        el.removeChild("target");
        if (!targetLanguage.equals("")) {
        	if (tg.getAttributeValue("xml:lang","").equals("")) {
				tg.setAttribute("xml:lang", targetLanguage);
			}
		}
		List content = el.getContent();

		for (int i=0;i<content.size();i++) {
			org.w3c.dom.Node o = (org.w3c.dom.Node) content.get(i);
			if (o.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
				Element e = new Element(o);
				if (e.getName().equals("source")) {
					// Inserting at i+1 shifts the list, so the next pass sees the inserted target,
					// which is not a source, and the loop moves past it.
					content.add(i+1, tg.getElement());
				}
			}
		}
		// The changed content list is written back to el.
		el.setContent(content);
	}


    /**
     * Normalizes every trans-unit below e and appends it to segments, which is also returned. The
     * list from getChildren is emptied and reused as the collector for getAllTransunits.
     */
    private static Vector readSegments(Element e, Document doc, Vector segments,
                                       String origSourceLanguage, String origTargetLanguage) {
		
		List l = e.getChildren();
		l.clear();
		l = getAllTransunits(e,l);
		Iterator i = l.iterator();
		int size = l.size();
		int ij=0;
		int pos=0;
		while (i.hasNext()) {
			Element el = (Element)i.next();
			ij++;
			if (el.getName().equals("trans-unit")) {
				String name = el.getAttributeValue("resname", "");
				if (name.equals("")) {
					// Units without a resname are named res0, res1 and so on in the order they are
					// met. The counter starts again at 0 in each call, including recursive ones.
					name="res"+pos++;
				}
				el.setAttribute("resname", name);
				// Target language order: the target's xml:lang, then its lang, then the file's
				// target-language.
				String targetLanguage = origTargetLanguage;
				Element tg = el.getChild("target");
				if (tg!=null) {
					targetLanguage = tg.getAttributeValue("xml:lang");
					if (targetLanguage == null || targetLanguage.equals("")) {
						targetLanguage = tg.getAttributeValue("lang");
					}
					if (targetLanguage == null || targetLanguage.equals("")) {
						targetLanguage = origTargetLanguage;
					}
				}
				Element sr =  el.getChild("source");
                                if (sr!=null) {
                                  String targ = sr.getText();
                                  StringUtil.returnInvalidXMLChars(targ);
                                }
				String sourceLanguage = sr.getAttributeValue("xml:lang");
				if (sourceLanguage == null || sourceLanguage.equals("")) {
					sourceLanguage = sr.getAttributeValue("lang");
				}
				if (sourceLanguage == null || sourceLanguage.equals("")) {
					sourceLanguage = origSourceLanguage;
				}
				// A unit without a target gets an empty one, placed after its source.
				if (tg==null) {
					addTarget(el,new Element("target", doc), targetLanguage);
					tg = el.getChild("target");
				} else {
					String targ = tg.getText();
					StringUtil.returnInvalidXMLChars(targ);
				}
				// A lang attribute on the target is moved to xml:lang.
				if (!tg.getAttributeValue("lang").equals("")) {
					tg.setAttribute("xml:lang",tg.getAttributeValue("lang"));
					tg.removeAttribute("lang");
				}
				if (tg.getAttributeValue("xml:lang","").equals("") && !targetLanguage.equals("")) {
					tg.setAttribute("xml:lang", targetLanguage );
				}
				String tgspace = tg.getAttributeValue("xml:space", "");
				// xml:space values other than preserve, default or empty become preserve, so
				// "keep" turns into "preserve".
				if (!tgspace.equals("preserve") && !tgspace.equals("default") && !tgspace.equals("")) {
					tg.setAttribute("xml:space", "preserve");
				}
				// Units without an id get one from TMXExporter, and units without approved get
				// approved="no".
				if (TMXExporter.getId(el)==null) {
					TMXExporter.addId(el,doc);
				}
		    	Attribute attribute = el.getAttribute("approved");
		    	if (attribute == null) {
					el.setAttribute("approved","no");
				} else {
					attribute = null;
				}
				segments.add(el);
			} else {
				readSegments(el, doc, segments, origSourceLanguage, origTargetLanguage);
			}
			el = null;
		}
		i = null;
		l = null;
		return segments;
    }

    /**
     * Collects trans-units depth-first: it recurses into each group child of e, and an element
     * with no group child adds its own trans-unit children to list, which is returned.
     */
    public static List getAllTransunits(Element e, List list) {
		List groups = e.getChildren("group");
		if (groups.size()>0 && groups!=null) {
			Iterator i = groups.iterator();
			while (i.hasNext()) {
				Element el = (Element)i.next();
				list = getAllTransunits(el, list);
			}
			return list;
		}
		List l = e.getChildren("trans-unit");
		if (l!=null) {
			list.addAll(l);
		}
		return list;
	}

	/**
	 * Returns the name unchanged, so each seg and trans file name passed through it is used
	 * exactly as given.
	 */
	private static String convertFileName(String filename) {
		return filename;
	}

    /**
     * Version text that both run methods write to the log at start.
     */
    private static final String VERSION = "version 1.6.8 from 28-07-2003";
}
