package com.fentanix.utilities;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileTextReplacer {

	private static String licenseUser = "";

	/**
	 * Copies the file from to the file to, replacing it if it exists.
	 * @return false if the copy failed
	 */
	public static boolean copyFile(String from, String to) {
		try {
			Files.copy(new File(from).toPath(), new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static void setLicenseUser(String user) {
		licenseUser = user;
	}
}
