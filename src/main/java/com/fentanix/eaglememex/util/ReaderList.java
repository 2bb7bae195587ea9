/*
 * Reads a text file line by line in a named charset and returns the lines as Hashtable keys, as a
 * Vector, or as one joined string. Each reader catches any exception, prints its stack trace and
 * returns null, so callers must check for null.
 */
package com.fentanix.eaglememex.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

public class ReaderList {

	public ReaderList() {
		super();
	}

	/**
	 * Each line becomes a key with an empty string value, so duplicate lines collapse into one
	 * entry and line order is lost.
	 */
	public static Hashtable readList(String filename, String codepage) {
		Hashtable retHash = new Hashtable();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(filename),codepage));
			String str;
			while ((str = in.readLine()) != null) {
				retHash.put(str, "");
			}
			in.close();
			return retHash;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public static Vector readListVector(String filename, String codepage) {
		Vector retHash = new Vector();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(filename),codepage));
			String str;
			while ((str = in.readLine()) != null) {
				retHash.add(str);
			}
			in.close();
			return retHash;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public static String readListString(String filename, String codepage,
			String sep) {
		String retHash = "";
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(filename),codepage));
			String str;
			while ((str = in.readLine()) != null) {
				// Empty lines before the first non-empty one add nothing, while later ones still
				// add a separator: lines "", "a", "", "b" with sep "," give "a,,b".
				if (retHash.equals(""))
					retHash = str;
				else
					retHash = retHash + sep + str;
			}
			in.close();
			return retHash;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public static Hashtable readListFromIniDir(String filename, String codepage) {
		// The directory property is prefixed with nothing in between, so it must already end with
		// a separator.
		filename =EMXProperties.getInstance().getEMXProperty("eaglememex.ini.dir")+filename;
		return (readList(filename, codepage));
	}
}
