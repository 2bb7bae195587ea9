package com.fentanix.eaglememex.sgml2xliff;

import static org.junit.Assert.assertEquals;

import com.fentanix.eaglememex.doc.XliffDocument;
import com.fentanix.eaglememex.util.FormatDetector;

import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;

import org.jdom.Content;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.Text;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Sgml2XliffTest {

	private static final String HTML = "<html><body><p>Hello <b>world</b>.</p>\n"
			+ "<p>Second&nbsp;paragraph &amp; more.</p></body></html>\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * converts HTML to XLIFF and loads it back as Converters does: the format detector chooses
	 * the ini file and the back converter
	 */
	private XliffDocument toXliff(File xlf) throws Exception {
		File in = folder.newFile("a.html");
		Files.write(in.toPath(), HTML.getBytes("UTF-8"));
		FormatDetector detector = new FormatDetector();
		String format = detector.detection(in.getPath());
		assertEquals("html", format);
		Sgml2Xliff.run(in.getPath(), xlf.getPath(), "en", "UTF-8", "", null, "CONV", format,
				detector.getInitFileName(), detector.getEncoding(), true, "");
		detector = new FormatDetector();
		detector.detection(xlf.getPath());
		return detector.getXliffDocument();
	}

	private String back(File xlf, XliffDocument doc) throws Exception {
		File back = new File(folder.getRoot(), "a.de.html");
		Xliff2Sgml.run(xlf.getPath(), back.getPath(), "UTF-8", "", 100, "", null, "BACK",
				doc.getFirstTool(), doc, "de", "");
		return new String(Files.readAllBytes(back.toPath()), "UTF-8");
	}

	@Test
	public void documentComesBackAsItWas() throws Exception {
		File xlf = new File(folder.getRoot(), "a.html.xlf");
		assertEquals(HTML, back(xlf, toXliff(xlf)));
	}

	@Test
	public void changedTargetComesBackTranslated() throws Exception {
		File xlf = new File(folder.getRoot(), "a.html.xlf");
		XliffDocument doc = toXliff(xlf);
		for (Iterator it = doc.getTransUnitElementList().iterator(); it.hasNext();) {
			Element unit = (Element) it.next();
			Element target = new Element("target");
			target.setAttribute("lang", "de", Namespace.XML_NAMESPACE);
			for (Iterator c = unit.getChild("source").getContent().iterator(); c.hasNext();) {
				Content node = (Content) ((Content) c.next()).clone();
				if (node instanceof Text)
					((Text) node).setText(((Text) node).getText().replace("Hello", "Hallo")
							.replace("Second", "Zweiter").replace("more", "mehr"));
				target.addContent(node);
			}
			unit.addContent(target);
		}
		assertEquals("<html><body><p>Hallo <b>world</b>.</p>\n"
				+ "<p>Zweiter&nbsp;paragraph &amp; mehr.</p></body></html>\n", back(xlf, doc));
	}
}
