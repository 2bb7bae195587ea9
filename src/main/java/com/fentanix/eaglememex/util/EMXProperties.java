package com.fentanix.eaglememex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * The properties of the converters (directories, formats, ini files). One instance is shared:
 * it is loaded from the file set by setPropfileName, or from the default file
 * ini/eaglememex.properties of the working directory, when it is first asked for.
 */
public class EMXProperties {

	public static final String DEFAULT_PROPERTIES_FILE = "ini" + File.separator + "eaglememex.properties";

	private static EMXProperties instance = null;
	private static String propfileName = null;
	private static String company = "";

	private Properties props = new Properties();

	/**
	 * A null or empty name loads the default file from the working directory.
	 */
	public EMXProperties(String file) throws EMXException {
		if (file == null || file.equals(""))
			file = DEFAULT_PROPERTIES_FILE;
		try {
			InputStream in = new FileInputStream(file);
			props.load(in);
			in.close();
		} catch (Exception e) {
			throw new EMXException("1110", new String[] {"__FILE__", file}, e);
		}
		// Any successful construction replaces the shared instance and its file name.
		propfileName = file;
		instance = this;
	}

	/**
	 * @return the shared properties, null when no properties file can be loaded
	 */
	public static synchronized EMXProperties getInstance() {
		// After a failed load the instance stays null, so the next call tries again.
		if (instance == null) {
			try {
				new EMXProperties(propfileName);
			} catch (EMXException e) {
				LogPrint.println("Properties file not loaded: " + e.getMessage());
			}
		}
		return instance;
	}

	/**
	 * loads the given file unless it is the one already loaded
	 */
	public static synchronized EMXProperties getInstance(String file) {
		// A null or empty name keeps whatever is loaded. A different name forces a reload, and a
		// failed reload returns null.
		if (instance != null && (file == null || file.equals("") || file.equals(propfileName)))
			return instance;
		instance = null;
		propfileName = file;
		return getInstance();
	}

	public static String getPropfileName() {
		return propfileName;
	}

	public static void setPropfileName(String name) {
		// A new name drops the loaded instance, so the next getInstance reads that file.
		if (name != null && !name.equals(propfileName))
			instance = null;
		propfileName = name;
	}

	public static void setCompany(String name) {
		company = name;
	}

	/**
	 * @return the path of the properties file in use
	 */
	public String initEMXPropertiesPath() {
		return propfileName;
	}

	public String getEMXProperty(String key) {
		String value = props.getProperty(key);
		// Values are trimmed, so trailing blanks in the file do not count.
		return value == null ? null : value.trim();
	}

	/**
	 * @return the number, 0 when the key is missing or no number
	 */
	public int getIntEMXProperty(String key) {
		try {
			return Integer.parseInt(getEMXProperty(key));
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * @return the format name of format.id&lt;id&gt;, null after the last one
	 */
	public String getFormat(int id) {
		// Ids are read in a row until the first missing one, so a gap ends the list.
		return getEMXProperty("format.id" + id);
	}

	/**
	 * @return the regular expression that recognises the format (format.&lt;name&gt;.pattern)
	 */
	public String getFormatPattern(String format) {
		return getEMXProperty("format." + format + ".pattern");
	}
}
