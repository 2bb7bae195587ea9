package com.altova.engines;

import java.io.File;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;

/**
 * STAND-IN for outside code: the AltovaXML engine (com.altova.engines) cannot be had. This class
 * and the interfaces IAltovaXMLFactory and IXMLValidator hold only the members xmlvalidate calls,
 * and validate for real through the JDK's SAX parser: a file is valid when it is well-formed and,
 * if it declares a DTD in a DOCTYPE, valid against that DTD. Files without a DOCTYPE are checked
 * for well-formedness only.
 */
public class AltovaXMLFactory implements IAltovaXMLFactory {

	public static IAltovaXMLFactory getInstance() {
		return new AltovaXMLFactory();
	}

	public IXMLValidator getXMLValidatorInstance() {
		return new Validator();
	}

	public void releaseInstance() {
	}

	private static class Validator implements IXMLValidator {

		private String fileName = null;
		private String lastError = "";

		public void setInputXMLFileName(String name) {
			fileName = name;
		}

		public boolean isValid() {
			final StringBuffer errors = new StringBuffer();
			DefaultHandler2 handler = new DefaultHandler2() {
				private boolean bDtd = false;

				public void startDTD(String name, String publicId, String systemId) {
					bDtd = true;
				}

				public void error(SAXParseException e) {
					// without a DOCTYPE there is no grammar to be valid against
					if (bDtd)
						errors.append(message(e));
				}

				public void fatalError(SAXParseException e) throws SAXParseException {
					throw e;
				}
			};
			try {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setNamespaceAware(true);
				factory.setValidating(true);
				SAXParser parser = factory.newSAXParser();
				parser.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
				parser.parse(new File(fileName), handler);
			} catch (SAXParseException e) {
				errors.append(message(e));
			} catch (Exception e) {
				errors.append(e.toString()).append("\n");
			}
			lastError = errors.toString().trim();
			return lastError.equals("");
		}

		public String getLastErrorMessage() {
			return lastError;
		}

		private static String message(SAXParseException e) {
			return "line " + e.getLineNumber() + ", column " + e.getColumnNumber() + ": " + e.getMessage() + "\n";
		}
	}
}
