/*
 * Captures System.out while filenamecompare.main compares a folder of .xml files with a folder of
 * .tmx files, then checks the whole printed text.
 */
package com.fentanix.xmlvalidate;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class filenamecompareTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * names are compared up to their first dot; only .xml and .tmx files count
	 */
	@Test
	public void xmlFilesWithoutTmxAreListed() throws Exception {
		File xml = folder.newFolder("xml");
		File tmx = folder.newFolder("tmx");
		// The xml folder counts a, b and c (d.txt is ignored), giving 3; the tmx folder counts a
		// and c, giving 2. c.v2.xml and c.de.tmx both compare as "c", so only b.xml is listed.
		new File(xml, "a.xml").createNewFile();
		new File(xml, "b.xml").createNewFile();
		new File(xml, "c.v2.xml").createNewFile();
		new File(xml, "d.txt").createNewFile();
		new File(tmx, "a.tmx").createNewFile();
		new File(tmx, "b.txt").createNewFile();
		new File(tmx, "c.de.tmx").createNewFile();

		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			filenamecompare.main(new String[] {xml.getPath(), tmx.getPath()});
		} finally {
			// Restored in finally, so a failing main does not leave later tests writing into the
			// buffer.
			System.setOut(console);
		}
		// Windows line ends are turned into "\n", so the expected text holds on every platform.
		assertEquals("XML / TMX File comparison\n# 1 3 files\n# 2 2 files\n1::b.xml\n",
				out.toString("UTF-8").replace("\r\n", "\n"));
	}
}
