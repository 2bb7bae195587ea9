/*
 * Runs a round trip on a small doctrans document. Sgml2Xliff converts it to XLIFF using the
 * format, init file name and encoding that FormatDetector found. The test then inserts German
 * targets by text replacement, and Convert2Doctrans.run rebuilds the document from the XLIFF. The
 * output must equal the input except for the translated words.
 */
package com.fentanix.converters;

import static org.junit.Assert.assertEquals;

import com.fentanix.eaglememex.sgml2xliff.Sgml2Xliff;
import com.fentanix.eaglememex.util.FormatDetector;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Convert2DoctransTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * a doctrans document converted to XLIFF, given German targets, comes back translated
	 */
	@Test
	public void xliffBackToDoctrans() throws Exception {
		File doc = folder.newFile("doc.sgm");
		Files.write(doc.toPath(), "<?xml version=\"1.0\"?>\n<doctrans>\n<title>Hello world</title>\n<p>First paragraph.</p>\n</doctrans>\n".getBytes("UTF-8"));
		File xlf = new File(folder.getRoot(), "doc.sgm.xlf");
		FormatDetector detector = new FormatDetector();
		String format = detector.detection(doc.getPath());
		assertEquals("doctrans", format);
		Sgml2Xliff.run(doc.getPath(), xlf.getPath(), "en", "UTF-8", "", null, "CONV", format,
				detector.getInitFileName(), detector.getEncoding(), true, "");

		// every source gets a target with the words translated and the markup kept
		String text = new String(Files.readAllBytes(xlf.toPath()), "UTF-8");
		// Group 1 is the whole source element and group 2 is its content. The reluctant match
		// keeps each source separate, and a source spanning lines would not match.
		Matcher m = Pattern.compile("(<source[^>]*>(.*?)</source>)").matcher(text);
		StringBuffer translated = new StringBuffer();
		while (m.find()) {
			String target = m.group(2).replace("Hello world", "Hallo Welt").replace("First paragraph.", "Erster Absatz.");
			// appendReplacement copies the text between matches. quoteReplacement stops a $ or \
			// in the content from being read as a group reference.
			m.appendReplacement(translated, Matcher.quoteReplacement(m.group(1) + "<target xml:lang=\"de\">" + target + "</target>"));
		}
		// Without appendTail, everything after the last source would be lost from the file.
		m.appendTail(translated);
		Files.write(xlf.toPath(), translated.toString().getBytes("UTF-8"));

		File back = new File(folder.getRoot(), "doc.de.sgm");
		// The arguments are the XLIFF path, the output path, the encoding and the target language;
		// "0" in the result means success.
		Vector result = Convert2Doctrans.run(new String[] {xlf.getPath(), back.getPath(), "UTF-8", "de"});
		assertEquals("0", result.get(0));
		// The XML declaration and line breaks must come back unchanged from the skeleton.
		assertEquals("<?xml version=\"1.0\"?>\n<doctrans>\n<title>Hallo Welt</title>\n<p>Erster Absatz.</p>\n</doctrans>\n",
				new String(Files.readAllBytes(back.toPath()), "UTF-8"));
	}
}
