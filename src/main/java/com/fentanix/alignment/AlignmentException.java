package com.fentanix.alignment;

/**
 * Thrown when an alignment cannot be carried out.
 */
public class AlignmentException extends Exception {

	/**
	 * The message is all this exception carries; no cause is attached.
	 */
	public AlignmentException(String message) {
		super(message);
	}
}
