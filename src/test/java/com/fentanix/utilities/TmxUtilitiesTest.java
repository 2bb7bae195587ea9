/*
 * Checks TMX merging: main with the output path first and the inputs after it, and mergeTMXFiles
 * returning an error code for a missing input. The helper tmx wraps tu strings in a TMX 1.4
 * document with a DOCTYPE, and tu builds one English–German unit.
 */
package com.fentanix.utilities;

import static org.junit.Assert.assertEquals;

import com.fentanix.eaglememex.util.LogPrint;
import com.fentanix.xml.ArayaCatalogue;
import com.fentanix.xml.Catalogue;
import com.fentanix.xml.Element;
import com.fentanix.xml.SAXBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TmxUtilitiesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File tmx(String name, String tus) throws Exception {
		File file = folder.newFile(name);
		Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE tmx SYSTEM \"tmx14.dtd\">\n<tmx version=\"1.4\">\n"
				+ "<header creationtool=\"t\" creationtoolversion=\"1\" segtype=\"sentence\" o-tmf=\"t\" adminlang=\"en\" srclang=\"en\" datatype=\"plaintext\"/>\n"
				+ "<body>\n" + tus + "</body>\n</tmx>\n").getBytes("UTF-8"));
		return file;
	}

	private static String tu(String en, String de) {
		return "<tu><tuv xml:lang=\"en\"><seg>" + en + "</seg></tuv><tuv xml:lang=\"de\"><seg>" + de + "</seg></tuv></tu>\n";
	}

	/**
	 * the tus of both files in file order; one equal to a tu already taken is left out
	 */
	@Test
	public void mainMergesFiles() throws Exception {
		// Both files hold One/Eins, so the merge should keep it once and give three tus; the
		// escaped ampersands check that text survives the merge.
		File a = tmx("a.tmx", tu("One", "Eins") + tu("Fish &amp; chips", "Fisch &amp; Pommes"));
		File b = tmx("b.tmx", tu("One", "Eins") + tu("Three", "Drei"));
		File out = new File(folder.getRoot(), "merged.tmx");
		try {
			TmxUtilities.main(new String[] {out.getPath(), a.getPath(), b.getPath()});
		} finally {
			// main logs to <out>.merged.log and leaves the log open
			LogPrint.close();
		}

		SAXBuilder builder = new SAXBuilder();
		// The resolver is needed because each file names tmx14.dtd in its DOCTYPE.
		builder.setEntityResolver(new Catalogue(ArayaCatalogue.getArayaDefaultCatalogue()));
		List tus = builder.build(out.getPath()).getRootElement().getChild("body").getChildren("tu");
		// Each seg's text is appended with a "|" after it, in tu and tuv order.
		String segs = "";
		for (int i = 0; i < tus.size(); i++) {
			List tuvs = ((Element) tus.get(i)).getChildren("tuv");
			for (int j = 0; j < tuvs.size(); j++)
				segs += ((Element) tuvs.get(j)).getChild("seg").getText() + "|";
		}
		assertEquals("One|Eins|Fish & chips|Fisch & Pommes|Three|Drei|", segs);
	}

	@Test
	public void missingFileGivesErrorCode() throws Exception {
		File a = tmx("a.tmx", tu("One", "Eins"));
		Vector result = TmxUtilities.mergeTMXFiles(new File(folder.getRoot(), "m.tmx").getPath(),
				new String[] {a.getPath(), new File(folder.getRoot(), "none.tmx").getPath()});
		// The first input exists and the second does not; the result's element 0 is expected to be
		// "13".
		assertEquals("13", result.get(0));
	}
}
