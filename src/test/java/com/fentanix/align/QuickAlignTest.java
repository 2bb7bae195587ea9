/*
 * Tests QuickAlign.main, whose arguments are the output path, then the source path, encoding and
 * language, then the target path, encoding and language, then a count of output files. The first
 * test aligns two files line by line and spreads the pairs over numbered output files. The other
 * two tests pass folders and check how their files are paired. Every result is read back with a
 * regex over seg elements rather than an XML parser.
 */
package com.fentanix.align;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QuickAlignTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The reluctant group ends each match at the first closing tag. Because '.' does not match a
	 * line break, a seg spanning lines would not be found.
	 */
	private static final Pattern SEG = Pattern.compile("<seg>(.*?)</seg>");

	/**
	 * Joins the seg texts with '|' so that order and pairing show in one string. For example,
	 * units a1/d1 and a2/d2 give "a1|d1|a2|d2|", with a trailing bar.
	 */
	private static String segs(File tmx) throws Exception {
		Matcher m = SEG.matcher(new String(Files.readAllBytes(tmx.toPath()), "UTF-8"));
		StringBuffer result = new StringBuffer();
		while (m.find())
			result.append(m.group(1)).append('|');
		return result.toString();
	}

	private static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	/**
	 * 7 line pairs over 3 files: 2 pairs in each of .0, .1, .2 and the seventh in .3
	 */
	@Test
	public void splitKeepsEveryLineOnce() throws Exception {
		File en = folder.newFile("en.txt");
		File de = folder.newFile("de.txt");
		// The second line holds &, < and >, so the test also checks that they come out as entities
		// in the seg.
		write(en, "a1\na2 & <b>\na3\na4\na5\na6\na7\n");
		write(de, "d1\nd2\nd3\nd4\nd5\nd6\nd7\n");
		String out = new File(folder.getRoot(), "out.tmx").getPath();
		// A count of 3 over 7 pairs gives 2 pairs per file for files .0 to .2, and the seventh
		// pair goes to an extra file, .3.
		QuickAlign.main(new String[] {out, en.getPath(), "UTF-8", "en", de.getPath(), "UTF-8", "de", "3"});
		assertEquals("a1|d1|a2 &amp; &lt;b&gt;|d2|", segs(new File(out + ".0")));
		assertEquals("a3|d3|a4|d4|", segs(new File(out + ".1")));
		assertEquals("a5|d5|a6|d6|", segs(new File(out + ".2")));
		assertEquals("a7|d7|", segs(new File(out + ".3")));
		assertFalse(new File(out + ".4").exists());
	}

	/**
	 * folders pair their files in name order; a pair with an empty side is left out
	 */
	@Test
	public void foldersPairFilesByName() throws Exception {
		File src = folder.newFolder("src");
		File tgt = folder.newFolder("tgt");
		// The files are created out of alphabetical order, so the expected alpha, beta, delta,
		// gamma order shows that pairing sorts by name. The blank second source line against "DE
		// extra" is an empty-sided pair and must be dropped.
		String[] names = {"delta", "alpha", "gamma", "beta"};
		for (int i = 0; i < names.length; i++) {
			write(new File(src, names[i] + ".en"), "EN " + names[i] + "\n\n");
			write(new File(tgt, names[i] + ".de"), "DE " + names[i] + "\nDE extra\n");
		}
		File out = new File(folder.getRoot(), "all.tmx");
		// With a count of 1, the result is read from the output path itself, with no number
		// appended.
		QuickAlign.main(new String[] {out.getPath(), src.getPath(), "UTF-8", "en", tgt.getPath(), "UTF-8", "de", "1"});
		assertEquals("EN alpha|DE alpha|EN beta|DE beta|EN delta|DE delta|EN gamma|DE gamma|", segs(out));
	}

	/**
	 * a pair whose source file is empty is skipped, and the lines after it stay paired
	 */
	@Test
	public void emptySourceFileIsSkipped() throws Exception {
		File src = folder.newFolder("src");
		File tgt = folder.newFolder("tgt");
		write(new File(src, "a.en"), "EN a\n");
		// The empty b.en drops both b lines, and c still pairs with c.
		write(new File(src, "b.en"), "");
		write(new File(src, "c.en"), "EN c\n");
		write(new File(tgt, "a.de"), "DE a\n");
		write(new File(tgt, "b.de"), "DE b\n");
		write(new File(tgt, "c.de"), "DE c\n");
		File out = new File(folder.getRoot(), "all.tmx");
		QuickAlign.main(new String[] {out.getPath(), src.getPath(), "UTF-8", "en", tgt.getPath(), "UTF-8", "de", "1"});
		assertEquals("EN a|DE a|EN c|DE c|", segs(out));
	}
}
