package com.fentanix.eaglememex.util;

/**
 * Checked exception of the converters, the segmenter and the TM. It carries the error code
 * (without the application id, e.g. "1110") and the parameter pair ({"__FILE__", value})
 * that ErrorDocumentImpl fills into the message text.
 */
public class EMXException extends Exception {

	private String code;
	private String[] params;

	public EMXException(String code, String[] params) {
		super(code);
		this.code = code;
		this.params = params;
	}

	public EMXException(String code, String[] params, Throwable cause) {
		super(code, cause);
		this.code = code;
		this.params = params;
	}

	public EMXException(String code, Throwable cause) {
		// No parameters, so getMessage shows only the code and the cause.
		this(code, new String[] {}, cause);
	}

	/**
	 * @return the code as string, e.g. "1110"
	 */
	public String getKey() {
		return code;
	}

	/**
	 * @return the code as number, -1 when there is none
	 */
	public int getErrorCode() {
		// A null or non-numeric code gives -1.
		try {
			return Integer.parseInt(code);
		} catch (Exception e) {
			return -1;
		}
	}

	public String[] getParams() {
		return params == null ? new String[] {} : params;
	}

	public String getMessage() {
		String msg = code;
		String[] p = getParams();
		// Starts at 1 to leave out the placeholder name: code "1110" with {"__FILE__", "a.ini"}
		// gives "1110 a.ini".
		for (int i = 1; i < p.length; i++)
			msg += " " + p[i];
		if (getCause() != null)
			msg += " (" + getCause() + ")";
		return msg;
	}
}
