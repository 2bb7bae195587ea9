package com.fentanix.term;

import com.fentanix.tm.DatabaseLists;

import java.util.Vector;

/**
 * The list of the term databases: the file termdatabases.xml in the folder of the lists
 * (listlocation), beside the list of the translation memories (com.fentanix.tm.DatabaseLists)
 * and in its form: one element &lt;database name="" type="" user="" password="" host="" port=""/&gt;
 * per term database below the root &lt;databases&gt;.
 */
public class TermDbLists {

	/**
	 * Only the file name is set here. The folder is the location passed in, and DatabaseLists does
	 * the reading, so this list must have the same form.
	 */
	private static final String LISTFILE = "termdatabases.xml";

	/**
	 * @return the names of the term databases in the list at location; empty if there is none
	 */
	public static Vector getDatabaseNames(String location) {
		return DatabaseLists.getDatabaseNames(location, LISTFILE);
	}
}
