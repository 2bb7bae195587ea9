package com.fentanix.eaglememex.segmenter;

import com.fentanix.alignment.Segment;
import com.fentanix.eaglememex.doc.InitDocument;
import com.fentanix.eaglememex.doc.InitDocumentImpl;
import com.fentanix.eaglememex.doc.XliffDocument;
import com.fentanix.eaglememex.util.EMXException;
import com.fentanix.eaglememex.util.LogPrint;
import com.fentanix.eaglememex.util.StringUtil;
import com.fentanix.eaglememex.util.TTConstants;
import com.fentanix.eaglememex.util.TmxXliffConverter;
import com.fentanix.eaglememex.util.Tools;

import java.io.File;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;
import org.jdom.EntityRef;
import org.jdom.Text;
import org.jdom.output.XMLOutputter;

/**
 * Splits the sources of an XLIFF document into segments by the rules of the segmenter ini file.
 *
 * A converter writes the whole document into the source of one trans-unit: every paragraph opens
 * with an x element (id, and in ts the structure boundaries met since the last paragraph, e.g.
 * "title(-2)p(2)"); an x with ctype "attr" is followed by the text of an attribute. Every paragraph
 * becomes segments: the first keeps the id of its x (a number, which tells the back conversion
 * that a new paragraph of the skeleton starts), the next ones get "<id>_1", "<id>_2"... The white
 * space around a segment goes into mrk elements at the start and end of its source, which the back
 * conversion writes out as they are. The text before the first x is the first paragraph, with id
 * 1 (the filters give the first paragraph no x; plaintext has none at all).
 */
public class SegmentProcess {

	/**
	 * One segment: a trans-unit to be.
	 */
	static class Unit {
		String id;
		/** structure boundaries before the segment (first segment of a paragraph), or null */
		String ts = null;
		/** text of an attribute */
		boolean attr = false;
		/** mrk with the white space before and after the segment, or null */
		Element leading = null;
		Element trailing = null;
		List nodes = new Vector();
	}

	/**
	 * Characters that may stand between a sentence end and the white space after it.
	 */
	private static final String CLOSING_CHARS = "\"')]}\u2019\u201c\u201d\u00bb\u203a";

	/**
	 * Matches one boundary of a ts value: "title(-2)p(2)" gives ("title", "-2") and then ("p",
	 * "2"). Tag names cannot contain parentheses.
	 */
	private static final Pattern BOUNDARY = Pattern.compile("([^()]*)\\((-?\\d+)\\)");

	private XliffDocument doc = null;
	private InitDocument initDoc = null;
	private boolean enableSegRule = true;
	private int breakOnCrlf = 0;

	// rules of the current language
	private String sentenceEnds = "";
	private Hashtable abbreviations = new Hashtable();

	/**
	 * Segments by the sentence rules, not by line breaks.
	 * @param doc the document
	 * @param iniFile the segmenter ini file (name in the ini directory or path)
	 */
	public SegmentProcess(XliffDocument doc, String iniFile) throws EMXException {
		this(doc, iniFile, true, 0);
	}

	/**
	 * @param doc the document
	 * @param iniFile the segmenter ini file (name in the ini directory or path); not read when
	 * enableSegRule is false
	 * @param enableSegRule false: the paragraphs are not split into sentences
	 * @param breakOnCrlf a run of white space with this many line breaks ends a segment; 0 or
	 * less: line breaks end no segment
	 */
	public SegmentProcess(XliffDocument doc, String iniFile, boolean enableSegRule, int breakOnCrlf) throws EMXException {
		this.doc = doc;
		this.enableSegRule = enableSegRule;
		this.breakOnCrlf = breakOnCrlf;
		if (enableSegRule) {
			File file = Tools.getFileEnv(iniFile, "eaglememex.ini.dir");
			if (file == null) throw new EMXException("1310", new String[] {"__FILE__", iniFile});
			LogPrint.println("Segmenter Initialize File", file.getPath());
			initDoc = new InitDocumentImpl(file, "segmenter");
		}
	}

	public void setXliffDocument(XliffDocument doc) {
		this.doc = doc;
	}

	/**
	 * The segments of the document for the aligner: before the first segment of every paragraph
	 * the structure boundaries of its ts (level 0 ones left out), then the text segments (level
	 * 0). A document the segmenter already wrote is read as it is.
	 * @return the segments in document order
	 */
	public Segment[] processForAlignment() throws EMXException {
		Vector segments = new Vector();
		// The SEGMENTER phase written by Segmenter.addPhase marks a document whose trans-units are
		// already segments.
		boolean bSegmented = (doc.getLastTool() != null) && doc.getLastTool().startsWith(TTConstants.SEGMENTER);
		XMLOutputter outputter = new XMLOutputter();
		List files = doc.getFileElementList();
		for (int i = 0; i < files.size(); i++) {
			Element fileElem = (Element) files.get(i);
			List transUnits = doc.getTransUnitElementList(fileElem);
			Vector units = new Vector();
			if (bSegmented) {
				for (int j = 0; j < transUnits.size(); j++) {
					units.add(readUnit((Element) transUnits.get(j)));
				}
			} else {
				// The rules are per file, because each file element carries its own source
				// language.
				setLanguage(fileElem.getAttributeValue("source-language"));
				for (int j = 0; j < transUnits.size(); j++) {
					Element source = ((Element) transUnits.get(j)).getChild("source");
					if (source != null) {
						// splitSource only reads the source here. Split text pieces become new
						// Text nodes, and the document is left unchanged.
						units.addAll(splitSource(source.getContent()));
					}
				}
			}
			for (int j = 0; j < units.size(); j++) {
				Unit unit = (Unit) units.get(j);
				if (unit.ts != null) {
					Matcher matcher = BOUNDARY.matcher(unit.ts);
					while (matcher.find()) {
						int level = Integer.parseInt(matcher.group(2));
						if (level != 0) {
							segments.add(new SegmentImpl(unit.id, level, matcher.group(1).trim(), matcher.group()));
						}
					}
				}
				String text = "";
				for (int k = 0; k < unit.nodes.size(); k++) {
					text += plainText(unit.nodes.get(k));
				}
				// The aligner compares text with runs of white space (line breaks too) collapsed
				// to one space.
				text = text.replaceAll("\\s+", " ").trim();
				String formatted = TmxXliffConverter.XliffToTMX(outputter.outputString(unit.nodes));
				segments.add(new SegmentImpl(unit.id, text, formatted));
			}
		}
		LogPrint.println("Segments for alignment", Integer.toString(segments.size()));
		return (Segment[]) segments.toArray(new Segment[segments.size()]);
	}

	/**
	 * A trans-unit of a segmented document as a unit; the leading and trailing mrk are left out.
	 */
	private Unit readUnit(Element transUnit) {
		Unit unit = new Unit();
		unit.id = transUnit.getAttributeValue("id");
		unit.ts = transUnit.getAttributeValue("ts");
		Element source = transUnit.getChild("source");
		if (source != null) {
			unit.nodes = new Vector(source.getContent());
			int size = unit.nodes.size();
			// The trailing mrk is removed first, so index 0 still points at the leading one. A
			// source holding only one mrk loses it as trailing.
			if (size > 0 && isMark(unit.nodes.get(size - 1))) unit.nodes.remove(size - 1);
			if (unit.nodes.size() > 0 && isMark(unit.nodes.get(0))) unit.nodes.remove(0);
		}
		return unit;
	}

	private static boolean isMark(Object node) {
		return node instanceof Element && ((Element) node).getName().equals("mrk");
	}

	/**
	 * Reads the rules of the seg-section of the language, or of its main part ("en" for "en-US").
	 * Without a seg-section the paragraphs are not split into sentences.
	 */
	void setLanguage(String lang) {
		sentenceEnds = "";
		abbreviations.clear();
		if (initDoc == null || lang == null) return;
		Element section = initDoc.getSegSection(lang);
		// Falls back to the main language: "en-US" and "pt_BR" give "en" and "pt".
		if (section == null) section = initDoc.getSegSection(lang.toLowerCase().replaceAll("[-_].*", ""));
		if (section == null) {
			LogPrint.println("No seg-section for language", lang);
			return;
		}
		sentenceEnds = section.getChildTextTrim("sentence-end");
		StringTokenizer tok = new StringTokenizer(section.getChildText("abbreviations"));
		while (tok.hasMoreTokens()) {
			String abbreviation = tok.nextToken();
			// Keys keep their final dot, e.g. "Dr.", because isBreak looks up the word together
			// with its '.'.
			abbreviations.put(abbreviation, abbreviation);
		}
	}

	/**
	 * Splits the content of one source into units.
	 * @param content the nodes of the source
	 * @return Vector of Unit
	 */
	Vector splitSource(List content) {
		Vector units = new Vector();
		List nodes = new Vector();
		// Id of the text before the first x.
		String id = "1";
		String ts = null;
		boolean attr = false;
		// the nodes before the first x make a unit only when there are some; every x makes one
		boolean bOpen = false;
		for (int i = 0; i < content.size(); i++) {
			Object node = content.get(i);
			if (node instanceof Element && ((Element) node).getName().equals("x")) {
				// bOpen makes an x followed directly by another x (or by the end) still give a
				// unit, for an empty paragraph.
				if (bOpen || nodes.size() > 0) addUnits(units, nodes, id, ts, attr);
				Element x = (Element) node;
				id = x.getAttributeValue("id");
				ts = x.getAttributeValue("ts");
				attr = "attr".equals(x.getAttributeValue("ctype"));
				nodes = new Vector();
				bOpen = true;
			} else {
				nodes.add(node);
			}
		}
		if (bOpen || nodes.size() > 0) addUnits(units, nodes, id, ts, attr);
		return units;
	}

	/**
	 * The plain text of a node of a source: the text of Text nodes and entity references, nothing
	 * for inline elements.
	 */
	static String plainText(Object node) {
		if (node instanceof Text) return ((Text) node).getText();
		if (node instanceof EntityRef) {
			String name = ((EntityRef) node).getName();
			if (name.equals("amp")) return "&";
			if (name.equals("lt")) return "<";
			if (name.equals("gt")) return ">";
			if (name.equals("quot")) return "\"";
			if (name.equals("apos")) return "'";
		}
		return "";
	}

	/**
	 * Adds the units of one paragraph. An attribute text stays whole. A paragraph is cut into
	 * regions: the white space before it, segment 1, the white space after segment 1, segment 2,
	 * ..., the white space after the last segment. A cut is a plain text offset; inline elements
	 * at that offset go before the cut when its flag is 1 (the end of a segment keeps the tags
	 * that close it), after it when 0.
	 */
	private void addUnits(Vector units, List nodes, String id, String ts, boolean attr) {
		int size = nodes.size();
		int[] offsets = new int[size];
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < size; i++) {
			// offsets[i] is the plain-text offset where node i starts. Inline elements add no
			// text, so they share an offset with what follows.
			offsets[i] = buffer.length();
			buffer.append(plainText(nodes.get(i)));
		}
		String text = buffer.toString();
		// Attribute text and untranslated text become one unit as they are, with no mrk for their
		// white space.
		if (attr || StringUtil.isUntranslatedText(text)) {
			Unit unit = new Unit();
			unit.id = id;
			unit.ts = ts;
			unit.attr = attr;
			unit.nodes = nodes;
			units.add(unit);
			return;
		}
		int len = text.length();
		int start = 0;
		while (Character.isWhitespace(text.charAt(start))) start++;
		int end = len;
		while (Character.isWhitespace(text.charAt(end - 1))) end--;
		// Last non-white character, taken before inline elements can move end.
		int lastChar = end - 1;
		// Inline elements inside the leading or trailing white space pull start or end out to
		// their offset. They then stay in the first or last segment instead of going into a mrk.
		for (int i = 0; i < size; i++) {
			if (!isText(nodes.get(i))) {
				if (offsets[i] < start) start = offsets[i];
				if (offsets[i] > end) end = offsets[i];
			}
		}
		Vector cuts = new Vector();
		// Cuts are added as (b, 1) and (c, 0) pairs between this first and the final (end, 1), so
		// their count is even. n cuts give n + 1 regions: region 0 is the leading space, odd
		// regions are segments, and even ones are the space after each segment.
		cuts.add(new int[] {start, 0});
		for (int b = start + 1; b < end; b++) {
			if (!isBreak(text, b)) continue;
			// the white space after the segment ends at the next text or inline element
			int c = b;
			while (c < end && Character.isWhitespace(text.charAt(c))) c++;
			// Counts bpt minus ept up to the break. A value other than 0 means the break lies
			// inside a paired tag.
			int depth = 0;
			for (int i = 0; i < size; i++) {
				if (nodes.get(i) instanceof Element) {
					String name = ((Element) nodes.get(i)).getName();
					if (offsets[i] <= b) {
						if (name.equals("bpt")) depth++;
						if (name.equals("ept")) depth--;
					} else if (offsets[i] < c) {
						c = offsets[i];
					}
				}
			}
			// no break inside a bpt/ept pair, none leaving no text for the last segment (the one
			// before it ends with text, see isBreak)
			if (depth != 0 || c > lastChar) continue;
			cuts.add(new int[] {b, 1});
			cuts.add(new int[] {c, 0});
		}
		cuts.add(new int[] {end, 1});

		Vector regions = new Vector();
		for (int r = 0; r <= cuts.size(); r++) regions.add(new Vector());
		int r = 0;
		for (int i = 0; i < size; i++) {
			Object node = nodes.get(i);
			int s = offsets[i];
			if (!isText(node)) {
				// An element exactly at a cut offset goes before a flag-1 cut (end of segment) and
				// after a flag-0 cut (start of segment).
				while (r < cuts.size() && (((int[]) cuts.get(r))[0] < s
						|| (((int[]) cuts.get(r))[0] == s && ((int[]) cuts.get(r))[1] == 0))) r++;
				((List) regions.get(r)).add(node);
			} else {
				String t = plainText(node);
				int e = s + t.length();
				int pos = s;
				// Only cuts strictly inside the text split it. A cut at its start just moves the
				// node into the next region.
				while (r < cuts.size() && ((int[]) cuts.get(r))[0] < e) {
					int o = ((int[]) cuts.get(r))[0];
					if (o > pos) {
						((List) regions.get(r)).add(new Text(t.substring(pos - s, o - s)));
						pos = o;
					}
					r++;
				}
				// An unsplit node is kept as it is, so an EntityRef stays an EntityRef. Only split
				// pieces become new Text nodes.
				if (pos == s) {
					((List) regions.get(r)).add(node);
				} else if (pos < e) {
					((List) regions.get(r)).add(new Text(t.substring(pos - s)));
				}
			}
		}
		int pieces = cuts.size() / 2;
		for (int k = 0; k < pieces; k++) {
			Unit unit = new Unit();
			// First segment "7", then "7_1", "7_2"... Only the first one carries the ts and the
			// leading mrk.
			unit.id = (k == 0) ? id : id + "_" + k;
			unit.ts = (k == 0) ? ts : null;
			if (k == 0) unit.leading = mark((List) regions.get(0));
			unit.nodes = (List) regions.get(2 * k + 1);
			unit.trailing = mark((List) regions.get(2 * k + 2));
			units.add(unit);
		}
	}

	private static boolean isText(Object node) {
		// Entity references yield a character of plain text, so they count as text, not as inline
		// elements.
		return node instanceof Text || node instanceof EntityRef;
	}

	/**
	 * A mrk element holding the white space of a region, or null for an empty region.
	 */
	private static Element mark(List region) {
		String space = "";
		for (int i = 0; i < region.size(); i++) {
			space += plainText(region.get(i));
		}
		if (space.equals("")) return null;
		// protected marks the white space that the back conversion writes out unchanged.
		Element mrk = new Element("mrk");
		mrk.setAttribute("mtype", "protected");
		mrk.setText(space);
		return mrk;
	}

	/**
	 * A segment ends before offset b (white space) when breakOnCrlf or more line breaks are in
	 * the white space from b on, or when the sentence rules are on and b follows a sentence end
	 * (and closing quotes or brackets) whose word is no abbreviation.
	 */
	private boolean isBreak(String text, int b) {
		// Only the first white-space character after a non-white one can be a break, so each run
		// is tested once.
		if (!Character.isWhitespace(text.charAt(b)) || Character.isWhitespace(text.charAt(b - 1))) return false;
		if (breakOnCrlf > 0) {
			int lines = 0;
			for (int i = b; i < text.length() && Character.isWhitespace(text.charAt(i)); i++) {
				char c = text.charAt(i);
				// "\r\n" counts as one line break, and so does a lone '\r': "\r\n\r\n" gives 2.
				if (c == '\n' || (c == '\r' && (i + 1 == text.length() || text.charAt(i + 1) != '\n'))) lines++;
			}
			if (lines >= breakOnCrlf) return true;
		}
		if (!enableSegRule || sentenceEnds.equals("")) return false;
		int i = b - 1;
		while (i >= 0 && CLOSING_CHARS.indexOf(text.charAt(i)) >= 0) i--;
		if (i < 0 || sentenceEnds.indexOf(text.charAt(i)) < 0) return false;
		if (text.charAt(i) == '.') {
			// Finds the word before the dot: back to white space, then past leading punctuation,
			// so '("Dr.' is looked up as "Dr.".
			int w = i;
			while (w > 0 && !Character.isWhitespace(text.charAt(w - 1))) w--;
			while (w < i && !Character.isLetterOrDigit(text.charAt(w))) w++;
			if (abbreviations.containsKey(text.substring(w, i + 1))) return false;
		}
		return true;
	}
}
