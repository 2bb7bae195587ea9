/*
 * Lists two directories, keeps the .xml files of the first and the .tmx files of the second, and
 * strips each to its bare file name. The .tmx names are keyed by their text before the first dot.
 * Each .xml name whose text before the first dot has no such key is printed, numbered from 1. Any
 * exception, such as a missing argument, ends the run with one printed error line.
 */
package com.fentanix.xmlvalidate;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This program compares the filename of two directories
 * 
 */

public class filenamecompare {
	public static void main( String[] vers) {
		String					inFilename = "";
		
		
		System.out.println("XML / TMX File comparison");
		try {
			String			filename1=vers[0];
			String			filename2=vers[1];			
			Vector			fileList1 = new Vector();
			Hashtable		fileList2 = new Hashtable();
			 
			 String[] filesfirst =  filenamecompare.getAllFiles(filename1);
			 
			 if(filesfirst!=null && filesfirst.length>0){
			 	for(int i=0; i<filesfirst.length;i++){
			 		String filename = filesfirst[i]; 
		 			// The match must cover the whole path and is case-sensitive, so "a.XML" is
		 			// skipped.
		 			if(filename.matches("" + ".*\\.xml")){
		 				filename = filenamecompare.removePath(filename);
		 				fileList1.add(filename);
		 			}
			 	}
			 } 

			 String[] filessecond =  filenamecompare.getAllFiles(filename2);
			 if(filessecond!=null && filessecond.length>0){
			 	for(int i=0; i<filessecond.length;i++){
			 		String filename = filessecond[i]; 
			 		if(filename.matches("" + ".*\\.tmx")){
			 			filename = filenamecompare.removePath(filename);
			 			// The lazy group stops at the first dot, so "doc.en.tmx" gets the key
			 			// "doc"; a second file with the same key replaces the first, so the map
			 			// can hold fewer entries than there are .tmx files.
			 			String key = filename.replaceAll("(.*?)\\..*", "$1");	 			
			 			fileList2.put(key, filename);
			 		}
			 	}
			 }
						  			 
			 
			System.out.println("# 1 "+ fileList1.size() + " files");
			System.out.println("# 2 "+ fileList2.size() + " files");
			int iInvalid = 0;
			Vector notValidFiles = new Vector();
			int iNum = 0;
			for(int i=0; i<fileList1.size(); i++){
				inFilename = (String)fileList1.get(i);
				String iCompareFilename= inFilename;
				
				iCompareFilename= iCompareFilename.replaceAll("(.*?)\\..*", "$1");	 			
				
				if(fileList2.containsKey(iCompareFilename)==false){
					iNum++;
					System.out.println(iNum + "::" +  inFilename);
				}
			}


		} catch (Exception e) {
			System.out.println("Error : " + e);
		}
	}
	
	public static String[] getAllFiles(String directory) {
		File dir = new File(directory);
		String	filesep = System.getProperty("file.separator");
		// Gives null for a path that is not a directory; main checks for null before looping.
		if (dir.isDirectory()){
			String[] children = dir.list();
			for (int i=0;i<children.length;i++){
				children[i] = directory + filesep + children[i]; 
			}
			return children;
		}
		else
		  return null;
	}
	
	private static String removePath(String file){
		  // Both patterns are greedy, so each cuts through the last separator of its kind:
		  // "a/b\\c.xml" becomes "b\\c.xml", then "c.xml".
		  file = file.replaceAll(".*/(.*)", "$1");
		  file = file.replaceAll(".*\\\\(.*)", "$1");
		  return file;
	}	
}
