package com.fentanix.eaglememex.plaintext2xliff;

import com.fentanix.eaglememex.doc.XliffDocument;
import com.fentanix.eaglememex.util.EMXException;
import com.fentanix.eaglememex.util.LogPrint;
import com.fentanix.eaglememex.util.StringUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.jdom.Element;

/**
* Reads a plain text file and appends its text to the source element
* of a new file element in the XLIFF document.
* 
* Methods:
* 
* protected void process(String fname, String srcLan, String encoding) : Opens the input file,
* 												creates file, header and source elements and
* 												appends the text read, chunk by chunk.
* 
* boolean readInputFile(int buffPos, int size) 	: Called by process() to read data into input buffer "ibuffer" at  
* 												  position "buffPos". After reading, "ibuffEnd" is increased by 
* 												  the number of characters actually read. Returns true once the 
* 												  end of file was reached by a previous read.
* 
*/

public class PlaintextHandler{
   	private String srcFileName = null;
	private String srcLanguage = "";
	private XliffDocument doc = null;

	InputStreamReader inputFile = null;
	boolean iEOF = false;				//	end of file flag

	private static final int IBUFFER_SIZE = 0x1000; // number of characters read at a time
	private static final int MAX_TYPE_CHECKING_SIZE = 20;

	/**
	 * Twice the read size, so a rest moved to the front plus one full read of IBUFFER_SIZE still
	 * fit.
	 */
	char []ibuffer = new char [IBUFFER_SIZE*2];  // ibuffer is temporary storage extract data from input file

	int ibuffProcessed = 0;
	int ibuffEnd = 0;

	private Element fileElem = null;
	private Element sourceElem = null;

	public PlaintextHandler(XliffDocument doc)
	{
		this.doc = doc;
	}

	/**
	 * Reads at most size characters at buffPos. The read that meets end of file still returns
	 * false with no characters added; only the next call returns true.
	 */
	boolean readInputFile(int buffPos, int size) throws EMXException
	{
		if(iEOF) return true; // the last data has already been read

		try
		{
			if(buffPos == 0)ibuffEnd = 0;

			if(buffPos >= IBUFFER_SIZE)
			{
				// move the unprocessed rest to the start of the buffer
				int restBuff = buffPos-ibuffProcessed;
				System.arraycopy(ibuffer, ibuffProcessed, ibuffer, 0, restBuff);
				ibuffProcessed = 0;
				// Example: buffPos 5000 and ibuffProcessed 4000 move 1000 characters to the front
				// and read on at index 1000.
				ibuffEnd = restBuff; //end after the rest of the old buffer!!
				buffPos = ibuffEnd;
			}

			int count = inputFile.read(ibuffer, buffPos, size);
			// read returns -1 at end of file; clamping to 0 keeps ibuffEnd from dropping.
			if(count < 0){ count = 0; iEOF = true; }	// nothing left to read, that is end of file

			ibuffEnd += count;
		}
		catch(IOException ex)
		{
			throw new EMXException("1115",new String[]{ "__FILE__",srcFileName},ex);
		}
		return false;
	}

	protected void process(String fname,String srcLan,String encoding   ) throws EMXException
	{
		LogPrint.println("Starting Process Source File", fname);

		srcFileName = fname;
		srcLanguage = srcLan;

		try
		{
			inputFile = new InputStreamReader(new FileInputStream(fname), encoding);
		} 
		catch(UnsupportedEncodingException ex)
		{
			throw new EMXException("1810",new String[]{ "__ENCODING__",encoding},ex);
		}
		catch(IOException ex)
		{
			throw new EMXException("1110",new String[]{ "__FILE__",srcFileName},ex);
		}
		// Reset the read state so one handler can process another file.
		iEOF = false;
		ibuffProcessed = 0;
		ibuffEnd = 0;
		ibuffer[0] = 0;

		fileElem = doc.creatFileElement(srcLanguage, srcFileName, "plaintext" );   
		doc.createHeader(fileElem,
				"PLAINTEXT2XLIFF version 1.6.8 from 28-07-2003", null,
				null, encoding);

		sourceElem = doc.createSourceElement(fileElem,srcLanguage);

		// ibuffProcessed is 0 on every call, so each pass reads a fresh chunk from the buffer
		// start. A 10000-character file gives chunks of at most 4096, e.g. 4096, 4096, 1808, then
		// one empty chunk before the loop ends.
		while(readInputFile(ibuffProcessed, IBUFFER_SIZE) == false)
		{        
			String str = new String(ibuffer, ibuffProcessed, ibuffEnd);
			str = StringUtil.removeControlChar(str);

			doc.appendChildOfSource(sourceElem, str);   

			ibuffProcessed = 0;
		}

		try
		{
			inputFile.close();

		}	
		catch(IOException ex)
		{
			throw new EMXException("1215",new String[]{ "__FILE__",srcFileName},ex);
		}

		return ;

	}

}
