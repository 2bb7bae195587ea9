package com.fentanix.tmx;

import static org.junit.Assert.assertEquals;

import com.fentanix.eaglememex.util.EMXProperties;
import com.fentanix.tm.wktm.WkTmxDb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XliffObjectTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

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
	}

	@After
	public void tearDown()
	{
		EMXProperties.getInstance(EMXProperties.DEFAULT_PROPERTIES_FILE);
	}

	@Test
	public void translatesSegmentedFileFromMemory() throws Exception
	{
		WkTmxDb db = new WkTmxDb("memory", "sa", "", "h2");
		db.createTables();
		String[][] units = { {"The printer is out of paper.", "Der Drucker hat kein Papier mehr."},
				{"Open the file.", "Öffnen Sie die Datei."},
				{"Save your work often.", "Speichern Sie oft."}};
		for (int i = 0; i < units.length; i++)
		{
			Hashtable entries = new Hashtable();
			entries.put("enmm0mm", "<seg>" + units[i][0] + "</seg>");
			entries.put("demm1mm", "<seg>" + units[i][1] + "</seg>");
			db.newaddentriestotmxdb("test.tmx", "", entries, new Hashtable(), 0, false, 0, "", "", "", "");
		}
		db.close();

		// A segmented file as the segmenter writes it: one trans-unit per sentence.
		File xlf = tmp.newFile("doc.txt.seg.xlf");
		Writer w = new OutputStreamWriter(new FileOutputStream(xlf), "UTF-8");
		w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<xliff version=\"1.1\"><file original=\"doc.txt\" source-language=\"en\" datatype=\"plaintext\">"
				+ "<header/><body>\n"
				+ "<trans-unit id=\"1\"><source xml:lang=\"en\">The printer is out of paper.</source></trans-unit>\n"
				+ "<trans-unit id=\"2\"><source xml:lang=\"en\">The printer is out of toner.</source></trans-unit>\n"
				+ "<trans-unit id=\"3\"><source xml:lang=\"en\">Lunch is served at noon.</source></trans-unit>\n"
				+ "</body></file></xliff>\n");
		w.close();

		Vector result = new XliffObject().translateFile(xlf.getPath(), "en", "de", 70, -1, "memory",
				"sa", "", "h2", "", "", "");

		assertEquals("0", result.get(0));
		List transunits = new SAXBuilder().build(xlf).getRootElement().getChild("file")
				.getChild("body").getChildren("trans-unit");
		List exact = ((Element) transunits.get(0)).getChildren("alt-trans");
		assertEquals(1, exact.size());
		assertEquals("100", ((Element) exact.get(0)).getAttributeValue("match-quality"));
		assertEquals("memory", ((Element) exact.get(0)).getAttributeValue("origin"));
		assertEquals("Der Drucker hat kein Papier mehr.",
				((Element) exact.get(0)).getChild("target").getText());
		List fuzzy = ((Element) transunits.get(1)).getChildren("alt-trans");
		assertEquals(1, fuzzy.size());
		assertEquals("89", ((Element) fuzzy.get(0)).getAttributeValue("match-quality"));
		assertEquals(0, ((Element) transunits.get(2)).getChildren("alt-trans").size());
	}
}
