package com.fentanix.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MessagesTest {

	@Test
	public void keysWithDotAndAmpersandHaveTextsAndMissingKeysAPlaceholder() {
		assertEquals("Please select a file first.", Messages.getString("Please_select_a_file_first."));
		assertEquals("Cl&ose", Messages.getString("Cl&ose"));
		assertEquals("!No_such_key!", Messages.getString("No_such_key"));
	}
}
