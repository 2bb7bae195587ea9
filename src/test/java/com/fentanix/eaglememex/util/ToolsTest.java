/*
 * Checks two helpers of Tools: main writing a batch file that names the running Java, and
 * checkSrcCodepage testing whether the bytes of a file fit an encoding.
 */
package com.fentanix.eaglememex.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ToolsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void batchFileNamesJavaHome() throws Exception {
		File bat = new File(folder.getRoot(), "javahome.bat");
		Tools.main(new String[] {bat.getPath()});
		String text = new String(Files.readAllBytes(bat.toPath()), "UTF-8");
		assertTrue(text, text.startsWith("SET JAVA_JVM="));
		// The file must end right after the java.home of the running JVM, with no line break after
		// it.
		assertTrue(text, text.endsWith("SET JAVA_HOME=" + System.getProperty("java.home")));
	}

	/**
	 * Latin-1 text does not fit UTF-8; UTF-16 text fits UTF-16
	 */
	@Test
	public void latin1TextIsNotUtf8() throws Exception {
		File latin1 = new File(folder.getRoot(), "latin1.txt");
		// In ISO-8859-1 the é is the single byte 0xE9, which is no valid UTF-8 sequence when
		// followed by a space.
		Files.write(latin1.toPath(), "The caf\u00e9 is open.\n".getBytes("ISO-8859-1"));
		assertFalse(Tools.checkSrcCodepage(latin1.getPath(), "UTF-8"));
		File utf16 = new File(folder.getRoot(), "utf16.txt");
		// getBytes("UTF-16") writes a byte order mark before the text.
		Files.write(utf16.toPath(), "The caf\u00e9 is open.\n".getBytes("UTF-16"));
		assertTrue(Tools.checkSrcCodepage(utf16.getPath(), "UTF-16"));
	}
}
