/*
 * Makes a .doc once per class by running soffice headless on a two-paragraph RTF, then checks
 * docToDocx.main and Converters.run against copies of it. Before each conversion, settings writes
 * a properties file whose temporary folder lies inside the test's folder and passes it to the
 * EMXProperties constructor. tearDown asks EMXProperties.getInstance for the default file again
 * after all tests. The class-wide folder is shared by setUp and every test, so each test uses
 * folder names of its own.
 */
package com.fentanix.winword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fentanix.converters.Converters;
import com.fentanix.eaglememex.util.EMXProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * .doc to .docx through the Office file converter (its stand-in stubs/bin/ofc.exe, which hands
 * the work to LibreOffice). The .doc is made by LibreOffice from an RTF file.
 */
public class docToDocxTest {

	/**
	 * The folder lives for the whole class and is deleted after it. newFolder and newFile fail on
	 * a name already taken, so each test needs distinct names such as "tmpmain"/"tmpconv" and
	 * "main"/"conv".
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Written once by setUp. Tests only convert copies, so one test's conversion cannot change the
	 * input of another.
	 */
	private static File doc;

	/**
	 * the settings of the program, temporary files in a folder of the test's own (docToDocx
	 * names its temporary folder after the second it runs in)
	 */
	private static void settings(String tmpName) throws Exception {
		Properties props = new Properties();
		// Starts from the default properties so that every other setting stays as shipped and only
		// the temporary folder changes.
		FileInputStream in = new FileInputStream(EMXProperties.DEFAULT_PROPERTIES_FILE);
		props.load(in);
		in.close();
		props.setProperty("eaglememex.tmp.dir", folder.newFolder(tmpName).getPath() + File.separator);
		File file = folder.newFile(tmpName + ".properties");
		FileOutputStream out = new FileOutputStream(file);
		props.store(out, null);
		out.close();
		new EMXProperties(file.getPath());
	}

	@BeforeClass
	public static void setUp() throws Exception {
		File rtf = folder.newFile("a.rtf");
		Files.write(rtf.toPath(), ("{\\rtf1\\ansi{\\fonttbl{\\f0 Times;}}\\f0 Hello world. This is a test.\\par "
				+ "Second paragraph.\\par}").getBytes("UTF-8"));
		// The fresh profile folder, given as a file URI, keeps soffice off the user's own profile.
		// Sending all output to a log file keeps the child from blocking on a full pipe while
		// waitFor waits.
		Process p = new ProcessBuilder("soffice", "-env:UserInstallation=" + folder.newFolder("profile").toPath().toUri(),
				"--headless", "--convert-to", "doc", "--outdir", folder.getRoot().getPath(), rtf.getPath())
				.redirectErrorStream(true).redirectOutput(folder.newFile("soffice.log")).start();
		// soffice names its output after the input's base name in --outdir, so a.rtf gives a.doc
		// in the folder root.
		assertEquals(0, p.waitFor());
		doc = new File(folder.getRoot(), "a.doc");
	}

	@AfterClass
	public static void tearDown() {
		// Returns to the default properties so that later test classes do not see this class's
		// temporary folder.
		EMXProperties.getInstance(EMXProperties.DEFAULT_PROPERTIES_FILE);
	}

	private static File copyOfDoc(String dirName) throws Exception {
		File copy = new File(folder.newFolder(dirName), "a.doc");
		Files.copy(doc.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return copy;
	}

	@Test
	public void mainWritesDocxBesideTheDoc() throws Exception {
		settings("tmpmain");
		File in = copyOfDoc("main");

		docToDocx.main(new String[] {in.getPath()});

		// The .docx is expected beside its input with the same base name: main/a.doc gives
		// main/a.docx. The text is checked in the package's word/document.xml entry.
		ZipFile docx = new ZipFile(new File(in.getParentFile(), "a.docx"));
		String text = new String(docx.getInputStream(docx.getEntry("word/document.xml")).readAllBytes(), "UTF-8");
		docx.close();
		assertTrue(text.contains("Hello world. This is a test."));
	}

	/**
	 * main reports the failure and has no temporary files to remove
	 */
	@Test
	public void mainEndsOnAMissingDoc() throws Exception {
		// No settings call and no copy: the path names a file that was never created, and the test
		// passes as long as main returns without throwing.
		docToDocx.main(new String[] {folder.getRoot().getPath() + "/missing.doc"});
	}

	@Test
	public void convertersConvertsDocThroughDocx() throws Exception {
		settings("tmpconv");
		File in = copyOfDoc("conv");
		// The keys Converters.run reads for phase CONV. The XLIFF path is the source path plus
		// ".xlf".
		Hashtable message = new Hashtable();
		message.put("phase", "CONV");
		message.put("sourcefile", in.getPath());
		message.put("xlifffile", in.getPath() + ".xlf");
		message.put("sourcelang", "en");
		message.put("sourcecharset", "UTF-8");

		Vector result = Converters.run(message);

		// A first element of "0" marks success. The segmented output is read from the source path
		// plus ".seg", where the first paragraph's first sentence and the second paragraph each
		// form a source of their own.
		assertEquals("0", result.get(0));
		String seg = new String(Files.readAllBytes(new File(in.getPath() + ".seg").toPath()), "UTF-8");
		assertTrue(seg.contains("<source xml:lang=\"en\">Hello world.</source>"));
		assertTrue(seg.contains("<source xml:lang=\"en\">Second paragraph.</source>"));
	}
}
