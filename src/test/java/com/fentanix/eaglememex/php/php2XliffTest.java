/*
 * Runs php2Xliff and Xliff2php with the hashtable keys and ini files that Converters passes. It
 * checks that a document mixing PHP blocks and HTML comes back unchanged when each target equals
 * its source, and with only the text changed when a target differs. toXliff writes the segmented
 * file, and back fills it with targets and converts it back.
 */
package com.fentanix.eaglememex.php;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fentanix.eaglememex.doc.XliffDocumentImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class php2XliffTest {

	/**
	 * The PHP opens with the operators > and < and an escaped quote, puts a short echo tag inside
	 * an attribute, echoes "Hello" inside a paragraph, and ends in a block that is never closed.
	 */
	private static final String PHP = "<?php if ($n->count > 1 && $m < 2) { $t = 'it\\'s'; } ?>\n"
			+ "<html><body><p title=\"<?= $t ?>\">Hello <?php echo \"Hello\"; ?>, good day.</p>\n"
			+ "<p>Bye.</p></body></html>\n<?php // open to the end\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void documentComesBackUnchangedOrTranslated() throws Exception {
		File seg = toXliff(PHP);
		assertEquals(PHP, back(seg, "Hello", "Hello"));
		// Replacing "Hello <" changes only the paragraph text before the echo tag, not the "Hello"
		// string inside the PHP block.
		assertEquals(PHP.replace("Hello <", "Hallo <"), back(seg, "Hello", "Hallo"));
	}

	/**
	 * the text of a PHP block stays out of the trans-units
	 */
	@Test
	public void stringInPhpBlockIsNotExtracted() throws Exception {
		File seg = toXliff("<html><body><p>Hello <?php echo \"World\"; ?>!</p></body></html>\n");
		List units = new XliffDocumentImpl(seg).getTransUnitElementList();
		assertEquals(1, units.size());
		Element source = ((Element) units.get(0)).getChild("source");
		assertTrue(source.getText().startsWith("Hello "));
		assertFalse(source.getText().contains("World"));
	}

	/**
	 * runs php2Xliff with the keys Converters passes; returns the segmented file
	 */
	private File toXliff(String php) throws Exception {
		File source = folder.newFile("a.php");
		Files.write(source.toPath(), php.getBytes("UTF-8"));
		// The key xliff names the .seg file and the key segfile names the .xlf file; the
		// assertions below read them in that way.
		File seg = new File(folder.getRoot(), "a.php.seg");
		Hashtable table = new Hashtable();
		table.put("source", source.getPath());
		table.put("xliff", seg.getPath());
		table.put("segfile", source.getPath() + ".xlf");
		table.put("skeleton", source.getPath() + ".skl");
		table.put("srcLang", "en");
		table.put("srcEncoding", "UTF-8");
		table.put("segByElement", "no");
		table.put("iniFile", "ini/init_html.xml");
		table.put("initSegmenter", "ini/init_segmenter.xml");
		// Element 0 of the returned Vector is "0" on success, and the .xlf file's first tool must
		// start with PHP2XLIFF.
		assertEquals("0", php2Xliff.run(table).get(0));
		assertTrue(new XliffDocumentImpl(new File(source.getPath() + ".xlf")).getFirstTool().startsWith("PHP2XLIFF"));
		return seg;
	}

	/**
	 * adds targets ("de") made from the sources with from replaced by to, then converts back
	 */
	private String back(File seg, String from, String to) throws Exception {
		String xliff = new String(Files.readAllBytes(seg.toPath()), "UTF-8");
		// (?s) lets a source span several lines; each match gains a target right after it.
		Matcher m = Pattern.compile("(?s)<source[^>]*>(.*?)</source>").matcher(xliff);
		StringBuffer buffer = new StringBuffer();
		while (m.find()) {
			// quoteReplacement keeps $ signs and backslashes in the PHP text from being read as
			// group references.
			m.appendReplacement(buffer, Matcher.quoteReplacement(m.group()
					+ "<target xml:lang=\"de\">" + m.group(1).replace(from, to) + "</target>"));
		}
		m.appendTail(buffer);
		File xlf = new File(folder.getRoot(), "a.php.trans");
		Files.write(xlf.toPath(), buffer.toString().getBytes("UTF-8"));
		File out = new File(folder.getRoot(), "a.de.php");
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
		// Element 0 is "0" when the document was written to out.
		assertEquals("0", Xliff2php.run(table).get(0));
		return new String(Files.readAllBytes(out.toPath()), "UTF-8");
	}
}
