package com.fentanix.alignment;

import java.util.List;

/**
 * One entry of the arrays the aligner reads: a text segment (level 0) or a structure
 * boundary between text segments (levels 1..5, coarser as the level rises).
 * SegmentProcess creates the instances.
 */
public interface Segment {

	/**
	 * @return 0 for a text segment, 1..5 for a structure boundary; negative values are allowed
	 */
	int getHardBoundaryLevel();

	/**
	 * @return the name of the tag that makes the boundary, may be null
	 */
	String getHardboundaryTagName();

	/**
	 * @return the plain text of the segment; its length is what is aligned
	 */
	String getSegmentString();

	/**
	 * @return the segment with its inline markup, written unescaped into the TMX seg element
	 */
	String getFormattedSegmentString();

	/**
	 * @return the id of the segment
	 */
	String getId();

	/**
	 * @return the numbers of the segment as Strings; never null, and callers append to it
	 */
	List getNumbers();

	/**
	 * @return the words of the segment as Strings
	 */
	List getWords();

	/**
	 * @return the non-words (punctuation and other tokens) of the segment as Strings
	 */
	List getNonWords();
}
