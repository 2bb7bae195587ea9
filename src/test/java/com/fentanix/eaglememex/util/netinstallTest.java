package com.fentanix.eaglememex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.fentanix.utilities.checkArayaLicense;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * netinstall writes its files into the ini directory of the properties; here that is a temporary
 * folder, never the ini/ of the working directory.
 */
public class netinstallTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String propfileBefore;
	private File props;

	@Before
	public void pointPropertiesAtTempFolder() throws Exception {
		propfileBefore = EMXProperties.getPropfileName();
		props = folder.newFile("test.properties");
		String inidir = folder.getRoot().getPath() + File.separator;
		// Backslashes are doubled because Properties.load reads "\" as an escape; a Windows path
		// would otherwise lose its separators.
		Files.write(props.toPath(), ("eaglememex.ini.dir=" + inidir.replace("\\", "\\\\") + "\n").getBytes("UTF-8"));
		EMXProperties.setPropfileName(props.getPath());
	}

	@After
	public void restoreProperties() {
		// With no file set before, the default file is used.
		EMXProperties.setPropfileName(propfileBefore == null ? EMXProperties.DEFAULT_PROPERTIES_FILE : propfileBefore);
	}

	@Test
	public void keyFileGrantsTheLicenceUntilChanged() throws Exception {
		// The arguments are the company name, the number of users and the application name, as the
		// checks below read them back.
		netinstall.main(new String[] {"Acme GmbH", "3", "Nimbus"});
		File keyfile = new File(folder.getRoot(), "keyfile");
		Installation install = new Installation();
		// The keyfile and the counter are written to the ini directory, which here is the
		// temporary folder.
		assertEquals(3, install.allowedUsers(keyfile.getPath()));
		assertEquals("Acme GmbH", install.retCompanyName(keyfile.getPath()));
		assertEquals("Nimbus", install.retApplication(keyfile.getPath()));
		// the counter started at 0 and counted this copy
		assertEquals(1, install.returnCounterValue(new File(folder.getRoot(), "counter").getPath()));

		// a licence count changed by hand no longer matches the key
		String text = new String(Files.readAllBytes(keyfile.toPath()), "UTF-8");
		Files.write(keyfile.toPath(), text.replace("users=3", "users=30").getBytes("UTF-8"));
		// A key that does not match the content allows 0 users.
		assertEquals(0, install.allowedUsers(keyfile.getPath()));
		assertFalse(checkArayaLicense.bCheckLicense("Nimbus", props.getPath()));
		// A failed check leaves the licence user empty.
		assertEquals("", checkArayaLicense.getLicenseUser());
	}
}
