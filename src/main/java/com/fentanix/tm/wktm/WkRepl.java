/*
 * Aligns replaceable terms and numbers across translation-memory segments so that a stored
 * translation can be reused for a document segment that differs only in those items.
 * readReplClasses fills three shared tables from a TBX termbase: term pairs per language pair,
 * term classes per language, and accumulated alternation strings. If readReplClasses has not
 * filled them, only numbers are recognised. Segments are marked up as --class--id--term-- by
 * markupClass and paired by validate. replTransTerms then writes the document's values into the
 * pivot and target, translating non-numeric values through the term table. The SOURCELANGUAGE,
 * TARGETLANGUAGE and PIVOTLANGUAGE fields are read and overwritten by several methods, so results
 * depend on the order of calls.
 */
package com.fentanix.tm.wktm;

import com.fentanix.eaglememex.util.DOMUtil;
import com.fentanix.eaglememex.util.EMXException;
import com.fentanix.eaglememex.util.EMXProperties;
import com.fentanix.eaglememex.util.LogPrint;
import com.fentanix.eaglememex.util.Tools;
import com.fentanix.eaglememex.xml.EMXJDOMDocumentImpl;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

public class WkRepl {

	/**
	 * Language codes that key the term tables; readReplClasses and multivalidate overwrite them,
	 * so each call sees the values left by earlier calls.
	 */
	private String SOURCELANGUAGE;
	private String TARGETLANGUAGE;
	private String PIVOTLANGUAGE;
	/**
	 * A value of 1 or more turns on the LogPrint tracing used throughout the class.
	 */
	private int DEBUGSWITCH;

	public WkRepl(String srcLan, String trgLan) {
		SOURCELANGUAGE = srcLan;
		TARGETLANGUAGE = trgLan;
		// The pivot starts as the source language; readReplClasses in multi-language mode and
		// multivalidate may change it.
		PIVOTLANGUAGE = SOURCELANGUAGE;

		DEBUGSWITCH = EMXProperties.getInstance().getIntEMXProperty(
				"debug.level");
	}

	
	/**
	 * Maps "src_trg" (for example "en_de") to a table from source term to target term; a later
	 * pair with the same source term replaces the earlier translation.
	 */
	private Hashtable TERMTRANS = new Hashtable();
	/**
	 * Maps a language code to a table from term to replacement class, which markupClass uses to
	 * recognise terms in that language.
	 */
	private Hashtable TERMCLASS = new Hashtable();
	/**
	 * Maps "REGEXPSOURCETERM" or "REGEXPTARGETTERM" plus a language code to a growing string of
	 * terms, each followed by "|".
	 */
	private Hashtable REGEXPTERM = new Hashtable();

	/**
	 * Records one term pair in all three tables. The translation is keyed by the language
	 * parameters, but the class and alternation entries use the SOURCELANGUAGE and TARGETLANGUAGE
	 * fields; readReplClasses passes those same fields, so the keys agree there.
	 */
	private void addterm(String sourceterm, String targetterm, String termclass,
			String sourcelan, String targetlan) {
		String combinedlan = sourcelan + "_" + targetlan;
		Hashtable h = (Hashtable) TERMTRANS.get(combinedlan);
		if (h == null) {
			h = new Hashtable();
			TERMTRANS.put(combinedlan, h);
		}
		h.put(sourceterm, targetterm);

		h = (Hashtable) TERMCLASS.get(SOURCELANGUAGE);
		if (h == null) {
			h = new Hashtable();
			TERMCLASS.put(SOURCELANGUAGE, h);
		}
		h.put(sourceterm, termclass);

		h = (Hashtable) TERMCLASS.get(TARGETLANGUAGE);
		if (h == null) {
			h = new Hashtable();
			TERMCLASS.put(TARGETLANGUAGE, h);
		}
		h.put(targetterm, termclass);

		String reg = null;
		// Example: adding "red" and then "blue" leaves the source entry as "red|blue|", with the
		// trailing bar kept after every addition.
		reg = (String) REGEXPTERM.get("REGEXPSOURCETERM" + SOURCELANGUAGE);
		if (reg == null) {
			reg = "";
		}
		REGEXPTERM.put("REGEXPSOURCETERM" + SOURCELANGUAGE, reg + sourceterm
				+ "|");

		reg = (String) REGEXPTERM.get("REGEXPTARGETTERM" + TARGETLANGUAGE);
		if (reg == null) {
			reg = "";
		}
		REGEXPTERM.put("REGEXPTARGETTERM" + TARGETLANGUAGE, reg + targetterm
				+ "|");

		if (DEBUGSWITCH >= 1) {
			LogPrint
					.println("++++++++++++++++++++++++++++++\naddterm");
			LogPrint
					.println("combinedlan=" + combinedlan);
			LogPrint
					.println(sourcelan + "=" + sourceterm);
			LogPrint
					.println(targetlan + "=" + targetterm);
			LogPrint
					.println("termclass=" + termclass);
			LogPrint
					.println("{TERMTRANS}{" + combinedlan + "}{"
							+ sourceterm + "}=" + targetterm);
			LogPrint
					.println("{SOURCETERMCLASS}=" + termclass);
			LogPrint
					.println("{TARGETTERMCLASS}=" + termclass);
			LogPrint.println("++++++++++++++++++++++++++++++\n");
			LogPrint.println("REGEXPSOURCETERM"
					+ SOURCELANGUAGE + "="
					+ (String) REGEXPTERM.get("REGEXPSOURCETERM" + SOURCELANGUAGE));
			LogPrint.println("REGEXPTARGETTERM"
					+ TARGETLANGUAGE + "="
					+ (String) REGEXPTERM.get("REGEXPTARGETTERM" + TARGETLANGUAGE));
		}
	}

	// usemultiadd == true => multilingual TBX => add first pairs of languages
	// else validation only between the languages specified in opt.
	protected int readReplClasses(String tbxfile, boolean usemultiadd) {
		// Returns the number of complete term pairs added, or 0 if the file cannot be located
		// through the eaglememex.ini.dir setting or fails to parse. The xml namespace is needed to
		// read each langSet's xml:lang attribute.
		Namespace namespace = Namespace.XML_NAMESPACE;
		File tbxFile = Tools.getFileEnv(tbxfile, "eaglememex.ini.dir");
		if (tbxFile == null)
			return 0;

		Document tbxDoc = null;
		try {
			tbxDoc = new EMXJDOMDocumentImpl(tbxFile).getDocument();
		} catch (EMXException ex) {
			return 0;
		}

		Element root = tbxDoc.getRootElement();

		Element body = DOMUtil.getDeepChild(root, new String[] { "text" },
				"body");

		String term = "";
		String termnote = "";
		String termclass = "";
		int num = 0;

		// Both languages are cleared once, before any entry is read, so the first langSet of the
		// first entry fixes the source and pivot for the whole file. Any other language read later
		// becomes the target, and with three or more languages in one entry the last one read
		// wins.
		if (usemultiadd) {
			SOURCELANGUAGE = "";
			TARGETLANGUAGE = "";
		}

		List termentries = body.getChildren("termEntry");

		Iterator it_termentries = termentries.iterator();
		while (it_termentries.hasNext()) {
			Element termEntry = (Element) it_termentries.next();
			List children = termEntry.getChildren("langSet");
			// sourceterm, targetterm and termclass reset for each termEntry, and term for each
			// langSet. A langSet without its own REPLCLASS note keeps the class of the same entry.
			String sourceterm = "";
			String targetterm = "";
			termclass = "";
			Iterator it_children = children.iterator();
			while (it_children.hasNext()) {
				Element langSet = (Element) it_children.next();
				List langSetchildren = langSet.getChildren("tig");
				String language = langSet.getAttributeValue("lang", namespace);
				term = "";

				if (usemultiadd) {
					if (SOURCELANGUAGE.equals("")) {
						SOURCELANGUAGE = language;
						PIVOTLANGUAGE = language; // assuming that first LangSet
													// is the Pivot
					} else if (SOURCELANGUAGE.equals(language)) {
						PIVOTLANGUAGE = language; // Not the first Pair of
													// Languages => pivot
					} else {
						TARGETLANGUAGE = language;
					}
				}

				Iterator it_langSetchildren = langSetchildren.iterator();

				while (it_langSetchildren.hasNext()) {
					Element tig = (Element) it_langSetchildren.next();
					List tigchildren = tig.getChildren();
					Iterator it_tigchildren = tigchildren.iterator();

					// When a tig holds several term elements, or a langSet holds several tigs, the
					// last term text read is the one kept.
					while (it_tigchildren.hasNext()) {
						Element tigchild = (Element) it_tigchildren.next();
						if (tigchild.getName().equals("term")) {
							term = tigchild.getText();
						} else {
							if (tigchild.getName().equals("termNote")) {
								termnote = tigchild.getAttributeValue("type");
								if (termnote.equals("REPLCLASS")) {
									termclass = tigchild.getText();
								}
							}
						}
					}
				}
				// Outside multi-language mode, langSets in any language other than the two
				// configured ones are read but ignored.
				if (language.equals(SOURCELANGUAGE)) {
					sourceterm = term;
				} else {
					if (language.equals(TARGETLANGUAGE)) {
						targetterm = term;
					}
				}
			}
			// if a pair of terms, including the REPLclass, is complete
			if ((!sourceterm.equals("") && !targetterm.equals(""))
					&& !termclass.equals("")) { // Note: an entry in TBX might have
												// equivalents in more than two
												// languages
				addterm(sourceterm, targetterm, termclass, SOURCELANGUAGE,
						TARGETLANGUAGE);
				num++;
			}
		}
		
		// At debug level 1 or above, every accumulated alternation string is printed.
		if (DEBUGSWITCH >= 1) {
			Enumeration keys=REGEXPTERM.keys();
			while (keys.hasMoreElements()) {
				String key = (String)keys.nextElement();
				String value = (String)REGEXPTERM.get(key);
				   LogPrint.println("readReplClasses",key + " = " + value);
			}
		}

		return num;
	}

	// returns a list: status, document segment, pivot segment and target
	// segment with the replacement data inserted
	protected List replTrans(String docsource, String tmxsource, String tmxtarget) {
		List result = replTransTerms(docsource, tmxsource, tmxtarget);
		return result;
	}

	// true if the token has a digit and otherwise only / . , - > < characters
	private boolean isFormatNumber(String str) {
		// Examples: "1.500,00" and "10/12" give true; "--" gives false for lack of a digit; "3a"
		// gives false; an empty string gives false.
		char[] chars = str.toCharArray();
		boolean hasDigit = false;
		for (int i = 0; i < chars.length; i++) {
			if (Character.isDigit(chars[i])){
				hasDigit = true;
			} else {
				if (chars[i] != '/' && chars[i] != '.' && chars[i] != ',' && chars[i] != '-' && chars[i] != '>' && chars[i] != '<') { 
					return false;
				}
			}
		}
		return hasDigit;
	}

	/**
	 * One recognised replacement: its class (or NUMBER), its position id within the segment and
	 * its literal text. validate rewrites ID in place when it pairs a target item with a source
	 * item, so every list holding the same object sees the new id.
	 */
	class TermProp {
		String classname=null;
		int ID;
		String term=null;

		public TermProp(String classname, int id, String term) {
			this.classname = classname;
			ID = id;
			this.term = term;
		}
	}

	// returns a list: number of replacements found, list of TermProp
	// (class, id, term) and the segment with replacement ids and classes
	// inserted as --class--id--term--
	private List markupClass(String segment, String lang) {
		// TERM_ID counts recognised items from 0, so it is also the count returned first. Zero
		// means nothing was recognised, which validate treats as failure.
		int TERM_ID=0;
		List ret = new Vector();
		StringBuffer strSeg = new StringBuffer();
		List patternterms = new Vector();

		// With no class table for the language, only numbers are recognised.
		Hashtable htermclass = (Hashtable) TERMCLASS.get(lang);

		// Delimiters are returned as tokens, so spaces, tabs and line breaks are copied into the
		// output in place. A whitespace token that is neither a term nor a number falls through to
		// the second tokenizer, which appends it as it is.
		StringTokenizer tok = new StringTokenizer(segment, " \t\r\n\u00a0",
				true);

		while (tok.hasMoreTokens()) {
			String str = tok.nextToken();
			String termclass = (htermclass == null) ? null : (String) htermclass
					.get(str);
			// Whole-token term lookup comes before number detection, so a term such as "3" keeps
			// its own class rather than NUMBER.
			if (termclass != null) {
				TermProp termprop = new TermProp(termclass, TERM_ID,str);
				strSeg.append("--" + termclass + "--" + TERM_ID + "--" + str
						+ "--");
				patternterms.add(termprop);
				TERM_ID++;
			} else {
				if (isFormatNumber(str)) {
					TermProp termprop = new TermProp("NUMBER", TERM_ID,str);
					strSeg.append("--NUMBER--" + TERM_ID + "--" + str
							+ "--");
					patternterms.add(termprop);
					TERM_ID++;
				} else {
					// Second tokenization only for non numbers and terms
					StringTokenizer tok2 = new StringTokenizer(str, ".,-/<>",
							true);
					while (tok2.hasMoreTokens()) {
						str = tok2.nextToken();
						termclass = (htermclass == null) ? null
								: (String) htermclass.get(str);
						if (termclass != null) {
							TermProp termprop = new TermProp(termclass, TERM_ID,str);
							strSeg.append("--" + termclass + "--" + TERM_ID
									+ "--" + str + "--");
							patternterms.add(termprop);
							TERM_ID++;
						} else {
							strSeg.append(str);
						}
					}
				}
			}
		}

		ret.add(new Integer(TERM_ID));
		ret.add(patternterms);
		ret.add(strSeg.toString());

		return ret;
	}

	protected String decodeTMXEntry(String segment) {
		// Turns <hi type="Repl" x="3">FILE</hi> into "--FILE--3----": the element text becomes the
		// class and x becomes the id, leaving the value empty.
		segment = segment
				.replaceAll(
						"\\<hi +?type=\\\"Repl\\\" +?x=\\\"(.+?)\\\"\\>(.+?)\\<\\/hi\\>",
						"--$2--$1----");
		return segment;
	}

	protected String encodeTMXEntry(String segment) {
		// Reverses decodeTMXEntry: "--FILE--3--report--" becomes <hi type="Repl" x="3">FILE</hi>,
		// so the value is dropped.
		segment = segment.replaceAll("--(.+?)--(.+?)--.*?--",
				"<hi type=\"Repl\" x=\"$2\">$1</hi>");
		return segment;
	}

	protected List markup(String segment, int type) {
		// type == 0 if we are using Pivot
		// type == 1 if we are using validation of a pair of languages
		// type == 2 if we are using document (docsource)

		String language;
		// The pivot and the document are both in the source language, so types 0 and 2 share the
		// source class table; any other type uses the target's table.
		if (type == 0 || type == 2) {
			language = SOURCELANGUAGE;
		} else {
			language = TARGETLANGUAGE;
		}
		List result = markupClass(segment, language);
		return result;
	}

	/**
	 * Replaces each queued item's placeholder with the translation of its term for the current
	 * language pair, or with an empty string when the pair has no entry. Example: with red→rot,
	 * "--COLOR--0--red--" becomes "rot".
	 */
	private String translate(String segment, List untranspatternlist) {
		String combinedlan = SOURCELANGUAGE + "_" + TARGETLANGUAGE;
		Hashtable h = (Hashtable) TERMTRANS.get(combinedlan);

		// For every non-numeric
		Iterator it = untranspatternlist.iterator();
		while (it.hasNext()) {
			TermProp termprop = (TermProp) it.next();
			String classname = termprop.classname;
			int num = termprop.ID;
			String sourceterm= termprop.term;

			String value = (String) h.get(sourceterm);
			if (value == null) {
				value = "";
			}

			// The class, term and value are matched and inserted literally.
			segment = segment.replace("--" + classname + "--" + num + "--"
					+ sourceterm + "--", value);
		}
		return segment;
	}

	protected List multivalidate(boolean removevalues, List lanlist) {
		// lanlist alternates segment and language code. The first pair becomes the working source
		// and the rest are targets; the caller's list is shortened by that pair and its entries
		// may be swapped below.
		String tmxsource = "";
		if (lanlist.size() > 1) {
			tmxsource = (String) lanlist.get(0);
			SOURCELANGUAGE = (String) lanlist.get(1);
			lanlist.remove(0);
			lanlist.remove(0);
		}
		List tmxtarget = new Vector(lanlist);

		if (DEBUGSWITCH >= 1) {
			LogPrint
					.println("PIVOTLANGUAGE searching \""
							+ PIVOTLANGUAGE + "\"");
		}
		// The i++ in the body makes the loop visit only odd indexes, which hold language codes.
		// When one equals the pivot, that pair trades places with the current source pair, so the
		// pivot segment becomes the source.
		for (int i = 0; i < lanlist.size(); i++) {
			i++;
			if (((String) lanlist.get(i)).equals(PIVOTLANGUAGE)) {
				// swap language's position on the array "lanlist" if needed
				// and their string content
				if (DEBUGSWITCH >= 1) {
					LogPrint
							.println("PIVOTLANGUAGE ("
									+ PIVOTLANGUAGE + ") found as language "
									+ i);
				}
				String templ = (String) lanlist.get(i);
				String temps = (String) lanlist.get(i - 1);
				lanlist.set(i - 1, tmxsource);
				lanlist.set(i, SOURCELANGUAGE);
				tmxsource = temps;
				SOURCELANGUAGE = templ;
				if (DEBUGSWITCH >= 1) {
					LogPrint
							.println("self->{SOURCELANGUAGE} is now "
									+ SOURCELANGUAGE);
				}
			}
		}

		// The source as first chosen, before any markup, is what the failure result returns.
		String tmxorig = tmxsource;
		int replnum = 0;
		// First pass: the source is validated against each target in turn and carried forward.
		// Source items missing from a target lose their markup, so at the end only items paired in
		// every target stay marked. From the second target on, the source already carries markup,
		// so validate parses it instead of marking it again. A side without any items makes the
		// whole call return status 0.
		for (int i = 0; i < lanlist.size();i++,i++) {
			TARGETLANGUAGE = (String) lanlist.get(i + 1);

			tmxsource = tmxsource.replaceAll("<seg>", "");
			tmxsource = tmxsource.replaceAll("</seg>", "");
			String targettmp = (String) lanlist.get(i);
			targettmp = targettmp.replaceAll("<seg>", "");
			targettmp = targettmp.replaceAll("</seg>", "");

			List resultlist = validate(tmxsource, targettmp, 1, 0);
			int result = ((Integer) resultlist.get(0)).intValue();
			if (result == 0) {
				List retlist = new Vector();
				retlist.add(new Integer(0));
				retlist.add(tmxorig);
				retlist.add(SOURCELANGUAGE);
				retlist.add(lanlist);
				return retlist;
			}
			tmxsource = "<seg>" + (String) resultlist.get(1) + "</seg>";
			tmxtarget.set(i, "<seg>" + resultlist.get(2) + "</seg>");
			tmxtarget.set(i + 1, TARGETLANGUAGE);
			if (DEBUGSWITCH >= 1) {
				LogPrint
						.println("tmxsource=" + tmxsource);
				LogPrint
						.println("tmxtarget[" + i + " /" + TARGETLANGUAGE
								+ "]=" + (String) tmxtarget.get(i));
			}
		}

		// Second pass: the original targets are validated again, now against the source left by
		// the first pass, so each target keeps only the items that pair with the surviving source
		// items. replnum ends as the kept source count from the last validation.
		for (int i = 0; i < lanlist.size();i++,i++) {
			TARGETLANGUAGE = (String) lanlist.get(i + 1);

			tmxsource = tmxsource.replaceAll("<seg>", "");
			tmxsource = tmxsource.replaceAll("</seg>", "");
			String targettmp = (String) lanlist.get(i);
			targettmp = targettmp.replaceAll("<seg>", "");
			targettmp = targettmp.replaceAll("</seg>", "");

			List resultlist = validate(tmxsource, targettmp, 1, 0);
			int result = ((Integer) resultlist.get(0)).intValue();
			if (result == 0) {
				List retlist = new Vector();
				retlist.add(new Integer(0));
				retlist.add(tmxorig);
				retlist.add(SOURCELANGUAGE);
				retlist.add(lanlist);
				return retlist;
			}
			tmxsource = "<seg>" + (String) resultlist.get(1) + "</seg>";
			tmxtarget.set(i, "<seg>" + resultlist.get(2) + "</seg>");
			replnum = ((List) resultlist.get(3)).size();
			tmxtarget.set(i + 1, TARGETLANGUAGE);
			if (DEBUGSWITCH >= 1) {
				LogPrint
						.println("(2nd Step) tmxsource=" + tmxsource);
				LogPrint
						.println("(2nd Step) tmxtarget[" + i
								+ " /" + TARGETLANGUAGE + "]="
								+ (String) tmxtarget.get(i));
			}
		}

		if (removevalues) {
			// Each item keeps its class and id but loses its value, for example
			// "--FILE--0--report--" becomes "--FILE--0----".
			tmxsource = tmxsource.replaceAll("--(.+?)--(.+?)--.*?--", "--$1--$2----");
			for (int i = 0; i < tmxtarget.size(); i++,i++) {
				String target = (String) tmxtarget.get(i);
				target = target.replaceAll("--(.+?)--(.+?)--.*?--", "--$1--$2----");
				tmxtarget.set(i, target);
			}
		}

		// Success result: [replnum, [source, source language, target, language, ...]].
		List retlist = new Vector();
		retlist.add(new Integer(replnum));
		tmxtarget.add(0, tmxsource);
		tmxtarget.add(1, SOURCELANGUAGE);
		retlist.add(tmxtarget);
		return retlist;
	}
	
	private static Pattern groupPattern = Pattern.compile(
			"--(.+?)--(.+?)--(.*?)--");

	/**
	 * Rebuilds TermProp items from markup already present in a segment; an item whose id is not an
	 * integer is skipped. A value-stripped item such as "--FILE--0----" yields an empty term.
	 */
	private List getPatternTermList(String segment) {
		List patternlist = new Vector();
		
        Matcher m = groupPattern.matcher(segment); 
        boolean result = m.find(); 
        while (result) {	
        	String classname=m.group(1);
        	String num=m.group(2);
        	String term=m.group(3);
        	
    		int n=0;
    		try {
    			n=Integer.parseInt(num);
				TermProp termprop = new TermProp(classname,n,term);
				patternlist.add(termprop);
        	} catch (NumberFormatException e) {
        	}
        	
            result = m.find(); 
        }
		
		return patternlist;
	}
	
	/**
	 * Matches a whole segment containing at least one --x--y--z-- group; validate uses it to tell
	 * marked segments from plain ones.
	 */
	private static Pattern markupPattern = Pattern.compile(
			".*--.+?--.+?--.*?--.*", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

	private List validate(String tmxsource, String tmxtarget, int langdiff,
			int removevalue) {
		List sourcetermlist = null;
		List absourcetermlist = null;
		String marksource = null;
		List targettermlist = null;
		List abtargettermlist = null;
		String marktarget = null;

		// langdiff picks the comparison: 0 compares terms as they are; 1 compares against the
		// source term's translation for the current language pair, with numbers unchanged; 2
		// aligns the two sides by class in order, for a pivot against a document in the same
		// language. Success returns [1, marked source, marked target, kept source items, kept
		// target items].
		String combinedlan = SOURCELANGUAGE + "_" + TARGETLANGUAGE;

		if (DEBUGSWITCH >= 1) {
			LogPrint.println("Start validate");
			LogPrint.println("tmxsouce="+tmxsource);
			LogPrint.println("tmxtarget="+tmxtarget);
			LogPrint.println("langdiff="+langdiff+"/removevalue="+removevalue);
			
		}

		
		// A segment that already carries markup is parsed rather than marked again, which lets
		// multivalidate feed its own output back in.
		Matcher m = markupPattern.matcher(tmxsource);
		if (m.matches()) {
			sourcetermlist=getPatternTermList(tmxsource);
			// Clone of the list needed
			absourcetermlist=new Vector(sourcetermlist);
			marksource = tmxsource;
		} else {		
			List result = markup(tmxsource, 0);
			int ress = ((Integer) result.get(0)).intValue();
			if (ress == 0) { 
				// markupClass's own list is returned here; its first element, 0, signals failure
				// to callers.
				return result;
			}
			sourcetermlist = (List) result.get(1);
			// Clone of the list needed
			absourcetermlist=new Vector(sourcetermlist);
			marksource = (String) result.get(2);
		}
		
		m = markupPattern.matcher(tmxtarget);
		if (m.matches()) {
			targettermlist=getPatternTermList(tmxtarget);
			// Clone of the list needed
			abtargettermlist=new Vector(targettermlist);
			marktarget = tmxtarget;
		} else {
			// The target is marked with the source language's classes when langdiff is 2 and with
			// the target language's when it is 1.
			List result = markup(tmxtarget, langdiff);
			int rest = ((Integer) result.get(0)).intValue();
			if (rest == 0) {
				return result;
			}
			targettermlist = (List) result.get(1);
			// Clone of the list needed
			abtargettermlist=new Vector(targettermlist);
			marktarget = (String) result.get(2);
		}

		if (DEBUGSWITCH >= 1) {
			LogPrint
					.println("validate - marksource="
							+ marksource);
			LogPrint
					.println("validate - marktarget="
							+ marktarget);
		}
		int found = 0;

		// initialized vector of not found terms
		int targettermlistsize = targettermlist.size();
		// targetfound stops one target item from being paired with two source items.
		int[] targetfound = new int[targettermlistsize];
		for (int i = 0; i < targettermlistsize; i++) {
			targetfound[i] = 0;
		}

		int jseq = 0;
		int sourcetermlistsize = sourcetermlist.size();
		for (int j = 0; j < sourcetermlistsize; j++) {
			found = 0;
			TermProp sourcereplprop = (TermProp)sourcetermlist.get(j);
			String sourceclass = sourcereplprop.classname;
			int sourcenum=sourcereplprop.ID;
			String sourceterm=sourcereplprop.term;
			
			String sourcerepl = "--" + sourceclass + "--" + sourcenum + "--" + sourceterm + "--";
			// For langdiff 2 the expected text stays empty, because that mode compares classes
			// rather than terms.
			String translationofrepl = "";
			if (langdiff == 0) { // without translation langdiff is 0
				translationofrepl = sourceterm;
			} else {
				if ((langdiff == 1) && !sourceclass.equals("NUMBER")) {
					Hashtable h = (Hashtable) TERMTRANS.get(combinedlan);
					translationofrepl = (h==null)?"":(String) h
							.get(sourceterm);
					// (Check translation)
					// If the term does not exist...
					if (translationofrepl == null) {
						// ... set is as an "empty" term
						translationofrepl = "";
					}
				} else {
					if ((langdiff == 1) && sourceclass.equals("NUMBER")) {
						translationofrepl = sourceterm;
					}
				}
			}

			if (langdiff != 2) {
				for (int i = 0; i < targettermlistsize; i++) {
					TermProp targetreplprop = (TermProp)targettermlist.get(i);
					if (targetfound[i] == 0) {
						
						String targetclass = targetreplprop.classname;
						int targetnum = targetreplprop.ID;
						String targetterm=targetreplprop.term;

						String targetrepl = "--" + targetclass + "--" + targetnum + "--" + targetterm + "--";

						// The first unpaired target item whose text equals the expected
						// translation wins. Example: source "--COLOR--0--red--" with red→rot pairs
						// target "--COLOR--2--rot--", which becomes "++COLOR++0++rot++" carrying
						// the source id. The ++ form keeps later replacements and the cleanup from
						// treating it as unpaired.
						if (translationofrepl.equals(targetterm)) {
							found = 1;
							// mark the matched target as ++class++id++term++
							// carrying the source id
							String mark = targetrepl;
							mark = mark.replaceAll("--", "++"); 
							mark = mark.replaceAll("\\+\\+" + targetnum
									+ "\\+\\+", "++" + sourcenum + "++");
							targetreplprop.ID = sourcenum;
							marktarget = marktarget
									.replace(targetrepl, mark);
							targetfound[i] = 1;
							break;
						}
					}
				}
				if (found == 0) {
					// removes "--" escaped replacement in source text, since
					// it is not used
					marksource = marksource.replace(sourcerepl, sourceterm);
					absourcetermlist.remove(sourcereplprop);
				}
			} else {	
				// langdiff=2
				// docsource (Normal case: only valid Replacements in source text)
				if (jseq < targettermlistsize) {
					// jseq walks the document items in order. Items whose class differs from the
					// current source item are turned back into text and dropped until one with the
					// same class is found, which then takes the source id. Example: pivot FILE 0,
					// NUMBER 1 against document FILE 0, URL 1, NUMBER 2 drops URL and renumbers
					// the document's NUMBER to 1.
					while (jseq < targettermlistsize) {
						TermProp targetreplprop = (TermProp)targettermlist.get(jseq);
						String targetclass = targetreplprop.classname;
						int targetnum = targetreplprop.ID;
						String targetterm=targetreplprop.term;
						
						String targetrepl = "--" + targetclass + "--" + targetnum + "--" + targetterm + "--";

						if (DEBUGSWITCH >= 1) {
							LogPrint
									.println("SOURCE("
											+ j + "): (" + sourceclass + " == "
											+ sourcenum + " == " + sourceterm + ")");
							LogPrint
									.println("TARGET("
											+ jseq + "): (" + targetclass + " == "
											+ targetnum + " == " + targetterm + ")");
						}
						if (sourceclass.equals(targetclass)) {
							// Target is next
							if (sourcenum != targetnum) {
								marktarget = marktarget.replace(targetrepl, 
										"--" + sourceclass + "--" + sourcenum + "--" + targetterm + "--");
								targetreplprop.ID = sourcenum;
							}
							break;
						} else {
							// Target must be removed
							if (jseq == targettermlistsize - 1) {
								// With no document item left to try, the current source item is
								// left unpaired as well.
								marksource = marksource.replace(sourcerepl, sourceterm);
								absourcetermlist.remove(j);
							} 
							marktarget = marktarget.replace(targetrepl, targetterm);
							abtargettermlist.remove(targetreplprop);
							if (DEBUGSWITCH >= 1) {
								LogPrint
										.println("marksource("
												+ j + "/" + jseq + ")="
												+ marksource);
								LogPrint
										.println("marktarget("
												+ j + "/" + jseq + ")="
												+ marktarget);
							}
							jseq++;
						}
					}
				} else {
					// Source items beyond the last document item have no partner and are turned
					// back into text.
					marksource = marksource.replace(sourcerepl, sourceterm);
					absourcetermlist.remove(sourcereplprop);
				}
				// Moves past the document item just paired, so the next source item starts after
				// it.
				jseq++;
			}
		}

		if (langdiff != 2) {
			// Cleaning phase: removes pattern for empty replacements markup
			targettermlist = new Vector(abtargettermlist);
			Iterator it = targettermlist.iterator();
			while (it.hasNext()) {
				TermProp termprop = (TermProp)it.next();
				String classname = termprop.classname;
				int num = termprop.ID;
				String term=termprop.term;
				String pattern = "--" + classname + "--" + num + "--" + term + "--";
				// An item still in -- form was never paired, so it becomes plain text and is
				// dropped from the kept list. A paired item's ++ form, which carries its new id,
				// is turned back into -- form.
				if (marktarget.indexOf(pattern) >= 0) {
					marktarget = marktarget.replace(pattern, term);
					abtargettermlist.remove(termprop);
				} else {
					marktarget = marktarget.replace("++" + classname
							+ "++" + num + "++" + term+ "++", pattern);
				}
			}
		}

		
		if (removevalue == 1) {
			marksource = marksource.replaceAll("--(.+?)--(.+?)--.*?--", "--$1--$2----");
			marktarget = marktarget.replaceAll("--(.+?)--(.+?)--.*?--", "--$1--$2----");
		}

		List ret = new Vector();
		ret.add(new Integer(1));
		ret.add(marksource);
		ret.add(marktarget);
		ret.add(absourcetermlist);
		ret.add(abtargettermlist);
		return ret;
	}

	// returns:
	// 0: not valid
	// 1: valid
	private List replTransTerms(String docsource, String tmxsource, String tmxtarget) {
		// The document's items are aligned with the pivot's, the pivot's with the target's, and
		// the document's values are then written into both. Example with red→rot and blue→blau as
		// COLOR: pivot "the red car", target "das rot Auto" and document "the blue car" give pivot
		// "the blue car" and target "das blau Auto".
		if (DEBUGSWITCH >= 1) {
			LogPrint
					.println("***************************************");
			LogPrint
					.println("tmxsource (Pivot)=" + tmxsource);
			LogPrint
					.println("docsource=" + docsource);
			LogPrint
					.println("tmxtarget=" + tmxtarget);
			LogPrint
					.println("---------------------------------------");
		}

		// Validate Source-Pivot and docsource pair

		List resultList = validate(tmxsource, docsource, 2, 0);
		// A failure means one side had no items; the three segments are then returned as given
		// with status 0.
		int result1 = ((Integer) resultList.get(0)).intValue();
		String tmxsourcerepldoc = null,docsourcerepl = null;
		List docsourcerepllist = null;

		if (result1 == 0) {
			List ret = new Vector();
			ret.add(new Integer(0));
			ret.add(docsource);
			ret.add(tmxsource);
			ret.add(tmxtarget);
			return ret;
		} else {
			tmxsourcerepldoc = (String) resultList.get(1);
			docsourcerepl = (String) resultList.get(2);
			// Index 4 holds the kept document items, already renumbered to the pivot's ids.
			docsourcerepllist = (List) resultList.get(4);
		}
		if (DEBUGSWITCH >= 1) {
			LogPrint
					.println("result1=" + result1);
			LogPrint
					.println("tmxsourcerepl(0 Pivot)="
							+ tmxsourcerepldoc);
			LogPrint
					.println("docsourcerepl(0)=" + docsourcerepl);
		}

		// Validate Source-Pivot and Target pair

		resultList = validate(tmxsource, tmxtarget, 1, 0);
		int result2 = ((Integer) resultList.get(0)).intValue();
		String tmxsourcerepl = null, tmxtargetrepl = null;
		List tmxsourcerepllist = null;

		if (result2 == 0) {
			List ret = new Vector();
			ret.add(new Integer(0));
			ret.add(docsource);
			ret.add(tmxsource);
			ret.add(tmxtarget);
			return ret;
		} else {
			tmxsourcerepl = (String) resultList.get(1);
			tmxtargetrepl = (String) resultList.get(2);
			// Index 3 holds the pivot items that have a counterpart in the target.
			tmxsourcerepllist = (List) resultList.get(3);
		}
		if (DEBUGSWITCH >= 1) {
			LogPrint
					.println("result2=" + result2);
			LogPrint
					.println("tmxsourcerepl(1 Pivot)="
							+ tmxsourcerepl);
			LogPrint
					.println("tmxtargetrepl(1)=" + tmxtargetrepl);
			LogPrint
					.println("---------------------------------------");
		}

		// Check the following in target: (pivot corresponds to source
		// language)
		// replacements of the pivot that are not in the document are
		// turned back into plain text

		int size = tmxsourcerepllist.size();
		for (int i = 0; i < size;i++) {
			TermProp termprop = (TermProp)tmxsourcerepllist.get(i);
			String sourceclass = termprop.classname;
			int sourcenum = termprop.ID;
			String sourceterm = termprop.term;

			String elem = "--" + sourceclass + "--" + sourcenum + "--" + sourceterm + "--";
			// A pivot item paired with the target but absent from the pivot-versus-document markup
			// has no value to take, so it reverts to text on both sides. On the target side it is
			// matched by class and id, because the target's term differs.
			if (tmxsourcerepldoc.indexOf(elem) < 0) {
				tmxsourcerepl = tmxsourcerepl.replace(elem, sourceterm);
				tmxtargetrepl = tmxtargetrepl.replaceAll("--" + sourceclass + "--" + sourcenum + "--(.*?)--", "$1");
			}
		}

		// Values are emptied to --class--id---- slots so the document's values can be written in
		// by id.
		tmxsourcerepl = tmxsourcerepl.replaceAll("--(.+?)--(.+?)--(.*?)--", "--$1--$2----");
		tmxtargetrepl = tmxtargetrepl.replaceAll("--(.+?)--(.+?)--(.*?)--", "--$1--$2----");

		if (DEBUGSWITCH >= 1) {
			LogPrint
					.println("tmxsourcerepl(2)="
							+ tmxsourcerepl);
			LogPrint
					.println("tmxtargetrepl(2)="
							+ tmxtargetrepl);
			LogPrint
					.println("---------------------------------------");
		}

		// Insert the document's replacement values into the pivot and target
		size = docsourcerepllist.size();
		
		// For every non-numeric
		List untranslatepatternlist = new Vector();
		for (int i = 0; i < size;i++) {
			TermProp termprop = (TermProp)docsourcerepllist.get(i);
			String classname = termprop.classname;
			int num = termprop.ID;
			String value = termprop.term;
			
			if (DEBUGSWITCH >= 1) {
				LogPrint
						.println("(" + classname + ", " + num + ", " + value
								+ ")");
			}
			// if found, replace the replacement value in docsource with
			// tmxsourcerepl reference (segregate)
			tmxsourcerepl = tmxsourcerepl.replace("--" + classname + "--"
					+ num + "----", "--" + classname + "--" + num + "--"
					+ value + "--");

			// Numbers go into the target verbatim. Other values are written as markup and queued
			// so that translate can swap in their target-language term, or leave nothing when no
			// translation is known.
			if (classname.equals("NUMBER")) {
				// if found, replace the replacement value in docsource with
				// tmxtargetrepl reference (segregate)
				tmxtargetrepl = tmxtargetrepl.replace("--" + classname
						+ "--" + num + "----", value);
			} else {
				// if not found, pattern for target ref
				tmxtargetrepl = tmxtargetrepl.replace("--" + classname
						+ "--" + num + "----", "--" + classname + "--" + num
						+ "--" + value + "--");
				
				TermProp termProp = new TermProp(classname,num,value);
				untranslatepatternlist.add(termProp);
			}
		}

		if (DEBUGSWITCH >= 1) {
			LogPrint
					.println("docsourcerepl(3)=" + docsourcerepl);
			LogPrint
					.println("tmxsourcerepl(3)=" + tmxsourcerepl);
			LogPrint
					.println("tmxtargetrepl(3)=" + tmxtargetrepl);
			LogPrint
					.println("***************************************");
		}
		// translations on the target - if there is an existing pair
		tmxtargetrepl = translate(tmxtargetrepl, untranslatepatternlist);

		// The pivot's markup is dropped, leaving the document's values as plain text; the document
		// segment is still returned with its markup.
		tmxsourcerepl = tmxsourcerepl.replaceAll("--.+?--.+?--(.*?)--", "$1");

		if (DEBUGSWITCH >= 1) {
			LogPrint
					.println("docsourcerepl(4)=" + docsourcerepl);
			LogPrint
					.println("tmxsourcerepl(4)=" + tmxsourcerepl);
			LogPrint
					.println("tmxtargetrepl(4)=" + tmxtargetrepl);
			LogPrint
					.println("***************************************");
		}

		// Success result: [1, marked document, pivot holding the document's values, target holding
		// the translated values].
		List ret = new Vector();
		ret.add(new Integer(1));
		ret.add(docsourcerepl);
		ret.add(tmxsourcerepl);
		ret.add(tmxtargetrepl);
		
		return ret;
	}
}
