/*
 * Converts a small HTML page to XLIFF with Sgml2Xliff, segments it with Segmenter, and checks that
 * SegmentProcess.processForAlignment gives the same Segment list from the converted file and from
 * the segmented one. describe() renders each Segment as boundary level, boundary tag name and
 * text, so a list compares as one string. The sentence with inline bold is then checked word by
 * word.
 */
package com.fentanix.eaglememex.segmenter;

import static org.junit.Assert.assertEquals;

import com.fentanix.alignment.Segment;
import com.fentanix.eaglememex.doc.XliffDocument;
import com.fentanix.eaglememex.doc.XliffDocumentImpl;
import com.fentanix.eaglememex.sgml2xliff.Sgml2Xliff;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SegmentProcessTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * "level tag: text" of every segment
	 */
	private static List describe(Segment[] segments) {
		List list = new Vector();
		for (int i = 0; i < segments.length; i++) {
			list.add(segments[i].getHardBoundaryLevel() + " " + segments[i].getHardboundaryTagName() + ": "
					+ segments[i].getSegmentString());
		}
		return list;
	}

	@Test
	public void alignerGetsBoundariesAndSentences() throws Exception {
		File in = folder.newFile("a.html");
		Files.write(in.toPath(), "<html><body><h1>Prices</h1>\n<p>It costs <b>12</b> euros. Really.</p></body></html>".getBytes("UTF-8"));
		File xlf = new File(folder.getRoot(), "a.html.xlf");
		File seg = new File(folder.getRoot(), "a.html.seg.xlf");
		XliffDocument doc = Sgml2Xliff.run(in.getPath(), xlf.getPath(), "en", "UTF-8", "ini/init_html.xml", null,
				"CONV", "html", null, null, true, "");
		Segmenter.run(doc, seg.getPath(), true, 0);

		// as Converters.callAlign reads the converted file, and as TmxAlign reads a segmented one
		SegmentProcess process = new SegmentProcess(new XliffDocumentImpl(xlf), "ini/init_segmenter.xml", true, -1);
		Segment[] segments = process.processForAlignment();
		// Five segments: the heading text, two entries that carry only the h1 and p boundaries at
		// levels -1 and 1, then the paragraph's two sentences.
		String expected = "[0 null: Prices, -1 h1: , 1 p: , 0 null: It costs 12 euros., 0 null: Really.]";
		assertEquals(expected, describe(segments).toString());
		// The same process is reused on the segmented file; the list must not depend on which of
		// the two files it reads.
		process.setXliffDocument(new XliffDocumentImpl(seg));
		assertEquals(expected, describe(process.processForAlignment()).toString());

		Segment sentence = segments[3];
		assertEquals("2", sentence.getId());
		// 12 is kept out of the words and listed as a number, and the period is the only non-word;
		// the bold tags are in none of the three lists.
		assertEquals("[It, costs, euros]", sentence.getWords().toString());
		assertEquals("[12]", sentence.getNumbers().toString());
		assertEquals("[.]", sentence.getNonWords().toString());
		// the inline markup in the TMX form the translation memory reads back
		assertEquals("It costs <ph>&lt;bpt type=\"bold\" id=\"1_1\">&lt;b&gt;&lt;/bpt&gt;</ph>12"
				+ "<ph>&lt;ept id=\"1_1\">&lt;/b&gt;&lt;/ebpt&gt;</ph> euros.", sentence.getFormattedSegmentString());
	}
}
