package com.fentanix.tmx;

import com.fentanix.eaglememex.util.EMXException;
import com.fentanix.eaglememex.util.ErrorHandler;
import com.fentanix.tm.wktm.WkTmxDb;
import com.fentanix.tm.wktm.XliffTm;

import java.util.Vector;

/**
 * Translates a segmented XLIFF file from a translation memory (phase TRANS of Converters).
 */
public class XliffObject
{
	public XliffObject()
	{
	}

	/**
	 * Adds to each trans-unit of the file xlf, in place, the matches of the memory dbname of at
	 * least quality per cent (alt-trans elements, XliffTm.newtranslate).
	 * 
	 * @param max at most this many matches per segment; -1 takes the property match.tm.maximum
	 * @param dbhost not used by a file database
	 * @param dbport not used by a file database
	 * @param replclass "yes" searches also through the replacement classes of the property
	 * replacement.class.file
	 * @return the result vector, [0] "0" on success
	 */
	public Vector translateFile(String xlf, String srcLan, String trgLan, float quality, int max,
			String dbname, String user, String password, String dbtype, String dbhost,
			String dbport, String replclass)
	{
		WkTmxDb db = null;
		try
		{
			// db stays null when the constructor throws, so the finally block closes only a
			// database that was opened.
			db = new WkTmxDb(dbname, user, password, dbtype);
			XliffTm tm = new XliffTm(null, xlf, xlf);
			// The quality is cut to whole per cent: 74.9 asks for matches of at least 74.
			tm.newtranslate(srcLan, trgLan, db, (int) quality, "yes".equalsIgnoreCase(replclass), max);
			return ErrorHandler.retSuccess();
		}
		catch (EMXException e)
		{
			// Only EMXException becomes a result vector; an unchecked exception reaches the caller
			// after the database is closed.
			return new ErrorHandler("001").vecExceptionError(e);
		}
		finally
		{
			if (db != null)
			{
				db.close();
			}
		}
	}
}
