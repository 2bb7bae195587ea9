/*
 * Tests Convert2Xliff.run with the HTML init file. An XML document becomes segmented XLIFF with
 * status "0", and a plain-text file yields "998". The output is read back through FormatDetector,
 * which must run detection before its format code and XliffDocument are read.
 */
package com.fentanix.converters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.fentanix.eaglememex.doc.XliffDocument;
import com.fentanix.eaglememex.util.FormatDetector;

import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.jdom.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Convert2XliffTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File write(String name, String content) throws Exception {
		File file = folder.newFile(name);
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return file;
	}

	@Test
	public void xmlFileBecomesSegmentedXliff() throws Exception {
		File in = write("a.xml", "<?xml version=\"1.0\"?>\n<doc>\n<h1>Title</h1>\n<p>\n  One sentence. Another one.\n</p>\n</doc>\n");
		File out = new File(folder.getRoot(), "a.xlf");

		Vector result = Convert2Xliff.run(new String[] {in.getPath(), out.getPath(), "UTF-8", "en", "ini/init_html.xml"});
		assertEquals("0", result.get(0));
		// The converter must not leave its temporary file beside the output.
		assertFalse(new File(out.getPath() + ".tmp").exists());

		FormatDetector detector = new FormatDetector();
		detector.detection(out.getPath());
		assertEquals(102, detector.getFormatCode());
		// segments by element: one trans-unit a paragraph, its white space in mrk elements
		XliffDocument doc = detector.getXliffDocument();
		List sources = new Vector();
		for (Iterator it = doc.getTransUnitElementList().iterator(); it.hasNext();) {
			Element source = ((Element) it.next()).getChild("source");
			// getTextTrim reads only the element's own text nodes, so mrk content is left out.
			// "One sentence. Another one./2" means both sentences stay in one trans-unit, whose
			// source has two mrk children.
			sources.add(source.getTextTrim() + "/" + source.getChildren("mrk").size());
		}
		assertEquals("[Title/0, One sentence. Another one./2]", sources.toString());
	}

	@Test
	public void otherFormatGetsCode998() throws Exception {
		File in = write("a.txt", "Plain text.\n");
		// Plain text is not handled by this converter, so it returns 998 instead of 0.
		Vector result = Convert2Xliff.run(new String[] {in.getPath(), in.getPath() + ".xlf", "UTF-8", "en", "ini/init_html.xml"});
		assertEquals("998", result.get(0));
	}
}
