/*
 * Checks the run method of the format detector on a plain text, an RTF file, converter XLIFF,
 * XLIFF whose phase names no tool, and a missing file. run returns a Vector whose element 0 is the
 * exit code as a string. getFormatType maps that code, parsed as an int, to a format name.
 */
package com.fentanix.eaglememex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fentanix.eaglememex.plaintext2xliff.Plaintext2Xliff;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FormatDetectorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File write(String name, String content) throws Exception {
		File file = folder.newFile(name);
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return file;
	}

	/**
	 * runs the detector as its main does and returns its result; element 0 is the exit code
	 */
	private Vector detect(FormatDetector detector, File file) {
		// The encoding is set before run, which takes the path as its only argument, as a command
		// line would give it.
		detector.setEncoding("UTF-8");
		return detector.run(new String[] {file.getPath()});
	}

	@Test
	public void exitCodeNamesTheFormat() throws Exception {
		File text = write("a.txt", "First paragraph.\n\nSecond paragraph.\n");
		File rtf = write("a.rtf", "{\\rtf1\\ansi{\\fonttbl{\\f0 Arial;}}\\pard Hello.\\par}");
		File xlf = new File(folder.getRoot(), "a.txt.xlf");
		// This XLIFF is written by the plain-text converter, so its last phase names a converter;
		// that is why 101 is expected below.
		Plaintext2Xliff.run(text.getPath(), xlf.getPath(), "en", "UTF-8", "", null, "CONV", true, "");

		FormatDetector detector = new FormatDetector(false);
		int code = Integer.parseInt((String) detect(detector, text).get(0));
		assertEquals("plaintext", detector.getFormatType(code));

		detector = new FormatDetector(false);
		code = Integer.parseInt((String) detect(detector, rtf).get(0));
		assertEquals("rtf", detector.getFormatType(code));

		// XLIFF gets the codes 100 to 103 by the tool that wrote it last: 101 for a converter
		Vector result = detect(new FormatDetector(false), xlf);
		assertEquals("101", result.get(0));
		// Element 4 of the result holds the format name.
		assertEquals("xliff", result.get(4));
	}

	/**
	 * an XLIFF file whose last phase names no tool is reported with its detected format
	 */
	@Test
	public void xliffWithoutLastToolIsDetected() throws Exception {
		// The only phase has a process name but no tool attribute.
		File xlf = write("b.xlf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xliff version=\"1.1\">"
				+ "<file original=\"b.txt\" source-language=\"en\" datatype=\"plaintext\"><header><phase-group>"
				+ "<phase phase-name=\"1\" process-name=\"review\"/></phase-group></header>"
				+ "<body><trans-unit id=\"1\"><source>Hello.</source></trans-unit></body></file></xliff>\n");
		Vector result = detect(new FormatDetector(false), xlf);
		assertEquals("100", result.get(0));
		// The test fixes no value here; it only needs elements 2 and 3 of the result to agree.
		assertEquals(result.get(3), result.get(2));
	}

	@Test
	public void missingFileGivesTheErrorCode() throws Exception {
		File missing = new File(folder.getRoot(), "missing.txt");
		Vector result = detect(new FormatDetector(false), missing);
		// The message in element 1 also serves as the failure text of the assertion, so a wrong
		// message is shown in full.
		assertEquals("0021110", result.get(0));
		assertTrue((String) result.get(1), ((String) result.get(1)).startsWith("Error 0021110 (Converter/Fatal)"));
	}
}
