/*
 * Runs Xliff2jscript.main on an XLIFF file and a skeleton whose %%%n%%% places stand for
 * trans-unit n, then reads the JavaScript it writes. The first test shows that approved units give
 * their target and the unapproved one gives its source. The second runs main in a child JVM whose
 * default charset is ASCII and checks that a German target still reaches the file as UTF-8.
 */
package com.fentanix.converters.javascript;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Xliff2jscriptTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * approved units give their target, others their source
	 */
	@Test
	public void skeletonPlacesAreFilled() throws Exception {
		File xlf = folder.newFile("a.js.xlf");
		Files.write(xlf.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<xliff version=\"1.1\"><file original=\"a.js\" source-language=\"en\" target-language=\"de\" datatype=\"javascript\"><body>\n"
				+ "<trans-unit id=\"1\" approved=\"yes\"><source>Hello</source><target>Hallo</target></trans-unit>\n"
				+ "<trans-unit id=\"2\"><source>Bye</source><target>Tschau</target></trans-unit>\n"
				+ "<trans-unit id=\"3\" approved=\"yes\"><source>Open</source><target>Offen</target></trans-unit>\n"
				+ "</body></file></xliff>\n").getBytes("UTF-8"));
		File skl = folder.newFile("a.js.skl");
		// Places 1 to 3 match the ids of the three units; unit 2 lacks approved, so its source Bye
		// is expected where %%%2%%% was.
		Files.write(skl.toPath(), "var a = \"%%%1%%%\";\nvar b = \"%%%2%%%\", c = \"%%%3%%%\";\nalert(a);\n".getBytes("UTF-8"));
		File out = new File(folder.getRoot(), "a.de.js");
		// The arguments, in order: XLIFF file, output file, skeleton, target language.
		Xliff2jscript.main(new String[] {xlf.getPath(), out.getPath(), skl.getPath(), "de"});
		assertEquals("var a = \"Hallo\";\nvar b = \"Bye\", c = \"Offen\";\nalert(a);\n",
				new String(Files.readAllBytes(out.toPath()), "UTF-8"));
	}

	/**
	 * A translation outside the platform's charset (here ASCII) is written whole, in UTF-8.
	 */
	@Test
	public void translationOutsideThePlatformCharset() throws Exception {
		File xlf = folder.newFile("b.js.xlf");
		Files.write(xlf.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<xliff version=\"1.1\"><file original=\"b.js\" source-language=\"en\" target-language=\"de\" datatype=\"javascript\"><body>\n"
				+ "<trans-unit id=\"1\" approved=\"yes\"><source>Size</source><target>Größe</target></trans-unit>\n"
				+ "</body></file></xliff>\n").getBytes("UTF-8"));
		File skl = folder.newFile("b.js.skl");
		Files.write(skl.toPath(), "var a = \"%%%1%%%\";\n".getBytes("UTF-8"));
		File out = new File(folder.getRoot(), "b.de.js");
		// The default charset is fixed when a JVM starts, so only a new process started with
		// -Dfile.encoding can give main an ASCII platform; it gets this JVM's class path and
		// shares its console through inheritIO.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=US-ASCII", "-cp",
				System.getProperty("java.class.path"), Xliff2jscript.class.getName(), xlf.getPath(), out.getPath(), skl.getPath(), "de")
				.inheritIO().start();
		// A nonzero exit code, for example from an exception thrown in main, fails the test before
		// the file is read.
		assertEquals(0, process.waitFor());
		assertEquals("var a = \"Größe\";\n", new String(Files.readAllBytes(out.toPath()), "UTF-8"));
	}
}
