package com.fentanix.tm.wktm;

import com.fentanix.eaglememex.doc.DbDocument;
import com.fentanix.eaglememex.util.LogPrint;
import com.fentanix.tm.kdtree.KdTree;
import com.fentanix.tm.kdtree.MultipleKdTree;
import com.fentanix.tmx.Araya;
import com.fentanix.tmx.TmxConstants;
import com.fentanix.tmx.TmxFuzzyIndex;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

/**
 * Fuzzy index: reads the fuzzy index nodes from the database into
 * per-language kd trees held in memory.
 */
public class WkFuzzyIndex extends Araya
{
	private WkTmxDb wktmxdb=null;
	private TmxFuzzyIndex tmxFuzzyIndex=null;	

	private DbDocument dbDoc=null;
	private PreparedStatement pstmt=null;
	private Connection conn=null;
	private ResultSet rs=null;
	private boolean OBJECT_SUPPORT=true;
	private boolean UNICODE_SUPPORT=false;
	
	//Tracks previous fuzzy index read time
	private Hashtable TableFirstRead = new Hashtable();								
	private static int iLogLevel=0;
	
	private Hashtable languageTreeTable = new Hashtable();  // fuzzy index internal table
	
	private int lastFuzzyIndexRead=0;	// time when the last read has been started
	
	/**
	 * duration of the last fuzzy index read in milliseconds
	 */
	private static long lReadTimeFuzzyIndex=0;

	public static long ReadTimeFuzzyIndex() {
		return lReadTimeFuzzyIndex;
	}
	
	/**
	 * Constructor instantiation for testing purposes.
	 */
	public WkFuzzyIndex() {		
		// dbDoc is always null at this point, so this constructor leaves the read command empty.
		if (dbDoc != null) wkFuzzyIndexReadCommand=dbDoc.WkFuzzyIndexReadCommand();
	}


	/**
	 * SQL command to read from the linking table
	 */
	private static String wkFuzzyIndexReadCommand = "";
	
	/**
	 * Constructor instantiation to setup database values.
	 * @param wk
	 * @param db
	 * @param connection
	 * @param logLevel
	 */
	public WkFuzzyIndex(TmxFuzzyIndex wk, DbDocument db, Connection connection,int logLevel) {
		setWkTmxDb(wk, db,connection);
		iLogLevel = logLevel;
		KdTree.setLogLevel(iLogLevel);
		// The read command is static, so the last constructed instance decides the SQL used by all
		// instances.
		if (dbDoc != null) wkFuzzyIndexReadCommand = dbDoc.WkFuzzyIndexReadCommand();
	}


	/**
	 * setter method for setting database values.
	 */
	public void setWkTmxDb(TmxFuzzyIndex wk, DbDocument db, Connection connection) {
		tmxFuzzyIndex=wk;
		dbDoc =db;
		conn=connection;
		if (dbDoc != null) OBJECT_SUPPORT= dbDoc.isObjectSupport();
		if (dbDoc != null) UNICODE_SUPPORT= dbDoc.isUnicodeSupport();
	}
	
	/**
	 * constructor
	 * @param wk
	 * @param db
	 * @param connection
	 * @param logLevel
	 */
	public WkFuzzyIndex(WkTmxDb wk, DbDocument db, Connection connection,int logLevel) {
		setWkTmxDb(wk, db,connection);
		iLogLevel = logLevel;
		KdTree.setLogLevel(iLogLevel);
		// Unlike the other constructor, this one needs a non-null db and throws
		// NullPointerException otherwise.
		wkFuzzyIndexReadCommand=dbDoc.WkFuzzyIndexReadCommand();
	}

	/**
	 * setter method for setting the database communication.
	 */
	public void setWkTmxDb(WkTmxDb wk, DbDocument db, Connection connection) {
		wktmxdb=wk;
		dbDoc =db;
		conn=connection;
		OBJECT_SUPPORT= dbDoc.isObjectSupport();
		UNICODE_SUPPORT= dbDoc.isUnicodeSupport();
		wkFuzzyIndexReadCommand=dbDoc.WkFuzzyIndexReadCommand();
	}
	
	
	/**
	 * resets the index container
	 */
	public void newlanguageTreeTable() {
		languageTreeTable=new Hashtable();
	}
	
	/**
	 * clear the prepared statement
	 */
	private void clearPSTMT() {
		if (pstmt != null) {
			try {
				pstmt.close();
			} catch (SQLException e) {	}
			pstmt=null;
		}
	}

	
	/**
	 * return the kd tree of the given language
	 * @param language
	 * @return
	 */
	public MultipleKdTree returnMultipleKdTree(String language) {
		return (MultipleKdTree) languageTreeTable.get(language);		
	}

	
	/**
	 * runs a query and in case of errors print a stack trace
	 * @return 1 if everything was ok, -1 otherwise
	 */
	private int runQuery() {	
		try {rs=pstmt.executeQuery();} 
		catch (SQLException e) {e.printStackTrace(); return -1;}
		return 1;
	}

	/**
	 * read the fuzzy index from the database
	 * @param language
	 * @return number of segments readed
	 */
	public int readfuzzyindex(String language) {
		/* read fuzzy index from database */
		//Interval Timer start
		startTimer();
		boolean bSuccess=true;
		lReadTimeFuzzyIndex=-1;
		//overriding language to normalize it
		language = TmxConstants.normaliseLanguageCode(language);
		
		//|logAccess: fuzzyIndex read all
		if (iLogLevel>2) LogPrint.println("ReadFuzzyindex CMD",wkFuzzyIndexReadCommand);
		
		long istart=System.currentTimeMillis();
		try {
			pstmt=conn.prepareStatement(wkFuzzyIndexReadCommand);
			pstmt.setString(1, language);
			// performance optimisation: read again only new entries
			int timval = lastFuzzyIndexRead;  // 0
			// Only rows newer than this language's previous read are fetched; the first read for a
			// language uses 0 and loads everything.
			if (TableFirstRead.containsKey(language))	timval = ((Integer)TableFirstRead.get(language)).intValue();
			else	timval=0;
			pstmt.setInt(2, timval);
			
			// A failed query returns 0 without closing pstmt, and the stored timestamp is left
			// unchanged so the next call retries the same range.
			if (runQuery()<0) return 0;

			// executed only if rs has been read ok
			timval = TmxConstants.getTimerValue();
			// store for the next read
			TableFirstRead.put(language, new Integer(timval));
			lastFuzzyIndexRead = timval;
			long iend=System.currentTimeMillis();
			// wasNull refers to the last column read, and no column has been read here yet.
			if (rs.wasNull()) return 0;	// nothing to read
			// perf monitoring
			if (iLogLevel>0) LogPrint.println("ReadFuzzyindex timval="+timval+" lastFuzzyIndexRead="+lastFuzzyIndexRead+
			" time needed= "+(iend-istart));
			} 
		catch (SQLException e) {e.printStackTrace(); return -1;}
		MultipleKdTree languagetree = (MultipleKdTree) languageTreeTable.get(language);
		if (languagetree == null) {
			languagetree =new MultipleKdTree(language);
			languageTreeTable.put(language, languagetree);
		}
		//TODO verifiy if language tree has been loaded
		int notrigrams=0;
		int writeaccess=0;
		String idKd = null;
		String idParent= null;
		String idLoSon = null; 
		String idHiSon = null;
		int replclasses=0;
		int iCount=0;
		String updateNodes="";
		String delimiter="";
		try {
			while (rs.next()) {
					iCount++;
					String languagref = rs.getString(1);
					String data = rs.getString(2);
					char[] kdtreekey;
					if (OBJECT_SUPPORT) {
							String x = (String) rs.getObject(3);
							kdtreekey = x.toCharArray();
					} else {
						String x = (String) rs.getObject(3);
						kdtreekey = x.toCharArray();
					}
					notrigrams=rs.getInt(4);
					writeaccess=rs.getInt(5);
					
					//|logAccess: fuzzyIndex read # language ** data ** no trigrams ** kd tree key
					if (iLogLevel>2) LogPrint.println("readfuzzyindex","\""+languagref+"\", \""+data+"\", \""+notrigrams+"\", \""+kdtreekey+"\"");
					if (iLogLevel>2) LogPrint.println("languagetree used",languagetree+" ==> \""+language+"\"");
					
					replclasses=rs.getInt(6);
					
					// empty ids are treated as null
				    idKd = rs.getString(7); // could be null
				    // Empty ids from the database are turned into null so later checks only need
				    // to test for null.
				    if (idKd != null && idKd.equals("")) idKd = null;
					idParent =  rs.getString(8);
					if (idParent != null && idParent.equals("")) idParent = null;
					idLoSon = rs.getString(9); 
					if (idLoSon != null && idLoSon.equals("")) idLoSon =null;
					idHiSon = rs.getString(10);
					if (idHiSon != null && idHiSon.equals("")) idHiSon = null;
					int level = rs.getInt(11);

					// Used only for logging; it grows with every row read.
					updateNodes = updateNodes+delimiter+idKd;
					delimiter=",";		
					
					// Root nodes are registered in the tree and also stored among the child nodes,
					// so lookups by id find every node.
					if (idParent == null) { 
						languagetree.newaddexistingrootnode(data, kdtreekey, notrigrams,replclasses,idKd,idParent,idLoSon,
								idHiSon,level);

						KdTree obj = new KdTree(data, kdtreekey.length, kdtreekey,replclasses,idKd,idParent,idLoSon,idHiSon, null);
						obj.LEVEL = level;
					    languagetree.returnChildNodes().put(idKd, obj);
					} else {
						KdTree obj = new KdTree(data, kdtreekey.length, kdtreekey,replclasses,idKd,idParent,idLoSon,idHiSon, null);
						obj.LEVEL = level;
						languagetree.returnChildNodes().put(idKd, obj);
					}
			}

			if (iLogLevel>2) LogPrint.println("ReadFuzzyindex iCount="+iCount+"|"+updateNodes);
			
			} catch (SQLException e) {e.printStackTrace(); return -1;}		
	
		clearPSTMT();
		// Marks the tree as loaded even when no rows came back.
		languagetree.LOADED = 1;
		long iend=System.currentTimeMillis();
		lReadTimeFuzzyIndex=(iend-istart);
		stopTimer();
		// perf monitoring
		if (iLogLevel>0) LogPrint.println(timerString("ReadFuzzyindex all nodes",iCount));

		return iCount;
	}
	
	/**
	 * updates the fuzzy index internal datastructures
	 * it is a wrapped method
	 * 
	 * @param KD_ID id of the tree element to update
	 * @param language in what language
	 * @param DATA the actual data to update
	 * @return true if everything was ok, false otherwise
	 */
	public boolean bUpdateFuzzyIndex(String KD_ID, String language, String DATA) {
		// Updating only replaces DATA, so it shares code with the remove method.
		return bRemoveFromFuzzyIndex(KD_ID, language, DATA);
	}
	
	/**
	 * replaces the data of a fuzzy index element
	 * 
	 * @param KD_ID id of the tree element to update
	 * @param language in what language
	 * @param DATA the actual data to update
	 * @return true if everything was ok, false otherwise
	 */
	public boolean bRemoveFromFuzzyIndex(String KD_ID, String language, String DATA) {
		boolean bResult=true;
		
		// Returns false only when the language is unknown; an unknown KD_ID still returns true.
		if (!languageTreeTable.containsKey(language)) return false;
		
		MultipleKdTree multitree=returnMultipleKdTree(language);
		// The node is looked up in both the child and root maps, since an id can be in either of
		// them.
		KdTree kd = (KdTree) multitree.NEWCHILDNODES.get(KD_ID);
		if (kd!=null) kd.DATA=DATA; 
		kd = (KdTree) multitree.NEWROOTNODES.get(KD_ID);
		if (kd!=null) kd.DATA=DATA; 
		
		return bResult;
	}

	/**
	 * return the language tree object
	 * @return the languageTreeTable
	 */
	public Hashtable getLanguageTreeTable() {
		return languageTreeTable;
	}

	/**
	 * set the language tree object
	 * @param languageTreeTable the languageTreeTable to set
	 */
	public void setLanguageTreeTable(Hashtable languageTreeTable) {
		this.languageTreeTable = languageTreeTable;
	}


}
