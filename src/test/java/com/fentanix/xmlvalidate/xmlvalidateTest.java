/*
 * Captures System.out while xmlvalidate.main checks two folders passed as one argument joined by
 * ";", then asserts on the summary part of the output.
 */
package com.fentanix.xmlvalidate;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class xmlvalidateTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	/**
	 * a file against its DTD, a file that is not well-formed, and a file without DTD in two
	 * folders
	 */
	@Test
	public void invalidFilesAreListed() throws Exception {
		File d1 = folder.newFolder("d1");
		File d2 = folder.newFolder("d2");
		write(new File(d1, "doc.dtd"), "<!ELEMENT doc (title, para+)>\n<!ELEMENT title (#PCDATA)>\n<!ELEMENT para (#PCDATA)>\n");
		write(new File(d1, "good.xml"), "<?xml version=\"1.0\"?>\n<!DOCTYPE doc SYSTEM \"doc.dtd\">\n<doc><title>T</title><para>P</para></doc>\n");
		write(new File(d1, "invalid.xml"), "<?xml version=\"1.0\"?>\n<!DOCTYPE doc SYSTEM \"doc.dtd\">\n<doc><para>P</para></doc>\n");
		write(new File(d2, "broken.xml"), "<?xml version=\"1.0\"?>\n<a><b></a>\n");
		// Without a DOCTYPE only well-formedness is checked, so this file passes.
		write(new File(d2, "plain.xml"), "<?xml version=\"1.0\"?>\n<a><b/></a>\n");

		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			xmlvalidate.main(new String[] {d1.getPath() + ";" + d2.getPath()});
		} finally {
			System.setOut(console);
		}
		String text = out.toString("UTF-8");
		// If the summary heading is missing, indexOf returns -1 and substring throws, which fails
		// the test.
		String summary = text.substring(text.indexOf("Summary of invalid files: "));
		assertTrue(text, summary.startsWith("Summary of invalid files: 2"));
		assertTrue(text, summary.contains("invalid.xml >>> line 3"));
		assertTrue(text, summary.contains("broken.xml >>> line 2"));
		// good.xml is valid against its DTD and plain.xml is well-formed, so only two files count
		// as invalid.
		assertTrue(text, !summary.contains("good.xml") && !summary.contains("plain.xml"));
	}
}
