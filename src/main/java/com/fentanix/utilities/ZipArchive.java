package com.fentanix.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Reads and changes zip archives (OpenOffice and Word documents are zip archives).
 */
public class ZipArchive {

	/**
	 * @return true if the file can be opened as a zip archive
	 */
	public static boolean isArchive(String fileName) {
		try {
			ZipFile zip = new ZipFile(fileName);
			zip.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * @return the names of the entries of the archive, in archive order
	 */
	public static Vector getArchiveFileNames(String fileName) throws IOException {
		Vector names = new Vector();
		ZipFile zip = new ZipFile(fileName);
		Enumeration entries = zip.entries();
		while (entries.hasMoreElements()) {
			names.add(((ZipEntry) entries.nextElement()).getName());
		}
		zip.close();
		return names;
	}

	/**
	 * Extracts every entry of the archive below destDir.
	 */
	public static void extractArchive(String fileName, String destDir) throws IOException {
		ZipFile zip = new ZipFile(fileName);
		// Canonical paths resolve ".." and links, so an entry such as "../x" lands outside base
		// and stops the extraction; entries written before it stay. Comparing with base plus the
		// separator keeps "/out2/x" from passing as below "/out".
		String base = new File(destDir).getCanonicalPath();
		Enumeration entries = zip.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = (ZipEntry) entries.nextElement();
			File out = new File(destDir, entry.getName());
			String target = out.getCanonicalPath();
			if (!target.equals(base) && !target.startsWith(base + File.separator)) {
				zip.close();
				throw new IOException("Entry is outside the target directory: " + entry.getName());
			}
			if (entry.isDirectory()) {
				out.mkdirs();
			} else {
				if (out.getParentFile() != null) {
					out.getParentFile().mkdirs();
				}
				copy(zip.getInputStream(entry), out);
			}
		}
		zip.close();
	}

	/**
	 * Extracts the entry entryName of the archive to outFile; nothing is written if the archive
	 * has no such entry.
	 */
	public static void extractArchive(File archive, String entryName, String outFile) throws IOException {
		ZipFile zip = new ZipFile(archive);
		ZipEntry entry = zip.getEntry(entryName);
		if (entry != null) {
			copy(zip.getInputStream(entry), new File(outFile));
		}
		zip.close();
	}

	/**
	 * Replaces the content of the entry entryName of the archive with the file newFile. The
	 * other entries keep their order and their compression method (an OpenOffice document needs
	 * its stored "mimetype" entry first).
	 */
	public static void replaceFile(String fileName, String entryName, String newFile) throws IOException {
		File archive = new File(fileName);
		// The new archive goes to a separate file in the archive's directory, because the old
		// archive is read until the loop ends.
		File temp = File.createTempFile("zip", ".tmp", archive.getAbsoluteFile().getParentFile());
		ZipFile zip = new ZipFile(archive);
		ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(temp));
		try {
			Enumeration entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				InputStream in;
				if (entry.getName().equals(entryName)) {
					in = new FileInputStream(newFile);
				} else {
					in = zip.getInputStream(entry);
				}
				byte[] data = in.readAllBytes();
				in.close();
				// A new entry is built because the old one carries the old compressed size, which
				// the rewritten data need not match.
				ZipEntry newEntry = new ZipEntry(entry.getName());
				newEntry.setTime(entry.getTime());
				newEntry.setMethod(entry.getMethod());
				// ZipOutputStream needs the size, compressed size and CRC of a STORED entry before
				// putNextEntry; for DEFLATED it computes them while writing.
				if (entry.getMethod() == ZipEntry.STORED) {
					CRC32 crc = new CRC32();
					crc.update(data);
					newEntry.setSize(data.length);
					newEntry.setCompressedSize(data.length);
					newEntry.setCrc(crc.getValue());
				}
				zout.putNextEntry(newEntry);
				zout.write(data);
				zout.closeEntry();
			}
		} finally {
			zout.close();
			zip.close();
		}
		// The archive is overwritten by copying, not renamed; the temporary file is removed only
		// when that copy succeeds.
		copy(new FileInputStream(temp), archive);
		temp.delete();
	}

	/**
	 * Writes the stream to the file, replacing it if it exists, and closes the stream.
	 */
	static void copy(InputStream in, File out) throws IOException {
		OutputStream output = new FileOutputStream(out);
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			output.write(buf, 0, len);
		}
		output.close();
		in.close();
	}
}
