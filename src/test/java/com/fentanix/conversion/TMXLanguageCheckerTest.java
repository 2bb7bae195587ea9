package com.fentanix.conversion;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The main of the dialog class needs no display.
 */
public class TMXLanguageCheckerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The codes mix case and separators (EN_us, DE-de). The creationid ends in a code too and must
	 * be recoded as well.
	 */
	private static final String TMX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<!DOCTYPE tmx SYSTEM \"tmx14.dtd\">\n<tmx version=\"1.4\">\n"
			+ "<header creationtool=\"t\" creationtoolversion=\"1\" segtype=\"sentence\" o-tmf=\"t\" adminlang=\"en\" srclang=\"EN_us\" datatype=\"plaintext\"/>\n"
			+ "<body>\n<tu><tuv xml:lang=\"EN_us\" creationid=\"x.EN_us\"><seg>One</seg></tuv><tuv xml:lang=\"DE-de\"><seg>Eins</seg></tuv></tu>\n"
			+ "</body>\n</tmx>\n";

	private String tuvs(File tmx) throws Exception {
		String text = new String(Files.readAllBytes(tmx.toPath()), "UTF-8");
		// This is the first tu without its closing tag, so the attribute order as written is part
		// of the check.
		return text.substring(text.indexOf("<tu>"), text.indexOf("</tu>"));
	}

	@Test
	public void folderFilesAreRecoded() throws Exception {
		File dir = folder.newFolder("tm");
		File tmx = new File(dir, "mem.tmx");
		Files.write(tmx.toPath(), TMX.getBytes("UTF-8"));
		// The mappings are separated by ';', each written as old->new. The folder follows -d with
		// no space.
		TMXLanguageChecker.main(new String[] {"EN_us->en-US;DE-de->de-DE", "-d" + dir.getPath()});
		// creationid is recoded along with xml:lang, and the attributes come out in this order.
		assertEquals("<tu><tuv creationid=\"x.en-US\" xml:lang=\"en-US\"><seg>One</seg></tuv><tuv xml:lang=\"de-DE\"><seg>Eins</seg></tuv>",
				tuvs(new File(dir, "rec_mem.tmx")));
		// The input file stays byte for byte as it was.
		assertEquals(TMX, new String(Files.readAllBytes(tmx.toPath()), "UTF-8"));
	}

	/**
	 * a folder file whose name ends in tmx without a dot is written as rec_ too, not over itself
	 */
	@Test
	public void folderFileWithoutDotIsNotOverwritten() throws Exception {
		File dir = folder.newFolder("tm");
		File tmx = new File(dir, "memtmx");
		Files.write(tmx.toPath(), TMX.getBytes("UTF-8"));
		TMXLanguageChecker.main(new String[] {"EN_us->en-US;DE-de->de-DE", "-d" + dir.getPath()});
		assertEquals("<tu><tuv creationid=\"x.en-US\" xml:lang=\"en-US\"><seg>One</seg></tuv><tuv xml:lang=\"de-DE\"><seg>Eins</seg></tuv>",
				tuvs(new File(dir, "rec_memtmx")));
		assertEquals(TMX, new String(Files.readAllBytes(tmx.toPath()), "UTF-8"));
	}

	/**
	 * -e: patterns are regular expressions, and the codes come out in lower case; a file given
	 * with its folder is written as rec_ beside it
	 */
	@Test
	public void regularExpressionsOnAFile() throws Exception {
		File tmx = folder.newFile("mem.tmx");
		Files.write(tmx.toPath(), TMX.getBytes("UTF-8"));
		// After -e: the pattern and the replacement are split at ->, and $1 and $2 are the groups
		// of the pattern.
		TMXLanguageChecker.main(new String[] {"-e:(..)[_-](..)->$1-$2", tmx.getPath()});
		assertEquals("<tu><tuv creationid=\"x.en-us\" xml:lang=\"en-us\"><seg>One</seg></tuv><tuv xml:lang=\"de-de\"><seg>Eins</seg></tuv>",
				tuvs(new File(folder.getRoot(), "rec_mem.tmx")));
	}
}
