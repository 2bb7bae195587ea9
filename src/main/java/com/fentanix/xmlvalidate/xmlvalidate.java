/*
 * Main checks each .xml file found in one or more ';'-separated directories with the validator
 * engine, printing a line per file and then every invalid file with its error text. bValidate is a
 * separate check. It builds the document with a SAX builder whose external entities resolve
 * through a catalogue. Its result text goes into the static message that getMessage returns, so
 * each call replaces the previous call's text. stack2string and parseAltova turn exceptions and
 * engine errors into text for that message.
 */
package com.fentanix.xmlvalidate;

import com.altova.engines.AltovaXMLFactory;
import com.altova.engines.IAltovaXMLFactory;
import com.altova.engines.IXMLValidator;
import com.fentanix.xml.ArayaCatalogue;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.util.Vector;

import com.fentanix.xml.Catalogue;
import com.fentanix.xml.Document;
import com.fentanix.xml.SAXBuilder;

import org.xml.sax.SAXParseException;

/**
 * This program validates selected TRC files based on the Altova XML Validator
 * 
 */

public class xmlvalidate {
	
	
	
	public static void main( String[] vers) {

		String		inFilename = "";
		
		
		System.out.println("XML Validation based on Altova XML Validator");
		try {
			// The argument may list several directories separated by ';', which getAllFiles
			// expands.
			String		filename=vers[0];
			 Vector trcFiles = new Vector();
			 
			 String[] files =  xmlvalidate.getAllFiles(filename);
			 if(files!=null && files.length>0){
			 	for(int i=0; i<files.length;i++){
			 		String iFile = files[i]; 
			 		if(iFile.matches("" + ".*\\.xml")){
			 			trcFiles.add(iFile);
			 		}
			 	}
			 } 
			 
			 
			 
			 
            //Creating an instance of the Altova XML application object
            IAltovaXMLFactory objXmlApp = AltovaXMLFactory.getInstance();
            //Getting a XML Validator instance
            IXMLValidator val = objXmlApp.getXMLValidatorInstance();
			System.out.println("Parsing " + trcFiles.size() + " files");
			int iInvalid = 0;
			Vector notValidFiles = new Vector();
			for(int i=0; i<trcFiles.size(); i++){
				inFilename = (String)trcFiles.get(i);

				 // One validator instance is reused; its input file is set again before each
				 // isValid call.
				 val.setInputXMLFileName(inFilename);
			   //Checking
            if (!val.isValid()) {
                String resultString = val.getLastErrorMessage();
                System.out.println("Not valid error>> " + inFilename + " " + resultString);
                iInvalid ++;
                // Kept so the summary after the loop can repeat every failure with its error text.
                notValidFiles.add(inFilename+" >>> "+ resultString);
            }				 
            else {
			    	System.out.println("Valid file>> " + inFilename);
            }
			}
			
			System.out.println("Summary of invalid files: " + iInvalid);
			for(int i=0; i<notValidFiles.size(); i++){
				System.out.println(notValidFiles.get(i));
			}	
            objXmlApp.releaseInstance();

		} catch (Exception e) {
			System.out.println("Error : " + e);
		}
	}
	
	public static String[] getAllFiles(String directory) {
		// A single directory splits to one element and falls through to the plain listing below;
		// "a;b" recurses into each part and joins their files in order, and parts that are not
		// directories add nothing.
		String[] filenames = directory.split(";");
		if(filenames!=null && filenames.length!=1 && filenames.length != 0){
			Vector myvec = new Vector();
			for(int i=0; i<filenames.length; i++){
				String[] myfiles = getAllFiles(filenames[i]);
				if(myfiles!=null){
					for(int j=0; j<myfiles.length; j++){
						myvec.add(myfiles[j]);
					}
				}
			}
			String[] retfiles = new String[myvec.size()];
			for(int i=0; i<myvec.size(); i++){
				retfiles[i] = (String)myvec.get(i);
			}
			return retfiles;
		}
		File dir = new File(directory);
		String	filesep = System.getProperty("file.separator");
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
	
	/**
	 * Shared by all calls; holds the text from the most recent bValidate.
	 */
	private static String message = "";
	public static String getMessage(){return message;}
	
	
	/**
	 * Returns false when build throws or the builder records an exception; message holds the
	 * details.
	 */
	public static boolean bValidate(String inFilename){
		Document doc=null;
		SAXBuilder builder=null;

		// Cleared first so that text from an earlier file cannot remain after a successful build.
		message = "";
		boolean bRet = true;

				 try{
				    Catalogue catalogue=null;
				    
				    builder=new SAXBuilder(true,false);
				    if(catalogue!=null) {
				    	builder.setEntityResolver(catalogue);
				    }
				    doc = null;
					// External DTDs and entities are looked up through this catalogue during the
					// build.
					builder.setEntityResolver(new Catalogue(ArayaCatalogue.getArayaDefaultCatalogue()));

				    // Any input containing "file:" is parsed as a URI; anything else is treated as
				    // a local path and turned into a URL.
				    if(inFilename.indexOf("file:")!=-1){
				    	URI uri = new URI(inFilename);
				    	doc = builder.build(uri.toURL());
					  	uri = null;

				    }
				    else{
				    	File file = new File(inFilename);
					    URI uri = file.toURI();
					    doc = builder.build(uri.toURL());				    	
					    uri = null;
					    file = null;
				    }
				}
				catch(SAXParseException ex){
					 ex.printStackTrace();
					 bRet = false;
					 if (builder != null){

						 // The builder's recorded exception is preferred to the thrown one.
						 message = xmlvalidate.stack2string(builder.getException());
					 }
					 else{
						 message = xmlvalidate.stack2string(ex);						 
					 }
				}
				catch(Exception ex){
					 ex.printStackTrace();
					 bRet = false;
					 if (builder != null && builder.getException()!=null){

						 message = xmlvalidate.stack2string(builder.getException());
						 // The engine's own error text for the same file is added after the
						 // builder's trace.
						 message += "\n" + xmlvalidate.parseAltova(inFilename);

						 
					 }
					 else{
						 message = xmlvalidate.stack2string(ex);						 
					 }
				}				
				// errors recorded by the builder, such as DTD errors, make the file invalid
				if (builder != null && builder.getException()!=null) {
						Exception ex = builder.getException();
						message = xmlvalidate.stack2string(ex);
						message += "\n";
						String classname = ex.getClass().getName();
						// The exact class name is compared, so subclasses of SAXParseException
						// take no part in this branch.
						if (classname.equals("org.xml.sax.SAXParseException")){
							SAXParseException sex = (SAXParseException)ex;
							// The message is rebuilt to start with the error position, then the
							// context lines, then the stack trace.
							message = "Line: " + sex.getLineNumber() + "\nColumn: " + sex.getColumnNumber() + "\n";
				       		try{
				       			File f = new File(inFilename);
				       			// Context lines are read only when inFilename names an existing
				       			// local file.
				       			if(f.exists()){
				       				FileReader freader= new FileReader(f);
				       				LineNumberReader lnreader = new LineNumberReader(freader);
				       				String line = null;
				       				while((line = lnreader.readLine()) != null){
				       					int iNum = lnreader.getLineNumber();
				       					if(iNum > sex.getLineNumber()-4 && iNum < sex.getLineNumber()+4){
				       						if(iNum == sex.getLineNumber()){
				           					message += iNum + ">>>: " + line  + "\n";				       							
				       						}
				       						else{
				           					message += iNum + "+++: " + line  + "\n";				       								
				       						}
				       					}
				       				}				       					
				       			}
				       		}
				       		catch(Exception e){
				       			// A failure while reading context is only printed; the validation
				       			// result does not change.
				       			e.printStackTrace();
				       		}
							
				        	String xxx = xmlvalidate.stack2string(sex);
				        	message += xxx;
				        	message += "\n";
							
						}
						bRet = false;
				}
				return(bRet);
	}
	
	public static String stack2string(Exception e) {
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			// A null argument makes this call throw, and the catch then returns the fixed fallback
			// text.
			e.printStackTrace(pw);
			return sw.toString();
		}
		catch (Exception e2) {
			return "bad stack2string";
		}
	}
		
	/**
	 * Gives an empty string when the engine finds the file valid, the engine's last error
	 * otherwise, and the stack trace text if the engine itself throws.
	 */
	public static String parseAltova(String inFilename){
		try{
			String resultString = "";
			 //Creating an instance of the Altova XML application object
	        IAltovaXMLFactory objXmlApp = AltovaXMLFactory.getInstance();
	        //Getting a XML Validator instance
	        IXMLValidator val = objXmlApp.getXMLValidatorInstance();
	        //Assigning the input file to the XML Validator

			 val.setInputXMLFileName(inFilename);
		   //Checking
	        if (val.isValid()) {
	        } else {
	             resultString = val.getLastErrorMessage();
	        }
	        
	        return resultString;
		}
		catch(Exception e){
			return stack2string(e);
		}

	}
}
