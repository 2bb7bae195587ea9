package com.fentanix.tmx;

import java.util.UUID;

public class TmxConstants {

	/**
	 * Language codes are compared in one form: "_" becomes "-" and all letters are lower
	 * case ("DE_de" and "de-DE" give "de-de"); a "mm<n>mm" counter appended to a code stays as
	 * it is.
	 */
	public static String normaliseLanguageCode(String language) {
		// trim also drops blanks around the code, so " de_DE " gives "de-de" as well.
		return language.trim().replace('_', '-').toLowerCase();
	}

	/**
	 * @return the time in seconds since 1970
	 */
	public static int getTimerValue() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	/**
	 * @return an id unique to this call
	 */
	public static String generateUniqueID() {
		// A random (version 4) UUID: 36 characters with hyphens.
		return UUID.randomUUID().toString();
	}
}
