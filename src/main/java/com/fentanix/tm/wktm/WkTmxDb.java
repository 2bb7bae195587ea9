package com.fentanix.tm.wktm;

import com.fentanix.eaglememex.doc.DbDocument;
import com.fentanix.eaglememex.doc.DbDocumentImpl;
import com.fentanix.eaglememex.util.EMXException;
import com.fentanix.eaglememex.util.EMXProperties;
import com.fentanix.eaglememex.util.ErrorHandler;
import com.fentanix.eaglememex.util.LogPrint;
import com.fentanix.eaglememex.util.Tools;
import com.fentanix.tm.leven.Leven;
import com.fentanix.tmx.TmxConstants;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Text;

/**
 * A translation memory in a database reached through JDBC, as the database description file
 * (ini/database.xml, read by DbDocumentImpl) describes the database type: its driver, its
 * connect string and the SQL commands used here. Each memory is a database of its own, named
 * after the memory; for a file database the file lies under the property database.path.
 * A translation unit is a row of TU with its attributes; each of its segments is a row of TUV
 * with its language, the segment as the TMX file holds it ("&lt;seg&gt;...&lt;/seg&gt;") and its
 * plain text, which the fuzzy search compares.
 * Term databases (ptbasic) are databases of such a type too, opened here and searched through
 * prepareCommand.
 */
public class WkTmxDb
{
	/**
	 * the database description file, looked up in the ini directory
	 */
	public static final String DBCONFIGFILE = "database.xml";

	/**
	 * Native code of the inline elements of TMX and XLIFF: the element with its content.
	 */
	private static final Pattern FORMATTAG = Pattern.compile(
			"<(bpt|ept|it|ph|ut)(\\s[^>]*?)?(/>|>.*?</\\1>)", Pattern.DOTALL);

	private String dbname;

	private DbDocument dbDoc;

	private Connection conn;

	/**
	 * The counts of the current import, reset by newaddtmxfileSAX.
	 */
	private int entrynum = 0;

	private int storednum = 0;

	private int duplicatenum = 0;

	/**
	 * Opens the memory dbname of the database type dbtype (the type attribute of a database
	 * element of the description file).
	 */
	public WkTmxDb(String dbname, String user, String password, String dbtype) throws EMXException
	{
		this.dbname = dbname;
		// A null result means the description file was not found in the ini directory; this gives
		// error 1110.
		File dbFile = Tools.getFileEnv(DBCONFIGFILE, "eaglememex.ini.dir");
		if (dbFile == null)
		{
			throw new EMXException("1110", new String[] {"__FILE__", DBCONFIGFILE});
		}
		// The connect string gets what associateDbName makes of dbname, which need not be dbname
		// itself.
		dbDoc = new DbDocumentImpl(dbFile, dbtype, dbname);
		String driver = dbDoc.getClassForDriver();
		if (driver == null)
		{
			throw new EMXException("1599", new String[] {"__MESSAGE__", dbtype});
		}
		// The connect string names the database by __DATABASE_NAME__, the configured property
		// values by __USER__ and __PASSWORD__.
		String connect = dbDoc.getConnectString().replace("__DATABASE_NAME__",
				dbDoc.associateDbName(dbname));
		// A null user or password goes into the connection properties as an empty string.
		Hashtable values = new Hashtable();
		values.put("__USER__", (user == null) ? "" : user);
		values.put("__PASSWORD__", (password == null) ? "" : password);
		LogPrint.println("Open database", dbname);
		try
		{
			// Loading the driver class lets DriverManager find the driver for the connect string.
			Class.forName(driver);
			conn = DriverManager.getConnection(connect, dbDoc.getProperties(values));
			// The write methods below commit by themselves only when the description turns
			// autocommit off.
			conn.setAutoCommit(dbDoc.isAutoCommit());
		}
		catch (Exception e)
		{
			// Every failure here, including a driver class that cannot be found, becomes error
			// 9999.
			throw dbError(e);
		}
	}

	private static EMXException dbError(Exception e)
	{
		LogPrint.println("Database error", e.toString());
		return new EMXException("9999", new String[] {"__MESSAGE__", "", ": " + e.getMessage()}, e);
	}

	/**
	 * Creates the tables of an empty memory (commands create-table); tables that exist stay.
	 */
	public void createTables() throws EMXException
	{
		try
		{
			Statement stmt = conn.createStatement();
			for (Iterator it = dbDoc.readSQLCreateTableCommand().iterator(); it.hasNext();)
			{
				// The commands run in the order listed. The first failing one ends the run, and
				// the tables created before it stay.
				stmt.execute((String) it.next());
			}
			stmt.close();
		}
		catch (SQLException e)
		{
			throw dbError(e);
		}
	}

	/**
	 * @return the command commandName of the database type (e.g. search-term) prepared on this
	 * database
	 */
	public PreparedStatement prepareCommand(String commandName) throws SQLException
	{
		return conn.prepareStatement(dbDoc.readSQLCommand(commandName));
	}

	public void close()
	{
		try
		{
			conn.close();
		}
		catch (SQLException e)
		{
			LogPrint.println("Database error", e.toString());
		}
	}

	public static String normaliseLanguageCode(String language)
	{
		return TmxConstants.normaliseLanguageCode(language);
	}

	public static int getTimerValue()
	{
		return TmxConstants.getTimerValue();
	}

	/**
	 * Removes the inline elements holding native code (bpt, ept, it, ph, ut) with their content,
	 * then every other tag, keeping its text: "Press &lt;bpt i="1"&gt;&amp;lt;b&amp;gt;&lt;/bpt&gt;OK&lt;ept
	 * i="1"&gt;&amp;lt;/b&amp;gt;&lt;/ept&gt;" gives "Press OK". Entities stay as they are.
	 */
	public static String removeTMXFormatTags(String segment)
	{
		// Native-code elements go first and whole, so their escaped content does not survive as
		// text once the other tags are removed. \1 ends each element at a closing tag of its own
		// name.
		segment = FORMATTAG.matcher(segment).replaceAll("");
		return segment.replaceAll("<[^>]*>", "");
	}

	/**
	 * @return [0] the names of the native-code elements in their order, e.g. "&lt;bpt&gt;&lt;ept&gt;",
	 * to compare the formatting of two segments; [1] the List of those elements as they stand
	 */
	public static List getTMXFormatTags(String segment)
	{
		StringBuffer signature = new StringBuffer();
		List tags = new Vector();
		Matcher m = FORMATTAG.matcher(segment);
		while (m.find())
		{
			// Only the names go into the signature, so segments whose native code differs only in
			// content compare equal.
			signature.append("<" + m.group(1) + ">");
			tags.add(m.group());
		}
		List result = new Vector();
		result.add(signature.toString());
		result.add(tags);
		return result;
	}

	/**
	 * The language of a key of the import: the key is a language code with a counter
	 * "mm&lt;n&gt;mm" after it (and at times "!!" and more).
	 */
	private static String keyLanguage(String key)
	{
		// The "!!" tail is cut first so the counter ends the key for the $ anchor:
		// "en-USmm12mm!!x" gives "en-USmm12mm", then "en-US".
		key = key.replaceAll("!!.*", "");
		key = key.replaceAll("-?mm[0-9]+mm$", "");
		return normaliseLanguageCode(key);
	}

	/**
	 * The text the fuzzy search compares: without seg tags and native code, whitespace
	 * normalised, and with the characters instead of their entities (the import keeps a "&gt;"
	 * as it stands, an XLIFF source has "&amp;gt;").
	 */
	private static String plainText(String segment)
	{
		segment = segment.replaceAll("</?seg[^>]*>", "");
		segment = removeTMXFormatTags(segment);
		// &amp; goes last so that "&amp;lt;" becomes "&lt;" and not "<".
		segment = segment.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&");
		// JDOM trims the text and collapses each run of whitespace to one space.
		return Text.normalizeString(segment);
	}

	/**
	 * The TMX reader reports the number of the translation unit it reads.
	 */
	public void updateProgressIndication(int entrynumber)
	{
		entrynum = entrynumber;
	}

	public int newaddentriestotmxdb(String file, String uniqueCreationId, Hashtable entries,
			Hashtable entriesid, int fuzzyIndexNow, boolean dupCheck, int replNum, String document,
			String domain, String documentid, String attributes)
	{
		// Dates, authors and tmuser are stored as empty strings.
		return newaddentriestotmxdb(file, uniqueCreationId, entries, entriesid, fuzzyIndexNow,
				dupCheck, replNum, document, domain, documentid, attributes, "", "", "", "", "");
	}

	/**
	 * Stores a translation unit: entries maps each language key to its segment
	 * ("&lt;seg&gt;...&lt;/seg&gt;"), entriesid the key to the creation id of that segment. The plain
	 * text for the fuzzy search is kept at once, whatever fuzzyIndexNow says. With dupCheck a unit
	 * whose every segment some stored unit already holds in the same language is not stored again.
	 * 
	 * @return 0 when stored, 2000 for a duplicate, -1 on a database error
	 */
	public int newaddentriestotmxdb(String file, String uniqueCreationId, Hashtable entries,
			Hashtable entriesid, int fuzzyIndexNow, boolean dupCheck, int replNum, String document,
			String domain, String documentid, String attributes, String creationdate,
			String modificationdate, String creationauthor, String modificationauthor,
			String tmuser)
	{
		try
		{
			// The check runs before any insert, so a duplicate leaves no rows and counts only in
			// duplicatenum.
			if (dupCheck && isDuplicate(entries))
			{
				duplicatenum++;
				return 2000;
			}
			// The insert command must take these twelve parameters in this order.
			PreparedStatement pstmt = conn.prepareStatement(dbDoc.readSQLInsertMultiCommand(),
					Statement.RETURN_GENERATED_KEYS);
			pstmt.setString(1, uniqueCreationId);
			pstmt.setString(2, file);
			pstmt.setString(3, document);
			pstmt.setString(4, domain);
			pstmt.setString(5, documentid);
			pstmt.setString(6, attributes);
			pstmt.setInt(7, replNum);
			pstmt.setString(8, creationdate);
			pstmt.setString(9, modificationdate);
			pstmt.setString(10, creationauthor);
			pstmt.setString(11, modificationauthor);
			pstmt.setString(12, tmuser);
			pstmt.executeUpdate();
			ResultSet rs = pstmt.getGeneratedKeys();
			rs.next();
			// The generated key of the unit row ties each segment row below to this unit.
			int tuid = rs.getInt(1);
			rs.close();
			pstmt.close();

			pstmt = conn.prepareStatement(dbDoc.readSQLInsertMonoSegmentCommand());
			// Hashtable order is not fixed, so the segment rows go in in no particular language
			// order.
			for (Enumeration keys = entries.keys(); keys.hasMoreElements();)
			{
				String key = (String) keys.nextElement();
				String segment = (String) entries.get(key);
				// Without entriesid every segment gets a null creation id.
				String creationid = (entriesid == null) ? null : (String) entriesid.get(key);
				pstmt.setInt(1, tuid);
				pstmt.setString(2, keyLanguage(key));
				pstmt.setString(3, creationid);
				pstmt.setString(4, segment);
				pstmt.setString(5, plainText(segment));
				pstmt.executeUpdate();
			}
			pstmt.close();
			// With autocommit off, the unit and all its segments commit together, and the rollback
			// below drops them together.
			if (!conn.getAutoCommit())
			{
				conn.commit();
			}
		}
		catch (SQLException e)
		{
			LogPrint.println("Database error", e.toString());
			try
			{
				if (!conn.getAutoCommit())
				{
					conn.rollback();
				}
			}
			catch (SQLException e2)
			{
				LogPrint.println("Database error", e2.toString());
			}
			return -1;
		}
		// storednum is counted only after the commit succeeded. A unit returning -1 counts neither
		// as stored nor as a duplicate.
		storednum++;
		return 0;
	}

	/**
	 * @return true if a stored unit holds every segment of entries in the same language
	 */
	private boolean isDuplicate(Hashtable entries) throws SQLException
	{
		// This holds the ids of the units that contain every segment checked so far.
		Set common = null;
		PreparedStatement pstmt = conn.prepareStatement(dbDoc.readSQLSearchMonoSegmentCommand("segment"));
		for (Enumeration keys = entries.keys(); keys.hasMoreElements();)
		{
			String key = (String) keys.nextElement();
			pstmt.setString(1, keyLanguage(key));
			// The stored segment is matched with its seg tags, not by plain text, so any
			// difference in markup makes it a different segment.
			pstmt.setString(2, (String) entries.get(key));
			ResultSet rs = pstmt.executeQuery();
			Set units = new HashSet();
			while (rs.next())
			{
				units.add(new Integer(rs.getInt(1)));
			}
			rs.close();
			if (common == null)
			{
				common = units;
			}
			else
			{
				common.retainAll(units);
			}
			// Once no unit holds all segments so far, the rest cannot make one.
			if (common.isEmpty())
			{
				break;
			}
		}
		pstmt.close();
		// An empty entries leaves common null, so an empty unit is never a duplicate.
		return common != null && !common.isEmpty();
	}

	/**
	 * Deletes the units with the creation id refid.
	 * 
	 * @return the number of units deleted, -1 on a database error
	 */
	public int deleteentryfromrefid(String refid)
	{
		// An empty or null refid deletes nothing and does not touch the database.
		if (refid == null || refid.equals(""))
		{
			return 0;
		}
		try
		{
			PreparedStatement pstmt = conn.prepareStatement(dbDoc.readDeleterefidCommand());
			pstmt.setString(1, refid);
			pstmt.executeUpdate();
			pstmt.close();
			// The two delete commands run in this order, and only the count of the second is
			// returned.
			pstmt = conn.prepareStatement(dbDoc.readDeleterefidMultiCommand());
			pstmt.setString(1, refid);
			int num = pstmt.executeUpdate();
			pstmt.close();
			if (!conn.getAutoCommit())
			{
				conn.commit();
			}
			return num;
		}
		catch (SQLException e)
		{
			LogPrint.println("Database error", e.toString());
			return -1;
		}
	}

	/**
	 * Imports the TMX file through WkTmxXmlReader.
	 * 
	 * @param number passed on as the reader's fuzzyindeximmediatly
	 * @param checkCreationId keep the creation ids of the file (else they are ignored)
	 * @param duplicate do not store a unit again (see newaddentriestotmxdb)
	 * @param check also store each unit with its replacement classes marked, when the property
	 * replacement.class.file names a file with classes
	 * @return [0] "0" and [1] the counts on success, else the error vector
	 */
	public Vector newaddtmxfileSAX(String file, int number, boolean checkCreationId,
			boolean duplicate, boolean check)
	{
		ErrorHandler err = new ErrorHandler("001");
		WkRepl replinst = null;
		String tbxfile = EMXProperties.getInstance().getEMXProperty("replacement.class.file");
		if (check && tbxfile != null && !tbxfile.equals(""))
		{
			replinst = new WkRepl("", "");
			// A file yielding no classes means the import stores no marked copies.
			if (replinst.readReplClasses(tbxfile, true) == 0)
			{
				replinst = null;
			}
		}
		entrynum = 0;
		storednum = 0;
		duplicatenum = 0;
		WkTmxXmlReader reader = new WkTmxXmlReader();
		try
		{
			// The reader takes the inverse flag: true ignores the creation ids of the file.
			reader.process(this, file, number, !checkCreationId, duplicate, replinst != null,
					replinst);
		}
		catch (EMXException e)
		{
			return err.vecExceptionError(e);
		}
		// The reader can report a parse error without throwing; it still ends as error 1110 naming
		// the file.
		if (reader.SAXError != 0)
		{
			return err.vecExceptionError(new EMXException("1110", new String[] {"__FILE__", file}));
		}
		// E.g. "120 translation units read, 115 stored, 5 duplicates". entrynum is the last number
		// the reader reported.
		Vector result = err.vecError("0", entrynum + " translation units read, " + storednum
				+ " stored, " + duplicatenum + " duplicates");
		if (!reader.getWarningMessage().equals(""))
		{
			result.add(reader.getWarningMessage());
		}
		return result;
	}

	public Stack searchentryfuzzy(String searchsegment, String sourcelanguage,
			String targetlanguage, int similarity, int replclasses) throws EMXException
	{
		return newsearchentryfuzzy(searchsegment, sourcelanguage, targetlanguage, similarity,
				replclasses, null, 0);
	}

	/**
	 * Finds the stored units whose segment in sourcelanguage is at least similarity per cent like
	 * searchsegment ("&lt;seg&gt;...&lt;/seg&gt;"), as Leven.levenSimilarity measures their plain
	 * texts, and that have a segment in targetlanguage (";"-separated languages are all taken).
	 * Only units stored with replclasses replacement classes are searched. replinst is not used.
	 * 
	 * @param matchMaximum at most this many units; -1 takes the property match.tm.maximum, 0 all
	 * @return the units best first, each a Stack: [0] String id, [1] Integer quality, [2] the source
	 * Hashtable, [3] a Stack of target Hashtables; the Hashtables hold SEGMENTFULL, LANGUAGE,
	 * DBNAME and IDREF
	 */
	public Stack newsearchentryfuzzy(String searchsegment, String sourcelanguage,
			String targetlanguage, int similarity, int replclasses, WkRepl replinst,
			int matchMaximum) throws EMXException
	{
		if (matchMaximum == -1)
		{
			matchMaximum = EMXProperties.getInstance().getIntEMXProperty("match.tm.maximum");
		}
		String search = plainText(searchsegment);
		sourcelanguage = normaliseLanguageCode(sourcelanguage);
		Set targetlanguages = new HashSet();
		// StringTokenizer skips empty parts, so "de;;fr" takes de and fr.
		StringTokenizer tok = new StringTokenizer(targetlanguage, ";");
		while (tok.hasMoreTokens())
		{
			targetlanguages.add(normaliseLanguageCode(tok.nextToken()));
		}

		Stack results = new Stack();
		try
		{
			// The candidates, best first; a candidate is {tuid, quality, segment}.
			List candidates = new Vector();
			PreparedStatement pstmt = conn.prepareStatement(dbDoc.readSQLSearchFuzzyByLangCommand());
			pstmt.setString(1, sourcelanguage);
			pstmt.setInt(2, replclasses);
			ResultSet rs = pstmt.executeQuery();
			while (rs.next())
			{
				String plain = rs.getString(3);
				// The quality cannot pass the share of the shorter text in the longer.
				int min = Math.min(plain.length(), search.length());
				int max = Math.max(plain.length(), search.length());
				// The distance is at least the length difference. A 40-character text against a
				// 100-character search scores at most 40, so it is skipped before the costly
				// distance. Two empty texts pass and score 100.
				if (max > 0 && min * 100 / max < similarity)
				{
					continue;
				}
				int quality = Leven.levenSimilarity(plain, search);
				if (quality < similarity)
				{
					continue;
				}
				Object[] candidate = new Object[] {new Integer(rs.getInt(1)), new Integer(quality),
						rs.getString(2)};
				// A new candidate goes after all of equal quality, so ties keep the query's order.
				int index = 0;
				while (index < candidates.size()
						&& ((Integer) ((Object[]) candidates.get(index))[1]).intValue() >= quality)
				{
					index++;
				}
				candidates.add(index, candidate);
			}
			rs.close();
			pstmt.close();

			// A unit with two similar segments in the source language is taken once, by its best.
			Set found = new HashSet();
			pstmt = conn.prepareStatement(dbDoc.readIdRefCommand());
			for (Iterator it = candidates.iterator(); it.hasNext();)
			{
				// The limit counts the units returned, not the candidates looked at.
				if (matchMaximum > 0 && results.size() >= matchMaximum)
				{
					break;
				}
				Object[] candidate = (Object[]) it.next();
				// A unit skipped below for lacking targets stays marked, since its targets would
				// not change.
				if (!found.add(candidate[0]))
				{
					continue;
				}
				String id = candidate[0].toString();
				Stack targets = new Stack();
				pstmt.setInt(1, ((Integer) candidate[0]).intValue());
				rs = pstmt.executeQuery();
				while (rs.next())
				{
					// Stored languages were normalised at import, so they match the normalised
					// codes here.
					if (targetlanguages.contains(rs.getString(1)))
					{
						targets.add(segmentTable(rs.getString(2), rs.getString(1), id));
					}
				}
				rs.close();
				// A unit with no segment in a target language is not returned and does not count
				// against matchMaximum.
				if (targets.isEmpty())
				{
					continue;
				}
				Stack result = new Stack();
				result.add(id);
				result.add(candidate[1]);
				result.add(segmentTable((String) candidate[2], sourcelanguage, id));
				result.add(targets);
				results.add(result);
			}
			pstmt.close();
		}
		catch (SQLException e)
		{
			// Any SQL error ends the whole search, and results gathered so far are dropped.
			throw dbError(e);
		}
		return results;
	}

	private Hashtable segmentTable(String segment, String language, String id)
	{
		Hashtable table = new Hashtable();
		table.put("SEGMENTFULL", segment);
		table.put("LANGUAGE", language);
		// DBNAME tells the caller which memory a match came from.
		table.put("DBNAME", dbname);
		table.put("IDREF", id);
		return table;
	}
}
