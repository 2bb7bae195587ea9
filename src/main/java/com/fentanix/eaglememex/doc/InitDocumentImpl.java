package com.fentanix.eaglememex.doc;

import com.fentanix.eaglememex.util.DOMUtil;
import com.fentanix.eaglememex.util.EMXException;
import com.fentanix.eaglememex.xml.EMXJDOMDocumentImpl;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Bound to one application element (the root child named by appl) and, optionally, to one
 * file-format type.
 */
public class InitDocumentImpl extends EMXJDOMDocumentImpl implements InitDocument {
	private String applName = "";
	/**
	 * Stays empty unless the three-argument constructor sets it. The file-format lookups search
	 * with this value.
	 */
	private String fileFormat = "";
	/**
	 * Null when the root has no child named appl. Every lookup below dereferences it.
	 */
	private Element applElem = null;
	
	//------------------------------------------------------------------------
	/** Constructor  
	 * @param file      xml file to set this document with 
	 * @param appl Type of application which creates this document: tmx, xliff
	 * @param format Format of the converter input file  
	 * @exception EMXException
	 */
	public InitDocumentImpl(File file, String appl, String format) throws EMXException {
		// read the XML ini file
		super(file);

		// store format name
		applName = appl;
		fileFormat = format;
		
		// get application-type element
		applElem = root.getChild(applName);
	}
	
	//------------------------------------------------------------------------
	/** Constructor  
	 * This variant of constructor is used for applications, which do
	 * not need file format parameters.  
	 * @param file      xml file to set this document with 
	 * @param appl Type of application which creates this document
	 * @exception EMXException
	 */
	public InitDocumentImpl(File file, String appl) throws EMXException {
		// read the XML ini file
		super(file);

		// store format name
		applName = appl;
		
		// get application-type element
		applElem = root.getChild(applName);
	}
	
	//------------------------------------------------------------------------
	/** 
	 * Returns list of elements specifying generic tags for this application
	 * type  
	 * @return List of org.jdom.Element objects 
	*/
	public List getGenericList () {
		
		return DOMUtil.getDeepChildren(applElem, 
						new String[] {"generic"}, "tag");
	}
		
	//------------------------------------------------------------------------
	/**
	 * Returns list of tag-map elements
	 * @return List of org.jdom.Element objects
	 */
	public List getTagsMapList () {
		
		Element fileFormatElem = DOMUtil.getChildWithAttr(applElem, 
				"file-format", "type", fileFormat);
		// JDOM returns an empty list when the format has no tag-map children.
		return fileFormatElem.getChildren("tag-map");
	}

	//------------------------------------------------------------------------
	/**
	 * Returns list of characters-map elements
	 * @return List of org.jdom.Element objects
	 */
	public List getCharsMapList () {
		
		Element fileFormatElem = DOMUtil.getChildWithAttr(applElem, 
				"file-format", "type", fileFormat);
		return fileFormatElem.getChildren("characters-map");
	}
	
	//------------------------------------------------------------------------
	/**
	 * Returns seg-section element which matches the given language. If such 
	 * element is not found, null value is returned.
	 * @param lang Language code to search
	 * @return org.jdom.Element object (seg-section)
	 */
	public Element getSegSection (String lang) {

		List list = applElem.getChildren("seg-section");
		Iterator it = list.iterator();
		// The trailing ';' on both sides stops "de" from matching "deu" in "en;deu". There is no
		// leading separator, so "de" would still match an entry ending in "de", such as "ade".
		lang = lang + ";";
		while (it.hasNext()) {
			Element elem = (Element)it.next();
			String langs = elem.getAttributeValue("language");
			// The language attribute must be present and non-empty. An empty value makes
			// charAt(-1) throw.
			if (langs.charAt(langs.length() - 1) != ';')
				langs += ";";
			// The first matching seg-section in document order wins.
			if (langs.indexOf(lang) >= 0) return elem;
		}
		return null;
	}

	//------------------------------------------------------------------------
	/**
	 * Returns xml-lang-indicate value defined for the file format
	 * @return  string value
	 */
	public String getXmlLangIndicate () {
		Element fileFormatElem = DOMUtil.getChildWithAttr(applElem, 
				"file-format", "type", fileFormat);
		Element langIndicate = fileFormatElem.getChild("lang-indicate");
		// A missing lang-indicate or element child yields null rather than an exception.
		if (langIndicate == null) return null;
		Element elem = langIndicate.getChild("element");
		if (elem == null) return null;
		return  elem.getAttributeValue("name");
	}

}
