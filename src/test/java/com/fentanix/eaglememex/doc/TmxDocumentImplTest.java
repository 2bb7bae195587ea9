/*
 * Checks that TmxDocumentImpl.addNewTranslations takes the approved units of an attached XLIFF
 * document into a TMX whose body starts empty. Of the two units only the first is approved, so one
 * tu is expected, with the source text in its first tuv and the target in its second.
 */
package com.fentanix.eaglememex.doc;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.jdom.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TmxDocumentImplTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The approved unit with a target becomes a tu of the loaded TMX document; the others do not.
	 */
	@Test
	public void approvedTranslationsAreAddedToTheDocument() throws Exception {
		File tmx = folder.newFile("a.tmx");
		Files.write(tmx.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tmx version=\"1.4\"><header creationtool=\"t\" "
				+ "creationtoolversion=\"1\" segtype=\"sentence\" o-tmf=\"t\" adminlang=\"en\" srclang=\"en\" datatype=\"plaintext\"/>"
				+ "<body></body></tmx>\n").getBytes("UTF-8"));
		File xlf = folder.newFile("a.xlf");
		Files.write(xlf.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xliff version=\"1.1\"><file original=\"a.txt\" "
				+ "source-language=\"en\" target-language=\"de\" datatype=\"plaintext\"><body>"
				+ "<trans-unit id=\"1\" approved=\"yes\"><source>The house.</source><target>Das Haus.</target></trans-unit>"
				+ "<trans-unit id=\"2\"><source>The dog.</source><target>Der Hund.</target></trans-unit>"
				+ "</body></file></xliff>\n").getBytes("UTF-8"));

		TmxDocumentImpl doc = new TmxDocumentImpl(tmx);
		// addNewTranslations reads its units from the XLIFF document set here, so this call comes
		// first.
		doc.setXliffDoc(new XliffDocumentImpl(xlf));
		doc.addNewTranslations();

		// The count of new segments agrees with the single tu added to the body.
		assertEquals(1, doc.getNumberOfNewSegments());
		List units = doc.getRoot().getChild("body").getChildren("tu");
		assertEquals(1, units.size());
		List tuvs = ((Element) units.get(0)).getChildren("tuv");
		// Within the tu, the source tuv comes first and the target tuv second.
		assertEquals("The house.", ((Element) tuvs.get(0)).getChildText("seg"));
		assertEquals("Das Haus.", ((Element) tuvs.get(1)).getChildText("seg"));
	}
}
