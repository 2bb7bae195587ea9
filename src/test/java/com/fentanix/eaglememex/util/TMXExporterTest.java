/*
 * Checks TMX export of an XLIFF file with three units, of which units 1 and 3 are approved.
 * TMXExporter.main takes the input and output paths; two tests parse the TMX it writes and inspect
 * its tu, tuv and seg elements. A third test calls addId and getId directly on a parsed
 * trans-unit.
 */
package com.fentanix.eaglememex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.fentanix.xml.ArayaCatalogue;
import com.fentanix.xml.Catalogue;
import com.fentanix.xml.Document;
import com.fentanix.xml.Element;
import com.fentanix.xml.SAXBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TMXExporterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Unit 2 has no approved attribute. Unit 3's target carries its own xml:lang, unlike the
	 * file's target-language. Unit 1 holds an escaped ampersand.
	 */
	private static final String XLIFF = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<xliff version=\"1.1\"><file original=\"a.txt\" source-language=\"en\" target-language=\"de\" datatype=\"plaintext\"><body>\n"
			+ "<trans-unit id=\"1\" approved=\"yes\"><source>Fish &amp; chips</source><target>Fisch &amp; Pommes</target></trans-unit>\n"
			+ "<trans-unit id=\"2\"><source>Draft</source><target>Entwurf</target></trans-unit>\n"
			+ "<trans-unit id=\"3\" approved=\"yes\"><source>Bye</source><target xml:lang=\"de-AT\">Servus</target></trans-unit>\n"
			+ "</body></file></xliff>\n";

	@Test
	public void approvedUnitsBecomeTus() throws Exception {
		File xlf = folder.newFile("a.xlf");
		Files.write(xlf.toPath(), XLIFF.getBytes("UTF-8"));
		File tmx = new File(folder.getRoot(), "a.tmx");
		TMXExporter.main(new String[] {xlf.getPath(), tmx.getPath()});

		SAXBuilder builder = new SAXBuilder();
		builder.setEntityResolver(new Catalogue(ArayaCatalogue.getArayaDefaultCatalogue()));
		List tus = builder.build(tmx.getPath()).getRootElement().getChild("body").getChildren("tu");
		// Only the approved units 1 and 3 are expected, in document order.
		assertEquals(2, tus.size());
		List tuvs = ((Element) tus.get(0)).getChildren("tuv");
		// The source tuv takes its language from the file's source-language.
		assertEquals("en", ((Element) tuvs.get(0)).getAttributeValue("xml:lang"));
		assertEquals("Fish & chips", ((Element) tuvs.get(0)).getChild("seg").getText());
		assertEquals("de", ((Element) tuvs.get(1)).getAttributeValue("xml:lang"));
		assertEquals("Fisch & Pommes", ((Element) tuvs.get(1)).getChild("seg").getText());
		tuvs = ((Element) tus.get(1)).getChildren("tuv");
		// The target's own xml:lang, de-AT, is expected instead of the file's "de".
		assertEquals("de-AT", ((Element) tuvs.get(1)).getAttributeValue("xml:lang"));
		assertEquals("Servus", ((Element) tuvs.get(1)).getChild("seg").getText());
	}

	/**
	 * the text of an inline g element stays escaped, so the TMX can be read
	 */
	@Test
	public void ampersandInGIsEscaped() throws Exception {
		File xlf = folder.newFile("g.xlf");
		Files.write(xlf.toPath(), XLIFF.replace("<source>Bye</source>", "<source>Bye <g id=\"1\">&amp; thanks</g></source>")
				.getBytes("UTF-8"));
		File tmx = new File(folder.getRoot(), "g.tmx");
		TMXExporter.main(new String[] {xlf.getPath(), tmx.getPath()});

		SAXBuilder builder = new SAXBuilder();
		builder.setEntityResolver(new Catalogue(ArayaCatalogue.getArayaDefaultCatalogue()));
		List tus = builder.build(tmx.getPath()).getRootElement().getChild("body").getChildren("tu");
		Element tuv = (Element) ((Element) tus.get(1)).getChildren("tuv").get(0);
		// The expected text joins the source text and the content of the g element into the seg's
		// text.
		assertEquals("Bye & thanks", tuv.getChild("seg").getText());
	}

	/**
	 * the segment id goes right after the target and stays in the segment
	 */
	@Test
	public void idIsKeptAfterTarget() throws Exception {
		File xlf = folder.newFile("b.xlf");
		Files.write(xlf.toPath(), XLIFF.getBytes("UTF-8"));
		// This XLIFF has no DOCTYPE, so this builder needs no entity resolver.
		Document doc = new SAXBuilder().build(xlf.getPath());
		Element unit = (Element) doc.getRootElement().getChild("file").getChild("body").getChildren("trans-unit").get(0);
		TMXExporter.addId(unit, doc);
		assertNotNull(TMXExporter.getId(unit));
		List children = unit.getChildren();
		// Source stays at index 0 and target at 1, so addId must insert the prop-group right after
		// the target, at index 2.
		assertEquals("target", ((Element) children.get(1)).getName());
		assertEquals("prop-group", ((Element) children.get(2)).getName());
	}
}
