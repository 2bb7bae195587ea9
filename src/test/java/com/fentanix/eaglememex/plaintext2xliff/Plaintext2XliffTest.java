package com.fentanix.eaglememex.plaintext2xliff;

import static org.junit.Assert.assertEquals;

import com.fentanix.eaglememex.doc.XliffDocumentImpl;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Plaintext2XliffTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void twoParagraphsComeBackAsTheyWere() throws Exception {
		String text = "First paragraph, one line.\n\nSecond paragraph.\n";
		File in = folder.newFile("a.txt");
		Files.write(in.toPath(), text.getBytes("UTF-8"));
		File xlf = new File(folder.getRoot(), "a.txt.xlf");
		File back = new File(folder.getRoot(), "a.de.txt");

		// as Converters calls them for CONV and BACK
		Plaintext2Xliff.run(in.getPath(), xlf.getPath(), "en", "UTF-8", "", null, "CONV", true, "");
		Xliff2Plaintext.run(xlf.getPath(), back.getPath(), "UTF-8", "", 100, "", null, "BACK",
				new XliffDocumentImpl(xlf), "de");

		assertEquals(text, new String(Files.readAllBytes(back.toPath()), "UTF-8"));
	}
}
