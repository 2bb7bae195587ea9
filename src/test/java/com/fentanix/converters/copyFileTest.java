/*
 * Checks that copyFile.main, given an input path and an output path, reproduces a file of all 256
 * byte values exactly.
 */
package com.fentanix.converters;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class copyFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * the copy passes through a BASE64 string, so any byte comes through
	 */
	@Test
	public void copiesEveryByte() throws Exception {
		// Each byte value from 0 to 255 appears once, including values that are not valid text.
		byte[] bytes = new byte[256];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) i;
		File in = tmp.newFile("in.bin");
		Files.write(in.toPath(), bytes);
		File out = new File(tmp.getRoot(), "out.bin");

		copyFile.main(new String[] {in.getPath(), out.getPath()});

		assertArrayEquals(bytes, Files.readAllBytes(out.toPath()));
	}
}
