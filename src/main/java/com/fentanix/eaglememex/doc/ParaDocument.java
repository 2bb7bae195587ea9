package com.fentanix.eaglememex.doc;

// ---------------------------------------------------------
/**
 * Stores parameters of TMX Exporter application
 */
public interface ParaDocument {

	// ---------------------------------------------------------
	/** 
	 * Returns name of the XML configuration file
	 */
	String getInitFileName ();
	
	// ---------------------------------------------------------
	/** 
	 * Returns name of the TMX file
	 */
	String getTmxFileName ();
	
	// ---------------------------------------------------------
	/** 
	 * Returns name of the output XML file to export translations
	 */
	String getOutputFileName ();
	
	// ---------------------------------------------------------
	/** 
	 * Returns name of the log file
	 */
	String getLogFileName ();
 	
	// ---------------------------------------------------------
	/** 
	 * Returns the input file properties
	 */
	public InputFileProperties getInputFileProps ();
	  
	// ---------------------------------------------------------
	/** 
	 * Returns matching quality (%).
	 * If value is not a valid number, 100 is returned.
	 */
	public int getMatchQuality();

}
