package com.fentanix.eaglememex.doc;

// ---------------------------------------------------------
/**
 * Holds properties of input file specific for each pair of file
 */
public class InputFileProperties {
	/**
	 * Set once by the constructor and only read afterwards. Any value may be null if the caller
	 * passed null, such as a missing attribute.
	 */
	private String fileName;
	private String encoding;
	private String language;


	// ---------------------------------------------------------
	/**
	 * Stores properties of input file specific for each pair of file.
	 * @param name File name
	 * @param enc Encoding of this file
	 * @param lan   File language
	 *  
	 */
	public InputFileProperties(String name, String enc, String lan) {
		fileName = name;
		encoding = enc;
		language = lan;
	}        


	public String getFileName () {
		return fileName;
	}

	public String getEncoding () {
		return encoding;
	}

	public String getLanguage () {
		return language;
	}
}
