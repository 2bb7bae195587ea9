/*
 * Converts an OpenOffice sxw archive to XLIFF and back by working on its content.xml entry. The
 * forward path extracts content.xml to a side file, hands it to Converters.run with phase CONV,
 * and keeps a byte copy of the archive named after the skeleton plus ".sxw". The back path runs
 * Converters.run, rebuilds that archive copy with the back file as the new content.xml, and moves
 * the result onto the back file's name. The skeleton name links the two phases: the back run needs
 * the ".sxw" copy left by a forward run. The String[] entry point and main only take the forward
 * path.
 */
package com.fentanix.eaglememex.OpenOffice;

import com.fentanix.converters.Converters;
import com.fentanix.eaglememex.doc.XliffDocument;
import com.fentanix.eaglememex.util.EMXException;
import com.fentanix.eaglememex.util.LogPrint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * OpenOffice converter converts from openoffice sxw format to xliff
 */
public class OpenOffice2Xliff {

	public OpenOffice2Xliff() {
		
	}

	// How to call the converter in the library
	public static XliffDocument run(String inputFileName, String outputFileName, String lang, String encName,
			String iniFileName, String logFileName, String phase, boolean needSkl, String sklFileName)
			throws EMXException {
		// Extracts content.xml to inputFileName + ".content.xml", runs the converter on it, then
		// copies the whole sxw next to the skeleton. Every path returns null, and exceptions are
		// logged and rethrown.
		try {
			XliffDocument doc = null;
			
			// backward conversion is not handled here
			if (phase.equalsIgnoreCase("BACK")) {
				// A null phase throws here, and the exception is logged and rethrown.
				return null;
			}

			ZipInputStream in = new ZipInputStream(
					new FileInputStream(inputFileName));
			ZipEntry entry = null;
			boolean found = false;
			// Only the first entry named content.xml is extracted, because the loop breaks after
			// copying it.
			while ((entry = in.getNextEntry()) != null) {
				if (entry.getName().equals("content.xml")) {
					FileOutputStream contentout = new FileOutputStream(
							inputFileName + ".content.xml");

					int len;
					byte[] buf = new byte[1024];
					// On a ZipInputStream, read returns only the bytes of the current entry and
					// then -1, so this copies exactly content.xml.
					while ((len = in.read(buf)) > 0) {
						contentout.write(buf, 0, len);
					}
					contentout.close();	
					found = true;
					break;
				}
			}
			in.close();
			// An archive without content.xml returns before the converter runs, and no skeleton
			// copy is written.
			if (!found) {
				return null;
			}
			Hashtable message = new Hashtable();
			// The phase is always sent as CONV, since BACK has already returned above.
			message.put("phase", "CONV");
			message.put("sourcefile",inputFileName + ".content.xml");
			message.put("xlifffile",outputFileName);
			message.put("sklfile",sklFileName);
			message.put("sourcecharset",encName);
			message.put("logfile",logFileName);
			message.put("sourcelang",lang);
			Converters.run(message);
			// keep a copy of the original sxw file next to the skeleton file
			String sxwCopyName = sklFileName + ".sxw";
			FileOutputStream contentout = new FileOutputStream(
					sxwCopyName);
			FileInputStream incopy = new FileInputStream(inputFileName);
			int len;
			byte[] buf = new byte[1024];
			// The archive is copied as raw bytes, so the ".sxw" copy is identical to the input.
			while ((len = incopy.read(buf)) > 0) {
				contentout.write(buf, 0, len);
			}
			contentout.close();
			return doc;
		} catch (Exception e) {
			LogPrint.println("Exception" + e);
			// Every exception, including EMXException, reaches the caller as a RuntimeException.
			throw new RuntimeException(e);
		}

	}
	
	/**
	 * Only args[0] is used. The other settings are fixed: empty names and phase, and UTF-8
	 * encoding. On success the Vector holds "0" and the input, output and skeleton names. On
	 * failure it holds "-1" alone.
	 */
	public static Vector run(String[] args) {		
		LogPrint.println("Open Office Converter - Version 0.1");
		String inputfilename = args[0];
		Vector retvec = new Vector();
		String outputFileName = "";
		String lang = "";
		String encName = "UTF-8";
		String iniFileName = "";
		String logFileName = "";
		String phase = "";
		boolean needSkl = true;
		String sklFileName = "";
		new OpenOffice2Xliff();
		try {
			run(inputfilename,outputFileName,lang,encName,iniFileName,logFileName,phase,needSkl,sklFileName);	
			retvec.add("0");
			retvec.add(inputfilename);
			retvec.add(outputFileName);
			retvec.add(sklFileName);			
			return retvec;
		}
		catch (Exception ex) {
			retvec.add("-1");
			return retvec;			
		}
	}

/**
 * Takes a Hashtable of String keys and values. A "back" phase, in any case, rebuilds the archive,
 * and any other phase runs the forward conversion. It returns the Integer 0, or -1 when any
 * exception was caught.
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
    String logFileName = (String) message.get("logfile");
    try {
    if (phase.equalsIgnoreCase("back")) {
    	System.out.println("Running xliff to open office back conversion");
    	Converters.run(message);//run backconversion.
    	// The file written as content.xml below is read from backfile after Converters.run
    	// returns.
    	String sxwCopyName = sklfile + ".sxw";
		// rebuild the zip file
		ZipInputStream zin = new ZipInputStream(new FileInputStream(sxwCopyName));
		// The rebuilt archive is written beside the copy with ".new" appended, because the copy is
		// still being read.
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(sxwCopyName + ".new"));
		System.out.println("Updating sxw file \""+sxwCopyName+"\" with \""+backfile+"\"");
		int len;
		byte[] buf = new byte[1024];
		ZipEntry entry;
		while ((entry = zin.getNextEntry()) != null) {
			if (entry.getName().equals("content.xml")) {
				// Compress the new content.xml file
				out.putNextEntry(new ZipEntry("content.xml"));
				FileInputStream in = new FileInputStream(backfile);
				// Transfer bytes from the file to the ZIP file
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				in.close();
			} else {
				ZipEntry copy = new ZipEntry(entry.getName());
				// ZipOutputStream needs the size and CRC before a STORED entry is written, so they
				// are copied from the source entry. Other entries get fresh compressed data.
				if (entry.getMethod() == ZipEntry.STORED) {
					copy.setMethod(ZipEntry.STORED);
					copy.setSize(entry.getSize());
					copy.setCrc(entry.getCrc());
				}
				out.putNextEntry(copy);
				// zin.read stops at the end of the current entry, so each entry copies only its
				// own bytes.
				while ((len = zin.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			}
			out.closeEntry();
		}
		zin.close();
		out.close();
		File fi = new File(sxwCopyName + ".new");		
		File finew = new File(backfile);	
		File finewcopy = new File(backfile + ".copy");	
		// The plain back file is kept as backfile + ".copy". The rebuilt archive then takes the
		// back file's name, so backfile ends up holding the full sxw.
		finew.renameTo(finewcopy);
		fi.renameTo(finew);
    }
    else {
    	System.out.println("Running open office to xliff conversion");
    	// initfile is passed as the ini file name, and a skeleton is always requested.
    	run(sourcefile,xlifffile,sourcelanguage,sourceencoding,initfile,logFileName,phase,true,sklfile);
    }
    retobj = Integer.decode("0");
    }
    catch (Exception ex) {
        retobj = Integer.decode("-1");    	
    }
    return retobj;
}  
	
	public static void main(String[] args) {
		if (args.length == 0) {
			// With no arguments the exit code is 999. Otherwise it is the first Vector element: 0
			// or -1.
			System.exit(999);
		}
		Vector vector = run(args);
		String exitCode = (String) vector.get(0);
		vector = null;
		System.exit(Integer.parseInt(exitCode));
	}	
}
