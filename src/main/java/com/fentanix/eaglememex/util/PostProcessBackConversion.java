/*
 * Rewrites a text file in place by applying search-and-replace pairs read from an exchange file.
 * readExchangeStrings fills changetable, decoding decimal character references on both sides of
 * each pair with adaptString. runPostProcess calls it itself, then reads the whole target file
 * into one string, applies every pair as a regular expression, and writes the result back through
 * a temporary file. Progress lines go to LogPrint.
 */
package com.fentanix.eaglememex.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PostProcessBackConversion  {

	/**
	 * Maps each search pattern to its replacement; a fresh table is built on each
	 * readExchangeStrings call.
	 */
	private Hashtable changetable = null;
	
	public int runPostProcess( String filename , String language , String exchangeFilename ) {
		return runPostProcess(filename, language, exchangeFilename, "UTF-8" );
	}
	
	/**
	 * Returns 0 on success and -1 if any step throws; the same codepage is used to read and to
	 * write the file.
	 */
	public int runPostProcess( String filename , String language , String exchangeFilename , String codepage  ) {
		int ires      = 0;
		
		try {
			FileInputStream inf = new FileInputStream( filename );
			InputStreamReader ins = new InputStreamReader( inf , codepage);
			BufferedReader in = new BufferedReader( ins );
			
			String str;
			String content = "";
			
			LogPrint.printlnPure( "start readExchangeStrings " + exchangeFilename );
			// If the exchange file cannot be opened, the exception is caught inside, the table
			// stays empty and the file is rewritten without changes.
			readExchangeStrings( exchangeFilename );
			LogPrint.printlnPure( "done readExchangeStrings " + exchangeFilename );
			
			
			while( ( str = in.readLine()) != null ) {
				// readLine strips any line ending, so CRLF endings become LF and a final newline
				// is added when the file lacked one.
				content += str + "\n";
			}
			
			in.close();
			ins.close();
			inf.close();
			
			LogPrint.printlnPure( "start exchanging");
			Enumeration keys = changetable.keys();
			while( keys.hasMoreElements() ) {
				String search  = (String) keys.nextElement();
				String replace = (String) changetable.get( search ) ;
				LogPrint.printlnPure( "exchanging \"" + search + "\"==>\"" + replace + "\"" );
				// replaceAll reads the key as a regular expression and treats "$" and "\" in the
				// replacement as special; Hashtable order is unspecified, so overlapping pairs may
				// apply in any order.
				content = content.replaceAll( search, replace );
			}
			LogPrint.printlnPure( "done exchanging");
			//write file
			
			
			File file = new File( filename );
	        // The content is written to a temporary file beside the target, which then replaces it.
	        File tmpfile = File.createTempFile( "ppbc", null, file.getAbsoluteFile().getParentFile() );
	        
			LogPrint.printlnPure( "start write result to" + filename  );
			FileOutputStream outfile = new FileOutputStream( tmpfile );
			Writer outfilewriter = new OutputStreamWriter( outfile , codepage  );
			outfilewriter.write( content );
			outfilewriter.close();
			outfile.close();
	        // The original is deleted before the rename, since renameTo onto an existing file can
	        // fail on some platforms.
	        file.delete();
			if ( !tmpfile.renameTo( file ) ) {
				throw new IOException( "cannot rename " + tmpfile + " to " + filename );
			}
			LogPrint.printlnPure( "done write result to" + filename  );

		} catch ( Exception ex ) {
			ex.printStackTrace();
			ires = -1;
		}
		return ires;
	}
	
	public int readExchangeStrings( String filename  ) {
		int ires      = 0;
		
		changetable = new Hashtable();
		
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader( new FileInputStream( filename ) ,"UTF-8" ));
			
			String str;
			
			while( ( str = in.readLine()) != null ) {
				if ( str.equals( "" ) ) {
					continue;
				}
				
				String searchstring = null;
				String replacestring = null;
				
				// "!==!" is tried first so values may contain "="; "x!==!y=z" gives "x" and "y=z".
				// With the "=" fallback, "a=b=c" keeps only "a" and "b", and "a=" yields one
				// element and is skipped.
				String strings[] = str.split("!==!");
				
				if ( strings.length <= 1) {
					strings = str.split("=");
				}
				
				if ( strings.length <= 1) {
					continue;
				}
				
				searchstring = strings[0];
				replacestring = strings[1];
				searchstring = adaptString( searchstring );
				replacestring = adaptString( replacestring );
				
				if (searchstring != null && replacestring != null) {
					LogPrint.printlnPure( "\"" + searchstring + "\" = \"" + replacestring + "\"" );
					changetable.put( searchstring , replacestring );
				}
			}
			
			in.close();
			
		} catch ( Exception ex ) {
			ex.printStackTrace();
		}
		
		return ires;
	}
	
	public static String adaptString( String mystring ) {
		String retstring = mystring;
		// Matches decimal character references such as "&#65;", up to the first semicolon.
		String patternStr = "\\&\\#(.*?)\\;";
		Pattern pat = Pattern.compile( patternStr );
		
		String matchStr = null;
		
		while ( true ) {
			Matcher matcher = pat.matcher( retstring );
			
			matchStr = null;
			
			if ( matcher.find() ) {
				matchStr = matcher.group( 1 );
				
				try {
					int inum = Integer.parseInt(matchStr);
					// The cast keeps the low 16 bits, so "&#65601;" becomes "A" (65601 - 65536 =
					// 65).
					char c = (char) inum;
					String newstring = c + "";
					
					// Every copy of this reference is replaced, and the result is scanned again,
					// so "&#38;#65;" ends as "A". Each pass shortens the string, so the loop ends.
					retstring = retstring.replace( "&#" + matchStr + ";" , newstring );
					
				} catch (Exception ex) {
					// A non-decimal reference such as "&#x41;" returns the whole input unchanged,
					// including any references already decoded.
					return mystring;
				}
			} else {
				break;
			}
		}
		
		return retstring;
		
	}
	
	public static void main(String[] args) {
		int ires = 0;
		
		// Expects three arguments in order: target file, language, exchange file; the result code
		// is printed rather than used as exit status.
		String filename = args[0];
		String language = args[1];
		String exchangeFilename = args[2];
		
		PostProcessBackConversion ppbc = new PostProcessBackConversion();
		ires = ppbc.runPostProcess(filename , language , exchangeFilename );
		System.out.print( "ires=" + ires + "(\"" + filename + "\" \"" + language + " \"" + exchangeFilename + "\")\n");
	}

}
