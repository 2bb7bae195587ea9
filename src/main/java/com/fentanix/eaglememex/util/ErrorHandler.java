package com.fentanix.eaglememex.util;

import com.fentanix.eaglememex.doc.ErrorDocument;
import com.fentanix.eaglememex.doc.ErrorDocumentImpl;

import java.io.File;
import java.util.Vector;

/**
 * Builds the result vectors of the converters, the segmenter, the TM and PT:
 * element 0 is the numeric code as string ("0" for success), element 1 the message.
 * Exception codes get the application id in front ("002" + "1110" = "0021110") and
 * their text from the error message file ini/errormessages.xml.
 */
public class ErrorHandler {

	public static final String ERROR_FILE = "errormessages.xml";

	/**
	 * Shared by all handlers and loaded once. If loading fails it stays null and is tried again on
	 * the next call.
	 */
	private static ErrorDocument errorDoc = null;

	private String appId;

	/**
	 * @param appId "001" TM, "002" Converter, "003" Segmenter, "004" PT
	 */
	public ErrorHandler(String appId) {
		this.appId = appId == null ? "" : appId;
	}

	private static synchronized ErrorDocument getErrorDocument() {
		if (errorDoc == null) {
			File file = Tools.getFileEnv(ERROR_FILE, "eaglememex.ini.dir");
			if (file != null) {
				try {
					errorDoc = new ErrorDocumentImpl(file);
				} catch (EMXException e) {
					LogPrint.println("Error message file not loaded: " + e.getMessage());
				}
			}
		}
		return errorDoc;
	}

	public Vector vecError(String code, String msg) {
		Vector vec = new Vector();
		vec.add(code);
		vec.add(msg);
		return vec;
	}

	public Vector vecExceptionError(EMXException ex) {
		// "9999" when the exception carries no code.
		String code = ex.getKey() == null ? "9999" : ex.getKey();
		String id = appId + code;
		String msg = null;
		ErrorDocument doc = getErrorDocument();
		if (doc != null)
			msg = doc.getErrorMessageforCode(id, ex.getParams());
		// The stored message is used only if all its placeholders were filled. Otherwise the code
		// and the exception text are shown.
		if (msg == null || msg.indexOf("__MESSAGES__") >= 0)
			msg = "Error " + id + ": " + ex.getMessage();
		return vecError(id, msg);
	}

	public Vector vecSuccess() {
		return retSuccess();
	}

	public Vector vecUsageError() {
		// The usage code carries no application id.
		return vecError("999", "Wrong or missing arguments");
	}

	public static Vector retSuccess() {
		Vector vec = new Vector();
		vec.add("0");
		vec.add("OK");
		return vec;
	}

	public static Vector retWarning(String msg) {
		Vector vec = new Vector();
		vec.add("1");
		vec.add(msg);
		return vec;
	}
}
