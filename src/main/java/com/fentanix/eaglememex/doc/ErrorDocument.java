/*
 * Declares the lookup that turns an error id and parameters into a message.
 */
package com.fentanix.eaglememex.doc;

//============================================================
public interface ErrorDocument {
	/**
	 * ErrorDocumentImpl replaces params[0] with params[1] and appends params[2].
	 */
	String getErrorMessageforCode(String idErrorMessage, String[] params);
}
