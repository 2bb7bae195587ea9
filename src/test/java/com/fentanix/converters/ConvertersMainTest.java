/*
 * Drives Converters from end to end through main and run, each test in its own temporary folder.
 * Text files go through the CONV, SEG, TRANS, PT and BACK phases, pairs of files go through ALIGN,
 * and plug-ins are reached through the format keys of the properties. Each phase reads the files
 * an earlier phase wrote, so the tests check the output names that a phase derives from the source
 * file. setUp puts in force a copy of the shipped properties whose database.path is the temporary
 * folder, so the H2 memories and term databases made here land there. tearDown goes back to the
 * shipped file.
 */
package com.fentanix.converters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fentanix.eaglememex.doc.DbDocumentImpl;
import com.fentanix.eaglememex.doc.XliffDocumentImpl;
import com.fentanix.eaglememex.util.EMXProperties;
import com.fentanix.eaglememex.util.Tools;
import com.fentanix.tm.DatabaseLists;
import com.fentanix.tm.wktm.WkTmxDb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.tools.ToolProvider;

import org.jdom.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The phases of Converters.main as the command line gives them: "-name value" pairs or
 * "-c <command file>"; every key not given is "" (initMessage).
 */
public class ConvertersMainTest {

	/**
	 * The first paragraph holds two sentences and the second holds one, so segmenting gives three
	 * units. The blank line and the final newline let BACK be checked for white space.
	 */
	private static final String TEXT = "The printer is ready. Switch the printer off.\n\nClean the toner.\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The temporary folder's path ending in a separator, so a file name can be appended directly;
	 * it is set again before each test.
	 */
	private String dir;

	@Before
	public void setUp() throws Exception {
		dir = tmp.getRoot().getPath() + File.separator;
		// With no extra keys, this only moves database.path into the temporary folder.
		useProperties(new String[0]);
	}

	@After
	public void tearDown() {
		// Returns to the shipped properties file, so later tests do not keep settings that point
		// into the deleted temporary folder.
		EMXProperties.getInstance(EMXProperties.DEFAULT_PROPERTIES_FILE);
	}

	/**
	 * the shipped settings with the databases in the temporary folder, and the given keys
	 */
	private void useProperties(String[] keyValues) throws Exception {
		// Starts from the shipped settings so every other key keeps its value, then overrides
		// database.path and the given pairs. keyValues must have an even length, or the last key
		// reads past the end of the array and throws ArrayIndexOutOfBoundsException.
		Properties props = new Properties();
		FileInputStream in = new FileInputStream(EMXProperties.DEFAULT_PROPERTIES_FILE);
		props.load(in);
		in.close();
		props.setProperty("database.path", dir);
		for (int i = 0; i < keyValues.length; i += 2)
			props.setProperty(keyValues[i], keyValues[i + 1]);
		// The file is always test.properties in dir, so a second call in the same test overwrites
		// the first.
		File file = new File(dir, "test.properties");
		FileOutputStream out = new FileOutputStream(file);
		props.store(out, null);
		out.close();
		// The object is not kept; the tests rely on its construction to put these settings in
		// force.
		new EMXProperties(file.getPath());
	}

	/**
	 * Writes the content as UTF-8 into dir under the given name, replacing any file there, and
	 * returns the full path for use on the command line.
	 */
	private String write(String name, String content) throws Exception {
		File file = new File(dir, name);
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return file.getPath();
	}

	/**
	 * Reads the whole file as UTF-8, the encoding the expected strings are compared in.
	 */
	private String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
	}

	/**
	 * run with the message main builds from "-name value" pairs
	 */
	private Vector run(String[] keyValues) {
		// Mirrors main without the exit: initMessage first fills every key with "", then the pairs
		// (names without the leading dash) overwrite them, and the Vector from run is returned so
		// a test can inspect the code in element 0 and the message in element 1.
		Hashtable message = new Hashtable();
		Converters.initMessage(message);
		for (int i = 0; i < keyValues.length; i += 2)
			message.put(keyValues[i], keyValues[i + 1]);
		return Converters.run(message);
	}

	private List units(String xliff) throws Exception {
		// Parses an XLIFF file and returns its trans-unit elements in document order; callers
		// index them by sentence.
		return new XliffDocumentImpl(new File(xliff)).getTransUnitElementList();
	}

	@Test
	public void convSegWritesOneTransUnitPerSentence() throws Exception {
		String txt = write("manual.txt", TEXT);

		Converters.main(new String[] {"-phase", "CONV,SEG", "-sourcefile", txt, "-sourcelang", "en"});

		// without -xlifffile and -segfile the names are the source file's plus .xlf and .seg
		assertTrue(new File(txt + ".xlf").exists());
		List units = units(txt + ".seg");
		// Three units: the first paragraph splits at its full stop into two sentences, and the
		// second paragraph gives one.
		assertEquals(3, units.size());
		assertEquals("The printer is ready.", ((Element) units.get(0)).getChild("source").getText());
		assertEquals("Switch the printer off.", ((Element) units.get(1)).getChild("source").getText());
		// Only the first nine characters of the last tool are compared, so whatever follows
		// SEGMENTER in the header is not checked.
		assertEquals("SEGMENTER", new XliffDocumentImpl(new File(txt + ".seg")).getLastTool().substring(0, 9));
	}

	/** CREATEDB makes the memory "memory" in dir, and a TMX file of these tu elements fills it */
	private void fillMemory(String tus) throws Exception {
		// Creates an empty H2 memory named "memory" in dir, with user sa and an empty password.
		Converters.main(new String[] {"-phase", "CREATEDB", "-dbname", "memory", "-user", "sa",
				"-password", "", "-dbtype", "h2", "-listlocation", dir});
		// A minimal TMX 1.4 document with source language en that wraps the given tu elements.
		String tmx = write("memory.tmx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<tmx version=\"1.4\"><header creationtool=\"test\" creationtoolversion=\"1\" segtype=\"sentence\""
				+ " o-tmf=\"test\" adminlang=\"en\" srclang=\"en\" datatype=\"plaintext\"/><body>\n"
				+ tus + "</body></tmx>\n");
		WkTmxDb db = new WkTmxDb("memory", "sa", "", "h2");
		// Element 0 of the import result is "0" on success, so a failed import stops the test here
		// rather than at the later match checks.
		assertEquals("0", db.newaddtmxfileSAX(tmx, 2, true, false, false).get(0));
		// Closes this connection before the converters open the memory themselves.
		db.close();
	}

	/**
	 * CREATEDB makes the memory, a TMX file fills it, TRANS adds its matches and BACK writes them
	 */
	@Test
	public void memoryMatchesComeBackTranslated() throws Exception {
		fillMemory("<tu><tuv xml:lang=\"en\"><seg>The printer is ready.</seg></tuv>"
				+ "<tuv xml:lang=\"de\"><seg>Der Drucker ist bereit.</seg></tuv></tu>\n"
				+ "<tu><tuv xml:lang=\"en\"><seg>Clean the toner.</seg></tuv>"
				+ "<tuv xml:lang=\"de\"><seg>Reinigen Sie den Toner.</seg></tuv></tu>\n");
		// After CREATEDB with -listlocation, the list in dir holds exactly this one database.
		assertEquals(Collections.singletonList("memory"), DatabaseLists.getDatabaseNames(dir));
		String txt = write("manual.txt", TEXT);

		// no -matchquality: 100, exact matches only
		Converters.main(new String[] {"-phase", "CONV,SEG,TRANS", "-sourcefile", txt, "-sourcelang", "en",
				"-targetlang", "de", "-dbname", "memory", "-user", "sa", "-password", "", "-dbtype", "h2"});

		List units = units(txt + ".trans");
		// Only the first sentence has an exact match, so only its alt-trans carries the German
		// target. The second, "Switch the printer off.", is not in the memory and gets no
		// alt-trans.
		assertEquals("Der Drucker ist bereit.", ((Element) units.get(0)).getChild("alt-trans").getChildText("target"));
		assertEquals(null, ((Element) units.get(1)).getChild("alt-trans"));

		// BACK reads the .trans file and takes its translations from the matches TRANS added, so
		// the unmatched second sentence stays in English.
		Converters.main(new String[] {"-phase", "BACK", "-sourcefile", txt + ".trans", "-backfile", dir + "manual.de.txt",
				"-targetlang", "de"});

		// the white space around a segment comes back around its translation too
		assertEquals("Der Drucker ist bereit. Switch the printer off.\n\nReinigen Sie den Toner.\n", read(dir + "manual.de.txt"));
	}

	/**
	 * a match whose segment holds native code in a ph without a type comes into the alt-trans
	 */
	@Test
	public void memoryMatchKeepsItsPh() throws Exception {
		// The German side holds a ph with an x attribute but no type, whose content is the escaped
		// text of a bold tag.
		fillMemory("<tu><tuv xml:lang=\"en\"><seg>The printer is ready.</seg></tuv>"
				+ "<tuv xml:lang=\"de\"><seg>Der Drucker ist <ph x=\"1\">&lt;b&gt;</ph>bereit.</seg></tuv></tu>\n");
		String txt = write("manual.txt", TEXT);

		Converters.main(new String[] {"-phase", "CONV,SEG,TRANS", "-sourcefile", txt, "-sourcelang", "en",
				"-targetlang", "de", "-dbname", "memory", "-user", "sa", "-password", "", "-dbtype", "h2"});

		Element target = ((Element) units(txt + ".trans").get(0)).getChild("alt-trans").getChild("target");
		// getText returns only the element's own text, so the ph content is left out here and
		// checked separately, unescaped, as <b>.
		assertEquals("Der Drucker ist bereit.", target.getText());
		assertEquals("<b>", target.getChildText("ph"));
	}

	@Test
	public void transReturnsTheErrorOfTheMemory() throws Exception {
		// The memory is created with user sa and an empty password, so the wrong password below
		// reaches the database and fails there.
		Converters.main(new String[] {"-phase", "CREATEDB", "-dbname", "memory", "-user", "sa",
				"-password", "", "-dbtype", "h2", "-listlocation", dir});

		// Uses run rather than main so the result Vector can be inspected; the keys here carry no
		// leading dash.
		Vector result = run(new String[] {"phase", "CONV,SEG,TRANS", "sourcefile", write("manual.txt", TEXT),
				"sourcelang", "en", "targetlang", "de", "dbname", "memory", "user", "sa", "password", "wrong", "dbtype", "h2"});

		// Element 1 must carry the database's message, and the whole Vector is shown if it does
		// not.
		assertTrue(result.toString(), String.valueOf(result.get(1)).contains("Wrong user name or password"));
	}

	private void createTermDatabase() throws Exception {
		// Reads the create-term-table SQL for H2 from database.xml, found through the
		// eaglememex.ini.dir setting, and runs it on a new H2 database named "terms" in dir. It
		// then inserts one pair, en "printer" to de "Drucker".
		String create = new DbDocumentImpl(Tools.getFileEnv("database.xml", "eaglememex.ini.dir"), "h2", "terms")
				.readSQLCommand("create-term-table");
		Connection conn = DriverManager.getConnection("jdbc:h2:" + dir + "terms", "sa", "");
		conn.createStatement().execute(create);
		PreparedStatement insert = conn.prepareStatement("INSERT INTO TERM (SRCLANG, SOURCE, TGTLANG, TARGET) VALUES ('en', ?, 'de', ?)");
		insert.setString(1, "printer");
		insert.setString(2, "Drucker");
		insert.executeUpdate();
		conn.close();
	}

	@Test
	public void ptMarksTheTermsOfTheTermDatabase() throws Exception {
		createTermDatabase();
		// A capitalised "Printer" and a plural "printers" exercise the matching rules asserted
		// below.
		String txt = write("manual.txt", "The Printer is ready. Clean the printers.\n");

		// No -termpassword is given, so it stays "" from initMessage, the same as the password of
		// the term database.
		Converters.main(new String[] {"-phase", "CONV,SEG,PT", "-sourcefile", txt, "-sourcelang", "en",
				"-targetlang", "de", "-termdb", "terms", "-termuser", "sa", "-termdbtype", "h2"});

		String trans = read(txt + ".trans");
		// whole words in any case: "printers" is another word
		assertTrue(trans, trans.indexOf("The <mrk mid=\"pt1\" mtype=\"term\">Printer</mrk> is ready.") > 0);
		assertTrue(trans, trans.indexOf("Clean the printers.") > 0);
		// The German term from the database appears in the .trans file inside a term element.
		assertTrue(trans, trans.indexOf("<term>Drucker</term>") > 0);
	}

	/**
	 * a command file names the term database with termdbname, and main presets "" for termdb
	 */
	@Test
	public void commandFileNamesTheTermDatabase() throws Exception {
		createTermDatabase();
		String txt = write("manual.txt", TEXT);
		// Each key element sets one message key; here the term database is named under termdbname,
		// not termdb.
		String commands = write("commands.txt", "<key name=\"phase\">CONV,SEG,PT</key>\n"
				+ "<key name=\"sourcefile\">" + txt + "</key>\n<key name=\"sourcelang\">en</key>\n"
				+ "<key name=\"targetlang\">de</key>\n<key name=\"termdbname\">terms</key>\n"
				+ "<key name=\"termuser\">sa</key>\n<key name=\"termdbtype\">h2</key>\n");

		Converters.main(new String[] {"-c", commands});

		// The term was found, so the name given under termdbname reached the PT phase.
		assertTrue(read(txt + ".trans").indexOf("<term>Drucker</term>") > 0);
	}

	@Test
	public void alignWritesTmx() throws Exception {
		String en = write("en.txt", TEXT);
		String de = write("de.txt", "Der Drucker ist bereit. Schalten Sie den Drucker aus.\n\nReinigen Sie den Toner.\n");

		// ALIGN pairs the sentences of the two files and writes them as TMX to -outputfile.
		Converters.main(new String[] {"-phase", "ALIGN", "-sourcefile", en, "-targetfile", de,
				"-outputfile", dir + "en-de.tmx", "-sourcelang", "en", "-targetlang", "de", "-alignouttype", "TMX"});

		String tmx = read(dir + "en-de.tmx");
		// Splitting on "<tu>" gives one more piece than there are units, so four pieces mean three
		// units.
		assertEquals(3, tmx.split("<tu>").length - 1);
		assertTrue(tmx, tmx.indexOf("<seg>Switch the printer off.</seg>") > 0);
		assertTrue(tmx, tmx.indexOf("<seg>Schalten Sie den Drucker aus.</seg>") > 0);
	}

	/**
	 * the paragraphs of XML documents are boundaries: no pair crosses one
	 */
	@Test
	public void alignKeepsXmlParagraphsApart() throws Exception {
		// In English the first para holds two sentences and the second holds one; in German the
		// first holds one and the second holds two.
		String en = write("en.xml", "<?xml version=\"1.0\"?>\n<doc><title>Manual</title><para>Read the manual first. Keep it.</para>"
				+ "<para>Switch on.</para></doc>");
		String de = write("de.xml", "<?xml version=\"1.0\"?>\n<doc><title>Handbuch</title><para>Lesen Sie zuerst das Handbuch.</para>"
				+ "<para>Bewahren Sie es auf. Schalten Sie ein.</para></doc>");

		Converters.main(new String[] {"-phase", "ALIGN", "-sourcefile", en, "-targetfile", de,
				"-outputfile", dir + "en-de.tmx", "-sourcelang", "en", "-targetlang", "de", "-alignouttype", "TMX"});

		String tmx = read(dir + "en-de.tmx");
		// Finds the tu that holds "Bewahren Sie es auf." by searching back from that seg for the
		// nearest opening <tu>.
		int tu = tmx.lastIndexOf("<tu>", tmx.indexOf("<seg>Bewahren Sie es auf.</seg>"));
		// Within that tu, up to its closing tag, the English must be "Switch on." from the same
		// second paragraph, not "Keep it." from the first.
		assertTrue(tmx, tmx.substring(tu, tmx.indexOf("</tu>", tu)).contains("<seg>Switch on.</seg>"));
	}

	@Test
	public void commandFileConvertsSegmentsAndConvertsBack() throws Exception {
		String txt = write("manual.txt", TEXT);
		// There is no TRANS phase, so the segmented file goes straight to BACK without targets.
		String commands = write("commands.txt", "<key name=\"phase\">CONV,SEG,BACK</key>\n"
				+ "<key name=\"sourcefile\">" + txt + "</key>\n"
				+ "<key name=\"sourcelang\">en</key>\n"
				+ "<key name=\"targetlang\">de</key>\n"
				+ "<key name=\"backfile\">" + dir + "manual.back.txt</key>\n");

		Converters.main(new String[] {"-c", commands});

		// The command file yields the same three units as the command-line run.
		assertEquals(3, units(txt + ".seg").size());
		// nothing translated: the back file is the source again
		assertEquals(TEXT, read(dir + "manual.back.txt"));
	}

	/**
	 * an XLIFF file made elsewhere has no back converter
	 */
	@Test
	public void backOfAnOutsideXliffReportsAnError() throws Exception {
		// This file has no header naming a tool, unlike the plug-in file written in
		// additionalJarsServeThePlugIns.
		String xlf = write("outside.xlf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xliff version=\"1.1\">"
				+ "<file original=\"a.txt\" source-language=\"en\" datatype=\"plaintext\"><header/><body>"
				+ "<trans-unit id=\"1\"><source>Hello.</source><target>Hallo.</target></trans-unit></body></file></xliff>\n");

		Vector result = run(new String[] {"phase", "BACK", "sourcefile", xlf, "backfile", dir + "a.de.txt", "targetlang", "de"});

		// Any code other than "0" passes; neither the exact code nor the message is checked.
		assertTrue(result.toString(), !"0".equals(result.get(0)));
	}

	/**
	 * a .js file goes to the plug-in the shipped properties name for js, forward and back
	 */
	@Test
	public void javaScriptPlugInConvertsBothWays() throws Exception {
		// Two string literals; the second, "Goodbye", stays untranslated in the expected result.
		String js = write("hello.js", "var msg = \"Hello world\";\nalert(msg + \"Goodbye\");\n");

		Converters.main(new String[] {"-phase", "CONV,SEG", "-sourcefile", js, "-xlifffile", js + ".xlf",
				"-sourcelang", "en"});

		XliffDocumentImpl doc = new XliffDocumentImpl(new File(js + ".xlf"));
		// The first tool records the external plug-in with format js and code 0, the same values
		// JavaScriptTest passes directly.
		assertEquals("external;js;0", doc.getFirstTool());
		Element unit = (Element) doc.getTransUnitElementList().get(0);
		// Approving the first unit and giving it a target makes BACK write "Hallo Welt". The
		// second unit has no target and comes back as its source.
		unit.setAttribute("approved", "yes");
		unit.addContent(new Element("target").setText("Hallo Welt"));
		doc.storeAs(new File(js + ".trans"));

		Converters.main(new String[] {"-phase", "BACK", "-sourcefile", js + ".trans", "-sklfile", js + ".skl",
				"-backfile", dir + "hello.de.js", "-targetlang", "de"});

		assertEquals("var msg = \"Hallo Welt\";\nalert(msg + \"Goodbye\");\n", read(dir + "hello.de.js"));
	}

	/**
	 * a plug-in class reachable only through the list of eaglememex.additionaljars
	 */
	@Test
	public void additionalJarsServeThePlugIns() throws Exception {
		// Compiles class Upper into its own folder, outside the test classpath, so only the
		// additional-jars list can make it reachable.
		File classes = tmp.newFolder("plugin");
		String source = write("Upper.java", "public class Upper { public Object run(Object o) throws Exception {\n"
				+ "java.util.Hashtable m = (java.util.Hashtable) o;\n"
				+ "java.nio.file.Files.write(java.nio.file.Paths.get((String) m.get(\"backfile\")), \"UPPER\".getBytes());\n"
				+ "return null; } }\n");
		// 0 is the compiler's success code; getSystemJavaCompiler returns null when it runs on a
		// runtime without a compiler.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), source));
		// The list file holds the folder's path followed by a newline.
		String list = write("jars.txt", classes.getPath() + "\n");
		// Maps the extension up (id0) to class Upper and points ext.jarfiles at a file that is
		// never created.
		useProperties(new String[] {"eaglememex.additionaljars", list, "formatext.id0", "up", "method.up.id0", "Upper",
				"ext.jarfiles", dir + "none.jar"});
		// The header's tool external;up;0 is what BACK reads to choose the plug-in for this file.
		String xlf = write("a.up.xlf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xliff version=\"1.1\">"
				+ "<file original=\"a.up\" source-language=\"en\" datatype=\"up\"><header><phase-group>"
				+ "<phase phase-name=\"1\" process-name=\"pre-process\" tool=\"external;up;0\"/></phase-group></header>"
				+ "<body><trans-unit id=\"1\"><source>a</source></trans-unit></body></file></xliff>\n");

		Converters.main(new String[] {"-phase", "BACK", "-sourcefile", xlf, "-backfile", dir + "a.de.up", "-targetlang", "de"});

		// Upper ignores the units and writes UPPER to the backfile, so finding UPPER there shows
		// that it ran.
		assertEquals("UPPER", read(dir + "a.de.up"));
	}
}
