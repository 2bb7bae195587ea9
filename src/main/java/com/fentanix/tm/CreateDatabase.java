package com.fentanix.tm;

import com.fentanix.eaglememex.util.EMXException;
import com.fentanix.eaglememex.util.ErrorHandler;
import com.fentanix.eaglememex.util.LogPrint;
import com.fentanix.tm.wktm.WkTmxDb;

import java.util.Vector;

/**
 * Creates an empty translation memory (phase CREATEDB of Converters).
 */
public class CreateDatabase
{
	/**
	 * @param args dbname, user, password, dbtype, dbhost, dbport, logfile, listlocation, filepath:
	 * the memory dbname is created in the database type dbtype and added to the list of memories
	 * in the folder listlocation (DatabaseLists); an existing memory is kept as it is. filepath is
	 * not used: a file database lies under the property database.path.
	 * @return the result vector, [0] "0" on success
	 */
	public static Vector run(String[] args)
	{
		String dbname = args[0];
		String user = args[1];
		String password = args[2];
		String dbtype = args[3];
		String dbhost = args[4];
		String dbport = args[5];
		String logfile = args[6];
		// args[8] (filepath) is never read.
		String listlocation = args[7];

		// The log is set first so that open and create errors reach logfile. At the end, only a
		// non-empty logfile is closed.
		LogPrint.setLogFile(logfile);
		try
		{
			LogPrint.println("Create translation memory", dbname);
			WkTmxDb db = new WkTmxDb(dbname, user, password, dbtype);
			try
			{
				db.createTables();
			}
			finally
			{
				// The connection is closed even when creating the tables fails.
				db.close();
			}
			// This runs only after the tables were created, so a failed create leaves the list
			// unchanged.
			DatabaseLists.addDatabase(listlocation, dbname, user, password, dbtype, dbhost, dbport);
			return ErrorHandler.retSuccess();
		}
		catch (EMXException e)
		{
			return new ErrorHandler("001").vecExceptionError(e);
		}
		finally
		{
			if (logfile != null && !logfile.equals(""))
			{
				LogPrint.close();
			}
		}
	}
}
