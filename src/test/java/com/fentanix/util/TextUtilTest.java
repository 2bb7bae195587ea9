package com.fentanix.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextUtilTest {

	@Test
	public void languageCodeRoundTripsThroughItsNameAndUnknownCodesHaveNoName() {
		assertEquals("de", TextUtil.getLanguageCode(TextUtil.getLanguageName("de")));
		assertEquals("de-AT", TextUtil.getLanguageCode(TextUtil.getLanguageName("de-AT")));
		// TMX codes in another case are not recognised, so the checker offers to recode them
		assertEquals("", TextUtil.getLanguageName("DE"));
	}
}
