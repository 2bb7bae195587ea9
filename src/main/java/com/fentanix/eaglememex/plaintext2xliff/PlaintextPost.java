/*
 * Writes an XLIFF document back out as plain text. Without an output name, each file element goes
 * to its own file; with one, all file elements go to a single file. process walks each file
 * element's trans-units in order and picks, for each unit, its target, a qualifying alt-trans
 * target or its source. It hands that node's content to backProcess, which appends line breaks and
 * text nodes to the shared outBuffer. writeOutBuffer2File then writes the buffer in the chosen
 * encoding and clears it, and getAltTran reads the lang field that process sets first.
 */
package com.fentanix.eaglememex.plaintext2xliff;

import com.fentanix.eaglememex.doc.XliffDocument;
import com.fentanix.eaglememex.util.DOMUtil;
import com.fentanix.eaglememex.util.EMXException;
import com.fentanix.eaglememex.util.LogPrint;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.Text;

/**
 * Back conversion of an XLIFF document into plain text files.
 * 
 * Methods:
 * 
 * protected void process(String outFileFromCmd, String lang) : For each file element, collects the text of
 * 												the chosen target, alt-trans target or source of every
 * 												trans-unit and writes it to the output file.
 * 
 * private void backProcess(...) 	: Appends line breaks and the text nodes of a content list to the output buffer.
 * 
 * private Element getAltTran(Element transUnit) : Returns the first alt-trans target in the target language.
 * 
 * private void writeOutBuffer2File(String outFileName) : Writes the output buffer to a file in the chosen encoding.
 * 
 */

public class PlaintextPost {
	private XliffDocument doc = null; // Address of XLiff document instance

	private String outFileName = null;
	/**
	 * Lowest match quality an alt-trans target needs before its text replaces the source.
	 */
	private int matchQuality = 100;
	private String lang = null;
	private int phIndex = 0;
	private int phLength = 0;

	private StringBuffer outBuffer = new StringBuffer();
	/**
	 * Kept when the constructor receives an empty encoding string.
	 */
	private String encoding = "Cp1252";
	
	public PlaintextPost(XliffDocument doc, String encoding, int matchQuality) {
		this.doc = doc;
		this.matchQuality = matchQuality;
        if(! encoding.equals("") ) this.encoding = encoding;
	}

	
	
	/**
	 * Writes the whole buffer in one call and then empties it, so the next output file starts
	 * blank; an unsupported encoding gives error 1810, and any other I/O failure gives 1220.
	 */
	private void writeOutBuffer2File(String outFileName) throws EMXException {
		try {
			LogPrint.println("Creating Back Conversion file", outFileName);
			
			OutputStream os = new FileOutputStream(outFileName);
			OutputStreamWriter writer = new OutputStreamWriter(os, encoding);
			writer.write(outBuffer.toString());
			
			writer.close();
			os.close();
			
			outBuffer.setLength(0);

		} catch (UnsupportedEncodingException exc1) {
			throw new EMXException("1810", new String[] { "__ENCODING__",
					encoding }, exc1);

		} catch (IOException ex) {
			throw new EMXException("1220", new String[] { "__FILE__",
					outFileName }, ex);
		}
		
	}

	/**
	 * Line breaks go before the unit's text: for example, breakOnCrlf 2 appends two newlines and
	 * then the string of each Text node in the merged list; content that is not a Text node adds
	 * nothing.
	 */
	private void backProcess(List list,Element mrkAtBegining,Element mrkAtTrailing,int breakOnCrlf)
	{
		list = doc.mergeMarkNode(mrkAtBegining,mrkAtTrailing,list);
		if(breakOnCrlf >0)
		{
		  for(int i=0;i < breakOnCrlf;i++)
		  {
		  	outBuffer.append('\n');
		  }
		 
		}

		Iterator it  = list.iterator();
		while(it.hasNext())
		{
		   Object obj = it.next();
		   
			if(obj instanceof Text)
			{
				Text text = (Text) obj;
				String str = text.getText();
				
			   outBuffer.append(str);

			}  
		   
	    }
	}

	/**
	 * Candidates without a target, or whose target's xml:lang is missing or different, are
	 * skipped; resetting target to null keeps a non-matching last candidate from being returned.
	 */
	private Element getAltTran(Element transUnit)
	{
		Namespace namespace = Namespace.XML_NAMESPACE;

		List altTrans = transUnit.getChildren("alt-trans");
		Iterator it = altTrans.iterator();
		Element target = null;
		while(it.hasNext())
		{
			Element altTran = (Element) it.next();
			target = altTran.getChild("target");
			if(target==null)continue;

			String langValue = target.getAttributeValue("lang",namespace);
			if(langValue != null && langValue.equals(lang))
				break;

			target = null;
		}
		return target;
	}

	protected void process(String outFileFromCmd,String lang) throws EMXException {
		if(lang == null)
			this.lang = "";
		else
			this.lang = lang;

		Namespace namespace = Namespace.XML_NAMESPACE;

		List fileList = doc.getFileElementList();
		int fileCount = fileList.size();
		for(int i=0; i < fileCount; i++ )
		{
			// With a command-line name, the buffer is cleared only before the first file element
			// and written only after the last, so the text of all file elements is joined in one
			// file.
			if(outFileFromCmd == null || i == 0)
				outBuffer.setLength(0);

			Element fileElem = (Element)fileList.get(i);

			if(outFileFromCmd == null)
				outFileName = fileElem.getAttributeValue("original");  
			else 
				outFileName = outFileFromCmd;

			String targetLang = fileElem.getAttributeValue("target-language");
			if(targetLang == null)
				targetLang = "";
	
			LogPrint.println("Starting Process Back Conversion");
	
			List transUnitList = doc.getTransUnitElementList(fileElem);
			// Carries a match type from one trans-unit to the next, starting again at 0 for each
			// file element.
			int matchType = 0;	
			int transUnitCount = transUnitList.size();
			for(int n = 0; n < transUnitCount; n++ )
			{
				Element transUnit = (Element) transUnitList.get(n);
	
				String transUnitId = transUnit.getAttributeValue("id");
				if(transUnitId == null)transUnitId = "";
	
				int breakOnCrlf = 0;
	
				// ids of the form "crlf-<n>" carry the number of line breaks before the unit
				if(transUnitId.startsWith("crlf-"))
				{
					// For example, id "crlf-3" yields 3 line breaks, while "crlf-x" or an id
					// without the prefix yields 0.
					String numberOfcrlf = transUnitId.substring(5);
					try
					{	breakOnCrlf = Integer.parseInt(numberOfcrlf);
					}
					catch(NumberFormatException ex)
					{	
						breakOnCrlf = 0;
					}
				}
	
	
				Element source = transUnit.getChild("source");
				Element target = null;
	
				String approved = transUnit.getAttributeValue("approved");
				if(approved == null || approved.equals("") == true)
					approved = "no";
	
				// A target is kept only if its normalized text is non-empty and its xml:lang
				// equals the requested language; a missing or empty xml:lang is accepted only when
				// the requested language equals the file's target-language.
				target = transUnit.getChild("target");
				if(target != null)
				{
					String targetText =  target.getTextNormalize();
	
					if( targetText.equals(""))
						target = null;
					else
					{
						String trglan = target.getAttributeValue("lang",namespace);
						if(trglan != null && ! trglan.equals(lang))
							target = null;
						else if((trglan== null || trglan.equals("")) && this.lang.equals(targetLang) == false)
							target = null;
					}
				}
	
				// Only a mrk element that is the very first child of the source counts as a
				// leading marker.
				Object mrkAtBegining = DOMUtil.getFirstChild(source);
				if(mrkAtBegining != null && (mrkAtBegining instanceof Element) 
						&& ((Element) mrkAtBegining).getName().equals("mrk") )
				{
				}	
				else
					mrkAtBegining = null;
	
				// A trailing marker must be a mrk element as the last child and must differ from
				// the leading one.
				Object mrkAtTrailing = DOMUtil.getLastChild(source);
				if(mrkAtTrailing == mrkAtBegining || mrkAtTrailing == null ||
						((mrkAtTrailing instanceof Element) == false) || mrkAtTrailing == null 
						|| ((Element)mrkAtTrailing).getName().equals("mrk") == false)
					mrkAtTrailing = null;
	
	
				Element usedNode  = null;
	
				if(target != null)
					usedNode = target;
				else
				{
					Element altTarget =  getAltTran(transUnit);
	
					// the previous unit's match type 1 covers this unit: write no text for it
					if(matchType == 1)
					{
						// The empty list still writes the unit's line breaks and markers, and the
						// reset means only this one unit is covered.
						backProcess(new Vector(),(Element)mrkAtBegining,
								(Element)mrkAtTrailing,breakOnCrlf);
						matchType = 0;
						continue ;
					}
					else if(altTarget != null)
					{
						target = altTarget;
						// For example, with matchQuality 100, an alt-trans of quality 95 falls
						// back to the source and leaves matchType unchanged.
						if(doc.getMatchQuality(target) >= matchQuality)
						{
							matchType = doc.getMatchType(target);
							usedNode = target;
						}
						else
							usedNode = source;
					}
					else 
						usedNode = source;
				}
	
				backProcess(usedNode.getContent(),(Element)mrkAtBegining,
						(Element)mrkAtTrailing,breakOnCrlf);
			}
			
			// Runs after each file element when there is no command-line name, otherwise only
			// after the last one.
			if(outFileFromCmd == null || i == fileCount - 1)
				writeOutBuffer2File(outFileName); 
		}

	}
}
