/*
 * Runs XmlStructDiff.main on a pair of files and on a pair of folders, then checks the structure
 * reports and the three alignment projects (main, ".small" and ".heavy") by counting their file
 * entries. write wraps each body in a doc element.
 */
package com.fentanix.xmlconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class XmlStructDiffTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Names may hold a subfolder, such as "en/x.xml". The file is not made through newFile, so the
	 * parent folders are created here.
	 */
	private File write(String name, String body) throws Exception {
		File file = new File(folder.getRoot(), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), ("<?xml version=\"1.0\"?>\n<doc>" + body + "</doc>\n").getBytes("UTF-8"));
		return file;
	}

	/**
	 * @return the number of file entries of the alignment project, which must be well-formed
	 */
	private static int projectFiles(File xlp) throws Exception {
		// Parsing throws on a project that is not well-formed, so this helper also checks
		// well-formedness. It checks the root name and the "en" source language passed to main.
		Document project = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xlp);
		assertEquals("alignment-project", project.getDocumentElement().getNodeName());
		assertEquals("en", project.getDocumentElement().getAttribute("srcLanguage"));
		return project.getElementsByTagName("file").getLength();
	}

	/**
	 * Two files of the same structure: the report lists the segment elements matched, the
	 * project holds the pair.
	 */
	@Test
	public void twoFiles() throws Exception {
		File source = write("a.xml", "<p>One.</p><p>Two.</p>");
		File target = write("b.xml", "<p>Eins.</p><p>Zwei.</p>");
		File report = new File(folder.getRoot(), "a.struct");
		File xlp = new File(folder.getRoot(), "a.xlp");
		// The arguments are positional: source, target, catalogue, report, ini folder, the two
		// languages, four further values, and the project path last. "ini/catalogue.xml" and
		// "ini/" are relative, so the test must run from the project root.
		XmlStructDiff.main(new String[] {source.getPath(), target.getPath(), "ini/catalogue.xml", report.getPath(),
				"ini/", "en", "de", "", "false", "false", "1", xlp.getPath()});
		// Matching structures give the report path plus ".ok". It ends with one line per matched
		// pair: here the two p elements at indexes 0 and 1.
		String text = new String(Files.readAllBytes(new File(report.getPath() + ".ok").toPath()), "UTF-8");
		assertTrue(text, text.endsWith("0 p=p\n1 p=p\n"));
		assertEquals(1, projectFiles(xlp));
		// The other two project names are derived from a.xlp by inserting ".small" or ".heavy";
		// neither gets an entry here.
		assertEquals(0, projectFiles(new File(folder.getRoot(), "a.small.xlp")));
		assertEquals(0, projectFiles(new File(folder.getRoot(), "a.heavy.xlp")));
	}

	/**
	 * Two folders: the pair of the same structure goes into the project, the other into the
	 * project of heavy differences.
	 */
	@Test
	public void twoFolders() throws Exception {
		write("en/x.xml", "<p>One.</p>");
		write("de/x.xml", "<p>Eins.</p>");
		write("en/y.xml", "<title>T</title><p>A.</p>");
		write("de/y.xml", "<p>A.</p>");
		File out = folder.newFolder("out");
		// No project path is given, so the projects are named aliproject*.xlp in the output
		// folder, and each report is named after its file.
		XmlStructDiff.main(new String[] {new File(folder.getRoot(), "en").getPath(), new File(folder.getRoot(), "de").getPath(),
				"ini/catalogue.xml", out.getPath(), "ini/", "en", "de", "", "false", "false", "1"});
		assertTrue(new File(out, "x.xml.struct.ok").exists());
		// y.xml has an extra title element in en, so its pair is reported as ".wrong" and goes to
		// the heavy project, while x.xml's pair fills the main one.
		assertTrue(new File(out, "y.xml.struct.wrong").exists());
		assertEquals(1, projectFiles(new File(out, "aliproject.xlp")));
		assertEquals(0, projectFiles(new File(out, "aliproject.small.xlp")));
		assertEquals(1, projectFiles(new File(out, "aliproject.heavy.xlp")));
	}
}
