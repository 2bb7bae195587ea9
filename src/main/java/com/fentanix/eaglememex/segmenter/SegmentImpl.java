package com.fentanix.eaglememex.segmenter;

import com.fentanix.alignment.Segment;

import java.util.List;
import java.util.Vector;

/**
 * One entry of the array SegmentProcess.processForAlignment hands to the aligner: a text segment
 * (level 0) or a structure boundary (the level of the tag, negative for its end).
 */
class SegmentImpl implements Segment {
	private int level = 0;
	private String tagName = null;
	private String segmentString = "";
	private String formattedString = "";
	private String id = null;
	private List numbers = new Vector();
	private List words = new Vector();
	private List nonWords = new Vector();

	/**
	 * A structure boundary; its segment string is empty.
	 * @param id id of the trans-unit the boundary stands before
	 * @param level hard boundary level of the tag
	 * @param tagName name of the tag
	 * @param formatted the boundary as written in the ts attribute, e.g. "p(1)"
	 */
	SegmentImpl(String id, int level, String tagName, String formatted) {
		this.id = id;
		this.level = level;
		this.tagName = tagName;
		this.formattedString = formatted;
	}

	/**
	 * A text segment. Runs of letters and digits are words, runs of digits alone are numbers, every
	 * other character but white space is a non-word: "Page 12, line 3." gives the words "Page",
	 * "line", the numbers "12", "3" and the non-words ",", ".".
	 * @param id id of the trans-unit
	 * @param segmentString plain text of the segment
	 * @param formattedString the segment with its inline markup in TMX form
	 */
	SegmentImpl(String id, String segmentString, String formattedString) {
		this.id = id;
		this.segmentString = segmentString;
		this.formattedString = formattedString;
		int len = segmentString.length();
		int i = 0;
		while (i < len) {
			char c = segmentString.charAt(i);
			// The inner loop takes the whole run, so "A1b" is one word, while "12" alone is a
			// number.
			if (Character.isLetterOrDigit(c)) {
				int j = i;
				boolean bDigits = true;
				while (j < len && Character.isLetterOrDigit(segmentString.charAt(j))) {
					// A single letter anywhere in the run makes it a word: "3rd" is a word, not a
					// number.
					if (!Character.isDigit(segmentString.charAt(j))) bDigits = false;
					j++;
				}
				if (bDigits) {
					numbers.add(segmentString.substring(i, j));
				} else {
					words.add(segmentString.substring(i, j));
				}
				i = j;
			} else {
				// isSpaceChar also catches Unicode spaces that isWhitespace excludes, such as the
				// no-break space, so these never count as non-words.
				if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)) {
					nonWords.add(String.valueOf(c));
				}
				i++;
			}
		}
	}

	/**
	 * 0 for a text segment; for a boundary, the level of its tag, negative for the tag's end.
	 */
	public int getHardBoundaryLevel() {
		return level;
	}

	/**
	 * null for a text segment.
	 */
	public String getHardboundaryTagName() {
		return tagName;
	}

	public String getSegmentString() {
		return segmentString;
	}

	/**
	 * For a boundary this is the ts form, e.g. "p(1)"; for a text segment it is the TMX form of
	 * the inline markup.
	 */
	public String getFormattedSegmentString() {
		return formattedString;
	}

	public String getId() {
		return id;
	}

	public List getNumbers() {
		return numbers;
	}

	public List getWords() {
		return words;
	}

	public List getNonWords() {
		return nonWords;
	}
}
