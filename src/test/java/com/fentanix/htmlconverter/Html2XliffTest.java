package com.fentanix.htmlconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fentanix.eaglememex.doc.XliffDocumentImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Html2XliffTest {

	private static final String HTML = "<html><body><p>Hello <b>world</b>. Good day.</p>\n"
			+ "<p>Second&nbsp;one &amp; more.</p></body></html>\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * the keys Converters passes; "xliff" gets the segmented file, "segfile" the converted one
	 */
	@Test
	public void documentComesBackUnchangedOrTranslated() throws Exception {
		File html = folder.newFile("a.html");
		Files.write(html.toPath(), HTML.getBytes("UTF-8"));
		File xlf = new File(folder.getRoot(), "a.html.xlf");
		File seg = new File(folder.getRoot(), "a.html.seg");
		Hashtable table = new Hashtable();
		table.put("source", html.getPath());
		table.put("xliff", seg.getPath());
		table.put("segfile", xlf.getPath());
		table.put("skeleton", html.getPath() + ".skl");
		table.put("srcLang", "en");
		table.put("srcEncoding", "UTF-8");
		table.put("segByElement", "no");
		table.put("iniFile", "ini/init_html.xml");
		table.put("initSegmenter", "ini/init_segmenter.xml");
		assertEquals("0", new Html2Xliff().run(table).get(0));
		assertEquals("HTML2XLIFF", new XliffDocumentImpl(xlf).getLastTool().substring(0, 10));
		assertTrue(new XliffDocumentImpl(seg).getLastTool().startsWith("SEGMENTER"));

		assertEquals(HTML, back(seg, "Hello", "Hello"));
		assertEquals(HTML.replace("Hello", "Hallo"), back(seg, "Hello", "Hallo"));
	}

	/**
	 * adds targets ("de") made from the sources with from replaced by to, then converts back
	 */
	private String back(File seg, String from, String to) throws Exception {
		String xliff = new String(Files.readAllBytes(seg.toPath()), "UTF-8");
		Matcher m = Pattern.compile("(?s)<source[^>]*>(.*?)</source>").matcher(xliff);
		StringBuffer buffer = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(buffer, Matcher.quoteReplacement(m.group()
					+ "<target xml:lang=\"de\">" + m.group(1).replace(from, to) + "</target>"));
		}
		m.appendTail(buffer);
		File xlf = new File(folder.getRoot(), "a.html.trans");
		Files.write(xlf.toPath(), buffer.toString().getBytes("UTF-8"));
		File out = new File(folder.getRoot(), "a.de.html");
		Hashtable table = new Hashtable();
		table.put("xliff", xlf.getPath());
		table.put("skeleton", xlf.getPath() + ".skl");
		table.put("backfile", out.getPath());
		table.put("tgtLang", "de");
		table.put("encoding", "UTF-8");
		table.put("tmxfile", "");
		table.put("matchquality", "100");
		table.put("addsource", "false");
		table.put("iniFile", "ini/init_html.xml");
		table.put("initSegmenter", "ini/init_segmenter.xml");
		table.put("catalogue", "ini/catalogue.xml");
		assertEquals("0", new Xliff2Html().run(table).get(0));
		return new String(Files.readAllBytes(out.toPath()), "UTF-8");
	}
}
