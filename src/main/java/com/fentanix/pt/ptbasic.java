package com.fentanix.pt;

import com.fentanix.eaglememex.segmenter.Segmenter;
import com.fentanix.eaglememex.util.EMXException;
import com.fentanix.eaglememex.util.ErrorHandler;
import com.fentanix.eaglememex.util.LogPrint;
import com.fentanix.eaglememex.util.TTConstants;
import com.fentanix.term.InternalTermDb;
import com.fentanix.tm.wktm.WkTmxDb;
import com.fentanix.xml.ArayaCatalogue;
import com.fentanix.xml.Catalogue;
import com.fentanix.xml.Document;
import com.fentanix.xml.Element;
import com.fentanix.xml.SAXBuilder;
import com.fentanix.xml.XMLOutputter;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Phase PT of Converters, pre-translation with terms: in the source of each trans-unit of a
 * segmented XLIFF file the terms that the term database holds for the language pair are marked
 * as &lt;mrk mtype="term" mid="..."&gt;; the terms found make up the internal dictionary
 * (InternalTermDb) that Converters.validateXLIFFFile then writes into the file, and a phase
 * with process-name PT records the run. PreProcessor.removePTTagsFromXLIFF takes all of it out
 * again before the back conversion.
 * The term database is opened like the translation memory (WkTmxDb): its database type in the
 * database description file (ini/database.xml) gives the driver, the connect string and the
 * command search-term on the table TERM.
 */
public class ptbasic {

	// set by addTermDB: Converters calls run statically, never on its instance
	private static String termdbname = "";
	private static String termuser = "";
	private static String termpassword = "";
	private static String termdbtype = "";

	/**
	 * Sets the term database that run searches when its parameters name none. host and port are
	 * not used: the database is embedded and lies under the property database.path.
	 */
	public void addTermDB(String db, String user, String password, String type, String host, String port) {
		// The fields are static, so the last addTermDB on any instance holds for every later run.
		termdbname = db;
		termuser = user;
		termpassword = password;
		termdbtype = type;
	}

	private static String param(Hashtable params, String key, String defaultValue) {
		String value = (String) params.get(key);
		// An empty value counts as missing and takes the default.
		return (value == null || value.equals("")) ? defaultValue : value;
	}

	/**
	 * @param params inputfile (the segmented XLIFF file), outputfile (the marked file written),
	 * sourcelan, targetlan, dbname, user, password, dbtype (of the term database; without them
	 * the one of addTermDB); dbhost, dbport and inputtype are not used
	 * @return [0] "0" and [1] the number of terms marked, else the error vector of PT ("004")
	 */
	public static Vector run(Hashtable params) {
		ErrorHandler err = new ErrorHandler("004");
		String inputfile = (String) params.get("inputfile");
		String outputfile = (String) params.get("outputfile");
		// Codes are normalised before they go to the search and to the dictionary, so both use the
		// same form.
		String sourcelan = WkTmxDb.normaliseLanguageCode((String) params.get("sourcelan"));
		String targetlan = WkTmxDb.normaliseLanguageCode((String) params.get("targetlan"));
		String dbname = param(params, "dbname", termdbname);
		String dbtype = param(params, "dbtype", termdbtype);

		LogPrint.printVersion(TTConstants.PT, TTConstants.PT_VERSION);
		// The dictionary of this language pair is started before the first addTerm below.
		InternalTermDb.newDictionary(sourcelan, targetlan);
		WkTmxDb db = null;
		try {
			Document doc;
			try {
				SAXBuilder builder = new SAXBuilder();
				builder.setEntityResolver(new Catalogue(ArayaCatalogue.getArayaDefaultCatalogue()));
				doc = builder.build(new File(inputfile).toURI().toURL());
			} catch (Exception e) {
				// A file that cannot be parsed is reported as error 1110 with its name.
				throw new EMXException("1110", new String[] {"__FILE__", inputfile}, e);
			}

			db = new WkTmxDb(dbname, param(params, "user", termuser), param(params, "password", termpassword), dbtype);
			// One prepared statement serves every segment; markTerms sets its three parameters
			// anew each time.
			PreparedStatement search = db.prepareCommand("search-term");
			int count = 0;
			// The NodeList is live. mark adds only mrk elements and text nodes, never a source, so
			// its length stays the same during the loop.
			NodeList sources = doc.getRootElement().getElement().getElementsByTagName("source");
			for (int i = 0; i < sources.getLength(); i++) {
				Node source = sources.item(i);
				// the sources of the matches in alt-trans are no segments of the file
				if (!source.getParentNode().getNodeName().equals("trans-unit")) continue;
				count += markTerms(doc, new Element(source), search, sourcelan, targetlan);
			}
			search.close();

			// The phase is added to every file, even when no term was marked.
			List files = doc.getRootElement().getChildren("file");
			for (int i = 0; i < files.size(); i++) {
				addPhase(doc, (Element) files.get(i));
			}

			try {
				XMLOutputter outputter = new XMLOutputter();
				// preserveSpace keeps the whitespace of the segments as it was read.
				outputter.preserveSpace(true);
				FileOutputStream output = new FileOutputStream(outputfile);
				outputter.output(doc, output);
				output.close();
			} catch (Exception e) {
				throw new EMXException("1220", new String[] {"__FILE__", outputfile}, e);
			}
			LogPrint.println("Terms marked", "" + count);
			return err.vecError("0", count + " terms marked");
		} catch (EMXException e) {
			return err.vecExceptionError(e);
		} catch (Exception e) {
			// Any other exception, e.g. an SQLException, is reported as 9999 with its text.
			LogPrint.println("Database error", e.toString());
			return err.vecExceptionError(new EMXException("9999", new String[] {"__MESSAGE__", e.toString()}, e));
		} finally {
			// The database is closed on every path; db is still null when parsing failed.
			if (db != null) db.close();
		}
	}

	/**
	 * Looks up the terms of the segment and marks them.
	 * @return the number of terms marked
	 */
	private static int markTerms(Document doc, Element source, PreparedStatement search, String sourcelan,
			String targetlan) throws SQLException {
		search.setString(1, sourcelan);
		search.setString(2, targetlan);
		// The search-term command receives the whole segment text in lower case; which rows match
		// is decided by that command.
		search.setString(3, segmentText(source).toLowerCase());
		// the rows {source term, target term} by the source term in lower case
		Hashtable terms = new Hashtable();
		ResultSet rs = search.executeQuery();
		while (rs.next()) {
			String term = rs.getString(1);
			// an empty term would be found between any two characters
			if (term.trim().equals("")) continue;
			// Rows are grouped by lower case, so "Pump" and "pump" share one key, the key the
			// case-insensitive match looks up.
			Vector rows = (Vector) terms.get(term.toLowerCase());
			if (rows == null) {
				rows = new Vector();
				terms.put(term.toLowerCase(), rows);
			}
			// Several targets for one source term are all kept.
			rows.add(new String[] {term, rs.getString(2)});
		}
		rs.close();
		// No pattern is built without terms, since an empty alternation would match the empty
		// string everywhere.
		if (terms.isEmpty()) return 0;
		return mark(doc, source, termPattern(terms), terms);
	}

	/**
	 * The text of the segment: its text and that of its g elements, not the native code of ph,
	 * bpt, ept, it and the like, nor what mrk marks (e.g. text the segmenter protects).
	 */
	private static String segmentText(Element e) {
		StringBuffer text = new StringBuffer();
		List content = e.getContent();
		for (int i = 0; i < content.size(); i++) {
			Node node = (Node) content.get(i);
			if (node.getNodeType() == Node.TEXT_NODE) {
				text.append(node.getNodeValue());
			} else if (node.getNodeName().equals("g")) {
				text.append(segmentText(new Element(node)));
			}
		}
		return text.toString();
	}

	/**
	 * A term is found in any case, as a whole word: no letter or digit may stand right before or
	 * after it. Of terms starting at the same place the longest is taken.
	 */
	private static Pattern termPattern(Hashtable terms) {
		Vector sorted = new Vector();
		for (Enumeration keys = terms.keys(); keys.hasMoreElements();) {
			String term = (String) keys.nextElement();
			int i = 0;
			while (i < sorted.size() && ((String) sorted.get(i)).length() >= term.length()) i++;
			sorted.add(i, term);
		}
		StringBuffer alternatives = new StringBuffer();
		for (int i = 0; i < sorted.size(); i++) {
			if (i > 0) alternatives.append("|");
			alternatives.append(Pattern.quote((String) sorted.get(i)));
		}
		// Pattern.quote makes dots and other regex characters in a term literal. The lookarounds
		// keep "pump" from matching in "pumps" or "2pump", while a space or hyphen around it is
		// fine.
		return Pattern.compile("(?<![\\p{L}\\p{N}])(?:" + alternatives + ")(?![\\p{L}\\p{N}])",
				Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	}

	/**
	 * Wraps each term found in the text of e (and of its g elements) in an
	 * &lt;mrk mtype="term" mid="..."&gt;, mid being the id of its entry in the internal dictionary.
	 * @return the number of terms marked
	 */
	private static int mark(Document doc, Element e, Pattern pattern, Hashtable terms) {
		int count = 0;
		List content = e.getContent();
		List newContent = new Vector();
		for (int i = 0; i < content.size(); i++) {
			Node node = (Node) content.get(i);
			if (node.getNodeType() == Node.TEXT_NODE) {
				String text = node.getNodeValue();
				Matcher m = pattern.matcher(text);
				int start = 0;
				while (m.find()) {
					// Text between two matches stays as its own text node.
					if (m.start() > start) {
						newContent.add(node.getOwnerDocument().createTextNode(text.substring(start, m.start())));
					}
					Vector rows = (Vector) terms.get(m.group().toLowerCase());
					String id = null;
					// Every row is added to the dictionary, and the mid is the id returned for the
					// last row.
					for (int k = 0; k < rows.size(); k++) {
						String[] row = (String[]) rows.get(k);
						id = InternalTermDb.addTerm(row[0], row[1]);
					}
					Element mrk = new Element("mrk", doc);
					mrk.setAttribute("mtype", "term");
					mrk.setAttribute("mid", id);
					// The mrk holds the text as the segment spells it, not as the database does.
					mrk.getElement().appendChild(node.getOwnerDocument().createTextNode(m.group()));
					newContent.add(mrk.getElement());
					start = m.end();
					count++;
				}
				// A text without a match keeps its original node. Otherwise only the rest after
				// the last match is added.
				if (start == 0) {
					newContent.add(node);
				} else if (start < text.length()) {
					newContent.add(node.getOwnerDocument().createTextNode(text.substring(start)));
				}
			} else {
				if (node.getNodeName().equals("g")) {
					// The g element itself is kept; its own content is rewritten in the recursive
					// call.
					count += mark(doc, new Element(node), pattern, terms);
				}
				newContent.add(node);
			}
		}
		// Content is replaced only when this element or a g inside it got a mark.
		if (count > 0) e.setContent(newContent);
		return count;
	}

	/**
	 * Adds the PT phase to the header as Segmenter.addPhase adds the SEGMENTER phase (this
	 * document is a com.fentanix.xml one): its tool is the last tool FormatDetector reads, its
	 * process-name PT has PreProcessor remove it.
	 */
	private static void addPhase(Document doc, Element fileElem) {
		Element header = fileElem.getChild("header");
		Element phaseGroup = header.getChild("phase-group");
		// A header without a phase-group gets one.
		if (phaseGroup == null) {
			phaseGroup = new Element("phase-group", doc);
			header.addContent(phaseGroup);
		}
		Element phase = new Element("phase", doc);
		phase.setAttribute("phase-name", "4");
		phase.setAttribute("process-name", TTConstants.PT);
		phase.setAttribute("tool", TTConstants.PT_VERSION);
		phase.setAttribute("date", Segmenter.phaseDate());
		phaseGroup.addContent(phase);
	}
}
