/*
 * Copies the file named by the first argument to the second through Converters' string-based copy
 * helpers.
 */
package com.fentanix.converters;

public class copyFile {

    public static void main(String args[])
    {
	    String filename1=args[0];
	    String filename2=args[1];
	    String copyString=Converters.copyFileToString(filename1);
	    Converters.copyStringToFile(copyString, filename2);

    }
    
}
