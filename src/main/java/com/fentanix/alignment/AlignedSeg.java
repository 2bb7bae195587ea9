package com.fentanix.alignment;

/**
 * One unit of an alignment result: the source segments and the target segments that
 * translate each other. Either side may hold several segments or none.
 */
public interface AlignedSeg {

	/**
	 * 0 when the unit holds only target segments; either side may be empty.
	 */
	int getNumSrcSegs();

	int getNumTgtSegs();

	Segment[] getSrcSegments();

	Segment[] getTgtSegments();

	void setSegments(Segment[] sources, Segment[] targets);
}
