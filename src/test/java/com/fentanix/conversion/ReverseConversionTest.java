package com.fentanix.conversion;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReverseConversionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String skeleton(String skl) throws Exception {
		File xliff = tmp.newFile();
		Files.write(xliff.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE xliff PUBLIC \"-//XLIFF//DTD XLIFF//EN\" \"xliff.dtd\">\n"
				+ "<xliff version=\"1.1\"><file source-language=\"en\" datatype=\"xml\" original=\"a.xml\"><header>" + skl
				+ "</header><body/></file></xliff>\n").getBytes("UTF-8"));
		return ReverseConversion.getSkeleton(xliff.getPath());
	}

	/**
	 * Only an external skeleton is named; the back conversion reads an internal one itself.
	 */
	@Test
	public void theSkeletonIsTheExternalFile() throws Exception {
		assertEquals("/p/a.xml.skl", skeleton("<skl><external-file href=\"/p/a.xml.skl\"/></skl>"));
		assertEquals("", skeleton("<skl><internal-file>1F8B</internal-file></skl>"));
	}
}
