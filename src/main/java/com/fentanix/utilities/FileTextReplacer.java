package com.fentanix.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileTextReplacer {

	private static String licenseUser = "";

	/**
	 * Copies the file from to the file to, replacing it if it exists.
	 * @return false if the copy failed
	 */
	public static boolean copyFile(String from, String to) {
		try {
			// ZipArchive.copy closes the input stream and overwrites an existing file at to.
			ZipArchive.copy(new FileInputStream(from), new File(to));
			return true;
		} catch (IOException e) {
			// A missing source file also ends here, since FileNotFoundException is an IOException.
			e.printStackTrace();
			return false;
		}
	}

	public static void setLicenseUser(String user) {
		licenseUser = user;
	}
}
