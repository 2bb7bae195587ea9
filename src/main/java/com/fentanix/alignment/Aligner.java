package com.fentanix.alignment;

import java.util.Map;
import java.util.logging.Logger;

/**
 * Aligns the segments of a source and a target document.
 */
public interface Aligner {

	/**
	 * The callers pass null here; the penalties come from the preferences map given to
	 * initAligner.
	 */
	void setSegLenPenalties(SegLenPenalties penalties);

	SegLenPenalties getSegLenPenalties();

	/**
	 * @param penalties segment length penalties, may be null
	 * @param logger may be null
	 * @param preferences preference values (Strings) and the acronyms and enumerations maps
	 */
	void initAligner(SegLenPenalties penalties, Logger logger, Map preferences);

	/**
	 * initAligner must have run first, else UninitialzedAlignerException; the arrays mix text
	 * segments and boundaries.
	 */
	AlignedSeg[] doAlignment(String srcLang, Segment[] srcSegs, String tgtLang, Segment[] tgtSegs)
		throws UninitialzedAlignerException, AlignmentException;

	AlignedSeg[] doOneOneAlignment(String srcLang, Segment[] srcSegs, String tgtLang, Segment[] tgtSegs)
		throws UninitialzedAlignerException, AlignmentException;
}
