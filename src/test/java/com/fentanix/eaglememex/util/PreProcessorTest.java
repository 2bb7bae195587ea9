/*
 * Checks that removing the PT marks from an XLIFF file gives back the segmented file it started
 * from. setUp copies the default properties with database.path moved to a temporary folder and
 * constructs EMXProperties from that copy; it then creates an H2 term database "terms" holding one
 * English–German term. tearDown calls getInstance with the default file to go back to the usual
 * settings. The test runs ptbasic, writes the dictionary into its output, strips the marks, and
 * compares the result with the segmented input after both pass through the same read and write
 * helpers.
 */
package com.fentanix.eaglememex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fentanix.eaglememex.doc.DbDocumentImpl;
import com.fentanix.pt.ptbasic;
import com.fentanix.term.InternalTermDb;
import com.fentanix.xml.ArayaCatalogue;
import com.fentanix.xml.Catalogue;
import com.fentanix.xml.Document;
import com.fentanix.xml.SAXBuilder;
import com.fentanix.xml.XMLOutputter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Hashtable;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PreProcessorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		// the settings of the program, with the term database in a temporary folder
		Properties props = new Properties();
		FileInputStream in = new FileInputStream(EMXProperties.DEFAULT_PROPERTIES_FILE);
		props.load(in);
		in.close();
		// ptbasic opens the database named "terms" under this path, which is the one created
		// below.
		props.setProperty("database.path", tmp.getRoot().getPath() + File.separator);
		File file = tmp.newFile("test.properties");
		FileOutputStream out = new FileOutputStream(file);
		props.store(out, null);
		out.close();
		new EMXProperties(file.getPath());

		// the term database "terms" with one term
		String create = new DbDocumentImpl(Tools.getFileEnv("database.xml", "eaglememex.ini.dir"), "h2", "terms")
				.readSQLCommand("create-term-table");
		// H2 creates the database file on first connection; the user sa with an empty password
		// matches the parameters given to ptbasic.
		Connection conn = DriverManager.getConnection("jdbc:h2:" + tmp.getRoot().getPath() + File.separator + "terms", "sa", "");
		conn.createStatement().execute(create);
		conn.createStatement().execute("INSERT INTO TERM (SRCLANG, SOURCE, TGTLANG, TARGET) VALUES ('en', 'printer', 'de', 'Drucker')");
		conn.close();
	}

	@After
	public void tearDown() {
		EMXProperties.getInstance(EMXProperties.DEFAULT_PROPERTIES_FILE);
	}

	private static Document read(File file) throws Exception {
		SAXBuilder builder = new SAXBuilder();
		// DTD references are resolved through the catalogue rather than fetched by their system
		// identifiers.
		builder.setEntityResolver(new Catalogue(ArayaCatalogue.getArayaDefaultCatalogue()));
		return builder.build(file.toURI().toURL());
	}

	private static String write(Document doc) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XMLOutputter outputter = new XMLOutputter();
		// White-space text is written as it is, so two documents can be compared byte for byte.
		outputter.preserveSpace(true);
		outputter.output(doc, out);
		return out.toString("UTF-8");
	}

	@Test
	public void removesTheMarksOfPT() throws Exception {
		// a segmented file, marked by phase PT, its dictionary written in as Converters does
		File segfile = tmp.newFile("manual.txt.seg");
		Writer w = new OutputStreamWriter(new FileOutputStream(segfile), "UTF-8");
		w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<xliff version=\"1.1\"><file original=\"manual.txt\" source-language=\"en\" datatype=\"plaintext\"><header>"
				+ "<phase-group><phase phase-name=\"2\" process-name=\"SEGMENTER\" tool=\"SEGMENTER version 1.6.8 from 28-07-2003\"/></phase-group>"
				+ "</header><body>\n"
				+ "<trans-unit id=\"1\"><source xml:lang=\"en\">Switch <g id=\"1\">the printer</g> off &amp; wait.</source></trans-unit>\n"
				+ "</body></file></xliff>\n");
		w.close();
		File ptfile = new File(tmp.getRoot(), "manual.txt.trans");
		Hashtable params = new Hashtable();
		params.put("inputfile", segfile.getPath());
		params.put("outputfile", ptfile.getPath());
		params.put("sourcelan", "en");
		params.put("targetlan", "de");
		params.put("dbname", "terms");
		params.put("user", "sa");
		params.put("password", "");
		params.put("dbtype", "h2");
		// Element 0 of the result is the exit code; "0" is success.
		assertEquals("0", ptbasic.run(params).get(0));
		Document doc = read(ptfile);
		// The dictionary goes into the document as a martif element, and "printer" inside the g
		// element must come back wrapped in an mrk with mid pt1.
		InternalTermDb.serializeDictionary(doc);
		String marked = write(doc);
		assertTrue(marked, marked.indexOf("<mrk mid=\"pt1\" mtype=\"term\">printer</mrk>") > 0);
		assertTrue(marked, marked.indexOf("<martif") > 0);
		// The file is overwritten so that removePTTagsFromXLIFF reads the version that holds the
		// dictionary.
		Files.write(ptfile.toPath(), marked.getBytes("UTF-8"));

		File outfile = new File(tmp.getRoot(), "manual.txt.prep.temp");
		PreProcessor.removePTTagsFromXLIFF(ptfile.getPath(), outfile.getPath());

		// The expected text is the segmented input parsed and written by the same helpers, so
		// differences of serialization alone, such as quoting or entities, cannot fail the
		// comparison.
		assertEquals(write(read(segfile)), new String(Files.readAllBytes(outfile.toPath()), "UTF-8"));
	}
}
