/*
 * Tests the OpenOffice2Xliff converter on a minimal zip holding content.xml, and in one test
 * styles.xml as well. It is called three ways: through its static run(String[]), through run with
 * a Hashtable forward and back, and through Converters.runExternal. The forward conversion writes
 * a segmented file named after the document plus .content.xml.seg. BACK reads that file and writes
 * a new zip at the backfile.
 */
package com.fentanix.eaglememex.OpenOffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fentanix.converters.Converters;
import com.fentanix.eaglememex.doc.XliffDocumentImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.jdom.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OpenOffice2XliffTest {

	/**
	 * Two text:p paragraphs, so the segmented file has two units.
	 */
	private static final String CONTENT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<office:document-content xmlns:office=\"http://openoffice.org/2000/office\""
			+ " xmlns:text=\"http://openoffice.org/2000/text\" office:version=\"1.0\"><office:body>"
			+ "<text:p>The printer is ready.</text:p><text:p>Clean the toner.</text:p></office:body></office:document-content>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A zip whose only entry is content.xml holding CONTENT; newFile throws if doc.sxw already
	 * exists, so it is called at most once per test.
	 */
	private File sxw() throws Exception {
		File sxw = tmp.newFile("doc.sxw");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(sxw));
		out.putNextEntry(new ZipEntry("content.xml"));
		out.write(CONTENT.getBytes("UTF-8"));
		out.closeEntry();
		out.close();
		return sxw;
	}

	private String content(File zip) throws Exception {
		ZipFile zf = new ZipFile(zip);
		String content = new String(zf.getInputStream(zf.getEntry("content.xml")).readAllBytes(), "UTF-8");
		zf.close();
		return content;
	}

	/**
	 * main exits with the code of run(args), which converts args[0] with every other name empty
	 */
	@Test
	public void mainConvertsContentNextToTheDocument() throws Exception {
		String sxw = sxw().getPath();

		// Only the document path is given; the other file names the run needs are empty.
		Vector result = OpenOffice2Xliff.run(new String[] {sxw});

		// The string "0" in element 0 means the conversion succeeded.
		assertEquals("0", result.get(0));
		List units = new XliffDocumentImpl(new File(sxw + ".content.xml.seg")).getTransUnitElementList();
		assertEquals(2, units.size());
		// The second unit is the second paragraph.
		assertEquals("Clean the toner.", ((Element) units.get(1)).getChildText("source"));
		// without a skeleton name the copy of the document is ".sxw" in the working directory
		new File(".sxw").delete();
	}

	/**
	 * Converters.runExternal runs the plug-in's run(Object) among its overloads, forward and back
	 */
	@Test
	public void plugInConvertsBothWays() throws Exception {
		String sxw = sxw().getPath();
		Hashtable message = new Hashtable();
		message.put("phase", "CONV");
		message.put("sourcefile", sxw);
		message.put("xlifffile", sxw + ".xlf");
		message.put("sklfile", sxw + ".skl");
		message.put("sourcelang", "en");
		message.put("sourcecharset", "UTF-8");
		message.put("logfile", "");

		// The test expects runExternal to return null after a successful plug-in run;
		// target/classes/ is where the compiled converter class is looked for.
		assertNull(Converters.runExternal(message, "sxw", "UTF-8", 0, "target/classes/", OpenOffice2Xliff.class.getName()));
		assertTrue(new File(sxw + ".xlf").exists());

		message.put("phase", "BACK");
		// BACK reads the segmented file written by the forward run, with no targets, so the
		// paragraphs come back in English.
		message.put("sourcefile", sxw + ".content.xml.seg");
		message.put("backfile", tmp.getRoot() + "/doc.de.sxw");
		message.put("targetlang", "de");
		message.put("targetcharset", "");
		message.put("matchquality", "");

		assertNull(Converters.runExternal(message, "sxw", "UTF-8", 0, "target/classes/", OpenOffice2Xliff.class.getName()));
		String back = content(new File(tmp.getRoot(), "doc.de.sxw"));
		assertTrue(back, back.indexOf("<office:body><text:p>The printer is ready.</text:p><text:p>Clean the toner.</text:p></office:body>") > 0);
	}

	/**
	 * the document converted back keeps the parts other than content.xml
	 */
	@Test
	public void backKeepsTheOtherParts() throws Exception {
		File sxw = tmp.newFile("styled.sxw");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(sxw));
		out.putNextEntry(new ZipEntry("content.xml"));
		out.write(CONTENT.getBytes("UTF-8"));
		out.closeEntry();
		out.putNextEntry(new ZipEntry("styles.xml"));
		out.write("<office:document-styles/>".getBytes("UTF-8"));
		out.closeEntry();
		out.close();
		String path = sxw.getPath();
		Hashtable message = new Hashtable();
		message.put("phase", "CONV");
		message.put("sourcefile", path);
		message.put("xlifffile", path + ".xlf");
		message.put("sklfile", path + ".skl");
		message.put("sourcelang", "en");
		message.put("sourcecharset", "UTF-8");
		message.put("logfile", "");
		// run with a Hashtable returns Integer 0 on success.
		assertEquals(new Integer(0), new OpenOffice2Xliff().run(message));

		message.put("phase", "BACK");
		message.put("sourcefile", path + ".content.xml.seg");
		message.put("backfile", tmp.getRoot() + "/styled.de.sxw");
		message.put("targetlang", "de");
		message.put("targetcharset", "");
		message.put("matchquality", "");
		assertEquals(new Integer(0), new OpenOffice2Xliff().run(message));

		ZipFile back = new ZipFile(new File(tmp.getRoot(), "styled.de.sxw"));
		// styles.xml is never touched by the conversion, yet it must be present in the rebuilt
		// zip.
		assertTrue(back.getEntry("styles.xml") != null);
		back.close();
	}
}
