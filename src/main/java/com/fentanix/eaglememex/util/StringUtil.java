package com.fentanix.eaglememex.util;

/**
 * String helpers of the converters and the TM.
 */
public class StringUtil {

	/**
	 * replaces every occurrence of find in str by repl (Attributes.replaceSubstring)
	 */
	public static String replaceSubstring(String str, String find, String repl) {
		return new Attributes().replaceSubstring(str, find, repl);
	}

	/**
	 * removes the control characters but tab, line feed and carriage return
	 */
	public static String removeControlChar(String str) {
		// Only code units below 0x20 are dropped; DEL (0x7F) and the C1 range pass the test and
		// are kept.
		StringBuffer buf = new StringBuffer(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r')
				buf.append(c);
		}
		return buf.toString();
	}

	/**
	 * @return true if the text holds nothing but white space
	 */
	public static boolean isUntranslatedText(String str) {
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			// U+00A0 needs its own test because Character.isWhitespace is false for the no-break
			// space. An empty string gives true.
			if (!Character.isWhitespace(c) && c != '\u00A0')
				return false;
		}
		return true;
	}

	/**
	 * each character as four hex digits
	 */
	public static StringBuffer toHexBuffer(String str) {
		StringBuffer buf = new StringBuffer(str.length() * 4);
		for (int i = 0; i < str.length(); i++) {
			// The hex digits come in lower case, one to four per char, and are padded to four,
			// e.g. 'A' gives "41" and then "0041".
			String hex = Integer.toHexString(str.charAt(i));
			for (int j = hex.length(); j < 4; j++)
				buf.append('0');
			buf.append(hex);
		}
		return buf;
	}

	/**
	 * the inverse of toHexBuffer
	 */
	public static StringBuffer hex2CharsBuffer(String hex) {
		StringBuffer buf = new StringBuffer(hex.length() / 4);
		hex = hex.trim();
		// A last group of fewer than four digits is dropped, e.g. "00410" gives "A". A non-hex
		// group throws NumberFormatException.
		for (int i = 0; i + 4 <= hex.length(); i += 4)
			buf.append((char)Integer.parseInt(hex.substring(i, i + 4), 16));
		return buf;
	}

	/**
	 * @return true if the text holds characters of the Unicode presentation forms
	 */
	public static boolean containsPresentationForm(String str) {
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			// These are Alphabetic and Arabic Presentation Forms-A and Arabic Presentation
			// Forms-B. The range stops before U+FEFF, the byte order mark.
			if ((c >= '\uFB00' && c <= '\uFDFF') || (c >= '\uFE70' && c <= '\uFEFE'))
				return true;
		}
		return false;
	}

	/**
	 * true if the token has a digit and otherwise only / . , - &gt; &lt; characters
	 */
	public static boolean isFormatNumber(String str) {
		boolean hasDigit = false;
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (Character.isDigit(c))
				hasDigit = true;
			else if ("/.,-><".indexOf(c) < 0)
				return false;
		}
		// A digit is required, so "" and "-/." give false while "1.2" and "10-12" give true.
		return hasDigit;
	}

	/**
	 * @return the characters of str that XML 1.0 does not allow, each logged
	 */
	public static String returnInvalidXMLChars(String str) {
		StringBuffer invalid = new StringBuffer();
		if (str == null)
			return "";
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if ((c < 0x20 && c != '\t' && c != '\n' && c != '\r') || c == '\uFFFE' || c == '\uFFFF') {
				invalid.append(c);
				LogPrint.println("Invalid XML character 0x" + Integer.toHexString(c) + " at " + i);
			}
		}
		return invalid.toString();
	}
}
