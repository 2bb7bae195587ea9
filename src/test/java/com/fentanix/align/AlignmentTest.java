/*
 * Checks that aligning two plain-text files into a TMX and then splitting many-to-one units yields
 * one-to-one translation units. The first test builds the argument table the way Alignment reads
 * command-line options, adds the remaining keys by hand, runs the aligner through
 * Converters.callAlign, and then calls Alignment.toOneToOneAlignments on the same path. The second
 * test skips alignment and writes a TMX by hand with three English tuvs against one German tuv.
 * Both tests parse the rewritten file with JDOM and check each tu through assertTu.
 */
package com.fentanix.align;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fentanix.converters.Converters;
import com.fentanix.eaglememex.util.EMXProperties;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.List;

import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AlignmentTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The rule deletes the temporary folder after each test. The file path is returned as a string
	 * because the aligner takes paths as arguments.
	 */
	private String write(String name, String content) throws Exception {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return file.getPath();
	}

	/**
	 * Returns the tu elements of the body in document order, so the index used in each assertion
	 * follows the order in the file.
	 */
	private List tus(String tmx) throws Exception {
		return new SAXBuilder().build(new File(tmx)).getRootElement().getChild("body").getChildren("tu");
	}

	/**
	 * checks that the tu holds the source and target text, a split-off tuv being marked by a prop
	 */
	private void assertTu(Element tu, String source, String target, boolean split) {
		// Each tu must hold exactly two tuvs, with English first and German second.
		List tuvs = tu.getChildren("tuv");
		assertEquals(2, tuvs.size());
		Element en = (Element) tuvs.get(0);
		Element de = (Element) tuvs.get(1);
		assertEquals("en", en.getAttributeValue("lang", Namespace.XML_NAMESPACE));
		assertEquals("de", de.getAttributeValue("lang", Namespace.XML_NAMESPACE));
		assertEquals(source, en.getChildText("seg"));
		assertEquals(target, de.getChildText("seg"));
		// The split marker must be a prop child element, not an attribute; when split is false, no
		// prop child is checked at all.
		assertNull(en.getAttribute("prop"));
		if (split)
			assertEquals("toSource1:1", en.getChildText("prop"));
	}

	/**
	 * the message Alignment.main builds (its log file align.log aside), then the 1:1 split
	 */
	@Test
	public void alignedTmxIsSplitIntoOneToOneUnits() throws Exception {
		// The first English paragraph has two sentences against one German sentence, so the
		// aligner pairs them 2:1. The split then leaves "It works well." with an empty German seg,
		// which is why three units are expected.
		String en = write("en.txt", "The printer is ready. It works well.\n\nClean the toner.\n");
		String de = write("de.txt", "Der Drucker ist bereit und funktioniert gut.\n\nReinigen Sie den Toner.\n");
		String tmx = folder.getRoot() + "/en-de.tmx";
		Hashtable<String, String> message = Alignment.argumentReader(new String[] {"-sourcefile", en, "-targetfile", de,
				"-outputfile", tmx, "-sourcelang", "en", "-targetlang", "de"});
		// These keys are not set by argumentReader; files that are not used get empty strings.
		message.put("propertiesfile", EMXProperties.getInstance().initEMXPropertiesPath());
		message.put("donotresolveentities", "");
		message.put("donotresolveentitiesfile", "");
		message.put("preferencefile", "");
		message.put("translationmapfile", "");
		message.put("breakoncrlf", "1");
		message.put("logfile", "");
		message.put("loglevel", "0");
		message.put("alignouttype", "tmx");
		message.put("paraseg", "no");
		message.put("normalalignment", "true");

		// The first element of the result vector is the status code, and "0" means the alignment
		// succeeded.
		assertEquals("0", Converters.callAlign(message).get(0));
		assertTrue(Alignment.toOneToOneAlignments(tmx, "en", "de"));

		List tus = tus(tmx);
		// Two units come from the first paragraph and one from the second.
		assertEquals(3, tus.size());
		assertTu((Element) tus.get(0), "The printer is ready.", "Der Drucker ist bereit und funktioniert gut.", false);
		assertTu((Element) tus.get(1), "It works well.", "", true);
		assertTu((Element) tus.get(2), "Clean the toner.", "Reinigen Sie den Toner.", false);
	}

	@Test
	public void everyNewUnitHasItsOwnEmptyTuv() throws Exception {
		// One tu carries three English tuvs (the first with a MultipleSource prop) and a single
		// German tuv.
		String tmx = write("three.tmx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tmx version=\"1.3\"><header srclang=\"en\"/><body>"
				+ "<tu><tuv xml:lang=\"en\"><prop type=\"ARAYA::MultipleSource\">1</prop><seg>A.</seg></tuv>"
				+ "<tuv xml:lang=\"en\"><seg>B.</seg></tuv><tuv xml:lang=\"en\"><seg>C.</seg></tuv>"
				+ "<tuv xml:lang=\"de\"><seg>ABC.</seg></tuv></tu></body></tmx>\n");

		assertTrue(Alignment.toOneToOneAlignments(tmx, "en", "de"));

		List tus = tus(tmx);
		assertEquals(3, tus.size());
		// A. keeps the German text; B. and C. each become a new unit with its own empty German seg
		// and the split prop.
		assertTu((Element) tus.get(0), "A.", "ABC.", false);
		assertTu((Element) tus.get(1), "B.", "", true);
		assertTu((Element) tus.get(2), "C.", "", true);
	}
}
