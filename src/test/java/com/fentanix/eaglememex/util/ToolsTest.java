package com.fentanix.eaglememex.util;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ToolsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void batchFileNamesJavaHome() throws Exception {
		File bat = new File(folder.getRoot(), "javahome.bat");
		Tools.main(new String[] {bat.getPath()});
		String text = new String(Files.readAllBytes(bat.toPath()), "UTF-8");
		assertTrue(text, text.startsWith("SET JAVA_JVM="));
		assertTrue(text, text.endsWith("SET JAVA_HOME=" + System.getProperty("java.home")));
	}
}
