/*
 * Converts files through an external office server: by calling convert.main and runConverter
 * directly, and by running Converters.run forward and back on an RTF file. setUp puts in force the
 * shipped properties with the temporary directory moved into the class folder and useOpenOffice
 * turned on. All tests share the server that the first conversion starts, and tearDown ends it as
 * a child process of this JVM. JUnit does not promise an order, so each test must work whether the
 * server is already up or not.
 */
package com.fentanix.eaglememex.OpenOffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fentanix.converters.Converters;
import com.fentanix.eaglememex.util.EMXProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Conversions through the OpenOffice server (LibreOffice, headless). The first conversion finds
 * no server and starts it from the properties; the tests share it and stop it at the end.
 */
public class convertTest {

	/**
	 * A class rule, so the folder and the properties file inside it last until the whole class has
	 * run.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Two paragraphs, the first of which holds two sentences.
	 */
	private static final String RTF = "{\\rtf1\\ansi{\\fonttbl{\\f0 Times;}}\\f0 Hello world. This is a test.\\par "
			+ "Second paragraph.\\par}";

	@BeforeClass
	public static void setUp() throws Exception {
		// the settings of the program, temporary files in the test folder, OpenOffice in use
		Properties props = new Properties();
		FileInputStream in = new FileInputStream(EMXProperties.DEFAULT_PROPERTIES_FILE);
		props.load(in);
		in.close();
		// The trailing separator lets file names be appended to the directory directly.
		props.setProperty("eaglememex.tmp.dir", folder.getRoot().getPath() + File.separator);
		props.setProperty("eaglememex.useOpenOffice", "true");
		File file = folder.newFile("test.properties");
		FileOutputStream out = new FileOutputStream(file);
		props.store(out, null);
		out.close();
		new EMXProperties(file.getPath());
	}

	@AfterClass
	public static void tearDown() {
		EMXProperties.getInstance(EMXProperties.DEFAULT_PROPERTIES_FILE);
		// the server started by runConverter is a child of this JVM
		ProcessHandle.current().descendants().forEach(p -> {
			p.destroy();
			// Waits for each process to end, so no server is still running when the JVM moves on
			// to other tests.
			p.onExit().join();
		});
	}

	private static String entry(File zip, String name) throws Exception {
		ZipFile z = new ZipFile(zip);
		String s = new String(z.getInputStream(z.getEntry(name)).readAllBytes(), "UTF-8");
		z.close();
		return s;
	}

	@Test
	public void mainConvertsRtfToOdt() throws Exception {
		File in = folder.newFile("a.rtf");
		Files.write(in.toPath(), RTF.getBytes("UTF-8"));
		File odt = new File(folder.getRoot(), "a.odt");

		convert.main(new String[] {in.getPath(), odt.getPath()});

		assertTrue(entry(odt, "content.xml").contains("Hello world. This is a test."));
	}

	/**
	 * Counts the live non-daemon threads, the ones that keep a JVM from exiting.
	 */
	private static int nonDaemonThreads() {
		int count = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (!thread.isDaemon())
				count++;
		return count;
	}

	/**
	 * a conversion that fails (JODConverter has no .docx) disconnects too: no thread of the
	 * connection is left to keep the program running
	 */
	@Test
	public void failedConversionLeavesNoThreadRunning() throws Exception {
		File in = folder.newFile("c.rtf");
		Files.write(in.toPath(), RTF.getBytes("UTF-8"));
		// Counted just before the call, so only threads that the failed conversion leaves behind
		// change the count.
		int threads = nonDaemonThreads();

		// runConverter returns false when the conversion fails.
		assertFalse(convert.runConverter(in.getPath(), folder.getRoot().getPath() + "/c.docx"));

		// The pause gives the disconnect time to end its threads before counting again.
		Thread.sleep(500);
		assertEquals(threads, nonDaemonThreads());
	}

	@Test
	public void rtfGoesThroughOpenOfficeAndComesBackAsRtf() throws Exception {
		File dir = folder.newFolder("conv");
		File in = new File(dir, "b.rtf");
		Files.write(in.toPath(), RTF.getBytes("UTF-8"));
		Hashtable message = new Hashtable();
		message.put("phase", "CONV");
		message.put("sourcefile", in.getPath());
		message.put("xlifffile", in.getPath() + ".xlf");
		message.put("sourcelang", "en");
		message.put("sourcecharset", "UTF-8");
		Vector result = Converters.run(message);
		assertEquals("0", result.get(0));

		// translate the segmented file: every target is the source with "DE " in front
		File seg = new File(in.getPath() + ".seg");
		String xliff = new String(Files.readAllBytes(seg.toPath()), "UTF-8");
		// The segmented file marks its properties with the type ToOpenOffice.
		assertTrue(xliff.contains("<prop prop-type=\"type\">ToOpenOffice</prop>"));
		// $0 is the whole source element, which is kept, and $2 is its text, so each target is the
		// source text with "DE " in front. Every trans-unit is then marked approved.
		xliff = xliff.replaceAll("(<source xml:lang=\"en\">)(.*?)(</source>)", "$0<target xml:lang=\"de\">DE $2</target>")
				.replace("<trans-unit ", "<trans-unit approved=\"yes\" ");
		File trans = new File(dir, "b.de.xlf");
		Files.write(trans.toPath(), xliff.getBytes("UTF-8"));

		File back = new File(dir, "b.de.rtf");
		message = new Hashtable();
		message.put("phase", "BACK");
		message.put("sourcefile", trans.getPath());
		message.put("backfile", back.getPath());
		message.put("targetlang", "de");
		message.put("targetcharset", "UTF-8");
		// With matchquality 100, the approved targets are used as they are.
		message.put("matchquality", "100");
		result = Converters.run(message);
		assertEquals("0", result.get(0));

		String rtf = new String(Files.readAllBytes(back.toPath()), "UTF-8");
		assertTrue(rtf.startsWith("{\\rtf1"));
		// Both sentences of the first paragraph got their own "DE ", which shows the paragraph was
		// split into two units.
		assertTrue(rtf.contains("DE Hello world. DE This is a test."));
		assertTrue(rtf.contains("DE Second paragraph."));
	}
}
