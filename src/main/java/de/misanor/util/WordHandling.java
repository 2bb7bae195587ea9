/*
 * Splits text into words at whitespace or any of a fixed set of punctuation characters; the
 * splitting regex can be replaced through the setter.
 */
package de.misanor.util;

import java.util.regex.Pattern;

public class WordHandling {
	/**
	 * Pattern.quote makes every listed character literal inside the class; each character splits
	 * alone, so "a, b" yields "a", "", "b".
	 */
	private String defaultSplitString = "\\s|["
			+ Pattern.quote(".*()[]:;,'#+=?!$%&\"") + "]";


	/**
	 * @return the defaultSplitString
	 */
	public String getDefaultSplitString() {
		return defaultSplitString;
	}


	public String[] segmentToWordArray(String string){
		return string.split(defaultSplitString);
	}


	/**
	 * @param defaultSplitString the defaultSplitString to set
	 */
	public void setDefaultSplitString(String defaultSplitString) {
		this.defaultSplitString = defaultSplitString;
	}





}
