/*
 * Checks the segmenter on XLIFF from the HTML and plain-text converters. The helper segment
 * converts a plain text in a fresh folder, segments it into a .seg.xlf file and reads that file
 * back. The helper units flattens each trans-unit into an "id: source" string, so a whole result
 * compares as one list string. The HTML test also detects the format of the segmented file,
 * converts it back and expects the original bytes.
 */
package com.fentanix.eaglememex.segmenter;

import static org.junit.Assert.assertEquals;

import com.fentanix.eaglememex.doc.XliffDocument;
import com.fentanix.eaglememex.doc.XliffDocumentImpl;
import com.fentanix.eaglememex.plaintext2xliff.Plaintext2Xliff;
import com.fentanix.eaglememex.sgml2xliff.Sgml2Xliff;
import com.fentanix.eaglememex.sgml2xliff.Xliff2Sgml;
import com.fentanix.eaglememex.util.FormatDetector;

import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.jdom.Element;
import org.jdom.Text;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SegmenterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Files.write with no options truncates an existing file of that name.
	 */
	private static File write(File dir, String name, String content) throws Exception {
		File file = new File(dir, name);
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return file;
	}

	/**
	 * "id: source" of every trans-unit, inline elements as &lt;name/&gt;, the white space marks
	 * left out
	 */
	private static List units(XliffDocument doc) {
		List units = new Vector();
		for (Iterator it = doc.getTransUnitElementList().iterator(); it.hasNext();) {
			Element unit = (Element) it.next();
			String source = unit.getAttributeValue("id") + ": ";
			for (Iterator c = unit.getChild("source").getContent().iterator(); c.hasNext();) {
				Object node = c.next();
				// Text is appended as it is; any other element but mrk appears as an empty tag
				// with its content dropped, so the bpt/ept pairs show as markers.
				if (node instanceof Text) {
					source += ((Text) node).getText();
				} else if (!((Element) node).getName().equals("mrk")) {
					source += "<" + ((Element) node).getName() + "/>";
				}
			}
			units.add(source);
		}
		return units;
	}

	/**
	 * the segments of a plain text, converted and segmented as Converters does for SEG
	 */
	private List segment(String text, String lang, boolean enableSegRule, int breakOnCrlf) throws Exception {
		// A new folder on each call lets one test segment several texts without their file names
		// colliding.
		File dir = folder.newFolder();
		File in = write(dir, "a.txt", text);
		File xlf = new File(dir, "a.txt.xlf");
		File seg = new File(dir, "a.txt.seg.xlf");
		// The converter returns its document object, which the segmenter takes directly; the
		// result list is then read from the file the segmenter wrote, not from that object.
		XliffDocument doc = Plaintext2Xliff.run(in.getPath(), xlf.getPath(), lang, "UTF-8", "", null, "CONV", true, "");
		Segmenter.run(doc, seg.getPath(), enableSegRule, breakOnCrlf);
		return units(new XliffDocumentImpl(seg));
	}

	@Test
	public void segmentedDocumentKeepsMarkupAndConvertsBack() throws Exception {
		String html = "<html><body><p>See <b>this</b>. Then <i>go on. Not here</i>! <img src=\"a.png\" alt=\"A pic\"></p>\n"
				+ "<p>\n  Last one.\n</p></body></html>\n";
		File in = write(folder.getRoot(), "a.html", html);
		File seg = new File(folder.getRoot(), "a.html.seg.xlf");
		File back = new File(folder.getRoot(), "a.de.html");

		XliffDocument doc = Sgml2Xliff.run(in.getPath(), "", "en", "UTF-8", "ini/init_html.xml", null, "CONV",
				"html", null, null, true, "");
		// units(doc) below reads this same object, so the test expects the segmenter to update the
		// document it is given.
		Segmenter.run(doc, seg.getPath(), true, 0);

		// the alt text comes first, as an attribute unit; a sentence ends after the closing tag,
		// none inside the italic pair
		assertEquals("[1: A pic, 2: See <bpt/>this<ept/>., 2_1: Then <bpt/>go on. Not here<ept/>!, 3: Last one.]",
				units(doc).toString());

		FormatDetector detector = new FormatDetector();
		detector.detection(seg.getPath());
		// 102 is the code this test expects for XLIFF last written by the segmenter.
		assertEquals(102, detector.getFormatCode());
		doc = detector.getXliffDocument();
		// No targets were added, so the back conversion must give the exact original HTML, line
		// breaks and indentation included.
		Xliff2Sgml.run(seg.getPath(), back.getPath(), "UTF-8", "", 100, "", null, "BACK", doc.getFirstTool(), doc, "de", "");
		assertEquals(html, new String(Files.readAllBytes(back.toPath()), "UTF-8"));
	}

	@Test
	public void abbreviationEndsNoSentence() throws Exception {
		assertEquals("[1: Mr. Smith met Dr. Who., 1_1: They talked, e.g. about time.]",
				segment("Mr. Smith met Dr. Who. They talked, e.g. about time.", "en-US", true, 0).toString());
		assertEquals("[1: Er kam z.B. um 10 Uhr., 1_1: Dann ging er.]",
				segment("Er kam z.B. um 10 Uhr. Dann ging er.", "de", true, 0).toString());
	}

	@Test
	public void breakOnCrlfEndsSegmentsAtThatManyLineBreaks() throws Exception {
		String text = "Line one\nline two\n\nLine three";
		// With 2, only the blank line ends a segment and the single break stays inside unit 1;
		// with 1, every break ends one; with 0, the whole text stays one unit.
		assertEquals("[1: Line one\nline two, 1_1: Line three]", segment(text, "en", false, 2).toString());
		assertEquals("[1: Line one, 1_1: line two, 1_2: Line three]", segment(text, "en", false, 1).toString());
		assertEquals("[1: " + text + "]", segment(text, "en", false, 0).toString());
	}
}
