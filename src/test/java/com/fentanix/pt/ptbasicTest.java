package com.fentanix.pt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fentanix.eaglememex.doc.DbDocumentImpl;
import com.fentanix.eaglememex.util.EMXProperties;
import com.fentanix.eaglememex.util.Tools;
import com.fentanix.term.InternalTermDb;
import com.fentanix.xml.ArayaCatalogue;
import com.fentanix.xml.Catalogue;
import com.fentanix.xml.Document;
import com.fentanix.xml.SAXBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ptbasicTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File segfile;

	@Before
	public void setUp() throws Exception {
		// the settings of the program, with the term database in a temporary folder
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

		// the term database "terms": the table of the description file and the user's two terms
		String create = new DbDocumentImpl(Tools.getFileEnv("database.xml", "eaglememex.ini.dir"), "h2", "terms")
				.readSQLCommand("create-term-table");
		Connection conn = DriverManager.getConnection("jdbc:h2:" + tmp.getRoot().getPath() + File.separator + "terms", "sa", "");
		conn.createStatement().execute(create);
		PreparedStatement insert = conn.prepareStatement("INSERT INTO TERM (SRCLANG, SOURCE, TGTLANG, TARGET) VALUES ('en', ?, 'de', ?)");
		insert.setString(1, "printer");
		insert.setString(2, "Drucker");
		insert.executeUpdate();
		insert.setString(1, "toner");
		insert.setString(2, "Toner");
		insert.executeUpdate();
		conn.close();

		// a segmented file as the segmenter writes it
		segfile = tmp.newFile("manual.txt.seg");
		Writer w = new OutputStreamWriter(new FileOutputStream(segfile), "UTF-8");
		w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE xliff PUBLIC \"-//XLIFF//DTD XLIFF//EN\" \"http://www.oasis-open.org/committees/xliff/documents/xliff.dtd\">\n"
				+ "<xliff version=\"1.1\"><file original=\"manual.txt\" source-language=\"en\" datatype=\"plaintext\"><header>"
				+ "<phase-group><phase phase-name=\"1\" process-name=\"pre-process\" tool=\"PLAINTEXT2XLIFF\"/>"
				+ "<phase phase-name=\"2\" process-name=\"SEGMENTER\" tool=\"SEGMENTER version 1.6.8 from 28-07-2003\"/></phase-group>"
				+ "</header><body>\n"
				+ "<trans-unit id=\"1\"><source xml:lang=\"en\">Printer settings: <g id=\"1\">switch the printer off</g>.</source></trans-unit>\n"
				+ "<trans-unit id=\"2\"><source xml:lang=\"en\">Clean the printers.</source></trans-unit>\n"
				+ "</body></file></xliff>\n");
		w.close();
	}

	@After
	public void tearDown() {
		EMXProperties.getInstance(EMXProperties.DEFAULT_PROPERTIES_FILE);
	}

	private Hashtable params(String dbtype, File outfile) {
		Hashtable params = new Hashtable();
		params.put("inputfile", segfile.getPath());
		params.put("outputfile", outfile.getPath());
		params.put("sourcelan", "en");
		params.put("targetlan", "de");
		params.put("dbname", "terms");
		params.put("user", "sa");
		params.put("password", "");
		params.put("dbtype", dbtype);
		params.put("dbhost", "");
		params.put("dbport", "");
		params.put("inputtype", "FILEDEFAULT");
		return params;
	}

	@Test
	public void foundTermIsMarkedAndInTheDictionary() throws Exception {
		File ptfile = new File(tmp.getRoot(), "manual.txt.seg.pt");
		Vector result = ptbasic.run(params("h2", ptfile));

		assertEquals("0", result.get(0));
		SAXBuilder builder = new SAXBuilder();
		builder.setEntityResolver(new Catalogue(ArayaCatalogue.getArayaDefaultCatalogue()));
		Document doc = builder.build(ptfile.toURI().toURL());
		String body = new com.fentanix.xml.Element(doc.getRootElement().getElement().getElementsByTagName("body").item(0)).toString();
		// whole words in any case, also inside g; "printers" is another word
		assertEquals("<body>\n<trans-unit id=\"1\"><source xml:lang=\"en\"><mrk mid=\"pt1\" mtype=\"term\">Printer</mrk> settings: "
				+ "<g id=\"1\">switch the <mrk mid=\"pt1\" mtype=\"term\">printer</mrk> off</g>.</source></trans-unit>\n"
				+ "<trans-unit id=\"2\"><source xml:lang=\"en\">Clean the printers.</source></trans-unit>\n</body>", body);

		InternalTermDb.serializeDictionary(doc);
		String header = doc.getRootElement().getChild("file").getChild("header").toString();
		assertTrue(header, header.endsWith("<martif type=\"TBX\" xml:lang=\"en\"><text><body><termEntry id=\"pt1\">"
				+ "<langSet xml:lang=\"en\"><tig><term>printer</term></tig></langSet>"
				+ "<langSet xml:lang=\"de\"><tig><term>Drucker</term></tig></langSet></termEntry></body></text></martif></header>"));
		assertTrue(header, header.indexOf("process-name=\"PT\"") > 0);
	}

	@Test
	public void unknownDatabaseTypeIsAnError() {
		Vector result = ptbasic.run(params("nosuchtype", new File(tmp.getRoot(), "out.pt")));

		assertEquals("0041599", result.get(0));
	}
}
