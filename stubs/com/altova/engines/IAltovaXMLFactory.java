package com.altova.engines;

/**
 * STAND-IN for outside code: the AltovaXML engine interface (com.altova.engines) cannot be had,
 * so this project ships its own with only the members xmlvalidate calls. See AltovaXMLFactory.
 */
public interface IAltovaXMLFactory {

	IXMLValidator getXMLValidatorInstance();

	void releaseInstance();
}
