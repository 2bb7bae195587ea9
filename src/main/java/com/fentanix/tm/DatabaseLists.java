package com.fentanix.tm;

import com.fentanix.eaglememex.util.EMXException;
import com.fentanix.eaglememex.util.LogPrint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * The list of the translation memories: the file tmdatabases.xml in the folder of the lists
 * (listlocation), one element &lt;database name="" type="" user="" password="" host="" port=""/&gt;
 * per memory below the root &lt;databases&gt;, with what it takes to open the memory (WkTmxDb).
 */
public class DatabaseLists
{
	public static final String LISTFILE = "tmdatabases.xml";

	private static File listFile(String location, String listfile)
	{
		// An empty or null location gives a File with no parent, so the list is looked up relative
		// to the working directory.
		return new File((location == null || location.equals("")) ? null : location, listfile);
	}

	private static Document readList(File file) throws Exception
	{
		if (!file.exists())
		{
			// A missing list reads as an empty one. Readers then get no names rather than an
			// error, and the first addDatabase creates the file.
			return new Document(new Element("databases"));
		}
		return new SAXBuilder().build(file);
	}

	/**
	 * @return the names of the memories in the list at location; empty if there is none
	 */
	public static Vector getDatabaseNames(String location)
	{
		return getDatabaseNames(location, LISTFILE);
	}

	/**
	 * @return the names of the databases in the list file listfile at location, a list of the
	 * form of LISTFILE (such as the one of TermDbLists); empty if there is none
	 */
	public static Vector getDatabaseNames(String location, String listfile)
	{
		Vector names = new Vector();
		File file = listFile(location, listfile);
		try
		{
			Iterator it = readList(file).getRootElement().getChildren("database").iterator();
			while (it.hasNext())
			{
				// An entry without a name attribute adds null to the names.
				names.add(((Element) it.next()).getAttributeValue("name"));
			}
		}
		catch (Exception e)
		{
			// A list that cannot be read or parsed is only logged, and the caller gets an empty
			// vector.
			LogPrint.println("Cannot read the list of databases", file.getPath() + ": " + e);
		}
		return names;
	}

	/**
	 * @return the list entry of the memory name at location, null if it is not listed
	 */
	public static Element getDatabase(String location, String name) throws Exception
	{
		Iterator it = readList(listFile(location, LISTFILE)).getRootElement().getChildren("database").iterator();
		while (it.hasNext())
		{
			Element database = (Element) it.next();
			// Names compare exactly and case-sensitively. name must not be null.
			if (name.equals(database.getAttributeValue("name")))
			{
				return database;
			}
		}
		return null;
	}

	/**
	 * Adds the memory to the list at location, unless a memory of that name is in it.
	 */
	static void addDatabase(String location, String name, String user, String password,
			String type, String host, String port) throws EMXException
	{
		File file = listFile(location, LISTFILE);
		try
		{
			// An existing entry is kept as it is, even when type, user or host differ.
			if (getDatabase(location, name) != null)
			{
				return;
			}
			Document doc = readList(file);
			Element database = new Element("database");
			database.setAttribute("name", name);
			database.setAttribute("type", type);
			// Missing user, password, host and port are written as empty strings, so each new
			// entry has all six attributes.
			database.setAttribute("user", (user == null) ? "" : user);
			database.setAttribute("password", (password == null) ? "" : password);
			database.setAttribute("host", (host == null) ? "" : host);
			database.setAttribute("port", (port == null) ? "" : port);
			doc.getRootElement().addContent(database);
			// The parent is null for an empty location, and then there is no folder to create.
			if (file.getParentFile() != null)
			{
				file.getParentFile().mkdirs();
			}
			// The whole list is rewritten with the new entry at the end.
			OutputStream out = new FileOutputStream(file);
			new XMLOutputter(Format.getPrettyFormat()).output(doc, out);
			out.close();
		}
		catch (Exception e)
		{
			// Every failure, reading included, becomes error 1220 naming the list file.
			throw new EMXException("1220", new String[] {"__FILE__", file.getPath()}, e);
		}
	}
}
