package com.fentanix.term;

import com.fentanix.xml.Document;
import com.fentanix.xml.Element;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The internal dictionary of phase PT: the terms ptbasic found in the segments of an XLIFF file,
 * each with its target terms. Converters.validateXLIFFFile writes it into the file as a martif
 * element in the header (text/body/termEntry/langSet/tig/term); the mrk mtype="term" elements
 * of the segments point at its termEntry by their mid. PreProcessor removes both before the
 * back conversion.
 */
public class InternalTermDb {

	private static String sourceLanguage = "";

	private static String targetLanguage = "";

	private static class Entry {
		String id;
		String source;
		Vector targets = new Vector();
	}

	// the entries in the order they were found
	private static Vector entries = new Vector();

	// the entries by their source term in lower case
	private static Hashtable index = new Hashtable();

	/**
	 * Starts an empty dictionary for the language pair.
	 */
	public static synchronized void newDictionary(String srcLanguage, String tgtLanguage) {
		sourceLanguage = srcLanguage;
		targetLanguage = tgtLanguage;
		entries = new Vector();
		index = new Hashtable();
	}

	/**
	 * Adds the target term to the entry of the source term; source terms that differ only in
	 * case share one entry.
	 * @return the id of the entry
	 */
	public static synchronized String addTerm(String source, String target) {
		// The key is in lower case so that source terms differing only in case share one entry.
		// The spelling written out is the one seen first.
		String key = source.toLowerCase();
		Entry entry = (Entry) index.get(key);
		if (entry == null) {
			entry = new Entry();
			// Ids count from 1 in order of first appearance: the third new source term gets "pt3".
			// Entries only grow until a reset, so ids are unique within one dictionary.
			entry.id = "pt" + (entries.size() + 1);
			entry.source = source;
			entries.add(entry);
			index.put(key, entry);
		}
		// Targets are compared exactly, so case variants of a target stay separate entries. A
		// repeated identical target is kept once.
		if (!entry.targets.contains(target)) entry.targets.add(target);
		return entry.id;
	}

	/**
	 * Writes the dictionary as a martif element at the end of the header of the first file
	 * element, then empties it, so that no later file gets it. An empty dictionary leaves the
	 * document as it is.
	 */
	public static synchronized void serializeDictionary(Document doc) {
		if (entries.isEmpty()) return;
		Element header = doc.getRootElement().getChild("file").getChild("header");
		Element martif = new Element("martif", doc);
		martif.setAttribute("type", "TBX");
		martif.setAttribute("xml:lang", sourceLanguage);
		Element text = new Element("text", doc);
		Element body = new Element("body", doc);
		for (int i = 0; i < entries.size(); i++) {
			Entry entry = (Entry) entries.get(i);
			Element termEntry = new Element("termEntry", doc);
			termEntry.setAttribute("id", entry.id);
			Vector source = new Vector();
			source.add(entry.source);
			// The source langSet always holds one term. The target langSet holds every target in
			// the order it was added.
			termEntry.addContent(langSet(doc, sourceLanguage, source));
			termEntry.addContent(langSet(doc, targetLanguage, entry.targets));
			body.addContent(termEntry);
		}
		text.addContent(body);
		martif.addContent(text);
		header.addContent(martif);
		// Resetting here keeps a later document from getting the same entries. The languages are
		// cleared too, so newDictionary must be called before the next file.
		newDictionary("", "");
	}

	private static Element langSet(Document doc, String language, Vector terms) {
		Element langSet = new Element("langSet", doc);
		langSet.setAttribute("xml:lang", language);
		for (int i = 0; i < terms.size(); i++) {
			Element tig = new Element("tig", doc);
			Element term = new Element("term", doc);
			term.setText((String) terms.get(i));
			tig.addContent(term);
			langSet.addContent(tig);
		}
		return langSet;
	}
}
