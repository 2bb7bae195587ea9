/*
 * Round-trips a small XML document through Xml2Xliff and Xliff2Xml and checks the text that comes
 * back; one test checks the code for a document that does not parse. convertAndBack writes
 * DOCUMENT and converts it to XLIFF. It then loads the segmented ".seg" file and gives each
 * trans-unit a target, either from the map or copied from its source. The result is stored as
 * ".trans" and converted back to the ".back" file. The @Rule gives each test a fresh folder, so
 * the fixed name doc.xml never clashes.
 */
package com.fentanix.xmlconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fentanix.eaglememex.doc.XliffDocumentImpl;
import com.fentanix.eaglememex.util.EMXProperties;
import com.fentanix.xml.ArayaCatalogue;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.jdom.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Xml2XliffTest {

	/**
	 * Holds an internal entity, an inline element, a translatable alt attribute and an element
	 * with translate="no". Tests compare against this exact text, tabs and newlines included, so
	 * any edit here changes their expected strings.
	 */
	private static final String DOCUMENT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<!DOCTYPE doc [\n<!ENTITY company 'Fentanix Inc.'>\n]>\n"
			+ "<doc>\n"
			+ "\t<p>Made by &company; with <b>bold</b> text. It has two sentences.</p>\n"
			+ "\t<img alt=\"A red house\" src=\"house.png\"/>\n"
			+ "\t<code translate=\"no\">x = 1</code>\n"
			+ "</doc>\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Converts the document as Converters does (phase CONV) into the XLIFF and the segmented
	 * XLIFF; the segmented one gets the targets, and is converted back as Converters does (BACK).
	 * @param targets trans-unit id -> target text; the others get their source as target
	 * @return the document converted back
	 */
	private String convertAndBack(String donotresolveentities, Hashtable targets) throws Exception {
		File source = folder.newFile("doc.xml");
		Files.write(source.toPath(), DOCUMENT.getBytes("UTF-8"));
		// The ini folder comes from the current EMXProperties instance. init_segmenter.xml is
		// appended to it directly, so the value must end in a separator.
		String iniDir = EMXProperties.getInstance().getEMXProperty("eaglememex.ini.dir");
		
		Hashtable table = new Hashtable();
		table.put("source", source.getPath());
		// Here "xliff" takes the ".seg" path and "segfile" the ".xlf" path. The test later reads
		// the ".seg" file for trans-units and only checks that the ".xlf" file exists.
		table.put("xliff", source.getPath() + ".seg");
		table.put("segfile", source.getPath() + ".xlf");
		table.put("skeleton", source.getPath() + ".skl");
		table.put("srcLang", "en");
		table.put("srcEncoding", "UTF-8");
		table.put("segByElement", "no");
		table.put("iniDir", iniDir);
		table.put("initSegmenter", iniDir + "init_segmenter.xml");
		table.put("catalogue", ArayaCatalogue.getArayaDefaultCatalogue());
		table.put("useTranslateAttribute", "yes");
		table.put("trgLang", "de");
		// "no" resolves entity references; "yes" keeps them as references, which
		// entityNotResolvedIsPh expects as ph elements in the segment.
		table.put("donotresolveentities", donotresolveentities);
		table.put("donotresolveentitiesfile", "");
		Vector result = new Xml2Xliff().run(table);
		assertEquals("0", result.get(0));
		assertTrue(new File(source.getPath() + ".xlf").exists());
		
		XliffDocumentImpl xliff = new XliffDocumentImpl(new File(source.getPath() + ".seg"));
		List units = xliff.getTransUnitElementList();
		for (int i = 0; i < units.size(); i++) {
			Element unit = (Element)units.get(i);
			Element target = new Element("target");
			// In translationsTakeTheirPlaces, id "1_1" replaces "It has two sentences." and id "2"
			// replaces the alt text.
			String text = (String)targets.get(unit.getAttributeValue("id"));
			if (text != null) {
				target.addContent(text);
			} else {
				List content = unit.getChild("source").getContent();
				for (int k = 0; k < content.size(); k++) {
					// Each source node is cloned because a JDOM node can have only one parent.
					// Adding the original node would fail while it still belongs to the source.
					target.addContent((org.jdom.Content)((org.jdom.Content)content.get(k)).clone());
				}
			}
			unit.addContent(target);
			unit.setAttribute("approved", "yes");
		}
		File translated = new File(source.getPath() + ".trans");
		// Stored under a new name, so doc.xml.seg stays as Xml2Xliff wrote it for
		// entityNotResolvedIsPh to read.
		xliff.storeAs(translated);
		
		File back = new File(source.getPath() + ".back");
		table = new Hashtable();
		table.put("xliff", translated.getPath());
		table.put("skeleton", translated.getPath() + ".skl");
		table.put("backfile", back.getPath());
		table.put("tgtLang", "de");
		table.put("encoding", "UTF-8");
		table.put("initSegmenter", iniDir + "init_segmenter.xml");
		table.put("catalogue", ArayaCatalogue.getArayaDefaultCatalogue());
		table.put("xmltype", "");
		table.put("addsource", "false");
		table.put("logfile", "");
		result = new Xliff2Xml().run(table);
		assertEquals("0", result.get(0));
		return new String(Files.readAllBytes(back.toPath()), "UTF-8");
	}

	/**
	 * With the sources as targets the document comes back as it was: the entity reference, the
	 * inline element, the attribute and the element with translate="no".
	 */
	@Test
	public void documentComesBackAsItWas() throws Exception {
		// With an empty map every target copies its source, so the converted-back text must equal
		// DOCUMENT exactly.
		assertEquals(DOCUMENT, convertAndBack("no", new Hashtable()));
	}

	/**
	 * The translated sentences and attribute take the places of the source ones.
	 */
	@Test
	public void translationsTakeTheirPlaces() throws Exception {
		Hashtable targets = new Hashtable();
		targets.put("1_1", "Er hat zwei Sätze.");
		targets.put("2", "Ein rotes Haus");
		String back = convertAndBack("no", targets);
		// The returned document is passed as the assertion message, so a failure shows the whole
		// output. The first sentence stays English because its unit got its source as target.
		assertTrue(back, back.indexOf("<p>Made by &company; with <b>bold</b> text. Er hat zwei Sätze.</p>") != -1);
		assertTrue(back, back.indexOf("<img alt=\"Ein rotes Haus\" src=\"house.png\"/>") != -1);
		assertTrue(back, back.indexOf("<code translate=\"no\">x = 1</code>") != -1);
	}

	/**
	 * Entities not resolved stay references, as &lt;ph&gt; in the segment.
	 */
	@Test
	public void entityNotResolvedIsPh() throws Exception {
		assertEquals(DOCUMENT, convertAndBack("yes", new Hashtable()));
		// Reads the segmented file that convertAndBack left in this test's folder.
		String xliff = new String(Files.readAllBytes(new File(folder.getRoot(), "doc.xml.seg").toPath()), "UTF-8");
		assertTrue(xliff, xliff.indexOf("Made by <ph ctype=\"x-entity\" id=\"1\">&amp;company;</ph> with") != -1);
	}

	/**
	 * A document that does not parse gives the converter's error 1110.
	 */
	@Test
	public void documentNotParsed() throws Exception {
		// The p element is never closed, so the document is not well-formed. The table has fewer
		// keys than convertAndBack's, and the first result element is "0021110" in place of "0".
		File source = folder.newFile("bad.xml");
		Files.write(source.toPath(), "<doc><p>open</doc>".getBytes("UTF-8"));
		Hashtable table = new Hashtable();
		table.put("source", source.getPath());
		table.put("xliff", source.getPath() + ".seg");
		table.put("segfile", source.getPath() + ".xlf");
		table.put("skeleton", source.getPath() + ".skl");
		table.put("srcLang", "en");
		table.put("iniDir", EMXProperties.getInstance().getEMXProperty("eaglememex.ini.dir"));
		Vector result = new Xml2Xliff().run(table);
		assertEquals("0021110", result.get(0));
	}
}
