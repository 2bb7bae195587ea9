/*
 * Reads one database profile out of an XML configuration. The constructor picks the database
 * element whose type attribute matches, rejects it unless it is enabled, and records whether
 * multi-table mode is on. Each accessor then reads a child of that element: statements come from a
 * "command" element under a named section, and flags and connection settings come from single
 * named children, with defaults when they are absent. In multi-table mode, __DATABASE__ in
 * statement text becomes the database name given to the constructor, and the connect string
 * receives the expanded main database name. Single-statement lookups go through getDeepChild,
 * which records raw text in a table shared by every instance.
 */
package com.fentanix.eaglememex.doc;

import com.fentanix.eaglememex.util.DOMUtil;
import com.fentanix.eaglememex.util.EMXException;
import com.fentanix.eaglememex.util.EMXProperties;
import com.fentanix.eaglememex.xml.EMXJDOMDocumentImpl;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.jdom.Element;

public class DbDocumentImpl extends EMXJDOMDocumentImpl implements DbDocument
{
	private String dbType;

	/**
	 * The database element chosen by the constructor; null when no element matches dbType, in
	 * which case getClassForDriver and getDeepChild return null.
	 */
	private Element dbElem;

	/**
	 * True only when multiple-tables has the value yes in any case; it turns on the substitutions
	 * in multitable() and getConnectString.
	 */
	private boolean multitable = false;

	/**
	 * Main database name already passed through associateDbName; set only in multi-table mode.
	 */
	private String maindb = null;

	/**
	 * Text substituted for __DATABASE__; set only when a matching database element exists.
	 */
	private String dbname = null;

	private String dbuser = null;

	private String dbpassword = null;

	private String dbhost = null;

	private String dbport = null;

	private String specialservername = null;

	/**
	 * Static, so one table keyed by section name alone serves every instance; it is created lazily
	 * on the first lookup.
	 */
	private static Hashtable deepChild = null;

	public DbDocumentImpl( File dbFile, String dbType, String dbname )
			throws EMXException
	{
		// The parent constructor must run first because the database element is searched for under
		// root.
		super( dbFile );
		this.dbType = dbType;
		this.dbElem = DOMUtil.getChildWithAttr( this.root, "database", "type",
				dbType );
		if ( this.dbElem != null )
		{
			String enabled = this.dbElem.getAttributeValue( "enabled" );
			// A missing enabled attribute, or any value other than "true" in any case, aborts with
			// EMXException code 1599 carrying dbType. When there is no matching element at all, no
			// exception is thrown.
			if ( ( enabled == null ) || ( !( enabled.equalsIgnoreCase( "true" ) ) ) )
			{
				throw new EMXException( "1599", new String[] { "__MESSAGE__",
						dbType } );
			}

			Element multiElem = this.dbElem.getChild( "multiple-tables" );
			if ( multiElem != null )
			{
				String multivalue = multiElem.getAttributeValue( "value" );
				// An empty or missing value leaves multitable false.
				if ( ( multivalue != null ) && ( !( multivalue.equals( "" ) ) ) )
				{
					this.multitable = multivalue.equalsIgnoreCase( "yes" );
					if ( this.multitable )
					{
						Element maindbElem = multiElem.getChild( "main-database" );
						this.maindb = maindbElem.getText();
						// dbElem is already set at this point, which associateDbName needs; when
						// the profile declares a physical file, the main database name becomes a
						// full file path.
						this.maindb = associateDbName( this.maindb );
					}
				}
			}
			this.dbname = dbname;
		}
	}

	public String alterfulltextcatalog()
	{
		return getDeepChild( "alterfulltextcatalog" );
	}

	/**
	 * Only a dbfile child with physical="yes" changes the name. database.path is prefixed with no
	 * separator inserted, and a non-empty extension is appended after a dot: path "/data/", name
	 * "tm1" and extension "mdb" give "/data/tm1.mdb". Any other configuration returns the name
	 * unchanged.
	 */
	public String associateDbName( String dbName )
	{
		Element dbfileElem = this.dbElem.getChild( "dbfile" );
		if ( dbfileElem != null )
		{
			String physicalfile = dbfileElem.getAttributeValue( "physical" );
			if ( ( physicalfile != null ) && ( physicalfile.equalsIgnoreCase( "yes" ) ) )
			{
				String dbpath = EMXProperties.getInstance().getEMXProperty(
						"database.path" );
				String extension = dbfileElem.getAttributeValue( "extension" );
				dbName = dbpath + dbName;
				if ( ( extension != null ) && ( !( extension.equals( "" ) ) ) )
				{
					dbName = dbName + "." + extension;
				}
			}
		}
		return dbName;
	}

	/**
	 * Missing or empty text gives false; otherwise Boolean.parseBoolean is true only for "true" in
	 * any case.
	 */
	public boolean bGetCreationModificationDateType()
	{
		Element elem = this.dbElem.getChild( "creationmodificationdatetype" );
		if ( elem == null )
		{
			return false;
		}

		try
		{
			String cretype = elem.getText();
			if ( cretype == null )
			{
				return false;
			}
			if ( cretype.equals( "" ) )
			{
				return false;
			}
			return Boolean.parseBoolean( cretype );
		}
		catch ( Exception ex )
		{
		}
		return false;
	}

	/**
	 * Defaults to true; only the text UTF8, in any case, gives false.
	 */
	public boolean bGetCVSExportUCS()
	{
		Element elem = this.dbElem.getChild( "cvs-export-UCS" );
		if ( elem == null )
		{
			return true;
		}
		String cvstype = elem.getText();
		if ( cvstype == null )
		{
			return true;
		}
		if ( cvstype.equalsIgnoreCase( "UTF8" ) )
		{
			return false;
		}

		return true;
	}

	public String checkIfIdNoExists()
	{
		return getDeepChild( "checkffidnoexists" );
	}

	public String delete_all_word()
	{
		return getDeepChild( "delete-word-all" );
	}

	public String delete_word()
	{
		return getDeepChild( "delete-word" );
	}

	/**
	 * Gathers every command under delete-content-of-tables into a new Vector, each one with
	 * __DATABASE__ substituted.
	 */
	public List DeleteAllEntriesCommand()
	{
		List cmdList = new Vector();
		List list = DOMUtil.getDeepChildren( this.dbElem,
				new String[] { "delete-content-of-tables" }, "command" );
		for ( Iterator it = list.iterator(); it.hasNext(); )
		{
			Element elem = ( Element ) it.next();
			String cmd = multitable( elem.getText() );
			cmdList.add( cmd );
		}
		return cmdList;
	}

	public String deletewordindex()
	{
		return getDeepChild( "delete-wordindex" );
	}

	public String directFuzzySearch()
	{
		return getDeepChild( "fuzzysearch" );
	}

	public String get_word()
	{
		return getDeepChild( "get-word" );
	}

	public String getallsegments()
	{
		return getDeepChild( "get-all-segments" );
	}

	/**
	 * Returns null when the constructor found no matching database element.
	 */
	public String getClassForDriver()
	{
		if ( this.dbElem == null )
		{
			return null;
		}
		Element elem = this.dbElem.getChild( "class-driver" );

		return elem.getText();
	}

	public String getConnectString()
	{
		Element elem = this.dbElem.getChild( "connect-string" );
		String connectString = elem.getText();
		if ( this.multitable )
		{
			// replaceAll treats backslashes in the replacement as escapes, so each one is doubled
			// first. A main database of C:\db\tm becomes the replacement C:\\db\\tm, and the
			// connect string then receives C:\db\tm literally.
			String maindbReplacement = this.maindb.replaceAll( "\\\\", "\\\\\\\\" );
			connectString = connectString.replaceAll( "__DATABASE_NAME__",
					maindbReplacement );
		}
		return connectString;
	}

	// Looks up the text of the "command" element below the named child,
	// remembering the raw text in a shared table.
	private String getDeepChild( String childName )
	{
		if ( childName == null )
		{
			return null;
		}
		if ( deepChild == null )
		{
			deepChild = new Hashtable();
		}
		if ( deepChild.contains( childName ) )
		{
			return multitable( ( String ) deepChild.get( childName ) );
		}
		if ( this.dbElem == null )
		{
			return null;
		}
		// The command is read from dbElem, then the childName section, then its "command" child; a
		// section without one yields null.
		Element cmdElem = DOMUtil.getDeepChild( this.dbElem,
				new String[] { childName }, "command" );
		if ( cmdElem == null )
		{
			return null;
		}
		deepChild.put( childName, cmdElem.getText() );
		// The placeholder is substituted on each returned copy, so the stored text keeps
		// __DATABASE__.
		return multitable( cmdElem.getText() );
	}

	/**
	 * Returns 100 when the element is absent or its text is not an integer ("" or "high"); the
	 * text "80" gives 80.
	 */
	public int getDirectFuzzyKeyRank()
	{
		try
		{
			Element elem = this.dbElem.getChild( "directFuzzyKeyRank" );
			if ( elem == null )
			{
				return 100;
			}
			String support = elem.getText();
			try
			{
				return Integer.parseInt( support );
			}
			catch ( Exception ex )
			{
			}
			return 100;
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		return 100;
	}

	/**
	 * Only yes or true, in any case, enable it; undefined, an empty value, an absent element or
	 * any other text means false.
	 */
	public boolean getDirectFuzzySupport()
	{
		Element elem = this.dbElem.getChild( "directFuzzy-support" );
		if ( elem == null )
		{
			return false;
		}
		String support = elem.getText();
		if ( support == null )
		{
			return false;
		}
		if ( support.equalsIgnoreCase( "undefined" ) )
		{
			return false;
		}
		if ( support.equalsIgnoreCase( "" ) )
		{
			return false;
		}
		if ( support.equalsIgnoreCase( "yes" ) )
		{
			return true;
		}
		if ( support.equalsIgnoreCase( "true" ) )
		{
			return true;
		}
		return false;
	}

	public String getHostName()
	{
		Element elem = this.dbElem.getChild( "host-name" );
		String hostname = elem.getText();
		// The value undefined, in any case, becomes an empty string; getPortNumber treats the port
		// the same way.
		if ( hostname.equalsIgnoreCase( "undefined" ) )
		{
			hostname = "";
		}
		return hostname;
	}

	public String getPortNumber()
	{
		Element elem = this.dbElem.getChild( "host-port" );
		String port = elem.getText();
		if ( port.equalsIgnoreCase( "undefined" ) )
		{
			port = "";
		}
		return port;
	}

	/**
	 * For each property child, the name comes from the name attribute and the value is the
	 * normalized text after __DATABASE__ substitution. When that text is a key of hash, the mapped
	 * value is stored instead. With no config-property element, an empty Properties is returned.
	 */
	public Properties getProperties( Hashtable hash )
	{
		Element config = this.dbElem.getChild( "config-property" );
		Properties properties = new Properties();
		if ( config == null )
		{
			return properties;
		}
		List list = config.getChildren( "property" );
		for ( Iterator it = list.iterator(); it.hasNext(); )
		{
			Element property = ( Element ) it.next();
			String name = property.getAttributeValue( "name" );
			String value = property.getTextNormalize();
			value = multitable( value );
			String passValue = ( String ) hash.get( value );
			if ( passValue == null )
			{
				passValue = value;
			}
			properties.put( name, passValue );
		}
		return properties;
	}

	public String getSpecialServerName()
	{
		Element elem = this.dbElem.getChild( "specialservername" );
		if ( elem == null )
		{
			return null;
		}
		String specialservername = elem.getText();

		return specialservername;
	}

	public String insert_word()
	{
		return getDeepChild( "insert-word" );
	}

	/**
	 * Auto-commit stays on unless the text is no, in any case; an absent element also means on.
	 */
	public boolean isAutoCommit()
	{
		Element elem = this.dbElem.getChild( "auto-commit" );
		if ( elem == null )
		{
			return true;
		}

		String value = elem.getText();
		if ( value.equalsIgnoreCase( "no" ) )
		{
			return false;
		}

		return true;
	}

	/**
	 * An absent element means supported, but a present one counts only when its text is yes, in
	 * any case.
	 */
	public boolean isObjectSupport()
	{
		Element elem = this.dbElem.getChild( "setObject-support" );
		if ( elem == null )
		{
			return true;
		}
		String value = elem.getText();
		if ( value.equalsIgnoreCase( "yes" ) )
		{
			return true;
		}

		return false;
	}

	/**
	 * Defaults to false; only yes, in any case, enables it.
	 */
	public boolean isUnicodeSupport()
	{
		Element elem = this.dbElem.getChild( "unicode-support" );
		if ( elem == null )
		{
			return false;
		}
		String value = elem.getText();
		if ( value.equalsIgnoreCase( "yes" ) )
		{
			return true;
		}
		return false;
	}

	// In multi-table mode the __DATABASE__ placeholder is replaced by the database name.
	private String multitable( String text )
	{
		if ( this.multitable )
		{
			text = text.replaceAll( "__DATABASE__", this.dbname );
		}
		return text;
	}

	public String newreadSQLInsertFuzzyCommand()
	{
		return getDeepChild( "new-insert-fuzzy" );
	}

	public String newreadSQLSearchFuzzyByLangAndNotrigramCmd()
	{
		return getDeepChild( "new-search-fuzzy-childs-lang" );
	}

	public String newreadSQLSearchFuzzyByLangAndNotrigramCounterCmd()
	{
		return getDeepChild( "new-search-fuzzy-childs-counter-lang" );
	}

	public String newreadSQLSearchFuzzyByLangCommand()
	{
		return getDeepChild( "new-search-fuzzy-lang" );
	}

	public String newreadSQLUpdateFuzzyCommand()
	{
		return getDeepChild( "new-update-fuzzy" );
	}

	public String readAllAttributesCommand()
	{
		return getDeepChild( "select-attributes" );
	}

	public String readAllIDCommand()
	{
		return getDeepChild( "select-id" );
	}

	public String readAttributesCommand()
	{
		return getDeepChild( "attributes" );
	}

	public String readBulkInsertCommand()
	{
		return getDeepChild( "bulkinsert" );
	}

	public String readBulkInsertWordCommand()
	{
		return getDeepChild( "bulkinsertword" );
	}

	public String readChangedFuzzySearchCommand()
	{
		return getDeepChild( "new-search-fuzzy-childs-changed-lang" );
	}

	public String readCounterFuzzySearchCommand()
	{
		return getDeepChild( "search-fuzzy-counter" );
	}

	public String readdeletefuzzyref()
	{
		return getDeepChild( "deletefuzzyref" );
	}

	public String readdeletefuzzyreflan()
	{
		return getDeepChild( "deletefuzzyreflan" );
	}

	public String readDeleteMonoCommand()
	{
		return getDeepChild( "delete-mono" );
	}

	public String readDeleteMultiCommand()
	{
		return getDeepChild( "delete-multi" );
	}

	public String readDeleterefidCommand()
	{
		return getDeepChild( "delete-idref" );
	}

	public String readDeleterefidMultiCommand()
	{
		return getDeepChild( "deletemulti-idref" );
	}

	public String readDocumentCommand()
	{
		return getDeepChild( "document" );
	}

	public String readDocumentidCommand()
	{
		return getDeepChild( "documentid" );
	}

	public String readDomainCommand()
	{
		return getDeepChild( "domain" );
	}

	public String readDuplLangsCommand()
	{
		return getDeepChild( "get-multiple-languages" );
	}

	/**
	 * Chooses the search-mono-segment command whose type attribute is idref; readIdRefInCommand
	 * does the same for idrefin.
	 */
	public String readIdRefCommand()
	{
		Element cmdElem = DOMUtil.getDeepChildWithAttr( this.dbElem,
				new String[] { "search-mono-segment" }, "command", "type",
				"idref" );
		return multitable( cmdElem.getText() );
	}

	public String readIdRefInCommand()
	{
		Element cmdElem = DOMUtil.getDeepChildWithAttr( this.dbElem,
				new String[] { "search-mono-segment" }, "command", "type",
				"idrefin" );
		return multitable( cmdElem.getText() );
	}

	public String readinsertfuzzyref()
	{
		return getDeepChild( "insertfuzzyref" );
	}

	/**
	 * Defaults to 255. Text that is not an integer makes parseInt throw NumberFormatException.
	 */
	public int readMaxSizeString()
	{
		Element elem = this.dbElem.getChild( "max-size-string" );
		if ( elem == null )
		{
			return 255;
		}
		String maxsize = elem.getText();
		return Integer.parseInt( maxsize );
	}

	/**
	 * Returns all recreate-wordindex-table commands in a new Vector, each with __DATABASE__
	 * substituted; the create and drop list methods below follow the same pattern for their own
	 * sections.
	 */
	public List readRecreateWrdindexTableCommand()
	{
		List cmdList = new Vector();
		List list = DOMUtil.getDeepChildren( this.dbElem,
				new String[] { "recreate-wordindex-table" }, "command" );
		for ( Iterator it = list.iterator(); it.hasNext(); )
		{
			Element elem = ( Element ) it.next();
			String cmd = multitable( elem.getText() );
			cmdList.add( cmd );
		}
		return cmdList;
	}

	public String readSelectCreationAuthorCommand()
	{
		return getDeepChild( "CreationAuthor" );
	}

	public String readSelectCreationDateCommand()
	{
		return getDeepChild( "CreationDate" );
	}

	public String readselectfuzzyref()
	{
		return getDeepChild( "selectfuzzyref" );
	}

	public String readSelectIDCommand()
	{
		return getDeepChild( "selectid" );
	}

	public String readSelectmaxmonoid()
	{
		return getDeepChild( "selectmaxmonoid" );
	}

	public String readSelectmaxwordid()
	{
		return getDeepChild( "selectmaxwordid" );
	}

	public String readSelectModificationAuthorCommand()
	{
		return getDeepChild( "ModificationAuthor" );
	}

	public String readSelectModificationDateCommand()
	{
		return getDeepChild( "ModificationDate" );
	}

	public String readSelectTmuserCommand()
	{
		return getDeepChild( "Tmuser" );
	}

	/**
	 * Lets callers name any section directly; a null name returns null before any lookup.
	 */
	public String readSQLCommand( String childName )
	{
		return getDeepChild( childName );
	}

	public List readSQLCreateDatabaseCommand()
	{
		List cmdList = new Vector();
		List list = DOMUtil.getDeepChildren( this.dbElem,
				new String[] { "create-database" }, "command" );
		for ( Iterator it = list.iterator(); it.hasNext(); )
		{
			Element elem = ( Element ) it.next();
			String cmd = multitable( elem.getText() );
			cmdList.add( cmd );
		}
		return cmdList;
	}

	public List readSQLCreateTableCommand()
	{
		List cmdList = new Vector();
		List list = DOMUtil.getDeepChildren( this.dbElem,
				new String[] { "create-table" }, "command" );
		for ( Iterator it = list.iterator(); it.hasNext(); )
		{
			Element elem = ( Element ) it.next();
			String cmd = multitable( elem.getText() );
			cmdList.add( cmd );
		}
		return cmdList;
	}

	public String readSQLDeleteFuzzyByLangCommand()
	{
		return getDeepChild( "delete-fuzzy-lang" );
	}

	public List readSQLDropDatabaseCommand()
	{
		List cmdList = new Vector();
		List list = DOMUtil.getDeepChildren( this.dbElem,
				new String[] { "drop-database" }, "command" );
		for ( Iterator it = list.iterator(); it.hasNext(); )
		{
			Element elem = ( Element ) it.next();
			String cmd = multitable( elem.getText() );
			cmdList.add( cmd );
		}
		return cmdList;
	}

	public List readSQLDropTableCommand()
	{
		List cmdList = new Vector();
		List list = DOMUtil.getDeepChildren( this.dbElem,
				new String[] { "drop-tables" }, "command" );
		for ( Iterator it = list.iterator(); it.hasNext(); )
		{
			Element elem = ( Element ) it.next();
			String cmd = multitable( elem.getText() );
			cmdList.add( cmd );
		}
		return cmdList;
	}

	public String readSQLGetMono( boolean exportrepl )
	{
		// Replicated entries are included with type all and excluded with all_norepl.
		String type = exportrepl ? "all" : "all_norepl";
		Element cmdElem = DOMUtil.getDeepChildWithAttr( this.dbElem,
				new String[] { "get-mono" }, "command", "type", type );
		return multitable( cmdElem.getText() );
	}

	/**
	 * Empty codes are skipped, and each remaining code is single-quoted with inner quotes doubled.
	 * {"en","","de"} builds 'en','de,' and then loses the trailing comma. Every "?" in the
	 * statement receives the whole list; if all codes are empty, it receives an empty string.
	 */
	public String readSQLGetMono( String[] langs, boolean exportrepl )
	{
		String type = exportrepl ? "langs" : "langs_norepl";
		Element cmdElem = DOMUtil.getDeepChildWithAttr( this.dbElem,
				new String[] { "get-mono" }, "command", "type", type );
		String sqlCmd = multitable( cmdElem.getText() );
		String smalllanlist = "";
		for ( int i = 0; i < langs.length; ++i )
		{
			if ( !( langs[i].equals( "" ) ) )
			{
				smalllanlist = smalllanlist + "'" + langs[i].replace( "'", "''" ) + "',";
			}
		}
		if ( smalllanlist.length() > 0 )
		{
			smalllanlist = smalllanlist.substring( 0,
					smalllanlist.lastIndexOf( "," ) );
		}
		sqlCmd = sqlCmd.replaceAll( "\\?", smalllanlist );
		return sqlCmd;
	}

	public String readSQLGetWriteAccessFuzzy()
	{
		return getDeepChild( "get-writeaccess-fuzzy" );
	}

	public String readSQLInsertFuzzyCommand()
	{
		return getDeepChild( "insert-fuzzy" );
	}

	public String readSQLInsertMonoSegmentCommand()
	{
		return getDeepChild( "insert-mono-segment" );
	}

	public String readSQLInsertMultiCommand()
	{
		return getDeepChild( "insert-multi" );
	}

	public String readSQLInsertStemIndexCommand()
	{
		return getDeepChild( "insert-stemindex" );
	}

	public String readSQLInsertWordIndexCommand()
	{
		return getDeepChild( "insert-wordindex" );
	}

	public String readSQLLockFuzzyMonoMultiCommand()
	{
		return getDeepChild( "lock-fuzzy-mono-multi" );
	}

	public String readSQLLockLockerCommand()
	{
		return getDeepChild( "lock-locker" );
	}

	public String readSQLLockStateCommand()
	{
		return getDeepChild( "get-lockstate" );
	}

	public String readSQLReplaceMonoSegmentCommand()
	{
		return getDeepChild( "replace-mono-segment" );
	}

	public String readSQLReplaceMultiCommand()
	{
		return getDeepChild( "replace-multi" );
	}

	public String readSQLSearchAllLanguagesCommand()
	{
		return getDeepChild( "search-all-languages" );
	}

	public String readSQLSearchFuzzyByLangCommand()
	{
		return getDeepChild( "search-fuzzy-lang" );
	}

	/**
	 * Unlike most lookups here, a missing command of the requested type gives an empty string
	 * rather than null.
	 */
	public String readSQLSearchMonoSegmentCommand( String compare )
	{
		Element cmdElem = DOMUtil.getDeepChildWithAttr( this.dbElem,
				new String[] { "search-mono-segment" }, "command", "type",
				compare );
		if ( cmdElem == null )
		{
			return "";
		}
		return multitable( cmdElem.getText() );
	}

	/**
	 * Uses the idref_and_lang command. Only the literal "(?)" is filled: "lang IN (?)" with
	 * {"en","de"} becomes "lang IN ('en','de')", and other "?" marks remain unchanged.
	 */
	public String readSQLSearchMonoSegmentCommand( String[] langslist )
	{
		Element cmdElem = DOMUtil.getDeepChildWithAttr( this.dbElem,
				new String[] { "search-mono-segment" }, "command", "type",
				"idref_and_lang" );
		String sqlCmd = multitable( cmdElem.getText() );
		String smalllanlist = "";
		for ( int i = 0; i < langslist.length; ++i )
		{
			if ( !( langslist[i].equals( "" ) ) )
			{
				smalllanlist = smalllanlist + "'" + langslist[i].replace( "'", "''" ) + "',";
			}
		}
		if ( smalllanlist.length() > 0 )
		{
			smalllanlist = smalllanlist.substring( 0,
					smalllanlist.lastIndexOf( "," ) );
		}
		sqlCmd = sqlCmd.replaceAll( "\\(\\?\\)", "(" + smalllanlist + ")" );
		return sqlCmd;
	}

	public String readSQLUnlockTableCommand()
	{
		return getDeepChild( "unlock-table" );
	}

	public String readSQLUpdateLockerCommand()
	{
		return getDeepChild( "update-locker" );
	}

	public String readupdatefuzzydata()
	{
		return getDeepChild( "updatefuzzydata" );
	}

	public String searchfuzzydatabykdid()
	{
		return getDeepChild( "search-fuzzy-data" );
	}

	public String searchmonoidno()
	{
		return getDeepChild( "search-mono-idno-segment" );
	}

	public String searchWordIndexBilingualCommand()
	{
		return getDeepChild( "wordsearchbilingual" );
	}

	public String searchWordIndexMonolingualCommand()
	{
		return getDeepChild( "wordsearchmonolingual" );
	}

	public String searchWordIndexMultilingualCommand()
	{
		return getDeepChild( "wordsearchmultilingual" );
	}

	public String selectLanguages()
	{
		return getDeepChild( "selectlanguages" );
	}

	public String selectMulNumber()
	{
		return getDeepChild( "selectmulnumber" );
	}

	public String selectMuls()
	{
		return getDeepChild( "selectmuls" );
	}

	/**
	 * The section name is the same as the method name.
	 */
	public String WkFuzzyIndexReadCommand()
	{
		return getDeepChild( "WkFuzzyIndexReadCommand" );
	}
}
