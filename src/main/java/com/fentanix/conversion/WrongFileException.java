package com.fentanix.conversion;

import com.fentanix.util.Messages;

/**
 * getMessage() and getLocalizedMessage() always return the localized "Wrong_File_Type" text. A
 * message passed to the constructor is not returned by either method.
 */
public class WrongFileException extends java.lang.Exception {
	static final long serialVersionUID = -33875453233234L;
	
	/**
	 * Constructs a WrongFileException instance
	 */
	public WrongFileException() {
	}

	/**
	 * Returns a detailed string description of this object.
	 *
	 * @return a string including LocalizedMessage
	 */
	public String getLocalizedMessage() {
		return Messages.getString("Wrong_File_Type");
	}

	/**
	 * Returns a detailed string description of this object.
	 *
	 * @return a string including Message
	 */
	public String getMessage() {
	 	return Messages.getString("Wrong_File_Type");
	}

	/**
	 * Constructs a WrongFileException with a message
	 *
	 * @param message java.lang.String
	 */
	public WrongFileException(String message) {
	    	super (message);
	}
}
