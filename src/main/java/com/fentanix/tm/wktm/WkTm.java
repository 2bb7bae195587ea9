package com.fentanix.tm.wktm;

import com.fentanix.eaglememex.util.LogPrint;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

/**
 * Translation Memory Container
 * 
 *
 */
public class WkTm {
	
	/**
	 * all entries of the TM 
	 */
	private Hashtable ENTRIES;
	
	/**
	 * the unique ids corresponding to the entries
	 */
	private Stack UNIQUEIDS;
	
	/**
	 * the number inside UNIQUEIDS and ENTRIES
	 */
	private int NUMBER;
	
	/**
	 * filename that contains the tm database
	 */
	private String DATABASENAME;
	
	/**
	 * the source language
	 */
	private String SOURCELANGUAGE;
	
	/**
	 * the target language
	 */
	private String TARGETLANGUAGE;	
   
	/**
	 * used for fuzzy matching
	 */
	private final static int MAXFUZZY=48;

	/**
	 * used for fuzzy matching
	 */
	private final static int FUZZYBASE_CHARNUM=255 * 255;
	
	/**
	 * constant 
	 */
	private final static int MAX_TRIGRAMS = FUZZYBASE_CHARNUM;

	
    /**
     * switch for debugging purposes
     */
    private static int DEBUGSWITCH = 0;
    
	
    /**
     * constructor
     * @param dbName
     * @param srcLan
     * @param trgLan
     */
    public WkTm(String dbName, String srcLan, String trgLan) {
    	DATABASENAME = dbName;
    	SOURCELANGUAGE = srcLan;
    	TARGETLANGUAGE = trgLan;

    	// entries are loaded from the TM file
    	ENTRIES = new Hashtable();
    	UNIQUEIDS = new Stack();
    	NUMBER=0;

    	getentries();

	}
    
	/**
	 * counts the hashed n-grams of a text into MAXFUZZY buckets
	 * @param text
	 * @param n
	 * @return text length, number of n-grams and the bucket counts
	 */
    protected static List nGram(String text, int n) {
        long lNum = 0;
        List result = new Vector();

		if (DEBUGSWITCH>3) {
			LogPrint.println("MAXFUZZY", Integer.toString(MAXFUZZY));
			LogPrint.println("MAX_TRIGRAMS", Integer.toString(MAX_TRIGRAMS));
			LogPrint.println("FUZZYBASE_CHARNUM", Integer.toString(FUZZYBASE_CHARNUM));
		}		        
        char[] charlist = text.toCharArray();
        int k = charlist.length;

        char[] chars = new char[MAXFUZZY];
        for (int z = 0; z < MAXFUZZY; z++) {
            chars[z] = (char)0;
        }

        int sum = k - n + 1;
        if (sum < 0) {
            sum = 0;
            n=k;
        }

		if (DEBUGSWITCH>3) {
			LogPrint.println("-----------------------");
			LogPrint.println("sum", Integer.toString(sum));
			LogPrint.println("k", Integer.toString(k));
			LogPrint.println("n", Integer.toString(n));
			LogPrint.println("-----------------------");
		}

        // For text shorter than n, n is set to k and the window covers the whole text once; for
        // empty text the loop does not run.
        for (int i = 0; i < (k - n + 1); i++) {
            lNum = 0;
            for (int j = 0; j < n; j++) {
                // The running value can overflow long for n of 4 or more, since each step
                // multiplies by 65025.
                lNum = lNum * FUZZYBASE_CHARNUM + charlist[i + j];
				if (DEBUGSWITCH>3) {
					LogPrint.println("lnum", Long.toString(lNum));
					LogPrint.println("char "+Integer.toString(i+j), Character.toString(charlist[i + j]));
				}
            }
            // Modulo 47 means only buckets 0 to 46 are used; bucket 47 always stays 0.
            lNum %= (MAXFUZZY-1);
            // Counts stop at 65025 so the char counter cannot wrap around.
            if (chars[(int)lNum] < (char)(255*255))
                chars[(int)lNum]++;
        }
		if (DEBUGSWITCH>3) {
			LogPrint.println("k ", Integer.toString(k));
			LogPrint.println("sum ", Integer.toString(sum));
			LogPrint.println("NGram", String.valueOf(chars));
		}		
        // The result holds the text length, the n-gram count (never below 0) and the 48 bucket
        // counts, in that order.
        result.add(new Integer(k));
        result.add(new Integer(sum));
        result.add(chars);
        return result;
    }
	
	/**
	 * get entries from the TM file
	 * @return 1 in any case!
	 */
	private int getentries() {
		BufferedReader buffReader = null;
		try {
			buffReader = new BufferedReader(
					new InputStreamReader(new FileInputStream(DATABASENAME), "utf-8"));
		} catch (UnsupportedEncodingException e) {} 
		catch (FileNotFoundException e) {} 

		// A missing or unreadable file leaves the TM empty and is not reported.
		if (buffReader == null) return 1;

		String uniqueid = null;

		try {
			// The file is read in groups of three lines: id, source and target.
			while ((uniqueid = buffReader.readLine()) != null)
			{
				String source = buffReader.readLine();
				String target = buffReader.readLine();

				// A truncated final group gives a null source or target and ends reading.
				if (source == null || target == null) break;
				source = source.trim();
				target = target.trim();
				uniqueid = uniqueid.trim();

				UNIQUEIDS.add(NUMBER, uniqueid);

				// A repeated id replaces the earlier entry in ENTRIES but is still added to
				// UNIQUEIDS again.
				ENTRIES.put(
						uniqueid,
								uniqueid+"<match><entry lan=\""+SOURCELANGUAGE+"\">"+ source+"</entry><entry lan=\""+
								TARGETLANGUAGE+"\">"+ target+"</entry></match>"
						);
				NUMBER++;
			}
		} catch (IOException e) {
		}
		try {
			buffReader.close();
		} catch (IOException e) {}
		return 1;
	}
	

}
