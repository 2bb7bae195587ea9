package com.fentanix.utilities;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipArchiveTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void replaceFileThenExtract() throws Exception {
		// an OpenOffice-like archive: a stored "mimetype" first, then compressed entries
		File odt = folder.newFile("doc.odt");
		ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(odt));
		byte[] mime = "application/vnd.oasis.opendocument.text".getBytes("UTF-8");
		ZipEntry stored = new ZipEntry("mimetype");
		stored.setMethod(ZipEntry.STORED);
		stored.setSize(mime.length);
		CRC32 crc = new CRC32();
		crc.update(mime);
		stored.setCrc(crc.getValue());
		zout.putNextEntry(stored);
		zout.write(mime);
		zout.putNextEntry(new ZipEntry("content.xml"));
		zout.write("<old/>".getBytes("UTF-8"));
		zout.putNextEntry(new ZipEntry("META-INF/manifest.xml"));
		zout.write("<manifest/>".getBytes("UTF-8"));
		zout.close();
		File content = folder.newFile("content.xml");
		Files.write(content.toPath(), "<new/>".getBytes("UTF-8"));

		ZipArchive.replaceFile(odt.getPath(), "content.xml", content.getPath());

		assertEquals(Arrays.asList("mimetype", "content.xml", "META-INF/manifest.xml"),
				ZipArchive.getArchiveFileNames(odt.getPath()));
		ZipFile zip = new ZipFile(odt);
		assertEquals(ZipEntry.STORED, zip.getEntry("mimetype").getMethod());
		zip.close();
		File dir = folder.newFolder("out");
		ZipArchive.extractArchive(odt.getPath(), dir.getPath() + File.separator);
		assertEquals("<new/>", new String(Files.readAllBytes(new File(dir, "content.xml").toPath()), "UTF-8"));
		assertEquals("<manifest/>", new String(Files.readAllBytes(new File(dir, "META-INF/manifest.xml").toPath()), "UTF-8"));
	}
}
