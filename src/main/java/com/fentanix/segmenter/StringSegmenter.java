package com.fentanix.segmenter;

/**
 * Type of the unused segmenter field of XmlStruct; it has no members.
 */
public class StringSegmenter {
}
