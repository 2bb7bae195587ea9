package com.fentanix.eaglememex.doc;

import com.fentanix.eaglememex.util.EMXException;

import java.io.File;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Interface for DOM of the XLIFF document.
 * This interface is called XliffDocument but its sintax is also used in tmx (TmxDocumentImpl).
 */

public interface XliffDocument {

    /**
     * Match Type x to y
     */
    public static final int MATCH_TYPE_1_1=0;
    /**
     * Values returned by getMatchType: MATCH_TYPE_1_1 for a one-to-one match, MATCH_TYPE_2_1 for a
     * two-to-one match.
     */
    public static final int MATCH_TYPE_2_1=1;

    /*
     *****************************************************
     *META METHODS
     *****************************************************
     */

    /**
     * Return a list with file elements (list of <file>).
     */
    public List getFileElementList();

    /**
     * Create a <file> element.
     */
    public Element creatFileElement(String original,
            String sourceCulture, String targetCulture);


    /**
     * Get a list of trans-units elements (list of <trans-unit>).
     * This method is for xliff documents with <files>
     */
    public List getTransUnitElementList(Element fileElement);

    /**
     * Get a list of trans-units elements (list of <trans-unit>).
     * This method is for xliff documents with out <files>
     */
    public List getTransUnitElementList();

    /*
     *****************************************************
     *CREATE METHODS
     *****************************************************
     */

    /**
     * Create <header> element and link it with <file> element.
     */
    public void createHeader(Element fileElem, String tool, String toolVer, String date);
    /**
     * Same as the four-argument form, with an extra comp value for the header.
     */
    public void createHeader(Element fileElem, String tool, String toolVer, String date, String comp);

    /**
     * Create <source> element and link it with <trans-units> element.
     * Return the <source> element.
     */
    public Element createSourceElement( Element transUnitsElem, String charset);

    /**
     * Append to <source> element f.e zero (0) <g> or <x> or <ph>elements
     */
    public void appendChildOfSource(Element sourceElem, Object child);

    /**
     * If there are kl or skl data they will add to <internal-file> element.
     * However they will not create the <internal-file> element.
     */
    public void addInternalSklData (String sklDataB64);

    /*
     * If there are kl or skl data they will add to <external-file> element.
     */
    public void addExternalSklData (String href,String sklDataB64)
    throws EMXException;

    /*
     *****************************************************
     * READ & GET METHODS
     *****************************************************
     */

    /**
     * Retrieve the Base64 code in <header>/<skl>/<internal-file> element for
     * ext parameter.
     * First it will read all the <internal-file>
     */
    public StringBuffer getSkl(Element headerElem, String ext)
    throws EMXException;

    /**
     * Read the document and build the DOM
     */
    public Document createDocument()
    throws EMXException;

    /**
     * Get the DOM
     */
    public Document getDocument();


    /*
     *****************************************************
     *FILTER METHODS
     *****************************************************
     */

    /**
     * Create an Element with 'unknown' tag name
     */
    public Element createUnknowTag();

    /**
     * Merge <mrk> elements (list of). The <mrk> element comming from target
     * elements will be located correctly.
     */
    public List mergeMarkNode(Element refer, Element alt, List altDup);

    /**
     * Create a list of <x>, <g> or <bx/> and <ex/>, <ph> elements, comming
     * from a string. A string is a seq of characters, where the tags
     * elements are in the form <...>
     */
    public List string2nodelist(String data);

    /**
     * Get the internal intfile, when the dom tree was created from a registry file
     * getInitFileName will return null
     */
    public String getInitFileName();

    /**
     * The two list has the same size and each position has a node,
     * and coresponds each other.
     */
    public List synchronizeTags(List sourceBpmList, List targetBpmList);

    /**
     * Return the match quality number in a transUnit. If there is no
     * such number return 0.
     */
    public int getMatchQuality(Element transUnitElem);

    /**
     * Return the type of the match differentiating the 1 to 1 with
     * the 2 to 1.
     */
    public int getMatchType(Element transUnitElem);

    /**
     * For getting a list of meaning full tags. This mean that for example
     * internal files and hidden oris tags are removed.
     */
    public List filterInlineTags(List sourceList);

    /*
     *****************************************************
     *OUTPUT METHODS
     *****************************************************
     */

    /**
     * Update the file name in <xliff>/<header>/<skl>/<external-file>
     */
    public void setFile(File file);

    /**
     * Save the DOM with form of SGML format.
     */
    public void storeAs(File file)
    throws EMXException;

    /**
     * Print the DOM to console.
     */
    public void print(String outputFileEncoding)
    throws EMXException;

    /**
     * Return the original tag in <xliff>/<header> with name 'original-file'.
     */
    public String getOrignalFileName();


    /*
     *****************************************************
     *TMX BASIC METHODS
     *****************************************************
     */

    /**
     * Return the number that <history> contains
     */
    public int getNumberOfHistory();


    /**
     * Return the first tool that localize the document.
     */
    public String getFirstTool();

    /**
     * Return the last tool that localize the document.
     */
    public String getLastTool();

    /**
     * Get a tmx document and make a list of TmxElements(TuElementImpl), where
     * each one has the information needed for write an xliff document.
     * The basic information in xliff document is <trans-unit> for each
     * TuElementImpl. As an optimization this <trans-unit> is created immediatley.
     * The <trans-unit> element is added to TuElementImpl
     */
    public List tmxElem2Xliff(List tmxElements);

    /**
     * Get the new translations (list of <trans-unit>) for the reference element.
     */
    public List getNewTranslations(Element refDoc);

    /**
     * Get the information of the data type of the corresponding source file.
     */
    public String getDataType();

    /**
     * Remove all the children from xliff tree.
     */
    public void removeAllChildren();

    /**
     * Get the xml type of the correpsonding source file.
     * Possible are:
     * - xml
     * - html
     * - sgml
     * - dita-topic
     * - dita-map
     */
    public String getXMLType();

    /*
     ****************************************************
     * PM INIT FILES METHODS
     ****************************************************
     */

    public String getOrigFormat();

    /**
     * Init file name for this document; see getInitFileName for the case where no internal init
     * file exists.
     */
    public String getIniFile();
}
