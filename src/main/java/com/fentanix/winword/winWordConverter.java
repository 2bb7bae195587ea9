/*
 * Moves Word .docx content into and out of XLIFF. run pulls word/document.xml out of the archive
 * and gives it to Xml2Xliff. It then reopens the XLIFF that was written and adds a header
 * reference and a WinWordAdaptation phase; the reference holds either the original path or the
 * whole document as text. isWinWordDocument recognises such XLIFF by that phase, and backConvert
 * uses the stored reference to rebuild the archive around a translated document.xml. Errors come
 * back as a numeric code followed by a message in the returned Vector.
 */
package com.fentanix.winword;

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

public class winWordConverter {

	/**
	 * 
	 * @param 		xliffFile
	 * @return		true/false
	 * @function	checks if xliffFile is a WinWord document
	 *               
	 *
	 */
	public static boolean isWinWordDocument(String xliffFile) {
		boolean bOpenOffice = false;
		try {
			SAXBuilder builder = null;
			Document doc = null;
			Element root = null;
			builder = new SAXBuilder();
			EMXProperties.getInstance().getEMXProperty("eaglememex.ini.dir");

			// set a catalogue
			builder.setEntityResolver(new Catalogue(ArayaCatalogue
					.getArayaDefaultCatalogue()));

			// Any path that contains "file:" is parsed as a URI; any other path is treated as a
			// local file and turned into a URL.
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
			// 1. Root element
			if (!root.getName().equals("xliff")) {
				return false;
			}
			Element file = root.getChild("file");
			if (file == null) {
				return false;
			}
			Element header = file.getChild("header");
			if (header == null) {
				return false;
			}
			// check, if any phase has the WinWordAdaptation process
			Element phasegroup = header.getChild("phase-group");
			if (phasegroup == null) {
				return false;
			}
			@SuppressWarnings("unchecked")
			List<Element> phases = phasegroup.getChildren();
			// Returns true at the first phase whose process-name is WinWordAdaptation, the marker
			// that run adds.
			for (int i = 0; i < phases.size(); i++) {
				Element phase = phases.get(i);
				String process = phase.getAttributeValue("process-name");
				if (process != null && process.equals("WinWordAdaptation"))
					return true;
			}
			return false;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	
	/**
	 * 
	 * @param 		params input data
	 * @return		vector with error information
	 * @function	Backconverts the file into WinWord. 
	 *
	 */
	public static Vector backConvert(Hashtable params) {
		// Filled with a code string followed by a message string; "0" means success.
		Vector result = new Vector();

		// get output file
		String outputFile = (String) params.get("backfile");
		// get xliff file
		String xliffFile = (String) params.get("xliff");

		try {
			LogPrint.println("Win Word Backconversion running");
			SAXBuilder builder = null;
			Document doc = null;
			Element root = null;
			builder = new SAXBuilder();
			EMXProperties.getInstance().getEMXProperty("eaglememex.ini.dir");

			// set a catalogue
			builder.setEntityResolver(new Catalogue(ArayaCatalogue
					.getArayaDefaultCatalogue()));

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
			// 1. Root element
			if (!root.getName().equals("xliff")) {
				// Structural errors use codes 3650 (no xliff root or no header), 3640 (no file),
				// 3670 (no reference) and 3660 (no external-file or internal-file).
				result.add("3650");
				result
						.add("WinWord - no xliff element in xliff document");
				LogPrint
						.println("3650: WinWord - no xliff element in xliff document");
				return result;
			}
			Element file = root.getChild("file");
			if (file == null) {
				result.add("3640");
				result.add("WinWord - no file in xliff document");
				LogPrint.println("3640: WinWord - no file in xliff document");
				return result;
			}
			Element header = file.getChild("header");
			if (header == null) {
				result.add("3650");
				result.add("WinWord - no header in xliff document");
				LogPrint
						.println("3650: WinWord - no header in xliff document");
				return result;
			}
			// get the reference to the original document
			Element reference = header.getChild("reference");
			if (reference == null) {
				result.add("3670");
				result.add("WinWord - no reference in xliff document");
				LogPrint
						.println("3670: WinWord - no reference in xliff document");
				return result;
			}
			Element externalfile = reference.getChild("external-file");
			Element internalfile = reference.getChild("internal-file");
			if (externalfile == null && internalfile == null) {
				result.add("3660");
				result.add("WinWord - no reference in xliff document");
				LogPrint
						.println("3660: WinWord - no externalfile/internalfile in reference document");
				return result;
			}
			// The skeleton archive is rebuilt next to the XLIFF file, with ".copy.doc" added to
			// its name.
			String copyfile = xliffFile + ".copy.doc";
			// The external file is preferred while it still exists on disk; otherwise the embedded
			// internal-file text that run stored is written out instead.
			if (externalfile != null) {
				String extfilename = externalfile.getAttributeValue("href");
				File ext = new File(extfilename);
				if (ext.exists()) {
					// duplicate document
					FileTextReplacer.copyFile(extfilename, copyfile);
				} else {
					String newskeletonstring = internalfile.getText();
					LogPrint.println("Retrieved "
							+ newskeletonstring.length()
							+ " characters from internal file");
					String skeletonFile = copyfile;
					Converters.copyStringToFile(newskeletonstring, skeletonFile);
				}
			} else if (externalfile == null) {
				String newskeletonstring = internalfile.getText();
				LogPrint.println("Retrieved "
						+ newskeletonstring.length()
						+ " characters from internal file");
				String skeletonFile = copyfile;
				Converters.copyStringToFile(newskeletonstring, skeletonFile);
			}
			
			// check whether the document is a zip archive (backconversion
			// problem)
			if (!ZipArchive.isArchive(copyfile)) {
				result.add("3545");
				result.add("WinWord Back Conversion failed");
				LogPrint.println("3500: No zip archive "
						+ outputFile);
				return result;
			}
			LogPrint.println("Replacing in " + copyfile + ": word/document.xml with " + outputFile);
			// The word/document.xml entry of the copy is replaced with the content of outputFile.
			ZipArchive.replaceFile(copyfile, "word/document.xml", outputFile);
			
			// The source document.xml is deleted before the finished archive is copied to the same
			// path, and then the temporary copy is removed.
			File outfile = new File(outputFile);
			outfile.delete();
			// copy the file to the right location and delete temporary copy
			FileTextReplacer.copyFile(copyfile, outputFile);
			File oldfile = new File(copyfile);
			oldfile.delete();

			result.add("0");
			result.add("Backconversion successfull");
			return result;

		} catch (Exception ex) {
			// generate an error when running back conversion
			ex.printStackTrace();
			// Any exception in the steps above ends as code 3600.
			result.add("3600");
			result.add("WinWord Back Conversion failed");
			LogPrint
					.println("3600: WinWord Back Conversion failed for "
							+ outputFile);
			return result;
		}

	}

	/**
	 * Reads the conversion settings from params. Only "source" and "xliff" are used directly here;
	 * the whole table is handed on to Xml2Xliff.
	 */
	public static Vector run(Hashtable params) {
		Vector result = new Vector();
		try {
			LogPrint.println("WinWord Converter running");
			String inputFile = (String) params.get("source");
			String xliffFile = (String) params.get("xliff");
			String segFile = (String) params.get("segfile");
			String skeletonFile = (String) params.get("skeleton");
			String sourceLanguage = (String) params.get("srcLang");
			String catalogue = (String) params.get("catalogue");
			String iniDir = (String) params.get("iniDir");
			String elementSegmentation = (String) params.get("segByElement");
			String initSegmenter = (String) params.get("initSegmenter");
			String encoding = "UTF-8";
			String srcEncoding = encoding;

			// The original document is embedded in the XLIFF unless the property is "false" in any
			// letter case, in which case only its path is stored.
			boolean bwriteSkeltonToXLIFF = true;
			String writeSkeltonToXLIFF = EMXProperties.getInstance()
					.getEMXProperty("eaglememex.xml.writeSkeletonToXLIFF");
			if (writeSkeltonToXLIFF != null) {
				if (writeSkeltonToXLIFF.equalsIgnoreCase("false"))
					bwriteSkeltonToXLIFF = false;
			}

			boolean bUseExtensions = false;
			FormatDetector fmDetect = new FormatDetector(bUseExtensions);
			String format = fmDetect.detection(inputFile);

			// A wrong format records 3510 but does not return here; the error is returned by the
			// empty-result check further down.
			if (!format.equals("WinWord")) {
				result.add("3510");
				result.add("Not an WinWord document");
				LogPrint.println("3510: Not an WinWord document!");
			}

			// dis-assemble the ZIP file
			// get all inner parts from the archive
			ZipArchive.getArchiveFileNames(inputFile);
			File farchive = new File(inputFile);

			// extract document.xml from the archive
			String outfile = inputFile + "document.xml";

			ZipArchive.extractArchive(farchive, "word/document.xml", outfile);

			File out = new File(outfile);
			// The 3520 pair is added only when the file is missing and the format was also not
			// WinWord.
			if (!out.exists() && !format.equals("WinWord")) {
				result.add("3520");
				result
						.add("Conversion problem WinWord document / "
								+ outfile + " could not be created!");
				LogPrint
						.println("3520: Conversion problem WinWord document / "
								+ outfile + " coult not be created!");
			}

			// 3510/3520 are not overwritten
			if (!result.isEmpty()) {
				out.delete();
				return result;
			}
			// run the xml converter
			params.put("source", outfile);
			// From here the result is whatever Xml2Xliff returns, and later errors are appended
			// after it.
			result = new Xml2Xliff().run(params);
			out.delete();

			// fill xliff file
			SAXBuilder builder = null;
			Document doc = null;
			Element root = null;
			builder = new SAXBuilder();
			// This inner try reports failures while post-processing the XLIFF as 3530, apart from
			// the 3500 used for earlier failures.
			try {

				EMXProperties.getInstance().getEMXProperty("eaglememex.ini.dir");

				// set a catalogue
				builder.setEntityResolver(new Catalogue(ArayaCatalogue
						.getArayaDefaultCatalogue()));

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
				// 1. Root element
				if (!root.getName().equals("xliff")) {
					result.add("3550");
					result
							.add("WinWord - no xliff element in xliff document");
					LogPrint
							.println("3550: WinWord - no xliff element in xliff document");
					return result;
				}
				Element file = root.getChild("file");
				if (file == null) {
					result.add("3540");
					result.add("WinWord - no file in xliff document");
					LogPrint
							.println("3540: WinWord - no file in xliff document");
					return result;
				}
				Element header = file.getChild("header");
				if (header == null) {
					result.add("3550");
					result.add("WinWord Conversion failed");
					LogPrint
							.println("3550: WinWord - no header in xliff document");
					return result;
				}
				// add reference to the original WinWord document
				Element reference = new Element("reference", doc);
				header.addContent(reference);

				// add external file reference
				if (!bwriteSkeltonToXLIFF) {
					Element externalfile = new Element("external-file", doc);
					externalfile.setAttribute("href", inputFile);
					reference.addContent(externalfile);
				}

				// add internal file reference
				if (bwriteSkeltonToXLIFF) {
					Element internalfile = new Element("internal-file", doc);
					// read internal skeleton and integrate
					byte bc[] = (byte[]) null;
					// The whole input file is read into a string and stored as element text, with
					// its path in the form attribute; backConvert writes this text back to disk
					// with copyStringToFile.
					String officedocumentstring = Converters
							.copyFileToString(inputFile);

					internalfile.setText(officedocumentstring);
					internalfile.setAttribute("form", inputFile);
					reference.addContent(internalfile);
				}

				// add phase group information
				Element phasegroup = header.getChild("phase-group");
				if (phasegroup != null) {
					Element phase = new Element("phase", doc);
					phase.setAttribute("company-name", "Example Lingua Ltd");
					phase.setAttribute("date", new Date().toString());
					phase.setAttribute("phase-name", "3");
					phase.setAttribute("process-name", "WinWordAdaptation");
					phase.setAttribute("tool", "WinWordConverter");
					// append the phase
					phasegroup.addContent(phase);

				}
				XMLOutputter outputter = new XMLOutputter();
				outputter.preserveSpace(true);
				// The changed document overwrites the same XLIFF file that Xml2Xliff wrote.
				FileOutputStream outputnew = new FileOutputStream(xliffFile);
				outputter.output(doc, outputnew);
				outputnew.close();
				outputter = null;
			} catch (Exception ex) {
				ex.printStackTrace();
				result.add("3530");
				result.add("WinWord Adding WinWord Document failed");
				LogPrint.println("3530: WinWord Adding WinWord Document failed");
				return result;
			}
			LogPrint.println("0: WinWord Converter finished");
			return result;

		} catch (Exception ex) {
			ex.printStackTrace();
			// Any exception outside the inner block, including during Xml2Xliff, gives code 3500.
			result.add("3500");
			result.add("WinWord Conversion failed");
			LogPrint.println("3500: WinWord Conversion failed");
			return result;
		}
	}

	public static void main(String[] args) {
		// With no argument it prints a usage line and returns.
		if (args.length < 1) {
			System.out
					.println("Usage: com.fentanix.winword.winWordConverter <winword docx file>");
			return;
		}
		String xmlfile = args[0];
		String xlffile = args[0] + ".xlf";
		try {
			// make sure we have inputs
			if (args.length < 2) {
				System.out
						.println("Usage: xml-file- catalogue-file [validate=true/false]\n");
			}
			System.out.println(xmlfile + " successfully converted");
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println(xmlfile + "Not Successfully converted");
		}
	}

}
