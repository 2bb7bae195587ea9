package com.fentanix.eaglememex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Properties;

/**
 * Reads and writes the licence key file, the counter file and the single-user file.
 * 
 * The key file is a properties file, as java.util.Properties writes it:
 * <pre>
 * company=&lt;company name&gt;
 * users=&lt;number of licences&gt;
 * application=&lt;application&gt;
 * key=&lt;hex SHA-256 of "company|users|application"&gt;
 * </pre>
 * A key file whose key does not match its values grants no licence: allowedUsers is 0 and the
 * company and application read as "".
 * 
 * The counter file holds one number, the copies counted so far. The default files lie in the ini
 * directory of the properties (eaglememex.ini.dir), or in ini/ without properties.
 */
public class Installation {

	private static final String KEYFILE = "keyfile";
	private static final String COUNTERFILE = "counter";
	private static final String SINGLEUSERFILE = "singleuser";

	public Installation() {
	}

	private String iniDir() {
		EMXProperties props = EMXProperties.getInstance();
		String dir = null;
		if (props != null)
			dir = props.getEMXProperty("eaglememex.ini.dir");
		// The ini directory is joined to the file name without a separator, so a configured
		// eaglememex.ini.dir must end with one.
		if (dir == null || dir.equals(""))
			dir = "ini" + File.separator;
		return dir;
	}

	public String returnDefaultKeyfile() {
		return iniDir() + KEYFILE;
	}

	public String returnDefaultCounterfile() {
		return iniDir() + COUNTERFILE;
	}

	public String returnDefaultSingleUserfile() {
		return iniDir() + SINGLEUSERFILE;
	}

	private static String checkKey(String company, String users, String application) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// The '|' separator keeps ("ab", "c") and ("a", "bc") from giving the same hash. UTF-8
			// makes the bytes the same on every platform.
			byte[] hash = md.digest((company + "|" + users + "|" + application).getBytes("UTF-8"));
			StringBuffer hex = new StringBuffer();
			for (int i = 0; i < hash.length; i++)
				hex.append(Integer.toHexString((hash[i] & 0xff) | 0x100).substring(1));
			return hex.toString();
		} catch (Exception ex) {
			return "";
		}
	}

	/**
	 * writes the key file for the company, the number of users and the application
	 * 
	 * @return true when written
	 */
	public boolean writeKeyFile(String keyfile, String company, int users, String application) {
		Properties key = new Properties();
		key.setProperty("company", company);
		// The users value is hashed as written here, and readKeyFile rehashes the string from the
		// file. A value written any other way (e.g. "05") no longer matches.
		key.setProperty("users", String.valueOf(users));
		key.setProperty("application", application);
		key.setProperty("key", checkKey(company, String.valueOf(users), application));
		try {
			OutputStream out = new FileOutputStream(keyfile);
			key.store(out, "licence key file");
			out.close();
			return true;
		} catch (Exception ex) {
			LogPrint.println("Key file not written: " + keyfile + " " + ex);
			return false;
		}
	}

	/**
	 * @return the values of the key file, null when it cannot be read or its key does not match
	 */
	private Properties readKeyFile(String keyfile) {
		Properties key = new Properties();
		try {
			InputStream in = new FileInputStream(keyfile);
			key.load(in);
			in.close();
		} catch (Exception ex) {
			return null;
		}
		String company = key.getProperty("company", "");
		String users = key.getProperty("users", "");
		String application = key.getProperty("application", "");
		// A missing value and a missing key read as "", so a file without them only passes if the
		// hash of the values is "".
		if (!checkKey(company, users, application).equals(key.getProperty("key", "")))
			return null;
		return key;
	}

	/**
	 * @return the number of licensed users, 0 for a missing or invalid key file
	 */
	public int allowedUsers(String keyfile) {
		Properties key = readKeyFile(keyfile);
		if (key == null)
			return 0;
		try {
			// A key whose users value is not a number grants 0 users.
			return Integer.parseInt(key.getProperty("users"));
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	/**
	 * @return the licensed company, "" for a missing or invalid key file
	 */
	public String retCompanyName(String keyfile) {
		Properties key = readKeyFile(keyfile);
		if (key == null)
			return "";
		return key.getProperty("company", "");
	}

	/**
	 * @return the licensed application, "" for a missing or invalid key file
	 */
	public String retApplication(String keyfile) {
		Properties key = readKeyFile(keyfile);
		if (key == null)
			return "";
		return key.getProperty("application", "");
	}

	private boolean writeCounter(String counterfile, int value) {
		try {
			OutputStream out = new FileOutputStream(counterfile);
			out.write(String.valueOf(value).getBytes("UTF-8"));
			out.close();
			return true;
		} catch (Exception ex) {
			LogPrint.println("Counter file not written: " + counterfile + " " + ex);
			return false;
		}
	}

	/**
	 * @return the value of the counter file, -1 when it cannot be read
	 */
	public int returnCounterValue(String counterfile) {
		try {
			InputStream in = new FileInputStream(counterfile);
			byte[] buf = in.readAllBytes();
			in.close();
			// Surrounding white space and line breaks are trimmed. A non-number gives -1, as an
			// unreadable file does.
			return Integer.parseInt(new String(buf, "UTF-8").trim());
		} catch (Exception ex) {
			return -1;
		}
	}

	/**
	 * starts the counter file at 0
	 * 
	 * @return the start value, -1 when the file cannot be written
	 */
	public int writeEmptyCounter(String counterfile) {
		if (!writeCounter(counterfile, 0))
			return -1;
		// Reading the value back confirms that the file holds 0.
		return returnCounterValue(counterfile);
	}

	/**
	 * counts one more copy in the counter file
	 * 
	 * @return true while the copies counted do not exceed the users of the key file
	 */
	public boolean checkSingleUser(String counterfile, String keyfile) {
		// An unreadable counter denies the licence without changing the file.
		int count = returnCounterValue(counterfile);
		if (count < 0)
			return false;
		count++;
		// The count is written before the comparison, so a copy over the limit is still counted.
		if (!writeCounter(counterfile, count))
			return false;
		return count <= allowedUsers(keyfile);
	}

	/**
	 * @return true when the counter file lies on a medium that cannot be written (a CD-ROM)
	 */
	public boolean checkCDROM(String counterfile) {
		File file = new File(counterfile);
		// A missing file gives false.
		return file.exists() && !file.canWrite();
	}

	/**
	 * writes the file that marks a single-user installation
	 * 
	 * @return true when written
	 */
	public boolean bWriteSingleUser(String singleuserfile) {
		return writeCounter(singleuserfile, 1);
	}

	/**
	 * @return true when the single-user file written by bWriteSingleUser is there
	 */
	public boolean bCheckSingleUser(String singleuserfile) {
		// The file must hold exactly 1, so an unreadable file or any other value gives false.
		return returnCounterValue(singleuserfile) == 1;
	}
}
