package com.fentanix.eaglememex.doc;

import com.fentanix.eaglememex.util.EMXException;
import com.fentanix.eaglememex.xml.EMXJDOMDocumentImpl;

import java.io.File;

import org.jdom.Element;

// ---------------------------------------------------------
/**
 * Stores parameters of TMXConverter application
 */
public class ParaDocumentImpl extends EMXJDOMDocumentImpl 
	implements ParaDocument {

	// ---------------------------------------------------------
	private String initFileName;
	private String logFileName;
	private String tmxFileName;
	private String outputFileName;
	private InputFileProperties inputFileProps;
	/**
	 * Percentage, default 100. The range is not checked, so 150 or -5 are kept as parsed.
	 */
	private int matchQuality;

	// ---------------------------------------------------------
	/**
	 * Constructor. At this moment only XML is supported, so
	 * we do not need to pass the file type to the constructor.
	 * @param file
	 * @throws EMXException
	 */
	public ParaDocumentImpl(File file) throws EMXException {
		// read the XML file. 
		super(file);
		
		// set default values
		initFileName = null;
		logFileName = null;
		outputFileName = null;
		tmxFileName = null;
		inputFileProps = null;
		// Defaults must be set before readValue, which overwrites only the values whose elements
		// are present.
		matchQuality = 100;
		
		// read all values from xml file to this class variables
		readValue();
	}        

	// ---------------------------------------------------------
	private void readValue() {
		// Get header element  
		Element headerElem = root.getChild("header");
		  
		// Get file specifications
		Element ini_fileElem = headerElem.getChild("ini-file");
		// The header element is required. Each child inside it is optional.
		Element log_fileElem = headerElem.getChild("log-file");
		Element output_fileElem = headerElem.getChild("output-file");

		Element tmx_fileElem = headerElem.getChild("tmx-file");
		Element match_qualityElem = headerElem.getChild("match-quality");

		// An absent element and empty text both end up as null, so callers test for null only.
		if (ini_fileElem != null) {
			// Set file name from ini-file element
			initFileName = ini_fileElem.getText();
			if (initFileName.equals("")) initFileName = null;
		}
		
		if (log_fileElem != null) {
			// Set file name from log-file element
			logFileName = log_fileElem.getText();
			if (logFileName.equals("")) logFileName = null;
		}
		
		if (output_fileElem != null) {
			// Set file name from output-file element
			outputFileName = output_fileElem.getText();
			if (outputFileName.equals("")) outputFileName = null;
		}

		if (tmx_fileElem != null) {
			// Set file name from tmx-file element
			tmxFileName = tmx_fileElem.getText();
			if (tmxFileName.equals("")) tmxFileName = null;
		}
		
		if (match_qualityElem != null) {
			String strMatch = match_qualityElem.getText();
			try {
				// parseInt does not trim, so text with surrounding whitespace falls back to 100
				// like any other invalid value.
				matchQuality = Integer.parseInt(strMatch);
			} catch (NumberFormatException ex) {
				// simply use 100%, if the entered value is not valid
				matchQuality = 100;
			}
		}

		  
		// Get input file element
		Element input_filesElem = root.getChild("input-files");

		// input-files is required. Only its first file element is read, and without one
		// inputFileProps stays null.
		Element fileElem = input_filesElem.getChild("file");
		if (fileElem != null) {
			String fileName = fileElem.getText();
			String enc = fileElem.getAttributeValue("encoding");
			String lan = fileElem.getAttributeValue("language");
			// Store the input file properties
			inputFileProps = new InputFileProperties(fileName, enc, lan);
		}
		
	} 
		
	// ---------------------------------------------------------
	public String getInitFileName() {
		return initFileName;
	}

	public String getLogFileName() {
		return logFileName;
	}

	public String getTmxFileName() {
		return tmxFileName;
	}

	public String getOutputFileName() {
		return outputFileName;
	}

	public InputFileProperties getInputFileProps() {
		return inputFileProps;
	}

	public int getMatchQuality() {
		return matchQuality;
	}
	  	   
}
