package com.altova.engines;

/**
 * STAND-IN for outside code: the AltovaXML validator interface (com.altova.engines) cannot be
 * had, so this project ships its own with only the members xmlvalidate calls. See
 * AltovaXMLFactory.
 */
public interface IXMLValidator {

	void setInputXMLFileName(String fileName);

	/**
	 * @return true when the input file is well-formed and, if it declares a DTD, valid against it
	 */
	boolean isValid();

	/**
	 * @return the message of the last isValid that failed
	 */
	String getLastErrorMessage();
}
