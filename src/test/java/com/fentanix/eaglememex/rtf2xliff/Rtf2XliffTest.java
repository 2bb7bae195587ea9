/*
 * Round-trips a small RTF document through conversion to XLIFF and back, and expects the same
 * bytes when every target is a copy of its source. The XLIFF is loaded into a document object,
 * German targets are added in memory, and that same object is handed to the back conversion.
 */
package com.fentanix.eaglememex.rtf2xliff;

import static org.junit.Assert.assertEquals;

import com.fentanix.eaglememex.doc.XliffDocument;
import com.fentanix.eaglememex.doc.XliffDocumentImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;

import org.jdom.Content;
import org.jdom.Element;
import org.jdom.Namespace;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Rtf2XliffTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void documentComesBackAsItWasWhenTargetsAreSources() throws Exception {
		// line breaks only after control words: RTF ignores the others and the filter drops them
		String rtf = "{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Arial;}}\\pard\\plain Hello {\\b world}.\\par\n"
				+ "Second paragraph.\\par\n}";
		File in = folder.newFile("a.rtf");
		Files.write(in.toPath(), rtf.getBytes("UTF-8"));
		// The back conversion below reads the XLIFF from this path, next to the input.
		File xlf = new File(folder.getRoot(), "a.rtf.xlf");
		File back = new File(folder.getRoot(), "a.de.rtf");

		Rtf2Xliff.run(in.getPath(), xlf.getPath(), "en", "UTF-8", "", null, "CONV", true, "");
		XliffDocument doc = new XliffDocumentImpl(xlf);
		for (Iterator it = doc.getTransUnitElementList().iterator(); it.hasNext();) {
			Element unit = (Element) it.next();
			// Each target holds clones of the source's nodes, because a JDOM node can belong to
			// only one parent.
			Element target = new Element("target");
			target.setAttribute("lang", "de", Namespace.XML_NAMESPACE);
			for (Iterator c = unit.getChild("source").getContent().iterator(); c.hasNext();)
				target.addContent((Content) ((Content) c.next()).clone());
			unit.addContent(target);
		}
		// The changed document object and "de" are passed in directly; the test never saves the
		// added targets to the file.
		Xliff2Rtf.run(xlf.getPath(), back.getPath(), "UTF-8", "", 100, "", null, "BACK", doc, "de", "");

		assertEquals(rtf, new String(Files.readAllBytes(back.toPath()), "UTF-8"));
	}
}
