package com.fentanix.tm.wktm;

import com.fentanix.eaglememex.util.EMXProperties;
import com.fentanix.eaglememex.util.LogPrint;
import com.fentanix.tm.kdtree.KdTree;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Stack;

/**
 * A class for holding everything in main memory.
 *
 */
public class MainMemoryDB {
	
	private Hashtable allEntries = null;
	private Hashtable segmentTable=null;
	private Hashtable duplSegmentTable=null;
	
	private int iLogLevel=0;
	
	/**
	 * number of search results nodes found
	 */
	private int resultsfound=-1;
			
	/**
	 * constructor
	 */
	public MainMemoryDB() {
		
		// LOG Levels
		String loglevel =  EMXProperties.getInstance().getEMXProperty("eaglememex.log.loglevel");
		if (loglevel!=null) iLogLevel = Integer.parseInt(loglevel);
		else	iLogLevel =0;
												
			LogPrint.println("Initialising new MainMemoryDB");			
			if(allEntries!=null && allEntries.size() >0) {
				LogPrint.println("Clearing old MainMemoryDB");
				LogSizes();
				allEntries.clear();
				if(segmentTable!=null) segmentTable.clear();
				if(duplSegmentTable!=null) duplSegmentTable.clear();
			}
			allEntries=null;
			segmentTable =null;
			duplSegmentTable = null;
			
			allEntries=new Hashtable();
			segmentTable=new Hashtable();
			duplSegmentTable=new Hashtable();
			LogPrint.println("Cleared new MainMemoryDB");
			LogSizes();
		}
							
	public void LogSizes() {
		LogSizes("");
	}
	
	public void LogSizes(String message) {
		
		
	if(message!=null && !message.equals("")) {
			LogPrint.println(message);
		}
			// All three lines test segmentTable, though they print other tables.
			if(segmentTable!=null) LogPrint.println("allEntries.size()="+allEntries.size());
			if(segmentTable!=null && segmentTable!=null) LogPrint.println("segmentTable.size()="+segmentTable.size());
			if(segmentTable!=null) LogPrint.println("duplSegmentTable.size()="+duplSegmentTable.size());  
	}

	/**
	 * removes an entry with a specific id from the internal data structures
	 * @param removeid the id of the entry
	 * @return old value
	 */
	public Object remove(String removeid) {

		if (allEntries==null) return null;	
		
		// Every removal mutates the table while enumerating its keys; Hashtable key enumerations
		// are not fail-fast, so entries can be skipped or visited after removal.
		for (Enumeration it=duplSegmentTable.keys(); it.hasMoreElements();) {
			String segment = (String)it.nextElement();
			KdTree kd = (KdTree) duplSegmentTable.get(segment);
			// Matching is by plain substring, so an id that is part of a longer id also matches
			// here and is cut out of it.
			if (kd.DATA.indexOf(removeid)!=-1) {
				// The id is used as a regex pattern, so characters such as '.' or '|' in it widen
				// what gets removed.
				kd.DATA = kd.DATA.replaceAll(removeid,"");
				// Removing the id leaves an empty slot between delimiters; for "a|b|c" removing b
				// gives "a||c" and then "a|c".
				kd.DATA = kd.DATA.replaceAll("\\|\\|","|");				
				kd.DATA = kd.DATA.replaceAll("^\\|","");
				kd.DATA = kd.DATA.replaceAll("\\|$","");
				
				// A segment whose id list became empty is dropped so searches stop finding it.
				if (kd.DATA.equals("")) duplSegmentTable.remove(segment);
			}			
		}

		for (Enumeration it=segmentTable.keys(); it.hasMoreElements();) {
			String segment = (String)it.nextElement();
			KdTree kd = (KdTree) segmentTable.get(segment);
			if (kd.DATA.indexOf(removeid)!=-1) {
				kd.DATA = kd.DATA.replaceAll(removeid,"");
				kd.DATA = kd.DATA.replaceAll("\\|\\|","|");				
				kd.DATA = kd.DATA.replaceAll("^\\|","");
				kd.DATA = kd.DATA.replaceAll("\\|$","");
				
				if (kd.DATA.equals("")) segmentTable.remove(segment);
			}			
		}
		
		// The indexes are cleaned before the entry itself, so the id is gone from the segment
		// tables even when allEntries had no such key.
		return allEntries.remove(removeid);
	}
	
	/**
	 * get the stored object according to it's id value  
	 * @param id the id of the object to get
	 * @return the stored object
	 */
	public Object get(String id) {
		if (allEntries==null) return null;	
		return allEntries.get(id);
	}
	
	/**
	 * store the object and also create the indexes
	 * @param id the id to store
	 * @param obj the object to store (a Stack of entry Hashtables)
	 * @return old value
	 */
	public Object put(String id, Object obj) {
		if (allEntries==null) return null;
		// The object must be a Stack of Hashtables; anything else throws ClassCastException before
		// anything is stored.
		Stack matchstack = (Stack) obj;
	
		//put the matchstack also into the segmentTable
		for (Iterator it=matchstack.iterator();it.hasNext();) {
			Hashtable entry = (Hashtable) it.next();
			if (entry==null) continue;
						
			String segment = (String) entry.get("SEGMENTFULL");									
			if (segment==null) continue;

			String language = (String) entry.get("LANGUAGE");
			if (language==null) continue;
				
			String idref = (String) entry.get("IDREF");
			if (idref==null) continue;
		
			// Keys combine language and text, so the same text in two languages gives two index
			// entries, for example "en::Hello" and "de::Hello".
			String hashsegment = language+"::"+segment;
				
			//remove <seg></seg>
			hashsegment=hashsegment.replaceAll("<.?seg>","");
			// The duplicate table is keyed after removing seg tags but before removing ph tags, so
			// it tells apart segments that differ only in ph tags.
			String oldsegment=hashsegment;
		
			// remove ph
			hashsegment=hashsegment.replaceAll("<.?ph.*?>","");
				
			if (iLogLevel>0) LogPrint.println("put: "+language+"=\""+hashsegment+"\"");
		
			if (segmentTable.containsKey(hashsegment)) {
				KdTree kd = (KdTree) segmentTable.get(hashsegment);
				// Substring check: an idref contained in an already stored id is not appended.
				if (kd.DATA.indexOf(idref)==-1) {
					kd.DATA = kd.DATA + "|" + idref; //append
					segmentTable.put(hashsegment, kd);
				}
			}	else {
				// The first id for a key is stored as the KdTree DATA; later ids are joined with
				// '|'.
				KdTree kd = new KdTree(idref);
				segmentTable.put(hashsegment,kd);
			}				
		
			// same segment contained twice
			if (duplSegmentTable.containsKey(oldsegment)) {
				KdTree kd = (KdTree) duplSegmentTable.get(oldsegment);
				if (kd.DATA.indexOf(idref)==-1) {
					// Only reached when a second, different idref shares the exact same key, which
					// is logged as a duplicate.
					LogPrint.println("put: Dupl detected "+language+"=\""+idref+"\"kd.DATA="+kd.DATA+"\"" +"\""+oldsegment+"\"");
					kd.DATA = kd.DATA + "|" + idref; //append
					duplSegmentTable.put(oldsegment, kd);
				}
			} else {
				KdTree kd = new KdTree(idref);
				duplSegmentTable.put(oldsegment,kd);
			}
		} 					
				
		// Indexes are updated even if id already existed, so re-putting an id adds its segments
		// without removing the old ones.
		return allEntries.put(id,obj);
	}
	
	/**
	 * search a given segment also containing leading and ending white spaces
	 * @param segment
	 * @return the matches stack, with the found KdTree node added if any
	 */
	public Stack searchSegment(String segment, String sourcelanguage, Stack matches) {
			
			if (iLogLevel>0) LogPrint.println("Search: "+sourcelanguage+"=\""+segment+"\"");
		
			if (matches == null) matches = new Stack();
				
			//SegmentTable
			String hashsegment = sourcelanguage+"::"+segment;
			
			// remove ph
			hashsegment=hashsegment.replaceAll("<.?ph.*?>","");
			
			if (segmentTable.containsKey(hashsegment)) {
				KdTree result = (KdTree) segmentTable.get(hashsegment);
				// resultsfound keeps only the outcome of the last search, 1 for hit, 0 for miss,
				// and -1 before any search.
				resultsfound =1;
				matches.add(result);
				if (iLogLevel>0) LogPrint.println("Search true for: "+sourcelanguage+"=\""+result.DATA+"\"");
			} else { 
				if (iLogLevel>0) LogPrint.println("Search false for: "+sourcelanguage);
				resultsfound =0;
			}
			return matches;
	}
	
	/**
	 * check if the database has an entry key
	 * @param id
	 * @return true if found, false otherwise
	 */
	public boolean containsKey(String id) {
		if (allEntries==null) return false;	
		return allEntries.containsKey(id);
	}
	
	/**
	 * getting the size of the database
	 * @return
	 */
	public int size() {
		if (allEntries==null) return 0;
		return allEntries.size();
	}
	
	/**
	 * get statistical information
	 * @return
	 */
	public int returnNodesStatistics() {
		return resultsfound;
	}
	
	/*
	 * Dumps the entries Hashtable into a binary file
	 */
	void serializeAllEntries() {
		   try {
			   String outdir= EMXProperties.getInstance().getEMXProperty("eaglememex.tmp.dir");
	           // The directory value is joined directly, so it must end with a separator.
	           FileOutputStream fileOut = new FileOutputStream(outdir+"AllEntries.ser");
	           ObjectOutputStream out = new ObjectOutputStream(fileOut);
	           
	           LogPrint.println("Writing MainMemoryDB Hashtable Object...");
	           out.writeObject(allEntries);
	           
	           LogPrint.println("Closing all output streams...\n");
	           out.close();
	           fileOut.close();
	      
	       } catch(Exception ex) {
	             ex.printStackTrace();
	       }
	   }

	
}
