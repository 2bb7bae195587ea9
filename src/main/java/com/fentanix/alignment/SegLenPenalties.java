package com.fentanix.alignment;

/**
 * Segment length penalties an Aligner may be given. The callers pass null; the penalties
 * come from the preferences map instead.
 */
public class SegLenPenalties {
}
