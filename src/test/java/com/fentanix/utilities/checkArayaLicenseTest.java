package com.fentanix.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * No key file ships: the check from the installation folder grants no licence.
 */
public class checkArayaLicenseTest {

	@Test
	public void noKeyFileNoLicence() {
		// With no key file, the check fails and leaves the user empty and the licence flag 0.
		assertFalse(checkArayaLicense.bCheckLicenseGetData("com.fentanix.editor.Editor"));
		assertEquals("", checkArayaLicense.getLicenseUser());
		assertEquals(0, checkArayaLicense.getILicensed());
	}
}
