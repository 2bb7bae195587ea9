/*
 * Checks that TmxAlign.tmxalign pairs the sentences of two documents into TMX units. segments()
 * writes one language's paragraphs as a one-unit XLIFF file, loads it and turns it into Segment
 * objects with SegmentProcess.processForAlignment. Each test makes one such array per language,
 * has tmxalign write the TMX into the temporary folder, and parses the file with JDOM. unit()
 * flattens a tu into "lang: seg" pieces, so a whole unit compares as one string.
 */
package com.fentanix.align;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fentanix.alignment.Segment;
import com.fentanix.eaglememex.doc.XliffDocumentImpl;
import com.fentanix.eaglememex.segmenter.SegmentProcess;
import com.fentanix.eaglememex.util.EMXProperties;

public class TmxAlignTest {

	/**
	 * Each test gets a fresh folder; newFile throws if the name already exists, so segments can be
	 * called only once per language in a test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes the paragraphs as the XML converter writes a document (all of it in the source of
	 * one trans-unit, each paragraph after an x), reads it back and makes the segments as
	 * Converters.callAlign does.
	 */
	private Segment[] segments(String lang, String[] paragraphs) throws Exception {
		StringBuffer source = new StringBuffer();
		for (int i = 0; i < paragraphs.length; i++) {
			// Each paragraph is preceded by an empty x element, with ids counting up from 1, so
			// three paragraphs take ids 1, 2 and 3.
			source.append("<x id=\"").append(i + 1).append("\"/>").append(paragraphs[i]);
		}
		String xliff = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xliff version=\"1.1\"><file source-language=\""
				+ lang + "\" datatype=\"xml\" original=\"" + lang + ".xml\"><header><phase-group>"
				+ "<phase phase-name=\"1\" process-name=\"pre-process\" tool=\"XML2XLIFF\"/></phase-group></header>"
				+ "<body><trans-unit id=\"1\"><source xml:lang=\"" + lang + "\">" + source
				+ "</source></trans-unit></body></file></xliff>\n";
		File file = folder.newFile(lang + ".xml.xlf");
		Files.write(file.toPath(), xliff.getBytes("UTF-8"));
		XliffDocumentImpl doc = new XliffDocumentImpl();
		doc.load(file);
		// The segmentation rules come from the program's properties under init.segmenter.default,
		// so the test segments as the installed settings do.
		String iniFile = EMXProperties.getInstance().getEMXProperty("init.segmenter.default");
		return new SegmentProcess(doc, iniFile, true, -1).processForAlignment();
	}

	@Test
	public void tmxUnitsPairTheRightSentences() throws Exception {
		Segment[] en = segments("en", new String[] { "The weather was fine on Monday morning.",
				"We walked to the old harbour. The boats were already gone.",
				"In the evening we ate fish by the water." });
		Segment[] de = segments("de", new String[] { "Am Montagmorgen war das Wetter schön.",
				"Wir gingen zum alten Hafen, doch die Boote waren schon fort.", "Am Abend aßen wir Fisch am Wasser." });
		File tmx = new File(folder.getRoot(), "out.tmx");

		// as Converters.callAlign calls it: no logger, no preference and translation map files
		boolean done = new TmxAlign().tmxalign(en, de, "en.xml", "de.xml", tmx.getPath(), "en", "de", null, "TMX",
				"test", "", "");

		assertTrue(done);
		Document doc = new SAXBuilder().build(tmx);
		// JDOM 1 returns raw lists, so each tu is cast before unit() reads it.
		List units = doc.getRootElement().getChild("body").getChildren("tu");
		assertEquals(3, units.size());
		assertEquals("en: The weather was fine on Monday morning. / de: Am Montagmorgen war das Wetter schön.",
				unit((Element) units.get(0)));
		// The second English paragraph has two sentences and the German one has only one, so both
		// English sentences land in one unit ahead of the German tuv: three units for four English
		// sentences.
		assertEquals("en: We walked to the old harbour. / en: The boats were already gone. / "
				+ "de: Wir gingen zum alten Hafen, doch die Boote waren schon fort.", unit((Element) units.get(1)));
		assertEquals("en: In the evening we ate fish by the water. / de: Am Abend aßen wir Fisch am Wasser.",
				unit((Element) units.get(2)));
	}

	/**
	 * A g inside a g is kept whole in the TMX, which stays well-formed.
	 */
	@Test
	public void nestedInlineElementsStayWellFormed() throws Exception {
		String markup = "Press <g id=\"1\">the <g id=\"2\">red</g> button</g> now.";
		Segment[] en = segments("en", new String[] { markup });
		Segment[] de = segments("de", new String[] { "Drücken Sie die rote Taste." });
		File tmx = new File(folder.getRoot(), "out.tmx");

		assertTrue(new TmxAlign().tmxalign(en, de, "en.xml", "de.xml", tmx.getPath(), "en", "de", null, "TMX", "test", "", ""));
		Element tu = new SAXBuilder().build(tmx).getRootElement().getChild("body").getChild("tu");
		// getValue joins the text of the seg and all its descendants, so this passes when the
		// whole nested g markup is carried into the seg, whatever elements wrap it.
		assertEquals(markup, tu.getChild("tuv").getChild("seg").getValue());
	}

	/**
	 * An output file that cannot be written is reported, not shown as done.
	 */
	@Test
	public void failedWriteIsReported() throws Exception {
		Segment[] en = segments("en", new String[] { "The house is red." });
		Segment[] de = segments("de", new String[] { "Das Haus ist rot." });

		// Writes to /dev/full fail with no space left on the device, so tmxalign must report
		// false; the test needs a system that has this device.
		assertFalse(new TmxAlign().tmxalign(en, de, "en.xml", "de.xml", "/dev/full", "en", "de", null, "TMX", "test", "", ""));
	}

	/** the tuvs of a unit as "lang: seg", joined by " / " */
	private static String unit(Element tu) {
		StringBuffer sb = new StringBuffer();
		List tuvs = tu.getChildren("tuv");
		for (int i = 0; i < tuvs.size(); i++) {
			Element tuv = (Element) tuvs.get(i);
			if (i > 0) {
				sb.append(" / ");
			}
			// xml:lang is in the XML namespace; asking for lang without the namespace would give
			// null.
			sb.append(tuv.getAttributeValue("lang", Namespace.XML_NAMESPACE)).append(": ").append(tuv.getChildText("seg"));
		}
		return sb.toString();
	}
}
