package com.fentanix.term;

import com.fentanix.eaglememex.util.LogPrint;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * The list of the term databases: the file termdatabases.xml in the folder of the lists
 * (listlocation), beside the list of the translation memories (com.fentanix.tm.DatabaseLists)
 * and in its form: one element &lt;database name="" type="" user="" password="" host="" port=""/&gt;
 * per term database below the root &lt;databases&gt;.
 */
public class TermDbLists {

	public static final String LISTFILE = "termdatabases.xml";

	/**
	 * @return the names of the term databases in the list at location; empty if there is none
	 */
	public static Vector getDatabaseNames(String location) {
		Vector names = new Vector();
		File file = new File((location == null || location.equals("")) ? null : location, LISTFILE);
		if (!file.exists()) return names;
		try {
			Iterator it = new SAXBuilder().build(file).getRootElement().getChildren("database").iterator();
			while (it.hasNext()) {
				names.add(((Element) it.next()).getAttributeValue("name"));
			}
		} catch (Exception e) {
			LogPrint.println("Cannot read the list of term databases", file.getPath() + ": " + e);
		}
		return names;
	}
}
