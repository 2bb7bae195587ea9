/*
 * Parses a TMX file as a stream of SAX events and hands each translation unit's segments to a
 * WkTmxDb. process configures the parser and stores the import settings, then startElement and
 * endElement dispatch on the element name to the start_ and end_ helpers. start_tu resets the
 * per-unit tables, and start_tuv builds a language key. The seg, characters and inline-element
 * handlers rebuild the segment markup into a buffer, and end_tuv keeps text that is not a
 * duplicate. end_tu deletes or adds entries in the database, may run replacement validation, then
 * restores the header defaults. Every handler checks the CancelTask set by setCancelThread; after
 * a cancel a ".count" file records the unit number, which getCancelLine reads back for a later
 * run.
 */
package com.fentanix.tm.wktm;

import com.fentanix.dialogs.CancelTask;
import com.fentanix.eaglememex.util.EMXException;
import com.fentanix.eaglememex.util.EMXProperties;
import com.fentanix.eaglememex.util.LogPrint;
import com.fentanix.eaglememex.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

public class WkTmxXmlReader extends DefaultHandler 
{
	/**
	 * Settings copied from the arguments of process; they are passed on to the database calls or
	 * pick paths in end_tu.
	 */
	private int fuzzyindeximmediatly;
	private boolean ignorecreationid; 
	private boolean duplicatecheck;
	private boolean doreplclass;
	private WkRepl replinst = null;

	private WkTmxDb wktmxdb = null;
	/**
	 * Per-tu tables keyed by the tuv language key: entries maps it to the seg text and entriesid
	 * to the tuv creation id. start_tu creates them and end_tu sets them to null.
	 */
	private Hashtable entries = null;
	private Hashtable entriesid = null;
	/**
	 * Key of the current tuv, built in start_tuv; for example the second tuv with xml:lang "en"
	 * gives "enmm1mm" before normalisation.
	 */
	private String lang = "";
	/**
	 * Buffer for the current seg, shared with the segs table so that repeated segs under one key
	 * append to the same text.
	 */
	private StringBuffer segtext = null;
	/**
	 * Per-tu map from language key to its seg buffer; because keys carry the tuv counter, each tuv
	 * with a language gets its own buffer.
	 */
	private Hashtable segs = null;

	private boolean inSEG = false;			// true = we are reading a segment
	private boolean inPROP = false;
	private boolean inHEADER = false;
	/**
	 * replnum counts hi elements in the current seg; end_seg copies the first non-zero count into
	 * segreplnum for the whole tu.
	 */
	private int segreplnum = 0;
	private int replnum = 0;
	private String filename = null;
	/**
	 * Number of tu elements started in the file; it is logged, sent as progress and written to the
	 * counter file on cancel. inum counts stored segments.
	 */
	private int entrynum = 0;
	private int inum = 0;
	private StringBuffer warningMsg = null;
	/**
	 * Makes the presentation-form warning get appended once per reader.
	 */
	private boolean foundTextPresentationForm = false;
	/**
	 * Set by end_tu when the database returns 2000 for the unit.
	 */
	private boolean bLastImportTMXWasDuplicate = false;

	private int inumberlanguage = 0;

	/**
	 * Current property values, set from prop elements in endElement and passed with each tu to the
	 * database.
	 */
	private String document = "";
	private String domain = "";
	private String documentid = "";
	private String attributes =""; 
	private String deleteid = "";

	/**
	 * Header defaults, copied from the current values when a prop ends inside the header; the
	 * empty initial values apply when the header has no prop.
	 */
	private String headerdomain = domain;
	private String headerdocument = document;
	private String headerdocumentid = documentid;
	private String headerattributes = attributes; 
	private String headerdeleteid = deleteid;

	
	/**
	 * Read from the log level property in process; above 2 it enables the trace output in end_tuv.
	 */
	private static int iLogLevel = 0;
	/**
	 * end_tu skips every tu whose number is below this value; the default of -1 skips none.
	 * getCancelLine returns a number of this kind.
	 */
	public static int iCancelNum = -1;
	
	private String creationdate = "";
    private String modificationdate = "";
    private String creationauthor = "";
    private String modificationauthor = "";
    private String tmuser = "";

    private String headercreationdate = "";
    private String headermodificationdate = "";
    private String headercreationauthor = "";
    private String headermodificationauthor = "";
    private String headertmuser = "";

	/**
	 * Text of the prop being read; property holds the value of the last attribute on its start
	 * tag.
	 */
	private String propertyContent = "";
	/**
	 * Creation ids read from the tu and tuv attributes; either may be null when the attribute is
	 * absent.
	 */
	private String creationid = ""; 
	private String creationidtuv = "";
	private String property = "";

	/**
	 * Number of tuvs seen in the current tu, used for the counter suffix of the language key.
	 */
	private int tuvcounter = 0;
	private boolean newtuv = true;
	
	private int DEBUGSWITCH = 0;
	private String importFormatType;
	/**
	 * When false, start_tu and start_tuv blank the creation ids read from the attributes.
	 */
	private boolean bArayaFormat = true;

	public WkTmxXmlReader()
	{
		// The buffer must exist before characters can append a warning.
		warningMsg = new StringBuffer();
	}

	protected String getWarningMessage()
	{
		// Returns the warnings collected while parsing, one per line.
		return warningMsg.toString();
	}

	/**
	 * EntityResolver, reads the DTD from the given location or, failing that,
	 * from the ini directory.
	 * 
	 * @return <code>InputSource</code> object for the DTD or <code>null</code>
	 * if not found.
	 */
	protected class XmlEntityResolver 
		implements EntityResolver 
	{
		/**
		 * Opens systemId as a URL; if that throws, it opens the file of the same name in the ini
		 * directory. A null return lets the parser resolve the entity itself.
		 */
		public InputSource resolveEntity(final String publicId, final String systemId)
		throws org.xml.sax.SAXException, java.io.IOException 
		{
            final InputStream istream =
			    (InputStream)AccessController.doPrivileged(new PrivilegedAction()
			    {
                    public Object run() 
                    {
        				try 
                		{
                			return new URL(systemId).openStream();
			            } 
                		catch (Exception exc) 
			            {
			                try
			                {
								final String iniDir = EMXProperties.getInstance().getEMXProperty("eaglememex.ini.dir");
								
								File file = new File(systemId);
                    			String	fileName = file.getName();
			                	// Plain concatenation, so the ini directory property must end with
			                	// a path separator; for example "/opt/ini/" and systemId
			                	// "dtd/tmx14.dtd" give "/opt/ini/tmx14.dtd".
			                	final String resolveDtd = iniDir + fileName;
			                    return new File(resolveDtd).toURL().openStream();
							} 
			                catch (IOException exc2) 
							{
								System.err.println ("Error 0021330 (Converter/Fatal): DTD file does not exist / not found "+ systemId);
								return null;
							}
			            }
                    }
                });
            
            if (istream != null) {
            	InputSource isource = new InputSource(istream);
   	        	return isource;
            }

            return null;
		}
	}
	
	public void startElement(String namespaceURI,
			String localName,
			String qName, 
			Attributes atts )
				throws SAXException
	{
		// After a cancel, start events are ignored so that no further state is built.
		if (WkTmxDbCancel!= null && WkTmxDbCancel.isCancelled())
		{
			return;
		}

		if (localName.equals("tu"))
		{
			start_tu (namespaceURI, localName, qName, atts);
		}
		else if (localName.equals("tuv"))
		{
			start_tuv (namespaceURI, localName, qName, atts);
		}
		else if (localName.equals("seg"))
		{
			start_seg (namespaceURI, localName, qName, atts);
		}
		else if (localName.equals("hi"))
		{
			start_hi (namespaceURI, localName, qName, atts);
		}
		else if (localName.equals("header"))
		{
			inHEADER = true;
		}
		else if (localName.equals("prop"))
		{
			// Only the last attribute's value is kept as the property name, so a prop is expected
			// to carry one attribute such as its type.
			int len = atts.getLength();
	   	   	
			inPROP = true;

			for (int i = 0; i < len;i++)
			{
				property=atts.getValue(i);
			}

			propertyContent = "";
			
		}
		else
		{
			// Any other element is echoed into the seg text only while inside a seg.
			start_element (namespaceURI, localName, qName, atts);
		}
	}

	/**
	 * Reads the counter file "&lt;filename&gt;.count" that is written when an
	 * import is cancelled. Its line has the form "filename|date|position".
	 * 
	 * @return the stored entry position, or -1 if there is none
	 */
	static public int getCancelLine (String filename)
	{
		// Returns -1 when the file is missing, its first line does not split into exactly three
		// fields on "|", or any read or number error occurs. For example, "a.tmx|Mon Jan 01
		// ...|57" gives 57.
		int val = -1;
		
		String finame = filename+".count";
		File fdcount = new File(finame);
		
		if (fdcount.exists())
		{
			try 
			{
				BufferedReader in = new BufferedReader(new FileReader(finame));
				String line = in.readLine();
				
				LogPrint.println("finame="+finame+" line="+line);

				in.close();
				
				if (line != null)
				{
				        String[] arr = line.split("\\|");
				         
				    	if (arr.length==3)
						{
							String position = arr[2];
						
							val = Integer.parseInt(position);
						}
					}
			}
			catch (Exception e)
			{
			}
		}
		
		return val;
	}

	/**
	 * Makes the counter file be written only once, even though end events keep arriving after a
	 * cancel.
	 */
	private boolean bCounterCreated = false;
	
	public void endElement(String uri, String localName, String qName)
		throws SAXException
	{
		// On cancel, records the file name, the time and the last started tu number, then ignores
		// all later end events.
		if (WkTmxDbCancel!= null && WkTmxDbCancel.isCancelled())
		{
			if (bCounterCreated == false)
			{
				String filenamenew = filename+".count";

				LogPrint.println("Counter File: "+filenamenew);

				File file = new File(filenamenew);
				
			    try 
			    {
					file.createNewFile();
					FileOutputStream output = new FileOutputStream(file.getAbsolutePath());

		            Date startTime = Calendar.getInstance(Locale.US).getTime();
		            
		            String input = filename+"|"+ startTime+"|"+entrynum;

					output.write(input.getBytes("utf-8"));
					output.close();
					
					bCounterCreated = true;
				} 
			    catch (Exception e) 
				{
					e.printStackTrace();
					bCounterCreated = true;
			    }
			}
			
			return;
		}
		
		String filenamenew = null;

		if (localName.equals("tu"))
		{
			try
			{
				// An EMXException for one tu is logged and parsing continues with the next unit.
				end_tu (uri, localName, qName);
			}
			catch ( EMXException e)
			{
				LogPrint.println("Warning", "Error in TU number : "+entrynum);
				LogPrint.println("Warning", e.getKey());
			}
		}
		else if (localName.equals("tuv"))
		{
			end_tuv (uri, localName, qName);
		}
		else if (localName.equals("seg"))
		{
			end_seg (uri, localName, qName);
		}
		else if (localName.equals("header"))
		{
			inHEADER = false;
		}
		else if (localName.equals("prop"))
		{
			inPROP = false;
			// Each known property name fills its current value; unknown names are dropped, and the
			// doc-file name fills document.
			if (property.equals("domain"))
			{
				domain = propertyContent;
			}
			if (property.equals("documentid"))
			{
				documentid = propertyContent;
			}
			if (property.equals("attributes"))
			{
				attributes = propertyContent;
			}
			if (property.equals("ARAYA::DocFile"))
			{
				document = propertyContent;
			}
			if (property.equals("delete"))
			{
				deleteid = propertyContent;
			}
			
			if (property.equals("creationdate"))
			{
				creationdate = propertyContent;
			}
			if (property.equals("modificationdate"))
			{
				modificationdate = propertyContent;
			}
			if (property.equals("creationauthor"))
			{
				creationauthor = propertyContent;
			}
			if (property.equals("modificationauthor"))
			{
				modificationauthor = propertyContent;
			}
			if (property.equals("tmuser"))
			{
				tmuser = propertyContent;
			}

			// A prop read inside the header becomes the default; end_tu restores domain, document,
			// documentid, attributes, the dates, authors and tmuser from these header values after
			// each tu.
			if (inHEADER)
			{
				headerdomain = domain;
				headerdocument = document;
				headerdocumentid = documentid;
				headerattributes = attributes; 
				headerdeleteid = deleteid;

				headercreationdate = creationdate;
				headermodificationdate = modificationdate;
				headercreationauthor = creationauthor;
				headermodificationauthor = modificationauthor;
				headertmuser = tmuser;
			}
		}
		else if (localName.equals("tmx"))
		{
			// The end of the root element means the import finished, so any counter file from an
			// earlier cancel is removed.
			filenamenew = filename+".count";

			LogPrint.println("Counter File: "+filenamenew);

			File file = new File(filenamenew);
			
			if (file.exists())
				file.delete();
		}
		else
		{
			// Closing tags of other elements are echoed into the seg text while inside a seg.
			end_element (uri, localName, qName);
		}
	}

	/** 
	 * @param ch	array of characters
	 * @param start	start offset
	 * @param length number of characters
	 */
	public void characters(char[] ch, int start, int length)
		throws SAXException
	{
		// Text outside both a seg and a prop is ignored.
		if (inSEG)
		{
			String text = new String(ch,start,length);

			if (! foundTextPresentationForm && StringUtil.containsPresentationForm(text))
			{
				warningMsg.append("Text in Presentation Form was found\n");
				foundTextPresentationForm = true;
			}

			// A chunk that is exactly one of these characters is escaped again so the seg text
			// stays markup; longer chunks are appended as delivered.
			if (text.equals(">"))
			{
				text = "&gt;";
			}
			else if (text.equals("<"))
			{
				text = "&lt;";
			}
			else if	(text.equals("&"))
			{
				text = "&amp;";
			}

			segtext.append(text);
		}
		else if	(inPROP)
		{
			String text = new String(ch,start,length);
			// A local copy of the field; the sum is written back to the field on the next line.
			String propertyContent = this.propertyContent;

			this.propertyContent = propertyContent + text;
		}
	}

	private void start_tu(String namespaceURI,
			String localName,
			String qName, 
			Attributes atts )
	{
		// The unit number is incremented before the cancel check, so it counts every started tu.
		LogPrint.println("TU number", "" + ++entrynum);
		
		if (WkTmxDbCancel!= null && WkTmxDbCancel.isCancelled())
		{
			return;
		}

		inumberlanguage = 0;
		tuvcounter = 0;
		entries = new Hashtable();
		entriesid = new Hashtable();
		
		segs = new Hashtable();
		
		creationid = atts.getValue("creationid");

		// Blanking here makes end_tu send an empty ref id for this unit.
		if (bArayaFormat == false)
		{
			creationid = "";
		}
	}


	private void end_tu (String uri, String localName, String qName) throws EMXException 
	{
		// Ref id sent to the database; it stays empty when creation ids are ignored or absent.
		String uniquecreationid = "";
		int iret = 0; 

		tuvcounter = 0;

		if (WkTmxDbCancel != null && WkTmxDbCancel.isCancelled())
		{
			return;
		}

		// Progress is reported even for units skipped by the resume check below.
		wktmxdb.updateProgressIndication(entrynum);

		
		// Resume after a cancel: units before the recorded number were handled in an earlier run.
		if (entrynum < iCancelNum)
		{
			LogPrint.println("Ignore entry number="+entrynum);

			return;
		}

		if (creationid != null && ignorecreationid==false)
		{
		    uniquecreationid = creationid;
		}
		// "yes" deletes the entry with this ref id and returns before any add.
		if (deleteid.equals("yes") || headerdeleteid.equals("yes"))
		{
			LogPrint.println("Deleting TU number", "" + uniquecreationid);
			iret = wktmxdb.deleteentryfromrefid(uniquecreationid);
			deleteid = "";
			bLastImportTMXWasDuplicate = false;

			return;
		}
		// "deletebeforeimport" deletes the old entry, then the unit is added again below. deleteid
		// is cleared so a per-tu prop does not carry over, while the header value stays in force.
		if (deleteid.equals("deletebeforeimport") || headerdeleteid.equals("deletebeforeimport"))
		{
			LogPrint.println("Deleting before Import TU number", "" + uniquecreationid);
			iret = wktmxdb.deleteentryfromrefid(uniquecreationid);
			deleteid = "";
			bLastImportTMXWasDuplicate = false;
		}
		
		// Adds only when at least one tuv was stored; iret stays 0 otherwise.
		if (entries!=null && entries.isEmpty() == false)
		{
			iret = wktmxdb.newaddentriestotmxdb(filename, uniquecreationid, entries, entriesid, fuzzyindeximmediatly, duplicatecheck, segreplnum, document, domain, documentid, attributes, creationdate, modificationdate, creationauthor, modificationauthor, tmuser);
		}

		// Replacement validation runs only when no hi element was counted in the segments, as
		// segreplnum is zero then, and not after a negative result from the database. Either way
		// the per-tu state and the header defaults are restored below.
		if (iret >= 0 && doreplclass == true && replinst != null  &&  segreplnum == 0)
		{

			// Alternating text and key, the pair order multivalidate is given here.
			List lanlist = new Vector();
	
			int ilang = 0;
			Enumeration keylangs = entries.keys();
	       
			while (keylangs.hasMoreElements())			
			{
		       	String keylang = (String)keylangs.nextElement();
		       	lanlist.add(entries.get(keylang));
		       	lanlist.add(keylang);
			}

			// Element 1 of the result is a list that alternates replaced text and language key.
			List resultList = replinst.multivalidate (true, lanlist);		// first element in resultlist is the count of replacements

			int replnum = (Integer) resultList.get(0);
			
			if (replnum > 0)
			{
				List resultlist = (List) resultList.get(1);
	    		
				entries = new Hashtable();
				
				// Steps by two over text and key pairs, rebuilding entries with encoded text and
				// giving each key the tu creation id.
				for (int j = 0; j < resultlist.size(); j++,j++)
				{
					entries.put (resultlist.get(j+1), replinst.encodeTMXEntry((String)resultlist.get(j)));
					
					uniquecreationid = "";
					if (ignorecreationid== false)
					{
						uniquecreationid = creationid;
					}
					entriesid.put (resultlist.get(j+1), uniquecreationid);
				}

				iret = wktmxdb.newaddentriestotmxdb(filename, uniquecreationid, entries, entriesid, fuzzyindeximmediatly, duplicatecheck, replnum, document, domain, documentid, attributes);
			}
		}

		// Per-tu state is cleared and the header defaults restored, so a prop inside one tu does
		// not leak into the next.
		segreplnum = 0;
		entries = null;
		entriesid = null;
		segs.clear();
		segs = null;
		
		domain = headerdomain;
		document = headerdocument;
		documentid = headerdocumentid;
		attributes = headerattributes; 
		creationdate = headercreationdate;
		modificationdate = headermodificationdate;
		creationauthor = headercreationauthor;
		modificationauthor = headermodificationauthor;
		tmuser = headertmuser;
		
		// Result code 2000 from the database marks the unit as a duplicate; any other value clears
		// the flag.
		if (iret == 2000)
		{
			bLastImportTMXWasDuplicate = true;
		}
		else
		{
			bLastImportTMXWasDuplicate = false;
		}
	}

	/**
	 * Builds the language key and counts the tuv. The counter suffix keeps two tuvs of one
	 * language apart in entries and segs, while an empty language stays empty and end_tuv then
	 * stores nothing.
	 */
	private void start_tuv(String namespaceURI,
			String localName,
			String qName, 
			Attributes atts )
	{
		if (WkTmxDbCancel!= null && WkTmxDbCancel.isCancelled())
		{
			return;
		}

		lang = atts.getValue("xml:lang");
		
		tuvcounter++;
		
		newtuv = true;
		
		// A missing or empty xml:lang falls back to the older lang attribute.
		if (lang == null)
		{
			lang = atts.getValue("lang");
		}
		else if (lang.equals(""))
		{
			lang = atts.getValue("lang");
		}
		
		if (lang == null)
		{
			lang = "";
		}
		else if (!lang.equals(""))
		{
			lang = lang+"mm"+(tuvcounter-1)+"mm";
		}

		lang = WkTmxDb.normaliseLanguageCode(lang);
		
		// Per-tuv creation id, stored against the language key in end_tuv.
		creationidtuv = atts.getValue("creationid");

		if (bArayaFormat == false)
		{
			creationidtuv = "";
		}

		inSEG = false;
	}


	/**
	 * Stores the tuv text unless a stored entry of the same language has identical text. For
	 * example, "enmm0mm" and "enmm1mm" both holding "<seg>Hi</seg>" keep only the first. An empty
	 * seg still has text, since the buffer holds the seg tags.
	 */
	private void end_tuv (String uri, String localName, String qName)
	{
		if (WkTmxDbCancel!= null && WkTmxDbCancel.isCancelled())
		{
			return;
		}
		
		String creationidint = "";
			
		if (!lang.equals("") && segtext.length() > 0)
		{
			inum++;

			String text = segtext.toString();

			boolean dupl = false;
			
			String currlang = lang;
			// The current key is stripped of everything after "!!" and of its "mm<n>mm" counter,
			// so tuvs are compared by language alone when looking for duplicate text.
			currlang = currlang.replaceAll("!!.*","");
			// Both the hyphenated and the plain counter suffix are removed.
			currlang = currlang.replaceAll("-mm[0-9]+mm","");
			currlang = currlang.replaceAll("mm[0-9]+mm","");
			
			currlang = WkTmxDb.normaliseLanguageCode(currlang);
			
			Enumeration lankeys = entries.keys();
	        while (lankeys.hasMoreElements()) 
	        {
	        	String actlanguage = (String) lankeys.nextElement();
	        	String actentry = (String) entries.get(actlanguage);
	        	
	        	actlanguage = actlanguage.replaceAll("!!.*","");
				actlanguage = actlanguage.replaceAll("-mm[0-9]+mm","");
				actlanguage = actlanguage.replaceAll("mm[0-9]+mm","");
				
				actlanguage = WkTmxDb.normaliseLanguageCode(actlanguage);
				
				if (actlanguage.equals(currlang))
				{
					if (iLogLevel > 2)
						LogPrint.println("actlanguage=\""+actlanguage+"\" / actentry=\""+actentry+"\"");
					if (iLogLevel > 2)
						LogPrint.println("currlang=   \""+currlang+"\" /     text=\""+text+"\"");

					if (actentry.equals(text))
					{
						if (iLogLevel > 2)
							LogPrint.println("incompare");
						
						dupl = true;
						break;
					}
				}
		     }

			if (iLogLevel > 2)
				LogPrint.println("dupl="+dupl);

			if (!dupl)
			{
				entries.put(lang,text);
				
				if (iLogLevel > 2)
					LogPrint.println("end tuv: text: \""+text+"\" ignorecreationid: "+ignorecreationid+" creationid tuv=\""+creationidtuv+"\"");

				if (creationidtuv != null && ignorecreationid==false)
				{
					creationidint = creationidtuv;
				}
				// The id is stored under the full key, so entriesid has the same keys as entries.
				entriesid.put (lang, creationidint);
			}
			else
			{
				if (iLogLevel > 2)
					LogPrint.println("end tuv: duplicate text: \""+text+"\" ignorecreationid: "+ignorecreationid+" creationid tuv=\""+creationidtuv+"\"");
			}
		}

		inumberlanguage ++;
		
		// The buffer is dropped so the next tuv starts from its own segs entry.
		segtext = null;
	}

	/**
	 * Fetches or creates the buffer for the current key and writes the opening seg tag, so the
	 * stored text keeps its seg markup.
	 */
	private void start_seg(String namespaceURI,
			String localName,
			String qName, 
			Attributes atts )
	{
		if (WkTmxDbCancel!= null && WkTmxDbCancel.isCancelled())
		{
			return;
		}

		// Get the StringBuffer for this language group, or create
		// one if we've just started processing this language group.
		segtext = (StringBuffer)segs.get(lang);

		if (segtext == null)
		{
			segtext = new StringBuffer();
			segs.put(lang, segtext);
		}

		segtext.append("<seg>");
		inSEG = true;
		newtuv = false;
	}


	/**
	 * Only the first seg with a non-zero hi count sets segreplnum; for example, segs with 2 and
	 * then 3 hi elements give 2. replnum is reset for the next seg.
	 */
	private void end_seg (String uri, String localName, String qName)
	{
		if (WkTmxDbCancel!= null && WkTmxDbCancel.isCancelled())
		{
			return;
		}

		inSEG = false;
		
		if (segreplnum==0)
		{
			segreplnum = replnum;
		}
		replnum = 0;
		
		segtext.append("</seg>");
	}

	/**
	 * Rebuilds the start tag from its qualified name and each attribute as name="value", in the
	 * order the parser reports them.
	 */
	private void start_element(String namespaceURI,
			String localName,
			String qName, 
			Attributes atts )
	{
		if (WkTmxDbCancel!= null && WkTmxDbCancel.isCancelled())
		{
			return;
		}

		if (inSEG)
		{
			segtext.append("<"+qName);
			for (int i = 0, len = atts.getLength(); i < len; i++)
			{
		    	segtext.append (" " + atts.getQName(i)+"=");
		    	segtext.append ("\""+atts.getValue(i)+"\"");
		    }
			segtext.append(">");
		}
	}

	private void end_element (String uri, String localName, String qName) 
	{
		if (WkTmxDbCancel!= null && WkTmxDbCancel.isCancelled())
		{
			return;
		}

		if (inSEG)
		{
			segtext.append("</"+qName+">");
		}
	}

	/**
	 * Receive Notification of the End of the Document
	 */
	public void endDocument() throws SAXException
	{
		// Logs the tu count and the number of stored segments.
		LogPrint.println("Number of entries", Integer.toString(entrynum));
		LogPrint.println("Number of segments", Integer.toString(inum));
	}

	/**
	 * Counts a hi only inside a seg, where it is also echoed into the text like any other inline
	 * element.
	 */
	private void start_hi (String namespaceURI,
			String localName,
			String qName, 
			Attributes atts )
	{
		if (inSEG)
		{
			replnum++;
			
			start_element (namespaceURI, localName, qName, atts);
		}
	}

	/**
	 * Outcome of the last process call: 0 means parsed, 1 means a parse error that was logged and
	 * not thrown, and -1, -2 and -3 mean configuration, other SAX and I/O failures, which are
	 * thrown as EMXException.
	 */
	public int SAXError = 0;
	
	/**
	 * Reads the file
	 * @param wktmxdb the tmxdb
	 * @param filename name the file name
	 * @param fuzzyindeximmediatly
	 * @param ignorecreationid
	 * @param duplicatecheck
	 * @param doreplclass
	 * @param replinst
	 * @throws EMXException
	 */
	public void process	(WkTmxDb wktmxdb, 
			String filename, 
			int fuzzyindeximmediatly,
			boolean ignorecreationid,
			boolean duplicatecheck,
			boolean doreplclass,
			WkRepl replinst) 
		throws EMXException 
	{
		// The log level property must be a number when present; it sets the static level for all
		// readers.
		DEBUGSWITCH = EMXProperties.getInstance().getIntEMXProperty("debug.level");
		String loglevel = EMXProperties.getInstance().getEMXProperty("eaglememex.log.loglevel");
        if (loglevel!=null)
    		iLogLevel = Integer.parseInt(loglevel);
        else
        	iLogLevel = 0;

		SAXError = 0;
		
	    this.wktmxdb= wktmxdb;
	    this.filename = filename;
	    this.fuzzyindeximmediatly = fuzzyindeximmediatly;
	    this.ignorecreationid = ignorecreationid;
	    this.duplicatecheck = duplicatecheck;
	    this.doreplclass = doreplclass;
	    this.replinst = replinst;
	
		LogPrint.println("process for \""+filename+"\"");

		// The parser is wrapped in a ParserAdapter so that this handler receives its callbacks
		// with local names.
		SAXParserFactory factory = SAXParserFactory.newInstance();

		try
		{
			// External entities and external DTD loading are turned off for the parser.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			SAXParser p = factory.newSAXParser();

			ParserAdapter pa = new ParserAdapter(p.getParser());
			
			pa.setContentHandler (this);
			pa.setEntityResolver (new XmlEntityResolver());
			
			pa.parse (filename);			
		}
		catch (ParserConfigurationException e1)
		{
			e1.printStackTrace();
			LogPrint.println(e1.getMessage());
			SAXError = -1;
			throw new EMXException
			("1110", new String[] {"__FILE__", e1.getMessage()});
		}
		catch (SAXParseException e3)
		{
			e3.printStackTrace();
			LogPrint.println(e3.getMessage());
			SAXError = 1;
		}
		catch (org.xml.sax.SAXException e1)
		{
			e1.printStackTrace();
			LogPrint.println(e1.getMessage());
			SAXError = -2;
			throw new EMXException
			("1110", new String[] {"__FILE__", e1.getMessage()});
		}
		catch (IOException e)
		{
			e.printStackTrace();
			LogPrint.println(e.getMessage());
			SAXError = -3;
			throw new EMXException
			("1110", new String[] {"__FILE__", e.getMessage()});
		}
	}

	public boolean bLastImportTMXWasDuplicate()
	{
		// Reports whether the most recent tu reached the duplicate result code in end_tu.
		return bLastImportTMXWasDuplicate;
	}
	
	Thread WkTmxDbCancelthread = null;
	/**
	 * A null cancel task means the import cannot be cancelled; the handlers check it before every
	 * step.
	 */
	CancelTask WkTmxDbCancel = null;

	/**
	 * Must be called before process for a cancel to stop the import and write the counter file.
	 */
	public void setCancelThread (Thread cancelthread, CancelTask cancel)
	{
		WkTmxDbCancelthread = cancelthread;
		WkTmxDbCancel = cancel;
	}
}
