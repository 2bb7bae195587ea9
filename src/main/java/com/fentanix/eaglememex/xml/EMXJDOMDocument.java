package com.fentanix.eaglememex.xml;

import com.fentanix.eaglememex.util.EMXException;

import java.io.File;

/**
 * Wraps a JDOM document tied to a file on disk, which it loads, reloads and stores.
 */
public interface EMXJDOMDocument {
	/**
	 * @return doc
	 */
	public org.jdom.Document getDocument();
	/**
	 * @param qualifiedName
	 * @return doc
	 * @throws EMXException
	 */
	public  org.jdom.Document createDocument(String qualifiedName) throws EMXException;
	/**
	 * @return boolean
	 */
	public boolean isValid();
	/**
	 * @param newFile
	 */
	public void setFile(File newFile);
	/**
	 * @return file
	 */
	public File getFile();
	/**
	 * @param newFile
	 * @throws EMXException
	 */
	public void load(File newFile) throws EMXException;
	/**
	 * @throws EMXException
	 */
	public void reload() throws EMXException;
	/**
	 * @param newFile
	 * @throws EMXException
	 */
	public void storeAs(File newFile) throws EMXException;
	/**
	 * @param transformer
	 * @throws EMXException
	 */
	public void print(String transformer) throws EMXException;
	/**
	 * @throws EMXException
	 */
	public void store() throws EMXException;
} // EMXJDOMDocument
