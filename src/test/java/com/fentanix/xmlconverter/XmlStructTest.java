/*
 * Writes a DTD, a catalogue entry mapping the system id doc.dtd to that DTD's absolute path, and a
 * document, runs XmlStruct.main on them, and compares the whole output text.
 */
package com.fentanix.xmlconverter;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlStructTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * the DTD is found through the catalogue; each node gives "name type"
	 */
	@Test
	public void nodeStructureIsWritten() throws Exception {
		File dtd = folder.newFile("doc.dtd");
		Files.write(dtd.toPath(), "<!ELEMENT doc (title, para)>\n<!ELEMENT title (#PCDATA)>\n<!ELEMENT para (#PCDATA|b)*>\n<!ELEMENT b (#PCDATA)>\n".getBytes("UTF-8"));
		File catalogue = folder.newFile("catalogue.xml");
		Files.write(catalogue.toPath(), ("<?xml version=\"1.0\"?>\n<catalogue><dtd systemId=\"doc.dtd\">" + dtd.getPath()
				+ "</dtd></catalogue>\n").getBytes("UTF-8"));
		File xml = folder.newFile("doc.xml");
		// dtd/doc.dtd does not exist beside doc.xml, so the DTD can only be found through the
		// catalogue.
		Files.write(xml.toPath(), ("<?xml version=\"1.0\"?>\n<!DOCTYPE doc SYSTEM \"dtd/doc.dtd\">\n"
				+ "<doc><title>T</title><para>One <b>bold</b></para><!-- c --></doc>\n").getBytes("UTF-8"));
		File struct = new File(folder.getRoot(), "doc.struct");
		XmlStruct.main(new String[] {xml.getPath(), catalogue.getPath(), struct.getPath()});
		// An exact match, trailing newline included: the elements doc, title, para and b appear in
		// document order, each with type 1, and nodes without a name print as "null".
		assertEquals("null 10\ndoc 1\ntitle 1\nnull 3\npara 1\nnull 3\nb 1\nnull 3\nnull 8\n",
				new String(Files.readAllBytes(struct.toPath()), "UTF-8"));
	}
}
