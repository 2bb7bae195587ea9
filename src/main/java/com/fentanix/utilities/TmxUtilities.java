/*
 * Reads TMX files into an XML tree and walks every tu element under body and every tuv inside it,
 * either collecting the lang and xml:lang values or rewriting them, along with the matching suffix
 * of creationid. The shorter overloads only fill in an empty catalogue and a null progress dialog.
 * Before parsing, each method swaps an empty catalogue for the default one and installs it as the
 * entity resolver when it is non-empty. The rewriting methods serialise the whole changed tree to
 * outputFile. Merging hands the file list to TmxFileReader together with the static progress
 * dialog, and main wraps that for the command line.
 */
package com.fentanix.utilities;

import com.fentanix.dialogs.ProgressDialog;
import com.fentanix.eaglememex.util.EMXProperties;
import com.fentanix.eaglememex.util.LogPrint;
import com.fentanix.tmx.TmxFileReader;
import com.fentanix.util.Messages;
import com.fentanix.xml.ArayaCatalogue;
import com.fentanix.xml.XmlDocument;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import com.fentanix.xml.Attribute;
import com.fentanix.xml.Catalogue;
import com.fentanix.xml.Document;
import com.fentanix.xml.Element;
import com.fentanix.xml.SAXBuilder;
import com.fentanix.xml.XMLOutputter;

import org.xml.sax.SAXException;

public class TmxUtilities {
	
	/**
	 * Shared by every merge in the JVM; it is passed to TmxFileReader as is, so call
	 * setProgressDialog before mergeTMXFiles or null is passed.
	 */
	private static ProgressDialog progressDialog =null;

	public static String listLanguages(String inputFile) 
		throws SAXException, IOException, ParserConfigurationException{
		return listLanguages(inputFile, "");
	}
	
	public static String listLanguages(String inputFile, ProgressDialog progressDialog) 
	throws SAXException, IOException, ParserConfigurationException{
	return listLanguages(inputFile, "", progressDialog);
}

	public static String listLanguages(String inputFile, String catalogue) 
		throws SAXException, IOException, ParserConfigurationException{
		return listLanguages(inputFile,catalogue,null);
		
	}
	
	/**
	 * The result is the distinct values of both lang and xml:lang over all tuv elements, joined by
	 * ";". HashSet order decides the sequence, so it is not stable, e.g. "en-US;de-DE" or
	 * "de-DE;en-US" for tuvs tagged en-US, de-DE, en-US. No languages gives "".
	 */
	public static String listLanguages(String inputFile, String catalogue , ProgressDialog progressDialog) 
	throws SAXException, IOException, ParserConfigurationException{
	String result="";		
	XmlDocument doc0 = new XmlDocument();
	// This step runs on the input path before the builder parses it; the two change methods parse
	// the file without it.
	doc0.correctXMLFile(inputFile);
	SAXBuilder builder = new SAXBuilder(false);
	if(catalogue==null || catalogue.equals(""))
	{
		EMXProperties.getInstance().getEMXProperty("eaglememex.ini.dir");
		catalogue = ArayaCatalogue.getArayaDefaultCatalogue();
	}
	// The default catalogue can itself be empty, and then no entity resolver is installed.
	if(!catalogue.equals("")){
		builder.setEntityResolver(new Catalogue(catalogue));
	}
	
	com.fentanix.xml.Document doc = builder.build(inputFile);

			com.fentanix.xml.Element root = doc.getRootElement();
		HashSet languageset = new HashSet();
		com.fentanix.xml.Element body = root.getChild("body");
		// Only tu elements that are direct children of body are visited; tuv elements are likewise
		// taken only as direct children of each tu.
		List tus = body.getChildren("tu");
		Iterator tu_it = tus.iterator();
		int iNum = tus.size();
		int iCount = 0;
		while(tu_it.hasNext()){
			com.fentanix.xml.Element	tu = (com.fentanix.xml.Element)tu_it.next();
			List tuvs = tu.getChildren("tuv");
			Iterator tuv_it = tuvs.iterator();
			iCount++;
			if(progressDialog!=null)
			{
				progressDialog.updateProgressMessage(Messages.getString("TMXCHECK")+" "+iCount+"/"+iNum);
				// The percentage uses integer division, e.g. tu 3 of 8 gives 300/8 = 37. iNum is
				// at least 1 here because the loop only runs when a tu exists.
				progressDialog.updateProgress(iCount*100/iNum);
			}
			while(tuv_it.hasNext()){
				com.fentanix.xml.Element tuv = (com.fentanix.xml.Element)tuv_it.next();
				com.fentanix.xml.Attribute lang_att = tuv.getAttribute("lang");
				if(lang_att!=null){
					String lang = lang_att.getValue();
					if(!languageset.contains(lang))
						languageset.add(lang);
					lang = null;
				}
				lang_att = null;
				// Both attributes are read, so a tuv that carries lang and xml:lang adds both
				// values to the set.
				com.fentanix.xml.Attribute xml_lang_att = tuv.getAttribute("xml:lang");
				if(xml_lang_att!=null){
					String lang = xml_lang_att.getValue();
					if(!languageset.contains(lang))
						languageset.add(lang);
					lang = null;
				}
				xml_lang_att = null;
				tuv = null;
			}
			tuv_it = null;
			tuvs = null;
			tu = null;
		}
		tu_it = null;
		tus = null;
		body = null;
		root = null;
		doc = null;
		
		Iterator it = languageset.iterator();
		while(it.hasNext())
		{
			result+=";"+it.next();
		}
			it = null;
		// Every value was added with a leading ";", so the first character is dropped; a length of
		// 0 means no language was found.
		if(result.length()>1)
			return result.substring(1);
		return result;
	}
	

	public static String changeLanguages(String inputFile,String outputFile,  String patternstring) 
	throws SAXException, IOException, ParserConfigurationException{
	return changeLanguages(inputFile,outputFile,patternstring, "");
	}
	
	public static String changeLanguages(String inputFile,String outputFile,  String patternstring,ProgressDialog progressDialog ) 
	throws SAXException, IOException, ParserConfigurationException{
	return changeLanguages(inputFile,outputFile,patternstring, "",progressDialog);
	}
	
	public static String changeLanguages(String inputFile,String outputFile,  String patternstring,String catalogue) 
		throws SAXException, IOException, ParserConfigurationException{
		return changeLanguages(inputFile,outputFile,patternstring, catalogue,null);
	}
	
	/**
	 * patternstring has the form "old->new;old2->new2", e.g. "en->en-US;de->de-DE" yields
	 * {en=en-US, de=de-DE}. Each piece must contain "->", and it is split at the first one. A
	 * repeated key keeps the last mapping.
	 */
	public static String changeLanguages(String inputFile,String outputFile,  String patternstring,String catalogue,ProgressDialog progressDialog ) 
	throws SAXException, IOException, ParserConfigurationException{
		Hashtable patterntable = new Hashtable();	
		while(patternstring.length()>0)
		{
			int pos = patternstring.indexOf(";");
			String thispattern = "";
			if(pos!=-1)
			{	
			thispattern = patternstring.substring(0,pos);
				patternstring = patternstring.substring(pos+1);
			}
			else
			{
				thispattern = patternstring;
				patternstring = "";
			}
			pos = thispattern.indexOf("->");
			patterntable.put(thispattern.substring(0,pos),thispattern.substring(pos+2));
			thispattern = null;
		}
		
		SAXBuilder builder = new SAXBuilder(false);
		if(catalogue==null || catalogue.equals(""))
		{
			EMXProperties.getInstance().getEMXProperty("eaglememex.ini.dir");
			catalogue = ArayaCatalogue.getArayaDefaultCatalogue();
		}
		if(!catalogue.equals("")){
			builder.setEntityResolver(new Catalogue(catalogue));
		}

	com.fentanix.xml.Document doc = builder.build(inputFile);
		
			com.fentanix.xml.Element root = doc.getRootElement();
			com.fentanix.xml.Element body = root.getChild("body");
			List tus = body.getChildren("tu");
			Iterator tu_it = tus.iterator();
			int iNum = tus.size();
			int iCount = 0;
			while(tu_it.hasNext()){
				com.fentanix.xml.Element	tu = (com.fentanix.xml.Element)tu_it.next();
				List tuvs = tu.getChildren("tuv");
				Iterator tuv_it = tuvs.iterator();
				iCount++;
				if(progressDialog!=null)
				{
					progressDialog.updateProgressMessage(Messages.getString("TMXCHECK")+" "+iCount+"/"+iNum);
					progressDialog.updateProgress(iCount*100/iNum);
				}
				while(tuv_it.hasNext()){
					com.fentanix.xml.Element tuv = (com.fentanix.xml.Element)tuv_it.next();
					com.fentanix.xml.Attribute lang_att = tuv.getAttribute("lang");
					String lang = "";
					if(lang_att!=null){
						lang = lang_att.getValue();
						// Only an exact, case-sensitive match of the whole attribute value is
						// replaced; values without a mapping stay as they are.
						if(patterntable.containsKey(lang))
						{
							tuv.setAttribute("lang",(String)patterntable.get(lang));
						}
					}
					lang_att = null;
					com.fentanix.xml.Attribute xml_lang_att = tuv.getAttribute("xml:lang");
					if(xml_lang_att!=null){
						lang = xml_lang_att.getValue();
						if(patterntable.containsKey(lang))
						{
							tuv.setAttribute("xml:lang",(String)patterntable.get(lang));
						}
						tuv.getAttribute("creationid");
					}
					// lang now holds the xml:lang value if present, otherwise the lang value, and
					// that value alone drives the creationid rewrite.
					if(patterntable.containsKey(lang))
					{
						com.fentanix.xml.Attribute c_it = tuv.getAttribute("creationid");
						if(c_it!=null)
						{
							String cid = c_it.getValue();
							// The old code is used as a regex after a literal dot, e.g. creationid
							// "user.en" with en->en-US becomes "user.en-US". Every occurrence is
							// replaced.
							cid = cid.replaceAll(new StringBuilder("\\.").append(lang).toString(), new StringBuilder(".").append((String)patterntable.get(lang)).toString());
							tuv.setAttribute("creationid",cid);
						}
						c_it = null;
					}
					lang = null;
					xml_lang_att = null;
					tuv = null;
				}
				tuv_it = null;
				tuvs = null;
				tu = null;
			}
			tu_it = null;
			tus = null;
			if(progressDialog!=null)
			{
				progressDialog.updateProgressMessage(Messages.getString("WRITETMXCHECK")+" "+outputFile);
			}
			XMLOutputter xmloutputter = new XMLOutputter();
			// Only this method keeps whitespace; changeRegExpLanguages writes with default
			// outputter settings.
			xmloutputter.preserveSpace(true);
			
			FileOutputStream out = new FileOutputStream(outputFile);
			
			xmloutputter.output(doc,out);

			out.close();
			xmloutputter = null;
			out = null;
			body = null;
			root = null;
			doc = null;
			
			// Success always returns the constant "Done"; parse and I/O failures surface as the
			// declared exceptions.
			return "Done";
	}

	public static String changeRegExpLanguages(String inputFile,String outputFile, String patternstring)
		throws SAXException, IOException, ParserConfigurationException{
		return changeRegExpLanguages(inputFile,outputFile,patternstring,"");
		
	}
	/**
	 * patternstring has the form "regex->replacement;...", and empty pieces are skipped.
	 * String.split drops trailing empty strings, so "x->" yields a one-element array, and
	 * applyLangRegExp then fails on pats[1]. Every kept piece therefore needs a non-empty
	 * replacement. There is no progress reporting here.
	 */
	public static String changeRegExpLanguages(String inputFile,String outputFile, String patternstring, String catalogue)
		throws SAXException, IOException, ParserConfigurationException{
		String[] patternarray = patternstring.split(";");
		Vector patternvec = new Vector();
		for(int i = 0;i<patternarray.length;i++)
		{
			String pattern = patternarray[i];
			String[] matchreplace = pattern.split("\\-\\>");
			if(pattern!=null && !pattern.equals("") && matchreplace!=null && !matchreplace.equals(""))
				patternvec.add(matchreplace);
		}
		
		
		SAXBuilder builder = new SAXBuilder(false);
		if(catalogue==null || catalogue.equals(""))
		{
			EMXProperties.getInstance().getEMXProperty("eaglememex.ini.dir");
			catalogue=ArayaCatalogue.getArayaDefaultCatalogue();
		}
		if(!catalogue.equals("")){
			builder.setEntityResolver(new Catalogue(catalogue));
		}
	
		com.fentanix.xml.Document doc = builder.build(inputFile);
		
		com.fentanix.xml.Element root = doc.getRootElement();
		com.fentanix.xml.Element body = root.getChild("body");
		List tus = body.getChildren("tu");
		Iterator tu_it = tus.iterator();
		while(tu_it.hasNext()){
			com.fentanix.xml.Element	tu = (com.fentanix.xml.Element)tu_it.next();
			List tuvs = tu.getChildren("tuv");
			Iterator tuv_it = tuvs.iterator();
		
			while(tuv_it.hasNext()){
				com.fentanix.xml.Element tuv = (com.fentanix.xml.Element)tuv_it.next();
			
				com.fentanix.xml.Attribute lang_att = tuv.getAttribute("lang");
				String lang = "";
				String newlang = lang;
				if(lang_att!=null){
					lang = lang_att.getValue();
					// Unlike changeLanguages, every lang and xml:lang value is rewritten and at
					// least lowercased, even when no pattern matches, e.g. "EN-US" becomes
					// "en-us".
					newlang = applyLangRegExp(lang, patternvec);
					
					tuv.setAttribute("lang",newlang);
				}
				lang_att = null;
				com.fentanix.xml.Attribute xml_lang_att = tuv.getAttribute("xml:lang");
				if(xml_lang_att!=null){
					lang = xml_lang_att.getValue();
					newlang = applyLangRegExp(lang, patternvec);
					
					tuv.setAttribute("xml:lang",newlang);
				}
			
				{
					// This block runs for every tuv. With neither attribute present, lang and
					// newlang are both "", so the dot is replaced by a dot and creationid is
					// unchanged. A lowercased-only value still changes it, e.g. "x.EN" becomes
					// "x.en".
					com.fentanix.xml.Attribute c_it = tuv.getAttribute("creationid");
					if(c_it!=null)
					{
						String cid = c_it.getValue();
						cid = cid.replaceAll(new StringBuilder("\\.").append(lang).toString(), new StringBuilder(".").append(newlang).toString());
						tuv.setAttribute("creationid",cid);
					}
					c_it = null;
				}
			
				lang = null;
				xml_lang_att = null;
				tuv = null;
			}
			tuv_it = null;
			tuvs = null;
			tu = null;
		}
		tu_it = null;
		tus = null;
		
		XMLOutputter output = new XMLOutputter();
		java.io.FileOutputStream out = new java.io.FileOutputStream(outputFile);
		output.output(doc,out);
	
		out.close();
		output = null;
		out = null;
		body = null;
		root = null;
		doc = null;
		
			return "Done";
	}

	/**
	 * The first pattern whose regex matches the whole value (String.matches) wins, and later ones
	 * are ignored. Its replaceAll result is lowercased, e.g. ["en.*","EN-GB"] turns "en-US" into
	 * "EN-GB" and then "en-gb". With no match the value is only lowercased.
	 */
	private static String applyLangRegExp(String lang, Vector repvector)
	{

		for(int i = 0; i<repvector.size();i++)
		{
			String[] pats = (String[])repvector.get(i);
			String matcher = pats[0];
			String replace = pats[1];
			if(lang.matches(matcher))
			{
				lang = lang.replaceAll(matcher, replace);
				return lang.toLowerCase();
			}
		}
		return lang.toLowerCase();
	}
	
	/**
	 * 
	 * @param outtmxfile Name of the merged TMX-File
	 * @param files Array of TMX-Files to be merged
	 * @return Result-Vector, first element=returncode, second element=message
	 */
	public static Vector mergeTMXFiles(String outtmxfile, String[] files)
	{
		try
		{
			// The result is whatever TmxFileReader reports. Any exception is printed and replaced
			// by the fixed vector ["13", "mergeTMXFiles Error"].
			TmxFileReader tmx = new TmxFileReader(files, null, true, outtmxfile,true,true,progressDialog);
			return tmx.getResult();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		Vector result = new Vector();
		result.add("13");
		result.add("mergeTMXFiles Error");
		return result;
	}
	
	/**
	 * Command Line Main
	 * @param args[0]= outtmxfile: TMX-File to be generated
	 * @param args[1..n]: TMX-Files to be merged 
	 */
	public static void main(String[] args)
	{
		try
		{
			// With no arguments this becomes new String[-1], and the resulting exception is caught
			// below and printed. With one argument the merge gets an empty file list.
			String[] files = new String[args.length-1];
			String outfile = args[0];
			// The log is written next to the output, e.g. out.tmx logs to out.tmx.merged.log, and
			// this is set before any LogPrint output.
			LogPrint.setLogFile(outfile+".merged.log");
			LogPrint.println("Merged Output TMX File ="+outfile);
			for(int i=1; i<args.length;i++)
			{
				files[i-1] = args[i] ;
				LogPrint.printlnPure("Merging TMX File ("+i+"): "+files[i-1]);
			}
			Vector result = mergeTMXFiles(outfile, files);
			if(result!=null){
				for(int i = 0; i<result.size();i++)
				{
					// Each result element is cast to String, so every entry must be a String.
					LogPrint.println((String)result.get(i));
				}
			}
			else{
				LogPrint.println("Result = null");
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public static ProgressDialog getProgressDialog() {
		return progressDialog;
	}

	/**
	 * Static, so the dialog applies to all later merges until it is replaced.
	 */
	public static void setProgressDialog(ProgressDialog progressDialog) {
		TmxUtilities.progressDialog = progressDialog;
	}
}
