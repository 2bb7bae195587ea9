package com.fentanix.conversion;

import com.fentanix.eaglememex.doc.XliffDocumentImpl;
import com.fentanix.eaglememex.util.DOMUtil;
import com.fentanix.eaglememex.util.EMXException;
import com.fentanix.eaglememex.util.LogPrint;
import com.fentanix.tm.DatabaseLists;
import com.fentanix.tm.wktm.WkTmxDb;
import com.fentanix.xml.ArayaCatalogue;
import com.fentanix.xml.Catalogue;
import com.fentanix.xml.Document;
import com.fentanix.xml.Element;
import com.fentanix.xml.SAXBuilder;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;

import org.jdom.Namespace;
import org.xml.sax.SAXException;

/**
 * The back conversion dialogs' access to an XLIFF file: its skeleton, and its translations stored
 * in a translation memory.
 */
public class ReverseConversion {

	/**
	 * @return the skeleton file the first file of the XLIFF file names
	 * (header/skl/external-file@href); "" when the skeleton is inside the XLIFF file or there is
	 * none, and the back conversion finds it by itself
	 */
	public static String getSkeleton(String xliffFile) throws SAXException, IOException, ParserConfigurationException {
		SAXBuilder builder = new SAXBuilder();
		// Entity and DTD references are looked up through the default catalogue while the file is
		// parsed.
		builder.setEntityResolver(new Catalogue(ArayaCatalogue.getArayaDefaultCatalogue()));
		Document doc = builder.build(xliffFile);
		// Only the first file element is read; a missing file element or any missing step of the
		// path gives "".
		Element e = doc.getRootElement().getChild("file");
		String[] path = { "header", "skl", "external-file" };
		for (int i = 0; i < path.length && e != null; i++)
			e = e.getChild(path[i]);
		if (e == null)
			return "";
		return e.getAttributeValue("href");
	}

	/**
	 * Stores the translations of the XLIFF file in the memory dbName: every trans-unit with a
	 * non-empty target becomes a unit of its source and target segment. The memory is opened with
	 * what its entry in the list of memories at listLocation (DatabaseLists) gives; a unit the
	 * memory holds already is not stored again.
	 */
	public static void importFile(String dbName, String xliffFile, String listLocation) throws Exception {
		// Opened before the try, so a memory that fails to open is never closed here; once it is
		// open, the finally closes it on every outcome.
		WkTmxDb db = openMemory(dbName, listLocation);
		int stored = 0;
		try {
			XliffDocumentImpl doc = new XliffDocumentImpl(new File(xliffFile));
			for (Iterator files = doc.getFileElementList().iterator(); files.hasNext();) {
				org.jdom.Element file = (org.jdom.Element) files.next();
				for (Iterator units = doc.getTransUnitElementList(file).iterator(); units.hasNext();) {
					org.jdom.Element unit = (org.jdom.Element) units.next();
					org.jdom.Element source = unit.getChild("source");
					org.jdom.Element target = unit.getChild("target");
					// A target holding only inline elements and no text still counts as a
					// translation; blank targets with no children are skipped.
					if (source == null || target == null || (target.getTextTrim().equals("") && target.getChildren().isEmpty()))
						continue;
					// Keyed by language: when source and target have the same language, the
					// target's entry replaces the source's.
					Hashtable entries = new Hashtable();
					entries.put(language(source, file, "source-language"), segment(source));
					entries.put(language(target, file, "target-language"), segment(target));
					int ret = db.newaddentriestotmxdb(xliffFile, "", entries, null, 0, true, 0,
							file.getAttributeValue("original", ""), "", "", "");
					// A negative result stops the whole import with error 1220; units stored
					// before it stay in the memory.
					if (ret < 0)
						throw new EMXException("1220", new String[] { "__FILE__", dbName });
					// Only a result of 0 is counted, so the logged number leaves out units the
					// memory already held.
					if (ret == 0)
						stored++;
				}
			}
		} finally {
			db.close();
		}
		LogPrint.println("Translations of " + xliffFile + " stored in " + dbName, "" + stored);
	}

	/**
	 * @return the memory dbName, opened with what its entry in the list of memories at
	 * listLocation gives
	 */
	public static WkTmxDb openMemory(String dbName, String listLocation) throws Exception {
		// listEntry throws error 1110 when the memory is not in the list.
		org.jdom.Element entry = listEntry(dbName, listLocation);
		return new WkTmxDb(dbName, entry.getAttributeValue("user"), entry.getAttributeValue("password"),
				entry.getAttributeValue("type"));
	}

	/**
	 * @return the language of the source or target element, else the one its file element gives
	 */
	private static String language(org.jdom.Element e, org.jdom.Element file, String fileAttribute) {
		// xml:lang of the element first, then the file's attribute; "" when neither gives one.
		String lang = e.getAttributeValue("lang", Namespace.XML_NAMESPACE);
		if (lang == null || lang.equals(""))
			lang = file.getAttributeValue(fileAttribute, "");
		return lang;
	}

	/**
	 * @return the content of the element as the memory keeps segments: "&lt;seg&gt;...&lt;/seg&gt;"
	 */
	private static String segment(org.jdom.Element e) {
		String content = DOMUtil.node2string(e);
		// Strips the element's own tags, attributes included: <target xml:lang="fr">Bon <g
		// id="1">jour</g></target> gives <seg>Bon <g id="1">jour</g></seg>.
		content = content.replaceFirst("^<" + e.getName() + "[^>]*>", "");
		content = content.replaceFirst("</" + e.getName() + ">$", "");
		return "<seg>" + content + "</seg>";
	}

	/**
	 * @return the database element of the memory in the list at listLocation
	 */
	private static org.jdom.Element listEntry(String dbName, String listLocation) throws Exception {
		org.jdom.Element database = DatabaseLists.getDatabase(listLocation, dbName);
		if (database == null)
			throw new EMXException("1110", new String[] { "__FILE__", DatabaseLists.LISTFILE + " (" + dbName + ")" });
		return database;
	}
}
