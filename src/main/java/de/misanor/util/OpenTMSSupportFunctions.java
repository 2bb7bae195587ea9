package de.misanor.util;

public class OpenTMSSupportFunctions {

	/**
	 * @return the directory the program was started in, without a trailing separator
	 */
	public static String getCurrentDirectory() {
		// This is the JVM's working directory at start, unless user.dir has been set since.
		return System.getProperty("user.dir");
	}
}
