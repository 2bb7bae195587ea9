/*
 * Runs the JavaScript converter directly with the message that Converters would build, and checks
 * which string literals become trans-units. A literal with text outside comments does; empty
 * literals and quoted text inside comments stay in the skeleton. The source keeps the escapes as
 * they are written.
 */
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

	/**
	 * The first line's quotes sit in a line comment, the block comment holds a quoted word, none
	 * is an empty literal, and the last literal mixes an escaped single quote with double quotes.
	 */
	private static final String SCRIPT = "// say \"Hi\" to the user's friend\n"
			+ "var msg = \"Hello world\", none = \"\";\n"
			+ "/* 'block' */ alert(msg + 'Don\\'t \"go\"');\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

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
		// The converter returns Integer 0 on success.
		assertEquals(new Integer(0), new JavaScript().run(message));
		return xlf;
	}
}
