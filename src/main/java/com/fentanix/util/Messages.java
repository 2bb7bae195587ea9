package com.fentanix.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of the dialogs, from the bundle com/fentanix/util/messages.properties.
 */
public class Messages {

	private static final String BUNDLE_NAME = "com.fentanix.util.messages";

	/**
	 * The bundle is loaded once, on the first use of the class; a missing bundle makes that first
	 * use fail.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	/**
	 * @return the text for the key, "!key!" when the bundle has none
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
