package com.fentanix.eaglememex.doc;

import java.util.List;

import org.jdom.Element;

/**
 * Read access to the ini XML: per-application generic tags and per-file-format maps and language
 * settings, all as JDOM elements.
 */
public interface InitDocument {

	//------------------------------------------------------------------------
	/** 
	 * Returns list of elements specifying generic tags for this application
	 * type  
	 * @return List of org.jdom.Element objects
	 */
	List getGenericList();

	//------------------------------------------------------------------------
	/**
	 * Returns list of tag-map elements
	 * @return List of org.jdom.Element objects
	 */
	List getTagsMapList ();

	//------------------------------------------------------------------------
	/**
	 * Returns list of characters-map elements
	 * @return List of org.jdom.Element objects
	 */
	List getCharsMapList ();

	//------------------------------------------------------------------------
	/**
	 * Returns seg-section element which matches the given language. If such 
	 * element is not found, null value is returned.
	 * @param language Language code to search
	 * @return org.jdom.Element object (seg-section)
	 */
	Element getSegSection(String language);

	//------------------------------------------------------------------------
	/**
	 * Returns xml-lang-indicate value defined for the file format
	 * @return  string value
	 */
	String getXmlLangIndicate();
}
