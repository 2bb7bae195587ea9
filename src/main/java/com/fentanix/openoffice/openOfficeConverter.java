/*
 * Converts OpenOffice zip documents to XLIFF and back. run checks the format and extracts
 * content.xml from the archive into a side file. It hands that file to Xml2Xliff, then reopens the
 * generated XLIFF to add a reference holding either the whole source file as text or its path,
 * plus a phase entry. backConvert reads that reference back to rebuild a copy of the archive,
 * swaps in the content.xml produced from the translated XLIFF, and writes the result over the
 * output path. isOpenOfficeDocument recognises XLIFF written by run through that phase entry, and
 * results are passed as Vectors of code and message string pairs.
 */
package com.fentanix.openoffice;

import com.fentanix.converters.Converters;
import com.fentanix.eaglememex.util.EMXProperties;
import com.fentanix.eaglememex.util.FormatDetector;
import com.fentanix.eaglememex.util.LogPrint;
import com.fentanix.utilities.FileTextReplacer;
import com.fentanix.utilities.ZipArchive;
import com.fentanix.xml.ArayaCatalogue;
import com.fentanix.xmlconverter.Xml2Xliff;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import com.fentanix.xml.Catalogue;
import com.fentanix.xml.Document;
import com.fentanix.xml.Element;
import com.fentanix.xml.SAXBuilder;
import com.fentanix.xml.XMLOutputter;

/**
 * OpenOffice to xliff converter access
 * 
 * Runs OpenOffice Converter to generate xliff 
 * Converts xliff to Open Office document
 * 
 */

public class openOfficeConverter {
	/**
	 * Checks if a xliff document was generated OpenOffice Converter
	 */

	public static boolean isOpenOfficeDocument(String xliffFile) {
		// Starts false, and any parse or I/O error is caught and printed, so an unreadable file is
		// reported as not an OpenOffice XLIFF.
		boolean bOpenOffice = false;
		try {
			// parse the file
			SAXBuilder builder = null;
			Document doc = null;
			Element root = null;

			builder = new SAXBuilder();

			String iniDir = EMXProperties.getInstance().getEMXProperty("eaglememex.ini.dir");
			Catalogue catalogue = new Catalogue(ArayaCatalogue.getArayaDefaultCatalogue());
			builder.setEntityResolver(catalogue);

			// A path containing "file:" anywhere is parsed as a URI, and anything else is treated
			// as a plain path and turned into a file URI, e.g. "file:/tmp/a.xlf" goes through new
			// URI while "/tmp/a.xlf" goes through File.toURI.
			if (xliffFile.indexOf("file:") != -1) {
				URI uri = new URI(xliffFile);
				doc = builder.build(uri.toURL());
				uri = null;
			} else {
				File file = new File(xliffFile);
				URI uri = file.toURI();
				doc = builder.build(uri.toURL());
				uri = null;
				file = null;
			}
			root = doc.getRootElement();

			if (!root.getName().equals("xliff")) {
				return false;
			}
			Element file = root.getChild("file");
			if (file == null)
				return false;
			// A missing header falls through to the final false, and a header without phase-group
			// returns false at once.
			Element header = file.getChild("header");
			if (header != null) {
				Element phasegroup = header.getChild("phase-group");
				if (phasegroup == null)
					return false;
				List phases = phasegroup.getChildren();
				// Only direct children of phase-group are scanned, and the first one whose
				// process-name is OpenOfficeAdaptation, the value run writes, gives true.
				for (int i = 0; i < phases.size(); i++) {
					Element phase = (Element) phases.get(i);
					String process = phase.getAttributeValue("process-name");
					if (process != null && process.equals("OpenOfficeAdaptation")) {
						return true;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}


	/**
	 * Converts the xliff to OpenOffice document
	 * 
	 * @param params parameter hashtable
	 * @return Vector of error code
	 */

	public static Vector backConvert(Hashtable params) {
		// Codes and messages are added in pairs: a numeric code string, then its text.
		Vector result = new Vector();

		// backfile must already hold the translated content.xml when this is called, because it
		// supplies the replacement entry below before being overwritten by the rebuilt archive.
		String outputFile = (String) params.get("backfile");
		String xliffFile = (String) params.get("xliff");

		try {
			LogPrint.println("Open Office Converter running");

			// parse the file
			SAXBuilder builder = null;
			Document doc = null;
			Element root = null;

			builder = new SAXBuilder();

			String iniDir = EMXProperties.getInstance().getEMXProperty("eaglememex.ini.dir");
			Catalogue catalogue = new Catalogue(ArayaCatalogue.getArayaDefaultCatalogue());
			builder.setEntityResolver(catalogue);

			if (xliffFile.indexOf("file:") != -1) {
				URI uri = new URI(xliffFile);
				doc = builder.build(uri.toURL());
				uri = null;
			} else {
				File file = new File(xliffFile);
				URI uri = file.toURI();
				doc = builder.build(uri.toURL());
				uri = null;
				file = null;
			}
			root = doc.getRootElement();

			// The same structure checks as isOpenOfficeDocument, but each missing level returns
			// its own code pair, and 2650 is used both for a wrong root and for a missing header.
			if (!root.getName().equals("xliff")) {
				result.add("2650");
				result.add("OpenOffice - no xliff element in xliff document");
				LogPrint.println("2650: OpenOffice - no xliff element in xliff document");
				return result;
			}
			Element file = root.getChild("file");
			if (file == null) {
				result.add("2640");
				result.add("OpenOffice - no file in xliff document");
				LogPrint.println("2640: OpenOffice - no file in xliff document");
				return result;
			}
			Element header = file.getChild("header");
			if (header == null) {
				result.add("2650");
				result.add("OpenOffice - no header in xliff document");
				LogPrint.println("2650: OpenOffice - no header in xliff document");
				return result;
			}
			Element reference = header.getChild("reference");
			if (reference == null) {
				result.add("2670");
				result.add("OpenOffice - no reference in xliff document");
				LogPrint.println("2670: OpenOffice - no reference in xliff document");
				return result;
			}

			// At least one of the two children must be present for the archive to be rebuilt.
			Element externalfile = reference.getChild("external-file");
			Element internalfile = reference.getChild("internal-file");
			if (externalfile == null && internalfile == null) {
				result.add("2660");
				result.add("OpenOffice - no reference in xliff document");
				LogPrint.println("2660: OpenOffice - no externalfile/internalfile in reference document");
				return result;
			}

			// The working archive is placed next to the XLIFF, e.g. "job.xlf" becomes
			// "job.xlf.copy.odt", and is deleted once copied to the output.
			String copyfile = xliffFile + ".copy.odt";

			
			// An external-file whose href exists on disk is copied as is; otherwise the embedded
			// internal-file text is written out as the archive.
			if (externalfile != null) {
				String extfilename = externalfile.getAttributeValue("href");

				File ext = new File(extfilename);
				if (ext.exists()) {
					FileTextReplacer.copyFile(extfilename, copyfile);
				} else {
					String newskeletonstring = internalfile.getText();
					LogPrint.println("Retrieved " + newskeletonstring.length() + " characters from internal file");
					String skeletonFile = copyfile;
					Converters.copyStringToFile(newskeletonstring, skeletonFile);
				}
			} else if (externalfile == null) {
				String newskeletonstring = internalfile.getText();
				LogPrint.println("Retrieved " + newskeletonstring.length() + " characters from internal file");
				String skeletonFile = copyfile;
				Converters.copyStringToFile(newskeletonstring, skeletonFile);
			}

			// The rebuilt copy must be a zip before content.xml can be replaced inside it.
			if(! ZipArchive.isArchive(copyfile)){
				result.add("2645");
				result.add("OpenOffice Back Conversion failed");
				LogPrint.println("2500: No zip archive " + outputFile);
		        return result;				
			}
			
		// Put modified content.xml for final xliff into archive file
			LogPrint.println("Replacing in " + copyfile + ": content.xml with " + outputFile);
			// Order matters: outputFile is read as the new content.xml before it is deleted, then
			// the patched copy is copied to that same path and the working copy removed.
			ZipArchive.replaceFile(copyfile, "content.xml", outputFile);
			File outfile = new File(outputFile);
			outfile.delete();
			FileTextReplacer.copyFile(copyfile, outputFile);
			File oldfile = new File(copyfile);
			oldfile.delete();
		} catch (Exception ex) {
			ex.printStackTrace();
			result.add("2600");
			result.add("OpenOffice Back Conversion failed");
			LogPrint.println("2600: OpenOffice Back Conversion failed for " + outputFile);
	        return result;			
		}
		// Reached only when no step above returned early.
		result.add("0");
		result.add("Conversion successfull");
		return result;
	}
	
	/**
	 * Converts OpenOffice document. 
	 * 
	 * @param params parameter hashtable
	 * @return Vector of error code
	 */
	public static Vector run(Hashtable params) {
		Vector result = new Vector();
        try {
			LogPrint.println("Open Office Converter running");

	    	String inputFile = (String)params.get("source");

	    	String xliffFile = (String)params.get("xliff");
	    	String segFile = (String)params.get("segfile");
	    	String skeletonFile = (String)params.get("skeleton");
	    	String sourceLanguage = (String)params.get("srcLang");
	    	String catalogue = (String)params.get("catalogue");
	    	String iniDir = (String)params.get("iniDir");

	    	String elementSegmentation = (String)params.get("segByElement");
	    	String initSegmenter = (String)params.get("initSegmenter");

	    	
	    	boolean bToOpenOffice= false;
	    	try{
	    		// parseBoolean gives true only for "true" in any case, and false for null or any
	    		// other text; the catch covers a value that is not a String.
	    		bToOpenOffice = Boolean.parseBoolean((String)params.get("ToOpenOffice"));
	    	}catch(Exception ex){}

	        String encoding="UTF-8";
	    	String srcEncoding = encoding;

			// The skeleton is embedded by default, and only the property value "false", in any
			// case, switches to referencing the source path instead.
			boolean bwriteSkeltonToXLIFF = true;

			String writeSkeltonToXLIFF = EMXProperties.getInstance().getEMXProperty("eaglememex.xml.writeSkeletonToXLIFF");
			if(writeSkeltonToXLIFF != null && writeSkeltonToXLIFF.equalsIgnoreCase("false")){
				bwriteSkeltonToXLIFF = false;
			}

	    	boolean bUseExtensions = false;
	         // First we inspect the source file and find out the document type
	        FormatDetector fmDetect = new FormatDetector(bUseExtensions);
	        String format = fmDetect.detection(inputFile);

	        // A failed check does not return here; it adds its pair and the early return below
	        // ends the run after the extraction attempt.
	        if(! format.equals("OpenOffice")){
	        	result.add("2510");
	        	result.add("Not an OpenOffice document");
	        	LogPrint.println("2510: Not an OpenOffice document!");	        	
	        }

	        File extractFile = null;
	        ZipArchive.getArchiveFileNames(inputFile);

        	extractFile = new File(inputFile);

        	// The extracted entry is written beside the source, e.g. "a.odt" gives
        	// "a.odt.content.xml", and deleted after Xml2Xliff has read it.
        	String outfile = inputFile + ".content.xml";
        	ZipArchive.extractArchive(extractFile,"content.xml",outfile);

			File out = new File(outfile);
			// 2520 is added only when the format check also failed, so a file detected as
			// OpenOffice continues even if no content.xml was extracted.
			if(!out.exists()&& !format.equals("OpenOffice")){
	        	result.add("2520");
	        	result.add("Conversion problem OpenOffice document / " + outfile + " coult not be created!");		
	        	LogPrint.println("2520: Conversion problem OpenOffice document / " + outfile + " coult not be created!");
			}	

		    // 2510/2520 are not overwritten
		    if (!result.isEmpty()) {
		    	// The extracted file is removed before returning so no side file is left behind.
		    	out.delete();
		    	return result;
		    }
		    // The caller's map is changed: source now names the extracted content.xml so Xml2Xliff
		    // converts that instead of the zip, and ToOpenOffice is rewritten as a plain "true" or
		    // "false".
		    params.put("source",outfile);
		    params.put("ToOpenOffice", bToOpenOffice + "");
		    Xml2Xliff xml2Xliff = new Xml2Xliff();
		    // result is replaced by Xml2Xliff's vector, so any later code pairs are appended after
		    // its entries, and the XLIFF it wrote to xliffFile is then read back.
		    result = xml2Xliff.run(params); // run xml converter
		    out.delete();
		    
		    // Add skeleton to xliff document
			SAXBuilder builder = null;
			Document doc = null;
			Element root = null;

			builder = new SAXBuilder();

			// parse the file
			try {
				String iniDir1 = EMXProperties.getInstance().getEMXProperty("eaglememex.ini.dir");
				Catalogue catalogue1 = new Catalogue(ArayaCatalogue.getArayaDefaultCatalogue());
				builder.setEntityResolver(catalogue1);

				if (xliffFile.indexOf("file:") != -1) {
					URI uri = new URI(xliffFile);
					doc = builder.build(uri.toURL());
					uri = null;
				} else {
					File file = new File(xliffFile);
					URI uri = file.toURI();
					doc = builder.build(uri.toURL());
					uri = null;
					file = null;
				}
				root = doc.getRootElement();

				if (!root.getName().equals("xliff")) {
					result.add("2550");
					result.add("OpenOffice - no xliff element in xliff document");
					LogPrint.println("2550: OpenOffice - no xliff element in xliff document");
					return result;
				}
				Element file = root.getChild("file");
				if (file == null) {
					result.add("2540");
					result.add("OpenOffice - no file in xliff document");
					LogPrint.println("2540: OpenOffice - no file in xliff document");
					return result;

				}
				Element header = file.getChild("header");
				if (header == null) {
					result.add("2550");
					result.add("OpenOffice Conversion failed");
					LogPrint.println("2550: OpenOffice - no header in xliff document");
					return result;
				}

				// References
				Element reference = new Element("reference", doc);
				header.addContent(reference);

				// Reference the original document when the skeleton is not embedded
				if(! bwriteSkeltonToXLIFF){
					Element externalfile = new Element("external-file", doc);
					externalfile.setAttribute("href", inputFile);
					reference.addContent(externalfile);
				}

				if( bwriteSkeltonToXLIFF) {
				
					Element internalfile = new Element("internal-file", doc);

			    	byte[] bytes = (byte[])null;
					// The whole archive is stored as element text, and backConvert writes it back
					// with copyStringToFile, so these two conversions must stay inverse for the
					// rebuilt zip to be valid.
					String officedocumentstring =Converters.copyFileToString(inputFile);
					
					internalfile.setText(officedocumentstring);
					// The form attribute carries the source path alongside the embedded content.
					internalfile.setAttribute("form", inputFile);

					reference.addContent(internalfile);
				}
					
					
				// The phase is added only if Xml2Xliff produced a phase-group, and without it
				// isOpenOfficeDocument will not recognise the file.
				Element phasegroup = header.getChild("phase-group");
				if(phasegroup != null){
					Element phase = new Element("phase", doc);
					phase.setAttribute("company-name","Example Software Ltd");
					phase.setAttribute("date", (new Date()).toString());
					phase.setAttribute("phase-name", "3");
					phase.setAttribute("process-name", "OpenOfficeAdaptation");
					phase.setAttribute("tool", "OpenOfficeConverter");
					phasegroup.addContent(phase);
				}

				XMLOutputter outputter = new XMLOutputter();
				// Whitespace is preserved so segment text and the embedded archive text are
				// written back unchanged, and the XLIFF is overwritten in place.
				outputter.preserveSpace(true);

				FileOutputStream outputnew = new FileOutputStream(xliffFile);
				outputter.output(doc,outputnew);

				outputnew.close();
				outputter = null;
	    	} catch (Exception ex) {
				ex.printStackTrace();
				// Failures while adding the reference give 2530, appended after whatever Xml2Xliff
				// returned.
				result.add("2530");
				result.add("OpenOffice Adding OpenOffice Document failed");
				LogPrint.println("2530: OpenOffice Adding OpenOffice Document failed");
				return result;
        	}
			LogPrint.println("0: Open Office Converter finished");

		} catch (Exception ex) {
			ex.printStackTrace();
			// Errors from detection, extraction or Xml2Xliff land here as 2500.
			result.add("2500");
			result.add("OpenOffice Conversion failed");
			LogPrint.println("2500: OpenOffice Conversion failed");
			return result;
      	}
      	return result;
	}
	
	/*
	 * Command line entry point.
	 * 
	 * @param args
	 */

	public static void main(String[] args){
	    String result="";
	    // With no argument only the usage line is printed.
	    if (args.length < 1){
	        System.out.println("Usage: com.fentanix.openoffice.openOfficeConverter <openoffice file>");
	        return;
	    }

	    String xmlfile = args[0];
	    String exportfile = args[0] + ".xlf";

	    try {
	    	// A second usage hint is printed when only one argument is given, but processing
	    	// continues.
	    	if (args.length < 2){
	    		System.out.println("Usage: xml-file- catalogue-file [validate=true/false]\n");
	    	}
	        result=xmlfile + " successfully converted";
	        System.out.println(result);
	    } catch (Exception ex) {
				ex.printStackTrace();
			result=xmlfile + "Not Successfully converted";
	        System.out.println(result);
       	}
	}
}
