package com.fentanix.eaglememex.doc;

import com.fentanix.eaglememex.util.EMXException;

import java.util.List;

import org.jdom.Document;

/**
 * Exports approved xliff translations in two ways: addNewTranslations() builds tu elements in this
 * document, and addNewTranslations(String) writes them straight to a file and returns how many
 * were written. Call setXliffDoc before either.
 */
public interface TmxDocument {

	// ------------------------------------------------------------------------
	/**
	 * Setter for xliff document (source for the new translations)
	 * @param xliffDoc
	 */
	void setXliffDoc (XliffDocument xliffDoc);
	
	// ------------------------------------------------------------------------
	/** 
	 * Setter for the target language - if it was first determined in this xliff
	 * the information will be stored in this operation
	 * @param trglang Two character code 
	 */
	void setTargetLang (String trglang);

	// ------------------------------------------------------------------------
	/**
	 * Explore the list of xliff segments to add all approved translations in 
	 * this document
	 */
	void addNewTranslations ();

	// ------------------------------------------------------------------------
	/**
	 * Explore the list of xliff segments to add all approved translations in 
	 * this tmx document
	 * @param filename Name of the file to print  
	 */
	int addNewTranslations (String filename) throws EMXException;
	
	// ------------------------------------------------------------------------
	/**
	 * Returns an implementation of the document 
     */
	Document getDocument();

	// ------------------------------------------------------------------------
	/**
	 * Getter for total number of segments added to this document 
	 * @return
	 */
	int getNumberOfNewSegments();

	// ------------------------------------------------------------------------
	/**
	 * Print the TMX document to given file
	 * @param filename Name of the file to print
	 */
	void print(String filename) throws EMXException;

	// ------------------------------------------------------------------------
	
	List getTuList();
	
	// ------------------------------------------------------------------------
	List getTuvList();

	// ------------------------------------------------------------------------
	List getSegList();
	
	// ------------------------------------------------------------------------
	String[] getTMXAttributes();

}
