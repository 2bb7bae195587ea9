package com.fentanix.converters.javascript;

import static org.junit.Assert.assertEquals;

import com.fentanix.eaglememex.doc.XliffDocumentImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.List;

import org.jdom.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JavaScriptTest {

	private static final String SCRIPT = "// say \"Hi\" to the user's friend\n"
			+ "var msg = \"Hello world\", none = \"\";\n"
			+ "/* 'block' */ alert(msg + 'Don\\'t \"go\"');\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * both phases through JavaScript.run with the keys Converters.runExternal passes
	 */
	@Test
	public void scriptComesBackUnchangedOrTranslated() throws Exception {
		File xlf = toXliff();
		assertEquals("external;js;0", new XliffDocumentImpl(xlf).getFirstTool());
		assertEquals(SCRIPT, back(xlf, "Hello", "Hello"));
		assertEquals(SCRIPT.replace("Hello", "Hallo"), back(xlf, "Hello", "Hallo"));
	}

	/**
	 * literals in comments and empty literals stay in the skeleton; a literal keeps its escapes
	 */
	@Test
	public void literalsWithTextBecomeTransUnits() throws Exception {
		List units = new XliffDocumentImpl(toXliff()).getTransUnitElementList();
		assertEquals(2, units.size());
		assertEquals("Hello world", ((Element) units.get(0)).getChildText("source"));
		assertEquals("Don\\'t \"go\"", ((Element) units.get(1)).getChildText("source"));
	}

	private File toXliff() throws Exception {
		File js = folder.newFile("a.js");
		Files.write(js.toPath(), SCRIPT.getBytes());
		File xlf = new File(folder.getRoot(), "a.js.xlf");
		Hashtable message = new Hashtable();
		message.put("phase", "CONV,SEG");
		message.put("sourcefile", js.getPath());
		message.put("xlifffile", xlf.getPath());
		message.put("sklfile", js.getPath() + ".skl");
		message.put("segfile", js.getPath() + ".seg");
		message.put("sourcelang", "en");
		message.put("format", "js");
		message.put("formatcode", "0");
		assertEquals(new Integer(0), new JavaScript().run(message));
		return xlf;
	}

	/**
	 * approves targets made from the sources with from replaced by to, then converts back
	 */
	private String back(File xlf, String from, String to) throws Exception {
		XliffDocumentImpl doc = new XliffDocumentImpl(xlf);
		List units = doc.getTransUnitElementList();
		for (int i = 0; i < units.size(); i++) {
			Element unit = (Element) units.get(i);
			unit.setAttribute("approved", "yes");
			unit.addContent(new Element("target").setText(unit.getChildText("source").replace(from, to)));
		}
		File trans = new File(folder.getRoot(), "a.js.trans");
		doc.storeAs(trans);
		File out = new File(folder.getRoot(), "a.de.js");
		Hashtable message = new Hashtable();
		message.put("phase", "BACK");
		message.put("sourcefile", trans.getPath());
		message.put("sklfile", folder.getRoot() + "/a.js.skl");
		message.put("backfile", out.getPath());
		message.put("targetlang", "de");
		message.put("tmxfile", "");
		message.put("format", "js");
		message.put("formatcode", "0");
		new JavaScript().run(message);
		return new String(Files.readAllBytes(out.toPath()));
	}
}
