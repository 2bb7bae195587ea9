/*
 * Checks the result of ptbasic.run for a database type it does not know. setUp points
 * database.path in a copy of the default properties at a temporary folder, constructs
 * EMXProperties from that copy, and writes a two-unit segmented XLIFF that has a DOCTYPE and the
 * phases PLAINTEXT2XLIFF then SEGMENTER. tearDown goes back to the default properties. The helper
 * params builds the table of string parameters that run takes.
 */
package com.fentanix.pt;

import static org.junit.Assert.assertEquals;

import com.fentanix.eaglememex.util.EMXProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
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

	/**
	 * Written anew in setUp for each test, since the temporary folder is new for each test.
	 */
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

	/**
	 * Only the database type and the output file vary; the host and port are empty and the input
	 * type is FILEDEFAULT.
	 */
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
	public void unknownDatabaseTypeIsAnError() {
		// No term database is created in this class, so the error code must come from the type
		// alone.
		Vector result = ptbasic.run(params("nosuchtype", new File(tmp.getRoot(), "out.pt")));

		// Element 0 is the exit code as a string.
		assertEquals("0041599", result.get(0));
	}
}
