/*
 * Declares what a database profile must answer: SQL statement text looked up by name, lists of
 * statements for creating, dropping and clearing databases and tables, connection settings (driver
 * class, connect string, host, port, extra properties) and capability flags. Most methods return a
 * single statement string. The create, drop, clear and word-index rebuild methods return lists of
 * statements, and the rest return numbers or flags. Two overload pairs splice a list of language
 * codes into the statement text or choose between statements with and without replicated entries.
 */
package com.fentanix.eaglememex.doc;

import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

public interface DbDocument
{
	String alterfulltextcatalog();

	String associateDbName( String dbName );

	boolean bGetCreationModificationDateType();

	boolean bGetCVSExportUCS();

	String checkIfIdNoExists();

	String delete_all_word();

	String delete_word();

	List DeleteAllEntriesCommand();

	String deletewordindex();

	String directFuzzySearch();

	String get_word();

	String getallsegments();

	String getClassForDriver();

	String getConnectString();

	/**
	 * DbDocumentImpl returns 100 when the setting is absent or is not an integer.
	 */
	int getDirectFuzzyKeyRank();

	boolean getDirectFuzzySupport();

	String getHostName();

	String getPortNumber();

	/**
	 * The hash maps a property's text to the value to pass instead; in DbDocumentImpl, text with
	 * no entry in the map is passed through unchanged.
	 */
	Properties getProperties( Hashtable hash );

	String getSpecialServerName();

	String insert_word();

	boolean isAutoCommit();

	boolean isObjectSupport();

	boolean isUnicodeSupport();

	String newreadSQLInsertFuzzyCommand();

	String newreadSQLSearchFuzzyByLangAndNotrigramCmd();

	String newreadSQLSearchFuzzyByLangAndNotrigramCounterCmd();

	String newreadSQLSearchFuzzyByLangCommand();

	String newreadSQLUpdateFuzzyCommand();

	String readAllAttributesCommand();

	String readAllIDCommand();

	String readAttributesCommand();

	String readBulkInsertCommand();

	String readBulkInsertWordCommand();

	String readChangedFuzzySearchCommand();

	String readCounterFuzzySearchCommand();

	String readdeletefuzzyref();

	String readdeletefuzzyreflan();

	String readDeleteMonoCommand();

	String readDeleteMultiCommand();

	String readDeleterefidCommand();

	String readDeleterefidMultiCommand();

	String readDocumentCommand();

	String readDocumentidCommand();

	String readDomainCommand();

	String readDuplLangsCommand();

	String readIdRefCommand();

	String readIdRefInCommand();

	String readinsertfuzzyref();

	/**
	 * DbDocumentImpl falls back to 255 when no size is configured.
	 */
	int readMaxSizeString();

	List readRecreateWrdindexTableCommand();

	String readSelectCreationAuthorCommand();

	String readSelectCreationDateCommand();

	String readselectfuzzyref();

	String readSelectIDCommand();

	String readSelectmaxmonoid();

	String readSelectmaxwordid();

	String readSelectModificationAuthorCommand();

	String readSelectModificationDateCommand();

	String readSelectTmuserCommand();

	/**
	 * Generic lookup by section name; in DbDocumentImpl the fixed-name statement methods go
	 * through the same lookup.
	 */
	String readSQLCommand( String childName );

	List readSQLCreateDatabaseCommand();

	List readSQLCreateTableCommand();

	String readSQLDeleteFuzzyByLangCommand();

	List readSQLDropDatabaseCommand();

	List readSQLDropTableCommand();

	String readSQLGetMono( boolean exportrepl );

	/**
	 * In DbDocumentImpl, each "?" in the statement is replaced by a quoted, comma-separated list
	 * of the non-empty codes.
	 */
	String readSQLGetMono( String[] langs, boolean exportrepl );

	String readSQLGetWriteAccessFuzzy();

	String readSQLInsertFuzzyCommand();

	String readSQLInsertMonoSegmentCommand();

	String readSQLInsertMultiCommand();

	String readSQLInsertStemIndexCommand();

	String readSQLInsertWordIndexCommand();

	String readSQLLockFuzzyMonoMultiCommand();

	String readSQLLockLockerCommand();

	String readSQLLockStateCommand();

	String readSQLReplaceMonoSegmentCommand();

	String readSQLReplaceMultiCommand();

	String readSQLSearchAllLanguagesCommand();

	String readSQLSearchFuzzyByLangCommand();

	String readSQLSearchMonoSegmentCommand( String compare );

	/**
	 * In DbDocumentImpl, "(?)" in the statement is replaced by the quoted code list in
	 * parentheses; the other overload selects a statement by its type attribute.
	 */
	String readSQLSearchMonoSegmentCommand( String[] langslist );

	String readSQLUnlockTableCommand();

	String readSQLUpdateLockerCommand();

	String readupdatefuzzydata();

	String searchfuzzydatabykdid();

	String searchmonoidno();

	String searchWordIndexBilingualCommand();

	String searchWordIndexMonolingualCommand();

	String searchWordIndexMultilingualCommand();

	String selectLanguages();

	String selectMulNumber();

	String selectMuls();

	String WkFuzzyIndexReadCommand();

}
