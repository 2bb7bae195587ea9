/*
 * Carries the arguments of one SAX-based TMX import so it can run as a Runnable: run hands them to
 * WkTmxDb.newaddtmxfileSAX and keeps the returned Vector for returnVector.
 */
package com.fentanix.tm.wktm;

import java.util.Vector;

/**
 * import of a tmx file by using SAX
 *
 *
 */
public class TMXImportRunnable implements Runnable
 {
	 
    private String fileName;
    private WkTmxDb tmxdb;
    private boolean duplicate;
    private boolean checkCreationId;
    private boolean Check;
    
    private int number=2;
    private Vector result;

    @Override
    public void run(){

    	try {
			result = tmxdb.newaddtmxfileSAX(fileName, number, checkCreationId, duplicate, Check);
		} catch (Exception e) {
		}
		
    }

    public TMXImportRunnable(String fileName, int number, boolean checkCreationId, boolean duplicate, boolean Check, WkTmxDb tmxdb)
    {
        this.fileName = fileName;
        this.tmxdb= tmxdb;
        this.duplicate=duplicate;
        this.checkCreationId=checkCreationId;
        this.number=number;
        this.Check=Check;
    }
      
    /**
     * Null until run has finished, and stays null if the import threw, since run swallows the
     * exception.
     */
    public Vector returnVector() {
    	return result;
    }

 }
