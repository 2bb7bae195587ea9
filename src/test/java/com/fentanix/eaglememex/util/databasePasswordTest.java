package com.fentanix.eaglememex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class databasePasswordTest {

	@Test
	public void encodedPasswordDecodesBack() {
		// The non-ASCII letter and the "!" must survive the encoding as well.
		String encoded = databasePassword.encodeString("geh\u00e9im!");
		// The encoded form must not show the plain text.
		assertFalse(encoded.contains("geh"));
		assertEquals("geh\u00e9im!", databasePassword.decodeString(encoded));
	}

	/**
	 * text that is no cipher text falls back: the old byte format, or the text as it is
	 */
	@Test
	public void plainTextFallsBack() {
		// The old byte format must still decode.
		assertEquals("hi", databasePassword.decodeString("|104|105"));
		// Text that is neither format comes back unchanged.
		assertEquals("secret", databasePassword.decodeString("secret"));
	}
}
