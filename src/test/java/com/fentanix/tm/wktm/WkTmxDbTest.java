/*
 * Checks the translation memory WkTmxDb on an H2 database "memory" in a temporary folder. The
 * tests cover adding units with and without the duplicate check, importing TMX that uses the older
 * lang attribute, and the threshold of fuzzy search. setUp points database.path at the folder,
 * opens the memory and creates its tables; tearDown closes it before going back to the default
 * properties.
 */
package com.fentanix.tm.wktm;

import static org.junit.Assert.assertEquals;

import com.fentanix.eaglememex.util.EMXProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Stack;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WkTmxDbTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private WkTmxDb db;

	@Before
	public void setUp() throws Exception
	{
		// The settings of the program, with the memory in a temporary folder.
		Properties props = new Properties();
		FileInputStream in = new FileInputStream(EMXProperties.DEFAULT_PROPERTIES_FILE);
		props.load(in);
		in.close();
		props.setProperty("database.path", tmp.getRoot().getPath() + File.separator);
		File file = tmp.newFile("test.properties");
		FileOutputStream out = new FileOutputStream(file);
		props.store(out, null);
		out.close();
		new EMXProperties(file.getPath());

		db = new WkTmxDb("memory", "sa", "", "h2");
		db.createTables();
	}

	@After
	public void tearDown()
	{
		db.close();
		EMXProperties.getInstance(EMXProperties.DEFAULT_PROPERTIES_FILE);
	}

	/**
	 * Stores one English–German pair from "test.tmx" with the seg markup included; the return
	 * value is the code the tests compare, 0 when stored.
	 */
	private int add(String english, String german, boolean dupCheck)
	{
		Hashtable entries = new Hashtable();
		entries.put("enmm0mm", "<seg>" + english + "</seg>");
		entries.put("demm1mm", "<seg>" + german + "</seg>");
		return db.newaddentriestotmxdb("test.tmx", "", entries, new Hashtable(), 0, dupCheck, 0, "",
				"", "", "");
	}

	@Test
	public void duplicateIsNotStoredWhenChecked() throws Exception
	{
		// The first add stores the pair; the same pair again with the check on gives 2000 and is
		// not stored; a new target is stored; the same pair with the check off is stored again, so
		// three units share the source.
		assertEquals(0, add("Open the file.", "Öffnen Sie die Datei.", true));
		assertEquals(2000, add("Open the file.", "Öffnen Sie die Datei.", true));
		// Another translation of the same source is a unit of its own.
		assertEquals(0, add("Open the file.", "Datei öffnen.", true));
		assertEquals(0, add("Open the file.", "Öffnen Sie die Datei.", false));

		// At threshold 100 only exact matches of the source are found: the three stored units.
		Stack found = db.newsearchentryfuzzy("<seg>Open the file.</seg>", "en", "de", 100, 0, null, 0);
		assertEquals(3, found.size());
	}

	@Test
	public void importReadsTheOlderLangAttribute() throws Exception
	{
		File tmx = tmp.newFile("old.tmx");
		FileOutputStream out = new FileOutputStream(tmx);
		out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tmx version=\"1.1\"><header creationtool=\"test\""
				+ " creationtoolversion=\"1\" segtype=\"sentence\" o-tmf=\"test\" adminlang=\"en\" srclang=\"en\""
				+ " datatype=\"plaintext\"/><body>\n<tu><tuv lang=\"en\"><seg>Open the file.</seg></tuv>"
				+ "<tuv lang=\"de\"><seg>Öffnen Sie die Datei.</seg></tuv></tu>\n</body></tmx>\n").getBytes("UTF-8"));
		out.close();

		// Element 0 "0" means the import succeeded; finding one unit below shows that the lang
		// attribute was read as the language.
		assertEquals("0", db.newaddtmxfileSAX(tmx.getPath(), 2, true, false, false).get(0));

		Stack found = db.newsearchentryfuzzy("<seg>Open the file.</seg>", "en", "de", 100, 0, null, 0);
		assertEquals(1, found.size());
	}

	@Test
	public void similarityBelowThresholdFindsNothing() throws Exception
	{
		add("The printer is out of paper.", "Der Drucker hat kein Papier mehr.", false);

		// "toner" for "paper": 3 of 28 characters differ, 89 %.
		String near = "<seg>The printer is out of toner.</seg>";
		// 89 % is below 90, so nothing is found; at 89 the unit is found, so a score equal to the
		// threshold counts as a match.
		assertEquals(0, db.newsearchentryfuzzy(near, "en", "de", 90, 0, null, 5).size());
		Stack found = db.newsearchentryfuzzy(near, "en", "de", 89, 0, null, 5);
		assertEquals(1, found.size());
		// Element 1 of each hit holds the score as an Integer.
		assertEquals(new Integer(89), ((Stack) found.get(0)).get(1));
	}
}
