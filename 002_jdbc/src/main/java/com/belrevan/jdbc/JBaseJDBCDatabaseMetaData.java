/*
 * Answers JDBC metadata queries for this driver from three sources. Scalar properties come from a
 * key-to-bytes catalog that setDbmdCatalog fills from a KEY/VALUE result set, and it must be
 * filled before any catalog getter runs. Entries are decoded as UTF-8 and returned as text, parsed
 * as an int, or compared with 1 for booleans. Driver version, vendor and build date are read
 * lazily from the manifest of this class's jar and cached. Listings such as tables, columns,
 * indexes and procedures are anonymous ResultSetAdapter subclasses that build each row in
 * setRowValues as next() advances, over rows fetched from the connection or over query metadata.
 */
package com.belrevan.jdbc;

import com.belrevan.jdbc.JBaseJDBCGlobals.TYPES;
import com.belrevan.jdbc.io.ByteObject;
import com.belrevan.jdbc.io.IByteObject;
import com.belrevan.jdbc.protocol.ParameterList;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Logger;

/**
 * jBASE specific implementation of the java.sql.DatabaseMetaData class.
 * 
 * This implementation introduces the class variable 'dbmdCatalog'
 * which provides a fast private access to all meta data parameters
 * loaded internally from the repository.
 */
public class JBaseJDBCDatabaseMetaData implements DatabaseMetaData {
	/**
	 * Class logger
	 */
	private static final Logger logger = Logger.getLogger( JBaseJDBCDatabaseMetaData.class.getName() );
	/**
	 * Class constants
	 */
	private final String jdbcDriverName        = "jBASE JDBC Driver";
	/**
	 * Version of the JDBC specification that getJDBCMajorVersion and getJDBCMinorVersion report,
	 * fixed at 2.0. It is separate from the driver's own version, which comes from the jar
	 * manifest.
	 */
	private final int    jdbcMajorVersion	   = 2;
	private final int    jdbcMinorVersion      = 0;
	/**
	 * Returned by getURL as a fixed prefix. It is not the URL the connection was actually opened
	 * with.
	 */
	private final String jdbcDbmsUrl           = "jdbc:jbase:thin://";
	/**
	 * Class variables
	 */
	private JBaseJDBCSocketConnection 	connection;
	/**
	 * Built by setDbmdCatalog and read by getStringDBMDCatalog. Keys are the KEY column values and
	 * each value holds the raw VALUE bytes, decoded again on every read. It is null until
	 * setDbmdCatalog runs, so a catalog-backed getter called before that throws
	 * NullPointerException.
	 */
	private Hashtable<String,IByteObject>	dbmdCatalog;
	/**
	 * Implementation-Version from the manifest. Null means no manifest read has yet completed, and
	 * getDriverVersion and both version parsers use that to trigger readManifestData.
	 */
	private String                    	jdbcDriverVersion;
	/**
	 * Built-On attribute from the manifest main section, cached by readManifestData for
	 * getDriverBuildDate.
	 */
	private String                    	jdbcDriverBuiltDate;
	/**
	 * Implementation-Vendor from the manifest section named "*", cached for getDriverVendor.
	 */
	private String                        jdbcDriverVendor;
	/**
	 * Parsed parts of jdbcDriverVersion. Any value of 0 or below counts as not yet computed, so
	 * the getters re-parse on every call until a positive number is stored.
	 */
	private int                       	jdbcDriverMajorVersion;
	private int                       	jdbcDriverMinorVersion;

	/**
	 * Constructor
	 */
	public JBaseJDBCDatabaseMetaData( JBaseJDBCSocketConnection connection ) {
		// The connection serves both getConnection(), which listings use to run queries, and
		// loadOnDemandDbmdProperty, which fetches server-side metadata rows. All cached values
		// start unset.
		this.connection        = connection;
		dbmdCatalog 		   = null;
		jdbcDriverVersion      = null;
		jdbcDriverBuiltDate    = null;
		jdbcDriverVendor	   = null;
		jdbcDriverMajorVersion = -1;
		jdbcDriverMinorVersion = -1;
	}

	/**
	 * Set the database meta data catalog by a given result set.
	 * @param rs
	 */
	public void setDbmdCatalog( ResultSet rs, int size ){
		byte[] actData;
		ByteObject byteObj;
		// The table is created only on the first call, with size as its initial capacity. Later
		// calls add to the same table, so a key seen twice keeps the value read last.
		if( dbmdCatalog == null ) {
			dbmdCatalog = new Hashtable<String,IByteObject>(size);
		}
		try {
			while( rs.next() ) {
				final String key = rs.getString("KEY");
				final Blob   blob  = rs.getBlob( "VALUE");
				// Blob positions start at 1, so getBytes(1, length) copies the whole value. Each
				// entry is wrapped in its own ByteObject.
				actData = blob.getBytes(1, (int)blob.length());
				byteObj = new ByteObject(actData);
				dbmdCatalog.put(key, byteObj);
			}
		} catch (SQLException e) {
			// An SQLException ends the loop but keeps every entry stored before it. The warning
			// goes to standard output, not to the class logger.
			System.out.println("Warning: Not all meta data entries have been retrieved from the repository.");
		}
	}

	/**
	 * Returns the value of a certain dbmdCatalog entry as string.
	 * @param key
	 * @return String with value of the given key
	 */
	private String getStringDBMDCatalog( final String key ){
		// Hashtable.get returns null for a key that was never loaded. The call on obj that follows
		// then throws NullPointerException, which no catch here handles, so a missing catalog key
		// surfaces as that exception in every getter.
		final IByteObject obj = dbmdCatalog.get(key);
		byte[] bytes = null;
		try {
			final ByteBuffer byteBuffer = obj.getByteBuffer();
			// flip() sets the limit to the buffer's current position and the position to 0. The
			// byte array is therefore sized to the bytes written before this read, and get copies
			// exactly those.
			byteBuffer.flip();
			bytes = new byte[byteBuffer.limit()];
			byteBuffer.get(bytes);
		} catch (IOException e) {
			logger.warning(e.getMessage());
		}
		String value = null;
		try {
			// UTF-8 is a charset every Java platform must support, so the
			// UnsupportedEncodingException branch is not normally reached.
			value = new String( bytes, "UTF-8" );
		} catch (UnsupportedEncodingException e) {
			logger.warning(e.getMessage());
		}
		return value;
	}
	
	/**
	 * Class methods
	 */
	public int getDatabaseMajorVersion() throws SQLException {
		// Catalog entries are text, so each numeric getter parses with Integer.valueOf and
		// auto-unboxes to int. A non-numeric entry throws NumberFormatException, not SQLException,
		// and a missing key throws NullPointerException from getStringDBMDCatalog.
		return Integer.valueOf( getStringDBMDCatalog("DB_VERSION_MAJOR") );
	}

	public int getDatabaseMinorVersion() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("DB_VERSION_MINOR") );
	}

	public int getDefaultTransactionIsolation() throws SQLException {
		// Fixed answer, not read from the catalog.
		return JBaseJDBCSocketConnection.TRANSACTION_READ_UNCOMMITTED;
	}

	public int getDriverMajorVersion() {
		// The parse runs only while no positive value is cached. A manifest read is attempted only
		// if the version string is still null.
		if (jdbcDriverMajorVersion <= 0) { 
			if (jdbcDriverVersion == null) {
				try {
					// On failure -1 is returned without caching anything, so the next call tries
					// the manifest again.
					readManifestData();
				} catch (Exception e) {
					return -1;
				}
			}
			
			// The major part is everything before the last dot, with inner dots removed. For
			// example, "2.3.1" has its last dot at index 3, giving "2.3", then "23", so this
			// returns 23. A version without dots, such as "5", is used whole.
			int pos = jdbcDriverVersion.lastIndexOf(".");
			String driverMajorVersion = (pos < 0) ? jdbcDriverVersion : jdbcDriverVersion.substring(0, pos);
			driverMajorVersion = driverMajorVersion.replaceAll("\\.","");
			try {
			  // A non-numeric major part returns -1 and leaves the field unset, so the parse is
			  // retried on the next call.
			  jdbcDriverMajorVersion = Integer.valueOf(driverMajorVersion);
			} catch (NumberFormatException e) {
				return -1;
			}
		}
		// A parsed value of 0 is stored but still meets the <= 0 test, so it is recomputed each
		// call with the same result.
		return jdbcDriverMajorVersion;
	}

	public int getDriverMinorVersion() {
		// Mirrors getDriverMajorVersion, but takes the text after the last dot.
		if (jdbcDriverMinorVersion <= 0) {
			if (jdbcDriverVersion == null) {
				try {
					readManifestData();
				} catch (Exception e) {
					return -1;
				}
			}
			
			int pos = jdbcDriverVersion.lastIndexOf(".");
			// For "2.3.1" the substring from the last dot is ".1". Removing the dot leaves "1", so
			// this returns 1. With no dot the minor version is "0", which is returned as 0 and
			// recomputed on every call because 0 still counts as unset.
			String driverMinorVersion = (pos < 0) ? "0" : jdbcDriverVersion.substring(pos, jdbcDriverVersion.length());
			driverMinorVersion = driverMinorVersion.replaceAll("\\.","");
			try {
			  jdbcDriverMinorVersion = Integer.valueOf(driverMinorVersion);
			} catch (NumberFormatException e) {
				return -1;
			}
		}
		return jdbcDriverMinorVersion;
	}

	/**
	 * Reports the fixed JDBC specification level from jdbcMajorVersion, not the driver version.
	 */
	public int getJDBCMajorVersion() throws SQLException {
		return jdbcMajorVersion;
	}

	public int getJDBCMinorVersion() throws SQLException {
		return jdbcMinorVersion;
	}

	public int getMaxBinaryLiteralLength() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("MAX_BINARY_LITERAL_LENGTH") );
	}

	public int getMaxCatalogNameLength() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("MAX_CATALOG_NAME_LENGTH") );
	}

	public int getMaxCharLiteralLength() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("MAX_CHAR_LITERAL_LENGTH") );
	}

	public int getMaxColumnNameLength() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("MAX_COLUMN_NAME_LENGTH") );
	}

	public int getMaxColumnsInGroupBy() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("MAX_COLUMNS_IN_GROUPBY") );
	}

	public int getMaxColumnsInIndex() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("MAX_COLUMNS_IN_INDEX") );
	}

	public int getMaxColumnsInOrderBy() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("MAX_COLUMNS_IN_ORDERBY") );
	}

	public int getMaxColumnsInSelect() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("MAX_COLUMNS_IN_SELECT") );
	}

	public int getMaxColumnsInTable() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("MAX_COLUMNS_IN_TABLE") );
	}

	public int getMaxConnections() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("MAX_CONNECTIONS") );
	}

	public int getMaxCursorNameLength() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("MAX_CURSOR_NAME_LENGTH") );
	}

	public int getMaxIndexLength() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("MAX_INDEX_LENGTH") );
	}

	public int getMaxProcedureNameLength() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("MAX_PROCEDURE_NAME_LENGTH") );
	}

	public int getMaxRowSize() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("MAX_ROW_SIZE") );
	}

	public int getMaxSchemaNameLength() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("MAX_SCHEMA_NAME_LENGTH") );
	}

	public int getMaxStatementLength() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("MAX_STATEMENT_LENGTH") );
	}

	public int getMaxStatements() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("MAX_STATEMENTS") );
	}

	public int getMaxTableNameLength() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("MAX_TABLE_NAME_LENGTH") );
	}

	public int getMaxTablesInSelect() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("MAX_TABLES_IN_SELECT") );
	}

	public int getMaxUserNameLength() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("MAX_USER_NAME_LENGTH") );
	}

	/**
	 * Fixed value, not read from the catalog.
	 */
	public int getResultSetHoldability() throws SQLException {
		return 0;
	}

	public int getSQLStateType() throws SQLException {
		// sqlStateXOpen is the constant inherited from DatabaseMetaData.
		return sqlStateXOpen;
	}

	/**
	 * This and the next three methods give fixed answers without consulting the catalog.
	 */
	public boolean allProceduresAreCallable() throws SQLException {
		return false;
	}

	public boolean allTablesAreSelectable() throws SQLException {
		return false;
	}

	public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
		return false;
	}

	public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
		return false;
	}

	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
		// Every boolean getter parses its entry as an integer and compares it with 1. The Integer
		// is unboxed, so the test is numeric. Only 1 gives true: 0 or 2 give false, and
		// non-numeric text throws NumberFormatException.
		return Integer.valueOf( getStringDBMDCatalog("MAX_ROW_SIZE_INCLUDE_BLOB") ) == 1;
	}

	/**
	 * Fixed answer, not read from the catalog.
	 */
	public boolean isCatalogAtStart() throws SQLException {
		return false;
	}

	public boolean isReadOnly() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("IS_READ_ONLY") ) == 1;
	}

	public boolean locatorsUpdateCopy() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("LOCATORS_UPDATE_COPY") ) == 1;
	}

	public boolean nullPlusNonNullIsNull() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("NULL_PLUS_NONNULL_IS_NULL") ) == 1;
	}

	public boolean nullsAreSortedAtEnd() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("NULLS_ARE_SORTED_AT_END") ) == 1;
	}

	public boolean nullsAreSortedAtStart() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("NULLS_ARE_SORTED_AT_START") ) == 1;
	}

	public boolean nullsAreSortedHigh() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("NULLS_ARE_SORTED_HIGH") ) == 1;
	}

	public boolean nullsAreSortedLow() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("NULLS_ARE_SORTED_LOW") ) == 1;
	}

	public boolean storesLowerCaseIdentifiers() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("STORES_LOWERCASE_IDENTIFIERS") ) == 1;
	}

	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("STORES_LOWERCASE_QUOTED_IDENTIFIERS") ) == 1;
	}

	public boolean storesMixedCaseIdentifiers() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("STORES_MIXEDCASE_IDENTIFIERS") ) == 1;
	}

	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("STORES_MIXEDCASE_QUOTED_IDENTIFIERS") ) == 1;
	}

	public boolean storesUpperCaseIdentifiers() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("STORES_UPPERCASE_IDENTIFIERS") ) == 1;
	}

	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("STORES_UPPERCASE_QUOTED_IDENTIFIERS") ) == 1;
	}

	public boolean supportsANSI92EntryLevelSQL() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_ANSI92_ENTRY_LEVEL_SQL") ) == 1;
	}

	public boolean supportsANSI92FullSQL() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_ANSI92_FULL_SQL") ) == 1;
	}

	public boolean supportsANSI92IntermediateSQL() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_ANSI92_INTERMEDIATE_SQL") ) == 1;
	}

	public boolean supportsAlterTableWithAddColumn() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_ALTER_TABLE_WITH_ADD_COLUMN") ) == 1;
	}

	public boolean supportsAlterTableWithDropColumn() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_ALTER_TABLE_WITH_DROP_COLUMN") ) == 1;
	}

	public boolean supportsBatchUpdates() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_BATCH_UPDATES") ) == 1;
	}

	public boolean supportsCatalogsInDataManipulation() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_CATALOGS_IN_DATA_MANIPULATION") ) == 1;
	}

	public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_CATALOGS_IN_INDEX_DEFINITIONS") ) == 1;
	}

	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_CATALOGS_IN_PRIVILEGE_DEFINITIONS") ) == 1;
	}

	public boolean supportsCatalogsInProcedureCalls() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_CATALOGS_IN_PROCEDURE_CALLS") ) == 1;
	}

	public boolean supportsCatalogsInTableDefinitions() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_CATALOGS_IN_TABLE_DEFINITIONS") ) == 1;
	}

	public boolean supportsColumnAliasing() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_COLUMN_ALIASING") ) == 1;
	}

	public boolean supportsConvert() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_CONVERT") ) == 1;
	}

	public boolean supportsCoreSQLGrammar() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_CORE_SQL_GRAMMAR") ) == 1;
	}

	public boolean supportsCorrelatedSubqueries() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_CORRELATED_SUBQUERIES") ) == 1;
	}

	public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_DDL_AND_DML_TRANSACTIONS") ) == 1;
	}

	public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_DML_TRANSACTIONS_ONLY") ) == 1;
	}

	public boolean supportsDifferentTableCorrelationNames() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_DIFFERENT_TABLE_CORRELATION_NAMES") ) == 1;
	}

	public boolean supportsExpressionsInOrderBy() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_EXPRESSIONS_IN_ORDERBY") ) == 1;
	}

	public boolean supportsExtendedSQLGrammar() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_EXTENDED_SQL_GRAMMAR") ) == 1;
	}

	public boolean supportsFullOuterJoins() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_FULL_OUTER_JOINS") ) == 1;
	}

	public boolean supportsGetGeneratedKeys() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_GET_GENERATED_KEYS") ) == 1;
	}

	public boolean supportsGroupBy() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_GROUPBY") ) == 1;
	}

	public boolean supportsGroupByBeyondSelect() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_GROUPBY_BEYOND_SELECT") ) == 1;
	}

	public boolean supportsGroupByUnrelated() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_GROUPBY_UNRELATED") ) == 1;
	}

	public boolean supportsIntegrityEnhancementFacility() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_INTEGRITY_ENHANCEMENT_FACILITY") ) == 1;
	}

	public boolean supportsLikeEscapeClause() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_LIKE_ESCAPE_CLAUSE") ) == 1;
	}

	public boolean supportsLimitedOuterJoins() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_LIMITED_OUTER_JOINS") ) == 1;
	}

	public boolean supportsMinimumSQLGrammar() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_MINIMUM_SQL_GRAMMAR") ) == 1;
	}

	public boolean supportsMixedCaseIdentifiers() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_MIXEDCASE_IDENTIFIERS") ) == 1;
	}

	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_MIXEDCASE_QUOTED_IDENTIFIERS") ) == 1;
	}
	
	public boolean supportsMultipleOpenResults() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_MULTIPLE_OPEN_RESULTS") ) == 1;
	}

	public boolean supportsMultipleResultSets() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_MULTIPLE_RESULTSETS") ) == 1;
	}

	public boolean supportsMultipleTransactions() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_MULTIPLE_TRANSACTIONS") ) == 1;
	}

	public boolean supportsNamedParameters() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_NAMED_PARAMETERS") ) == 1;
	}

	public boolean supportsNonNullableColumns() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_NON_NULLABLE_COLUMNS") ) == 1;
	}

	public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_OPEN_CURSORS_ACROSS_COMMIT") ) == 1;
	}

	public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_OPEN_CURSORS_ACROSS_ROLLBACK") ) == 1;
	}

	public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_OPEN_STATEMENTS_ACROSS_COMMIT") ) == 1;
	}

	public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_OPEN_STATEMENTS_ACROSS_ROLLBACK") ) == 1;
	}

	public boolean supportsOrderByUnrelated() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_ORDERBY_UNRELATED") ) == 1;
	}

	public boolean supportsOuterJoins() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_OUTERJOINS") ) == 1;
	}

	public boolean supportsPositionedDelete() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_POSITIONED_DELETED") ) == 1;
	}

	public boolean supportsPositionedUpdate() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_POSITIONED_UPDATE") ) == 1;
	}

	public boolean supportsSavepoints() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_SAVEPOINTS") ) == 1;
	}

	public boolean supportsSchemasInDataManipulation() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_SCHEMAS_IN_DML") ) == 1;
	}

	public boolean supportsSchemasInIndexDefinitions() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_SCHEMAS_IN_INDEX_DEFINITIONS") ) == 1;
	}

	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_SCHEMAS_IN_PRIVILEGE_DEFINITIONS") ) == 1;
	}

	public boolean supportsSchemasInProcedureCalls() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_SCHEMAS_IN_PROCEDURE_CALLS") ) == 1;
	}

	public boolean supportsSchemasInTableDefinitions() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_SCHEMAS_IN_TABLE_DEFINITIONS") ) == 1;
	}

	public boolean supportsSelectForUpdate() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_SELECT_FOR_UPDATE") ) == 1;
	}
	
	public boolean supportsStatementPooling() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_STATEMENT_POOLING") ) == 1;
	}
	
	public boolean supportsStoredProcedures() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_STORED_PROCEDURES") ) == 1;
	}

	public boolean supportsSubqueriesInComparisons() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_SUBQUERIES_IN_COMPARISONS") ) == 1;
	}

	public boolean supportsSubqueriesInExists() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_SUBQUERIES_IN_EXISTS") ) == 1;
	}

	public boolean supportsSubqueriesInIns() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_SUBQUERIES_IN_INS") ) == 1;
	}

	public boolean supportsSubqueriesInQuantifieds() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_SUBQUERIES_IN_QUANTIFIEDS") ) == 1;
	}

	public boolean supportsTableCorrelationNames() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_TABLE_CORRELATION_NAMES") ) == 1;
	}

	public boolean supportsTransactions() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_TRANSACTIONS") ) == 1;
	}

	public boolean supportsUnion() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_UNION") ) == 1;
	}

	public boolean supportsUnionAll() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_UNION_ALL") ) == 1;
	}

	public boolean usesLocalFilePerTable() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("USES_LOCAL_FILE_PER_TABLE") ) == 1;
	}

	public boolean usesLocalFiles() throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("USES_LOCAL_FILES") ) == 1;
	}

	/**
	 * The type argument is ignored. Each of these visibility and detection getters returns the
	 * same catalog flag for every result set type.
	 */
	public boolean deletesAreDetected(int type) throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("DELETES_ARE_DETECTED") ) == 1;
	}

	public boolean insertsAreDetected(int type) throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("INSERTS_ARE_DETECTED") ) == 1;
	}

	public boolean othersDeletesAreVisible(int type) throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("OTHER_DELETES_ARE_VISIBLE") ) == 1;
	}

	public boolean othersInsertsAreVisible(int type) throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("OTHER_INSERTS_ARE_VISIBLE") ) == 1;
	}

	public boolean othersUpdatesAreVisible(int type) throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("OTHER_UPDATES_ARE_VISIBLE") ) == 1;
	}

	public boolean ownDeletesAreVisible(int type) throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("OWN_DELETES_ARE_VISIBLE") ) == 1;
	}

	public boolean ownInsertsAreVisible(int type) throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("OWN_INSERTS_ARE_VISIBLE") ) == 1;
	}

	public boolean ownUpdatesAreVisible(int type) throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("OWN_UPDATES_ARE_VISIBLE") ) == 1;
	}

	/**
	 * The holdability argument is ignored, and a single catalog flag answers for every
	 * holdability.
	 */
	public boolean supportsResultSetHoldability(int holdability) throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_RESULTSET_HOLDABILITY") ) == 1;
	}

	/**
	 * The type argument is ignored, and a single catalog flag answers for every result set type.
	 */
	public boolean supportsResultSetType(int type) throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_RESULTSET_TYPE") ) == 1;
	}

	public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
		// The entry is one string naming the supported levels, and each case tests for a
		// substring. For example, a value listing READ_COMMITTED and SERIALIZABLE gives true for
		// those two levels and false for REPEATABLE_READ. A level outside the five constants
		// returns false.
		final String isolationLevels = getStringDBMDCatalog("TRANSACTION_ISOLATION_LEVELS");
		switch (level) {
		case JBaseJDBCSocketConnection.TRANSACTION_NONE:
			return isolationLevels.contains("NONE");
		case JBaseJDBCSocketConnection.TRANSACTION_READ_COMMITTED:
			return isolationLevels.contains("READ_COMMITTED");
		case JBaseJDBCSocketConnection.TRANSACTION_READ_UNCOMMITTED:
			return isolationLevels.contains("READ_UNCOMMITTED");
		case JBaseJDBCSocketConnection.TRANSACTION_REPEATABLE_READ:
			return isolationLevels.contains("REPEATABLE_READ");
		case JBaseJDBCSocketConnection.TRANSACTION_SERIALIZABLE:
			return isolationLevels.contains("SERIALIZABLE");
		}
		return false;
	}

	public boolean updatesAreDetected(int type) throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("UPDATES_ARE_DETECTED") ) == 1;
	}

	public boolean supportsConvert(int fromType, int toType) throws SQLException {
		final String key = "SUPPORTS_CONVERT_FROM_TO";
		// Both JDBC type codes are mapped to the database's own type codes before being sent as
		// the two integer parameters.
		final int jBaseType1 = JBaseJDBCResultSetMetaData.translateJDBCTypeToJbaseType(fromType);
		final int jBaseType2 = JBaseJDBCResultSetMetaData.translateJDBCTypeToJbaseType(toType);
		final ParameterList param = new ParameterList(2);
		param.setInt(1, jBaseType1);
		param.setInt(2, jBaseType2);
		// The connection is asked to load the answer only when the parameter list reports both
		// values bound. Otherwise false is returned without contacting the server.
		if ( param.allBound() ) {
			// The returned value is discarded. The answer is then read from the catalog under the
			// same fixed key, whatever types were passed.
			connection.loadOnDemandDbmdProperty(key, param);
			return Integer.valueOf( getStringDBMDCatalog(key) ) == 1;
		} else {
			return false;
		}
	}

	/**
	 * Both arguments are ignored, and a single catalog flag answers for every type and concurrency
	 * combination.
	 */
	public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
		return Integer.valueOf( getStringDBMDCatalog("SUPPORTS_RESULTSET_CONCURRENCY") ) == 1;
	}

	/**
	 * String getters return the decoded catalog text unchanged. A missing key throws
	 * NullPointerException from getStringDBMDCatalog.
	 */
	public String getCatalogSeparator() throws SQLException {
		return getStringDBMDCatalog("CATALOG_SEPARATOR");
	}

	public String getCatalogTerm() throws SQLException {
		return getStringDBMDCatalog("CATALOG_TERM");
	}

	public String getDatabaseProductName() throws SQLException {
		return getStringDBMDCatalog("DB_PRODUCT_NAME");
	}

	public String getDatabaseProductVersion() throws SQLException {
		return getStringDBMDCatalog("DB_PRODUCT_VERSION");
	}

	public String getDriverName() throws SQLException {
		// Fixed name from the class constant, not from the manifest.
		return jdbcDriverName; // Is class driver name
	}

	public String getDriverVersion() throws SQLException {
		// Unlike the int version getters, a failed manifest read here throws SQLException instead
		// of returning a sentinel. Nothing is cached on failure, so later calls retry.
		if (jdbcDriverVersion == null){
			try {
				readManifestData();
			} catch (Exception e) {
				throw new SQLException("Unknown JDBC Driver version");
			}
		}
		return jdbcDriverVersion;
	}

	public String getExtraNameCharacters() throws SQLException {
		return getStringDBMDCatalog("EXTRA_NAME_CHARACTERS");
	}

	public String getIdentifierQuoteString() throws SQLException {
		return getStringDBMDCatalog("IDENTIFIER_QUOTE_STRING");
	}

	public String getNumericFunctions() throws SQLException {
		return getStringDBMDCatalog("NUMERIC_FUNCTIONS");
	}

	public String getProcedureTerm() throws SQLException {
		return getStringDBMDCatalog("PROCEDURE_TERM");
	}

	public String getSQLKeywords() throws SQLException {
		return getStringDBMDCatalog("SQL_KEYWORDS");
	}

	public String getSchemaTerm() throws SQLException {
		return getStringDBMDCatalog("SCHEMA_TERM");
	}

	public String getSearchStringEscape() throws SQLException {
		return getStringDBMDCatalog("SEARCH_STRING_ESCAPE");
	}

	public String getStringFunctions() throws SQLException {
		return getStringDBMDCatalog("STRING_FUNCTIONS");
	}

	public String getSystemFunctions() throws SQLException {
		return getStringDBMDCatalog("SYSTEM_FUNCTIONS");
	}

	public String getTimeDateFunctions() throws SQLException {
		return getStringDBMDCatalog("TIME_DATE_FUNCTIONS");
	}

	public String getURL() throws SQLException {
		// Fixed prefix from the class constant, not the URL of this connection.
		return jdbcDbmsUrl; // Is class URL
	}

	public String getUserName() throws SQLException {
		return getStringDBMDCatalog("USER_NAME");
	}

	public Connection getConnection() throws SQLException {
		// Returns the same socket connection object the listings use to run their metadata
		// queries.
		return connection;
	}

    public java.sql.ResultSet getAttributes(String catalog, String schemaPattern,
                                            String typeNamePattern, String attributeNamePattern) throws SQLException {
        // A plain ResultSetAdapter with no overrides. The listings below, by contrast, override
        // next() and getMetaData() to produce rows.
        return new ResultSetAdapter();
    }

    public java.sql.ResultSet getBestRowIdentifier(String catalog, String schema,
                                                   String table, int scope, boolean nullable) throws SQLException {
        // Plain ResultSetAdapter with no overridden row or metadata methods.
        return new ResultSetAdapter();
    }

	public java.sql.ResultSet getCatalogs() throws SQLException {
		// Yields a single row. The first next() raises rowIndex from below 1 to 1 and fills the
		// row; every later call sees rowIndex at 1 and returns false.
		return new ResultSetAdapter() {
			public boolean next() throws SQLException {
				if (this.rowIndex < 1) {
					this.rowIndex++;
					setRowValues();
					return true;
				}
				return false;
			}

			public ResultSetMetaData getMetaData() {
				// Column metadata is built on the first getMetaData call and kept in rsmd. The
				// anonymous subclass overrides initialize() to install its descriptor array after
				// the base initialization.
				if (this.rsmd == null) {
					this.rsmd = new ResultSetMetaDataAdapter() {
						public void initialize() {
							super.initialize();
							this.colmd = new ResultSetMetaDataAdapter.ColumnMetaData[1];
							// Each descriptor gives a table label, a column name, a type code and
							// two integers. Numeric columns elsewhere in this class pass 10 as the
							// first integer, while strings pass 0.
							this.colmd[0] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_CATALOGS", "TABLE_CAT", TYPES.DT_TYPE_CSTRING_, 0, 0);
						}
					};
				}
				return this.rsmd;
			}

			private void setRowValues()
					throws SQLException {
				this.columnValues = new Object[1];
				// The single catalog row holds an empty string as the catalog name.
				this.columnValues[0] = "";
			}
		};
	}

	public java.sql.ResultSet getSchemas() throws SQLException {
		return new ResultSetAdapter() {
			public boolean next() throws SQLException {
				// Same single-row pattern as getCatalogs.
				if (this.rowIndex < 1) {
					this.rowIndex++;
					setRowValues();
					return true;
				}
				return false;
			}

			public ResultSetMetaData getMetaData() {
				if (this.rsmd == null) {
					this.rsmd = new ResultSetMetaDataAdapter() {
						public void initialize() {
							super.initialize();
							this.colmd = new ResultSetMetaDataAdapter.ColumnMetaData[2];
							// Two string columns: the schema name, then its catalog.
							this.colmd[0] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_SCHEMAS", "TABLE_SCHEM", TYPES.DT_TYPE_CSTRING_, 0, 0);
							this.colmd[1] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_SCHEMAS", "TABLE_CATALOG", TYPES.DT_TYPE_CSTRING_, 0, 0);
						}
					};
				}
				return this.rsmd;
			}

			private void setRowValues()
					throws SQLException {
				this.columnValues = new Object[2];
				// Both the schema and the catalog of the one row are empty strings.
				this.columnValues[0] = "";
				this.columnValues[1] = "";
			}
		};
	}

	public java.sql.ResultSet getTableTypes() throws SQLException {
		return new ResultSetAdapter() {
			public boolean next() throws SQLException {
				// Single-row pattern: exactly one table type is listed.
				if (this.rowIndex < 1) {
					this.rowIndex++;
					setRowValues();
					return true;
				}
				return false;
			}

			public ResultSetMetaData getMetaData() {
				if (this.rsmd == null) {
					this.rsmd = new ResultSetMetaDataAdapter() {
						public void initialize() {
							super.initialize();
							this.colmd = new ResultSetMetaDataAdapter.ColumnMetaData[1];
							this.colmd[0] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_TABLE_TYPES", "TABLE_TYPE", TYPES.DT_TYPE_CSTRING_, 0, 0);
						}
					};
				}
				return this.rsmd;
			}

			private void setRowValues() throws SQLException {
				this.columnValues = new Object[1];
				// Only "TABLE" is listed, which is the same value getTables writes into TABLE_TYPE
				// for every row.
				this.columnValues[0] = "TABLE";
			}
		};
	}

	public java.sql.ResultSet getTypeInfo() throws SQLException {
		// Plain ResultSetAdapter with no overrides.
		return new ResultSetAdapter();
	}

    public ResultSet getClientInfoProperties() throws SQLException {
        // Returns null rather than an empty result set, so callers must check before iterating.
        return null;
    }

    public java.sql.ResultSet getColumnPrivileges(String catalog, String schema, String table,
			String columnPattern) throws SQLException {
        // The catalog and schema arguments are ignored. The table argument goes to getTables as a
        // name pattern, so a wildcard can select several tables, whose columns are then listed in
        // turn.
        ResultSet matchingTables = getTables(null, null, table, null);
        String colPattern;
        if (columnPattern == null) {
            // A null column pattern becomes the regular expression ".*", which matches every
            // column name.
            colPattern = ".*";
        } else {
            // The SQL wildcard % is translated into the regular expression .* so that
            // String.matches can be used. For example, "CUST%" becomes "CUST.*". Other characters,
            // including _ and regex metacharacters, pass through unchanged.
            colPattern = columnPattern.replaceAll("\\%",".*");
        }
        return new ResultSetAdapter() {
            private ResultSet rsTables;
            private ResultSetMetaData rsmdCurrentTable;
            private String columnNamePattern;
            private String tableName;

            // The adapter copies the captured table listing and column pattern into its own
            // fields. Table metadata starts null, so the first next() takes the branch that loads
            // a table.
            public void initialize() {
                super.initialize();
                this.rsTables = matchingTables;
                this.rsmdCurrentTable = null;
                this.columnNamePattern = colPattern;
                this.tableName = null;
            }

            public boolean next() throws SQLException {
                if ((this.rsmdCurrentTable!= null) &&
                        (this.rowIndex < this.rsmdCurrentTable.getColumnCount())) {
                    this.rowIndex += 1;
                    setRowValues();
                    // When a column name does not match, next() recurses. That may reach later
                    // tables or return false at the end. After a true return the loop checks the
                    // row the nested call left in place, which already matched, so the loop ends.
                    while (!getString("COLUMN_NAME").matches(this.columnNamePattern)) {
                        if (!next()) return false;
                    }
                    return true;
                } else {
                    // Advance to the next table and read its column meta data
                    if (!this.rsTables.next()) return false;
                    // TABLE_NAME is read from the getTables adapter, which the current adapter
                    // wraps.
                    this.tableName = this.rsTables.getString("TABLE_NAME");
                    // The query is run only to obtain its ResultSetMetaData. Its rows are never
                    // read.
                    String query = "SELECT * FROM " + this.tableName;
                    Statement stmt = null;
                    try {
                        stmt = JBaseJDBCDatabaseMetaData.this.getConnection().createStatement();
                        ResultSet rs = stmt.executeQuery(query);
                        this.rsmdCurrentTable = rs.getMetaData();
                        // Resetting rowIndex restarts column numbering at 1 for the new table. The
                        // statement is closed once the metadata reference is taken, and later rows
                        // read only from rsmdCurrentTable.
                        this.rowIndex = 0;
                        stmt.close();
                        // The recursive call now takes the first branch for column 1 of the new
                        // table. A table with no matching columns makes it move on again.
                        if (!next()) return false;
                        return true;
                    } catch (SQLException se) {
                        throw se;
                    }
                }
            }

            public ResultSetMetaData getMetaData() {
                if (this.rsmd == null) {
                    this.rsmd = new ResultSetMetaDataAdapter() {
                        public void initialize() {
                            super.initialize();
                            // Eight columns, filled in the same order by setRowValues.
                            this.colmd = new ResultSetMetaDataAdapter.ColumnMetaData[8];
                            int i = 0;
                            this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_COLUMN_PRIVILEGES", "TABLE_CAT", TYPES.DT_TYPE_CSTRING_, 0, 0); i++;
                            this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_COLUMN_PRIVILEGES", "TABLE_SCHEM", TYPES.DT_TYPE_CSTRING_, 0, 0); i++;
                            this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_COLUMN_PRIVILEGES", "TABLE_NAME", TYPES.DT_TYPE_CSTRING_, 0, 0); i++;
                            this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_COLUMN_PRIVILEGES", "COLUMN_NAME", TYPES.DT_TYPE_CSTRING_, 0, 0); i++;
                            this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_COLUMN_PRIVILEGES", "GRANTOR", TYPES.DT_TYPE_CSTRING_, 0, 0); i++;
                            this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_COLUMN_PRIVILEGES", "GRANTEE", TYPES.DT_TYPE_CSTRING_, 0, 0); i++;
                            this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_COLUMN_PRIVILEGES", "PRIVILEGE", TYPES.DT_TYPE_CSTRING_, 0, 0); i++;
                            this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_COLUMN_PRIVILEGES", "IS_GRANTABLE", TYPES.DT_TYPE_CSTRING_, 0, 0);
                        }
                    };
                }
                return this.rsmd;
            }

            private void setRowValues() throws SQLException {
                String privs = "SELECT";
                // SELECT is always granted. A column that its metadata reports as writable also
                // gets INSERT, UPDATE and DELETE. For example, a writable column gives
                // "SELECT,INSERT,UPDATE,DELETE" and a read-only one gives "SELECT".
                if (this.rsmdCurrentTable.isReadOnly(this.rowIndex) == false) {
                    privs += ",INSERT,UPDATE,DELETE";
                }
                this.columnValues = new Object[8];
                int i = 0;
                this.columnValues[i] = null; i++;    // TABLE_CAT
                this.columnValues[i] = null; i++;    // TABLE_SCHEM
                this.columnValues[i] = this.tableName; i++;
                this.columnValues[i] = this.rsmdCurrentTable.getColumnName(this.rowIndex); i++;
                this.columnValues[i] = null; i++;    // GRANTOR
                this.columnValues[i] = null; i++;    // GRANTEE
                this.columnValues[i] = privs; i++;   // PRIVILEGE
                this.columnValues[i] = "NO";         // IS_GRANTABLE
            }
        };
    }

	public java.sql.ResultSet getColumns(String catalog, String schema,
			String table, String columnPattern) throws SQLException {
		// Uses the same table-walk as getColumnPrivileges. The catalog and schema are ignored, the
		// table is a pattern for getTables, and % in the column pattern becomes .* for
		// String.matches.
		ResultSet matchingTables = getTables(null, null, table, null);
		String colPattern;
		if (columnPattern == null) {
			colPattern = ".*";
		} else {
		  colPattern = columnPattern.replaceAll("\\%",".*");
		}
		return new ResultSetAdapter() {
			private ResultSet rsTables;
			private ResultSetMetaData rsmdCurrentTable;
			private String columnNamePattern;
			private String tableName;

			public void initialize() {
				super.initialize();
				this.rsTables = matchingTables;
				this.rsmdCurrentTable = null;
				this.columnNamePattern = colPattern;
				this.tableName = null;
			}

			public boolean next() throws SQLException {
				// While columns of the current table remain, rowIndex is the 1-based column
				// number, and rows whose name fails the pattern are skipped by recursing into
				// next().
				if ((this.rsmdCurrentTable != null) &&
					(this.rowIndex < this.rsmdCurrentTable.getColumnCount())) {
					this.rowIndex += 1;
					setRowValues();
					while (!getString("COLUMN_NAME").matches(this.columnNamePattern)) {
						if (!next()) return false;
					}
					return true;
				}
				// Once the current table's columns are used up, the next table is loaded. The
				// listing ends when getTables has no more rows.
				if (!this.rsTables.next()) {
					return false;
				}
				this.tableName = this.rsTables.getString("TABLE_NAME");
				// The WHERE 1=0 condition selects no rows, but the executed query still supplies
				// the table's column metadata.
				String query = "SELECT * FROM " + this.tableName + " WHERE 1=0";
				Statement stmt = null;
				try {
					stmt = JBaseJDBCDatabaseMetaData.this.getConnection().createStatement();
					ResultSet rs = stmt.executeQuery(query);
					this.rsmdCurrentTable = rs.getMetaData();
					// Column numbering restarts at 1 for each table. The statement is closed after
					// its metadata is captured.
					this.rowIndex = 0;
					stmt.close();
					if (!next()) return false;
					return true;
				} catch (SQLException se) {
					throw se;
				}
			}

			public ResultSetMetaData getMetaData() {
				if (this.rsmd == null) {
					this.rsmd = new ResultSetMetaDataAdapter() {
						public void initialize() {
							super.initialize();
							// 22 descriptors in the column order of DatabaseMetaData.getColumns.
							// setRowValues fills values by the same position.
							this.colmd = new ResultSetMetaDataAdapter.ColumnMetaData[22];
							int i = 0;
							this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_COLUMNS", "TABLE_CAT", TYPES.DT_TYPE_CSTRING_, 0, 0); i++;
							this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_COLUMNS", "TABLE_SCHEM", TYPES.DT_TYPE_CSTRING_, 0, 0); i++;
							this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_COLUMNS", "TABLE_NAME", TYPES.DT_TYPE_CSTRING_, 0, 0); i++;
							this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_COLUMNS", "COLUMN_NAME", TYPES.DT_TYPE_CSTRING_, 0, 0); i++;
							this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_COLUMNS", "DATA_TYPE", TYPES.DT_TYPE_L_, 10, 0); i++;
							this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_COLUMNS", "TYPE_NAME", TYPES.DT_TYPE_CSTRING_, 0, 0); i++;
							this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_COLUMNS", "COLUMN_SIZE", TYPES.DT_TYPE_L_, 10, 0); i++;
							this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_COLUMNS", "BUFFER_LENGTH", TYPES.DT_TYPE_L_, 10, 0); i++;
							this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_COLUMNS", "DECIMAL_DIGITS", TYPES.DT_TYPE_L_, 10, 0); i++;
							this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_COLUMNS", "NUM_PREC_RADIX", TYPES.DT_TYPE_L_, 10, 0); i++;
							this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_COLUMNS", "NULLABLE", TYPES.DT_TYPE_L_, 10, 0); i++;
							this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_COLUMNS", "REMARKS", TYPES.DT_TYPE_CSTRING_, 0, 0); i++;
							this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_COLUMNS", "COLUMN_DEF", TYPES.DT_TYPE_CSTRING_, 0, 0); i++;
							this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_COLUMNS", "SQL_DATA_TYPE", TYPES.DT_TYPE_L_, 10, 0); i++;
							this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_COLUMNS", "SQL_DATETIME_SUB", TYPES.DT_TYPE_L_, 10, 0); i++;
							this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_COLUMNS", "CHAR_OCTET_LENGTH", TYPES.DT_TYPE_L_, 10, 0); i++;
							this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_COLUMNS", "ORDINAL_POSITION", TYPES.DT_TYPE_L_, 10, 0); i++;
							this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_COLUMNS", "IS_NULLABLE", TYPES.DT_TYPE_CSTRING_, 0, 0); i++;
							this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_COLUMNS", "SCOPE_CATLOG", TYPES.DT_TYPE_CSTRING_, 0, 0); i++;
							this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_COLUMNS", "SCOPE_SCHEMA", TYPES.DT_TYPE_CSTRING_, 0, 0); i++;
							this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_COLUMNS", "SCOPE_TABLE", TYPES.DT_TYPE_CSTRING_, 0, 0); i++;
							this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_COLUMNS", "SOURCE_DATA_TYPE", TYPES.DT_TYPE_L_, 10, 0);
						}
					};
				}
				return this.rsmd;
			}

			private void setRowValues() throws SQLException {
				String nullable;
				// IS_NULLABLE text: "NO" for columnNoNulls, "YES" for columnNullable, and an empty
				// string when nullability is unknown or not one of these constants.
				switch (this.rsmdCurrentTable.isNullable(this.rowIndex)) {
				  case ResultSetMetaData.columnNoNulls:
						nullable = "NO"; break;
				  case ResultSetMetaData.columnNullable:
						nullable = "YES"; break;
				  case ResultSetMetaData.columnNullableUnknown:
						nullable = ""; break;
					default:
						nullable = "";
				}
				int radix = 10;
				// NUM_PREC_RADIX is 2 for bit, binary and boolean column types and 10 for every
				// other type.
				switch (this.rsmdCurrentTable.getColumnType(this.rowIndex)) {
					case Types.BIT:
					case Types.LONGVARBINARY:
					case Types.VARBINARY:
					case Types.BINARY:
					case Types.BOOLEAN:
						radix = 2; break;
				}
				int nullInt;
				// columnNoNulls, columnNullable and columnNullableUnknown are 0, 1 and 2, so
				// NULLABLE repeats the metadata value. The default branch passes any other value
				// through unchanged.
				switch (this.rsmdCurrentTable.isNullable(this.rowIndex)) {
				  case ResultSetMetaData.columnNoNulls:
						nullInt = 0; break;
				  case ResultSetMetaData.columnNullable:
						nullInt = 1; break;
				  case ResultSetMetaData.columnNullableUnknown:
						nullInt = 2; break;
					default:
						nullInt = rsmdCurrentTable.isNullable(this.rowIndex);
				}
				this.columnValues = new Object[22];
				int i = 0;
				this.columnValues[i] = null; i++;
				this.columnValues[i] = null; i++;
				this.columnValues[i] = this.tableName; i++;
				this.columnValues[i] = this.rsmdCurrentTable.getColumnName(this.rowIndex); i++;
				// DATA_TYPE is the java.sql.Types code reported by the table's query metadata.
				this.columnValues[i] = new Integer(this.rsmdCurrentTable.getColumnType(this.rowIndex)); i++;
				this.columnValues[i] = this.rsmdCurrentTable.getColumnTypeName(this.rowIndex); i++;
				// COLUMN_SIZE takes the column's precision. BUFFER_LENGTH is left null, and
				// DECIMAL_DIGITS takes the scale.
				this.columnValues[i] = new Integer(this.rsmdCurrentTable.getPrecision(this.rowIndex)); i++;
				this.columnValues[i] = null; i++;
				this.columnValues[i] = new Integer(this.rsmdCurrentTable.getScale(this.rowIndex)); i++;
				this.columnValues[i] = new Integer(radix); i++;
				this.columnValues[i] = new Integer(nullInt); i++;
				// REMARKS is filled with the column label from the query metadata.
				this.columnValues[i] = this.rsmdCurrentTable.getColumnLabel(this.rowIndex); i++;
				this.columnValues[i] = null; i++; // COLUMN_DEF
				this.columnValues[i] = null; i++; // SQL_DATA_TYPE
				this.columnValues[i] = null; i++; // SQL_DATETIME_SUB
				// CHAR_OCTET_LENGTH takes the display size. ORDINAL_POSITION is rowIndex, the
				// column's position in the whole table, so a pattern that matches only the third
				// column still reports 3.
				this.columnValues[i] = new Integer(this.rsmdCurrentTable.getColumnDisplaySize(this.rowIndex)); i++;
				this.columnValues[i] = new Integer(this.rowIndex); i++;
				this.columnValues[i] = nullable; i++;
				this.columnValues[i] = null; i++; // SCOPE_CATLOG
				this.columnValues[i] = null; i++; // SCOPE_SCHEMA
				this.columnValues[i] = null; i++; // SCOPE_TABLE
				// SOURCE_DATA_TYPE is a Short 0, while the other numeric values are Integers.
				this.columnValues[i] = new Short((short)0); // SOURCE_DATA_TYPE
			}
		};
    }

    public java.sql.ResultSet getCrossReference(String primaryCatalog, String primarySchema,
			String primaryTable, String foreignCatalog, String foreignSchema,
			String foreignTable) throws SQLException {
		// Plain ResultSetAdapter with no overrides. getExportedKeys and getImportedKeys below
		// return the same.
		return new ResultSetAdapter();
    }

    public java.sql.ResultSet getExportedKeys(String catalog, String schema, String table)
			throws SQLException {
		return new ResultSetAdapter();
    }

    public java.sql.ResultSet getFunctionColumns(String catalog, String schemaPattern,
            String functionNamePattern, String columnNamePattern) throws SQLException {
        // Returns null rather than a result set. getFunctions does the same.
        return null;
    }

    public java.sql.ResultSet getFunctions(String catalog, String schemaPattern,
            String functionNamePattern) throws SQLException {
        return null;
    }

    public java.sql.ResultSet getImportedKeys(String catalog, String schema, String table)
			throws SQLException {
		return new ResultSetAdapter();
    }

    public java.sql.ResultSet getIndexInfo(String catalog, String schema, String table,
			boolean unique, boolean approximate) throws SQLException {
		// The catalog and schema are ignored, and so are the unique and approximate flags. The
		// table name must exactly equal an existing table before it is put into the query. The
		// query's metadata maps index column numbers to column names.
		final String query = "SELECT * FROM " + requireExistingTable(table);
		Statement stmt = getConnection().createStatement();
		stmt.executeQuery(query);
		// The metadata is taken from the statement's current result before the statement is
		// closed. setRowValues later looks names up in it.
		final ResultSetMetaData tableMetaData = stmt.getResultSet().getMetaData();
		stmt.close();
		final ParameterList param = new ParameterList(1);
		param.setString(1, table);
		// Index rows come from the server under the "INDICES" property, with the table name as the
		// single parameter.
		final ResultSet indexes = connection.loadOnDemandDbmdProperty("INDICES", param);
		return new ResultSetAdapter() {
			ResultSet rs;
			ResultSetMetaData rsmdTable;
			String tablename;

			public void initialize() {
				super.initialize();
				this.rs = indexes;
				this.rsmdTable = tableMetaData;
				this.tablename = table;
			}

			// Each server index row yields exactly one output row, with no filtering.
			public boolean next() throws SQLException {
				if (this.rs.next()) {
					this.rowIndex += 1;
					setRowValues();
					return true;
				}
				return false;
			}

			public ResultSetMetaData getMetaData() {
				if (this.rsmd == null) {
					this.rsmd = new ResultSetMetaDataAdapter() {
						public void initialize() {
							super.initialize();
							this.colmd = new ResultSetMetaDataAdapter.ColumnMetaData[13];
							int i = 0;
							this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_INDICES", "TABLE_CAT", TYPES.DT_TYPE_CSTRING_, 0, 0); i++;
							this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_INDICES", "TABLE_SCHEM", TYPES.DT_TYPE_CSTRING_, 0, 0); i++;
							this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_INDICES", "TABLE_NAME", TYPES.DT_TYPE_CSTRING_, 0, 0); i++;
							this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_INDICES", "NON_UNIQUE", TYPES.DT_TYPE_L_, 1, 0); i++;
							this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_INDICES", "INDEX_QUALIFIER", TYPES.DT_TYPE_CSTRING_, 0, 0); i++;
							this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_INDICES", "INDEX_NAME", TYPES.DT_TYPE_CSTRING_, 0, 0); i++;
							this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_INDICES", "TYPE", TYPES.DT_TYPE_L_, 10, 0); i++;
							this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_INDICES", "ORDINAL_POSITION", TYPES.DT_TYPE_L_, 10, 0); i++;
							this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_INDICES", "COLUMN_NAME", TYPES.DT_TYPE_CSTRING_, 0, 0); i++;
							this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_INDICES", "ASC_OR_DESC", TYPES.DT_TYPE_CSTRING_, 0, 0); i++;
							this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_INDICES", "CARDINALITY", TYPES.DT_TYPE_L_, 10, 0); i++;
							this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_INDICES", "PAGES", TYPES.DT_TYPE_L_, 10, 0); i++;
							this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_INDICES", "FILTER_CONDITION", TYPES.DT_TYPE_CSTRING_, 0, 0);
						}
					};
				}
				return this.rsmd;
			}

			private void setRowValues() throws SQLException {
				String asc_desc;
				// A sort sequence of "DL" or "DR" gives "D"; any other value gives "A".
				String allcasc = this.rs.getString("SORT_SEQUENCE");
				if ( allcasc.equals("DL") || allcasc.equals("DR") ) {
					asc_desc = "D";
				} else {
					asc_desc = "A";
				}
				// Extract the column number from the index column specification
				String colspec = this.rs.getString("COLUMN_NUMBER");
				// The column number is parsed from the text after the first space (searched from
				// index 1) up to "BY" (searched from index 2), or to the end if there is no "BY".
				// For example, "A 7 BY B" gives i1=1 and i2=4, so substring(2,4) trims to "7". If
				// no space is found, i1+1 is 0 and the scan starts at the beginning.
				int i1 = colspec.indexOf(" ", 1);
				int i2 = colspec.indexOf("BY", 2);
				String colnr;
				if (i2 >= 0) {
					colnr = colspec.substring(i1+1,i2).trim();
				} else {
					colnr = colspec.substring(i1+1).trim();
				}
				// Anything from a colon or a dot at index 1 or later is cut off. For example,
				// "7.2" becomes "7" and "12:4" becomes "12".
				i2 = colnr.indexOf(":",1);
				if ( i2 >= 0 ) {
					colnr = colnr.substring(0, i2).trim();
				}
				i2 = colnr.indexOf(".",1);
				if ( i2 >= 0 ) {
					colnr = colnr.substring(0, i2).trim();
				}
				// Integer.valueOf throws NumberFormatException if the remaining text is not an
				// integer, which ends the listing's next() with that exception.
				int colnri = Integer.valueOf(colnr);
				// NON_UNIQUE is true for any column number other than 0, and it is stored as a
				// Boolean.
				boolean nonUnique = colnri != 0;
				this.columnValues = new Object[13];
				int i = 0;
				this.columnValues[i] = null; i++; // CATALOG
				this.columnValues[i] = null; i++; // SCHEMA
				this.columnValues[i] = this.tablename; i++; // NAME
				this.columnValues[i] = new Boolean(nonUnique); i++; // NON_UNIQUE
				this.columnValues[i] = null; i++;
				this.columnValues[i] = this.rs.getString("INDEX_NAME"); i++; // INDEX_NAME
				// TYPE is the Short 3, the value of DatabaseMetaData.tableIndexOther.
				this.columnValues[i] = new Short((short)3); i++; // TYPE
				this.columnValues[i] = new Integer(this.rs.getInt("ORDINAL_POSITION")); i++; // ORDINAL_POSITION
				// Metadata columns are 1-based, so the parsed number is shifted by one. Column
				// number 7 names metadata column 8, and column number 0 names the first column.
				this.columnValues[i] = this.rsmdTable.getColumnName(colnri+1); i++;
				this.columnValues[i] = asc_desc; i++;
				// CARDINALITY and PAGES are autoboxed Integer zeros, and FILTER_CONDITION is null.
				this.columnValues[i] = 0; i++; // CARDINALITY
				this.columnValues[i] = 0; i++; // PAGES
				this.columnValues[i] = null;
			}
		};
    }

    public java.sql.ResultSet getPrimaryKeys(String catalog, String schema, final String table)
            throws SQLException {
        // The table name must match an existing table exactly. The key is always reported as the
        // table's RECID column, whose name is read from this query's metadata.
        final String query = "SELECT RECID FROM " + requireExistingTable(table) ;
        Statement stmt = getConnection().createStatement();
        stmt.executeQuery(query);
        final ResultSetMetaData recidMetaData = stmt.getResultSet().getMetaData();
        stmt.close();
        return new ResultSetAdapter(){
            ResultSetMetaData rsmdTables;
            public void initialize() {
                super.initialize();
                this.rsmdTables = recidMetaData;
                // rowIndex is reset here so that next() yields exactly one row.
                this.rowIndex = 0;
            }
            public boolean next() throws SQLException {
                if (this.rowIndex < 1) {
                    this.rowIndex ++;
                    setRowValues();
                    return true;
                }
                return false;
            }
            public ResultSetMetaData getMetaData() {
                if (this.rsmd == null) {
                    this.rsmd = new ResultSetMetaDataAdapter() {
                        public void initialize() {
                            super.initialize();
                            this.colmd = new ResultSetMetaDataAdapter.ColumnMetaData[6];
                            int i = 0;
                            this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_PRIMARY_KEYS", "TABLE_CAT", TYPES.DT_TYPE_CSTRING_, 0, 0); i++;
                            this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_PRIMARY_KEYS", "TABLE_SCHEM", TYPES.DT_TYPE_CSTRING_, 0, 0); i++;
                            this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_PRIMARY_KEYS", "TABLE_NAME", TYPES.DT_TYPE_CSTRING_, 0, 0); i++;
                            this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_PRIMARY_KEYS", "COLUMN_NAME", TYPES.DT_TYPE_CSTRING_, 0, 0); i++;
                            this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_PRIMARY_KEYS", "KEY_SEQ", TYPES.DT_TYPE_L_, 10, 0); i++;
                            this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_PRIMARY_KEYS", "PK_NAME", TYPES.DT_TYPE_CSTRING_, 0, 0);
                        }
                    };
                }
                return this.rsmd;
            }
            private void setRowValues() throws SQLException {
                this.columnValues = new Object[6];
                int i = 0;
                this.columnValues[i] = null; i++; // TABLE_CAT
                this.columnValues[i] = null; i++; // TABLE_SCHEM
                this.columnValues[i] = table; i++;
                // COLUMN_NAME is the name of the single selected column, RECID as the query's
                // metadata reports it.
                this.columnValues[i] = this.rsmdTables.getColumnName(1); i++;
                // KEY_SEQ is 1 because the key is a single column. PK_NAME is left null.
                this.columnValues[i] = new Short((short)1); i++;
                this.columnValues[i] = null;
            }

        };
	}

    public java.sql.ResultSet getProcedureColumns(String catalog, String schemaPattern,
            String procedureNamePattern, String columnNamePattern) throws SQLException {
        // Null patterns become "%" so that every procedure and every column is requested.
        if (procedureNamePattern == null) procedureNamePattern = "%";
        if (columnNamePattern    == null) columnNamePattern    = "%";
        ParameterList param = new ParameterList(2);
        param.setString(1, procedureNamePattern);
        param.setString(2, columnNamePattern);
        // Rows come from the server property "PROCEDURE_COLUMNS", filtered on the server by the
        // two patterns.
        final ResultSet procedureColumns = connection.loadOnDemandDbmdProperty("PROCEDURE_COLUMNS", param);
        return new ResultSetAdapter() {
            private ResultSet rs;
            public void initialize() {
                super.initialize();
                this.rs = procedureColumns;
            }
            public boolean next() throws SQLException {
                // Each server row produces one output row, with its procedure and column names.
                if (this.rs.next()) {
                    this.rowIndex += 1;
                    setRowValues();
                    return true;
                }
                return false;
            }
            public ResultSetMetaData getMetaData() {
                if (this.rsmd == null) {
                    this.rsmd = new ResultSetMetaDataAdapter() {
                        public void initialize() {
                            super.initialize();
                            this.colmd = new ResultSetMetaDataAdapter.ColumnMetaData[13];
                            int i = 0;
                            this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_PROCEDURE_COLUMNS", "PROCEDURE_CAT", TYPES.DT_TYPE_CSTRING_, 0, 0); i++;
                            this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_PROCEDURE_COLUMNS", "PROCEDURE_SCHEM", TYPES.DT_TYPE_CSTRING_, 0, 0); i++;
                            this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_PROCEDURE_COLUMNS", "PROCEDURE_NAME", TYPES.DT_TYPE_CSTRING_, 0, 0); i++;
                            this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_PROCEDURE_COLUMNS", "COLUMN_NAME", TYPES.DT_TYPE_CSTRING_, 0, 0); i++;
                            this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_PROCEDURE_COLUMNS", "COLUMN_TYPE", TYPES.DT_TYPE_L_, 10, 0); i++;
                            this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_PROCEDURE_COLUMNS", "DATA_TYPE", TYPES.DT_TYPE_L_, 10, 0); i++;
                            this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_PROCEDURE_COLUMNS", "TYPE_NAME", TYPES.DT_TYPE_CSTRING_, 0, 0); i++;
                            this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_PROCEDURE_COLUMNS", "PRECISION", TYPES.DT_TYPE_L_, 10, 0); i++;
                            this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_PROCEDURE_COLUMNS", "LENGTH", TYPES.DT_TYPE_L_, 10, 0); i++;
                            this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_PROCEDURE_COLUMNS", "SCALE", TYPES.DT_TYPE_L_, 10, 0); i++;
                            this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_PROCEDURE_COLUMNS", "RADIX", TYPES.DT_TYPE_L_, 10, 0); i++;
                            this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_PROCEDURE_COLUMNS", "NULLABLE", TYPES.DT_TYPE_L_, 10, 0); i++;
                            this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_PROCEDURE_COLUMNS", "REMARKS", TYPES.DT_TYPE_CSTRING_, 0, 0);
                        }
                    };
                }
                return this.rsmd;
            }
            private void setRowValues() throws SQLException {
                // Only the procedure and column names come from the server row. Every type, size
                // and nullability column is null.
                this.columnValues = new Object[13];
                this.columnValues[0] = null; // PROCEDURE_CAT
                this.columnValues[1] = null; // PROCEDURE_SCHEM
                this.columnValues[2] = this.rs.getString("PROCEDURE_NAME"); // PROCEDURE_NAME
                this.columnValues[3] = this.rs.getString("COLUMN_NAME"); // COLUMN_NAME
                this.columnValues[4] = null; // COLUMN_TYPE
                this.columnValues[5] = null; // DATA_TYPE
                this.columnValues[6] = null; // TYPE_NAME
                this.columnValues[7] = null; // PRECISION
                this.columnValues[8] = null; // LENGTH
                this.columnValues[9] = null; // SCALE
                this.columnValues[10] = null; // RADIX
                this.columnValues[11] = null; // NULLABLE
                this.columnValues[12] = null; // REMARKS
            }
        };
    }

    public java.sql.ResultSet getProcedures(String catalog, String schemaPattern,
			String procedureNamePattern) throws SQLException {
		// The catalog and schema are ignored. A null pattern becomes "%" before it is passed to
		// the server routine.
		if (procedureNamePattern == null) procedureNamePattern = "%";
		String[] spList = null;
		// Parameter 1 is both the input pattern and a CHAR output parameter. The list itself is
		// read from the first row, first column of the statement's result set as comma-separated
		// names.
		CallableStatement stmt = getConnection().prepareCall("{ call SYS_LIST_SUBROUTINES( ? ) }");
		stmt.setString(1, procedureNamePattern);
		stmt.registerOutParameter(1, Types.CHAR);
		stmt.execute();
		final ResultSet procedures = stmt.getResultSet();
		// A missing first row, or a null value in it, throws SQLException, so an empty list must
		// still arrive as a non-null row. For example, "PROC_A,PROC_B" gives two rows.
		if (procedures.next()) {
			String procs = procedures.getString(1);
			if (procs != null) {
				spList = procs.split(",");
			} else {
				throw new SQLException("Error loading list of stored procedures.");
			}
		} else {
			throw new SQLException("Error loading list of stored procedures.");
		}
		// spList is assigned more than once above, so it is not effectively final and cannot be
		// captured by the anonymous class. This final copy is captured instead, and initialize()
		// stores it in the adapter's own field.
		final String[] list = spList;
		return new ResultSetAdapter() {
			private String[] spList;

			public void initialize() {
				super.initialize();
				this.spList = list;
			}

			public boolean next() throws SQLException {
				// The index is advanced before the check, so row n reads spList[n - 1]. Iteration
				// stops at the end of the array or at the first empty name, for example the empty
				// element that a trailing comma leaves.
				this.rowIndex += 1;
				if ( (this.rowIndex <= this.spList.length) &&
				     (!this.spList[this.rowIndex - 1].equals("")) ) {
					setRowValues();
					return true;
				}
				return false;
			}

			public ResultSetMetaData getMetaData() {
				if (this.rsmd == null) {
					this.rsmd = new ResultSetMetaDataAdapter() {
						public void initialize() {
							super.initialize();
							this.colmd = new ResultSetMetaDataAdapter.ColumnMetaData[8];
							int i = 0;
							this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_PROCEDURES", "PROCEDURE_CAT", TYPES.DT_TYPE_CSTRING_, 0, 0); i++;
							this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_PROCEDURES", "PROCEDURE_SCHEM", TYPES.DT_TYPE_CSTRING_, 0, 0); i++;
							this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_PROCEDURES", "PROCEDURE_NAME", TYPES.DT_TYPE_CSTRING_, 0, 0); i++;
							// The three reserved columns use a literal type code instead of a
							// TYPES constant and are always null.
							this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_PROCEDURES", "RESERVED1", 108, 0, 0); i++;
							this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_PROCEDURES", "RESERVED2", 108, 0, 0); i++;
							this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_PROCEDURES", "RESERVED3", 108, 0, 0); i++;
							this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_PROCEDURES", "REMARKS", TYPES.DT_TYPE_CSTRING_, 0, 0); i++;
							this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_PROCEDURES", "PROCEDURE_TYPE", TYPES.DT_TYPE_L_, 10, 0);
						}
					};
				}
				return this.rsmd;
			}

			private void setRowValues() throws SQLException {
				this.columnValues = new Object[8];
				int i = 0;
				this.columnValues[i] = null; i++;  // PROCEDURE_CAT
				this.columnValues[i] = null; i++;  // PROCEDURE_SCHEM
				// spList here is the adapter's field; row n, as next() counts it, is element n - 1.
				this.columnValues[i] = spList[ this.rowIndex - 1 ]; i++;
				this.columnValues[i] = null; i++;  // RESERVED1
				this.columnValues[i] = null; i++;  // RESERVED2
				this.columnValues[i] = null; i++;  // RESERVED3
				this.columnValues[i] = null; i++;  // REMARKS
				// PROCEDURE_TYPE is 0, the value of DatabaseMetaData.procedureResultUnknown.
				this.columnValues[i] = new Integer(0);
			}
		};
	}

    public java.sql.ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern)
            throws SQLException {
        // Plain ResultSetAdapter with no overrides. getSuperTypes does the same.
        return new ResultSetAdapter();
    }

    public java.sql.ResultSet getSuperTypes(String catalog, String schemaPattern, String tableNamePattern)
            throws SQLException {
        return new ResultSetAdapter();
    }

    public java.sql.ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern)
            throws SQLException {
        // The catalog and schema are ignored. A null pattern becomes "%", and table rows come from
        // the same "TABLES" property that getTables uses.
        if (tableNamePattern == null) tableNamePattern = "%";
        final ParameterList param = new ParameterList(1);
        param.setString(1, tableNamePattern);
        final ResultSet tables   = connection.loadOnDemandDbmdProperty("TABLES",param);
        return new ResultSetAdapter() {
            private ResultSet rs;
            private String tableName;
            public void initialize() {
                super.initialize();
                this.rs = tables;
                this.tableName = null;
            }
            public boolean next() throws SQLException {
                if (this.rs.next()) {
                    this.rowIndex += 1;
                    // The server row's TABLENAME column is copied before setRowValues runs, so the
                    // row values can use it.
                    this.tableName = this.rs.getString("TABLENAME");
                    setRowValues();
                    return true;
                }
                return false;
            }
            public ResultSetMetaData getMetaData() {
                if (this.rsmd == null) {
                    this.rsmd = new ResultSetMetaDataAdapter() {
                        public void initialize() {
                            super.initialize();
                            this.colmd = new ResultSetMetaDataAdapter.ColumnMetaData[7];
                            int i =0;
                            this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_TABLE_PRIVILEGES", "TABLE_CAT", TYPES.DT_TYPE_CSTRING_, 0, 0); i++;
                            this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_TABLE_PRIVILEGES", "TABLE_SCHEM", TYPES.DT_TYPE_CSTRING_, 0, 0); i++;
                            this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_TABLE_PRIVILEGES", "TABLE_NAME", TYPES.DT_TYPE_CSTRING_, 0, 0); i++;
                            this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_TABLE_PRIVILEGES", "GRANTOR", TYPES.DT_TYPE_CSTRING_, 0, 0); i++;
                            this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_TABLE_PRIVILEGES", "GRANTEE", TYPES.DT_TYPE_CSTRING_, 0, 0); i++;
                            this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_TABLE_PRIVILEGES", "PRIVILEGE", TYPES.DT_TYPE_CSTRING_, 0, 0); i++;
                            this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_TABLE_PRIVILEGES", "IS_GRANTABLE", TYPES.DT_TYPE_CSTRING_, 0, 0);
                        }
                    };
                }
                return this.rsmd;
            }
            private void setRowValues() throws SQLException {
                // Every listed table reports the same full privilege set. getColumnPrivileges, by
                // contrast, drops everything but SELECT for read-only columns.
                String privs = "SELECT,INSERT,UPDATE,DELETE";
                this.columnValues = new Object[7];
                int i = 0;
                this.columnValues[i] = null; i++;    // TABLE_CAT
                this.columnValues[i] = null; i++;    // TABLE_SCHEM
                this.columnValues[i] = this.tableName; i++;
                this.columnValues[i] = null; i++;    // GRANTOR
                this.columnValues[i] = null; i++;    // GRANTEE
                this.columnValues[i] = privs; i++;   // PRIVILEGE
                this.columnValues[i] = "NO";         // IS_GRANTABLE
            }
        };
    }

    public java.sql.ResultSet getTables(String catalog, String schemaPattern,
			String tableNamePattern, String[] types) throws SQLException {
		// The catalog and schema are ignored. A null pattern becomes "%", which lists all tables
		// known to the server.
		if (tableNamePattern == null) tableNamePattern = "%";
		final ParameterList param = new ParameterList(1);
		param.setString(1, tableNamePattern);
		final ResultSet tables = connection.loadOnDemandDbmdProperty("TABLES", param );
		final List<String> typesList;
		// A null types array disables filtering. Otherwise the array is wrapped in a list for
		// contains() lookups.
		if (types != null) {
			typesList = Arrays.asList(types);
		} else {
			typesList = null;
		}
		return new ResultSetAdapter() {
			private ResultSet rs;

			public void initialize() {
				super.initialize();
				this.rs = tables;
			}

			public boolean next() throws SQLException {
				// Each server row is filled first and then checked against the types list, and
				// rows of other types are skipped. TABLE_TYPE is always "TABLE", so a types array
				// without that exact, case-sensitive string yields no rows. rowIndex also counts
				// the skipped rows.
				while (this.rs.next()) {
					this.rowIndex += 1;
					setRowValues();
					String tableType = getString("TABLE_TYPE");
					if (typesList == null || typesList.contains(tableType)) {
						return true;
					} else {
						continue;
					}
				}
				return false;
			}

			public ResultSetMetaData getMetaData() {
				if (this.rsmd == null) {
					this.rsmd = new ResultSetMetaDataAdapter() {
						public void initialize() {
							super.initialize();
							this.colmd = new ResultSetMetaDataAdapter.ColumnMetaData[10];
							int i = 0;
							this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_TABLES", "TABLE_CAT", TYPES.DT_TYPE_CSTRING_, 0, 0); i++;
							this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_TABLES", "TABLE_SCHEM", TYPES.DT_TYPE_CSTRING_, 0, 0); i++;
							this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_TABLES", "TABLE_NAME", TYPES.DT_TYPE_CSTRING_, 0, 0); i++;
							this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_TABLES", "TABLE_TYPE", TYPES.DT_TYPE_CSTRING_, 0, 0); i++;
							this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_TABLES", "REMARKS", TYPES.DT_TYPE_CSTRING_, 0, 0); i++;
							this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_TABLES", "TYPE_CAT", TYPES.DT_TYPE_CSTRING_, 0, 0); i++;
							this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_TABLES", "TYPE_SCHEM", TYPES.DT_TYPE_CSTRING_, 0, 0); i++;
							this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_TABLES", "TYPE_NAME", TYPES.DT_TYPE_CSTRING_, 0, 0); i++;
							this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_TABLES", "SELF_REFERENCING_COL_NAME", TYPES.DT_TYPE_CSTRING_, 0, 0); i++;
							this.colmd[i] = new ResultSetMetaDataAdapter.ColumnMetaData("ALL_TABLES", "REF_GENERATION", TYPES.DT_TYPE_CSTRING_, 0, 0);
						}
					};
				}
				return this.rsmd;
			}

			private void setRowValues() throws SQLException {
				this.columnValues = new Object[10];
				int i = 0;
				this.columnValues[i] = null; i++;  // TABLE_CAT
				this.columnValues[i] = null; i++;  // TABLE_SCHEM
				// The server's TABLENAME column becomes TABLE_NAME. REMARKS is an empty string
				// rather than null.
				this.columnValues[i] = this.rs.getString("TABLENAME"); i++;
				this.columnValues[i] = "TABLE"; i++;
				this.columnValues[i] = ""; i++;  // REMARKS
				this.columnValues[i] = null; i++;  // TYPE_CAT
				this.columnValues[i] = null; i++;  // TYPE_SCHEM
				this.columnValues[i] = null; i++;  // TYPE_NAME
				this.columnValues[i] = null; i++;  // SELF_REFERENCING_COL_NAME
				this.columnValues[i] = null;
			}
		};
	}

    /**
     * Returns the given table name if it exactly matches a table known to the database.
     */
    private String requireExistingTable(final String table) throws SQLException {
        // A null name is rejected before getTables could turn it into the match-all pattern.
        if (table == null) {
            throw new SQLException("Table name must not be null");
        }
        // getTables treats the name as a pattern, so it may return several tables. Only an exact,
        // case-sensitive equal counts. For example, "CUST%" passes only if a table named literally
        // "CUST%" exists. getIndexInfo and getPrimaryKeys put the returned name into their
        // queries.
        final ResultSet rs = getTables(null, null, table, null);
        while (rs.next()) {
            if (table.equals(rs.getString("TABLE_NAME"))) {
                return table;
            }
        }
        throw new SQLException("Unknown table: " + table);
    }

    public java.sql.ResultSet getUDTs(String catalog, String schemaPattern,
            String typeNamePattern, int[] types) throws SQLException {
        // Plain ResultSetAdapter with no overrides. getVersionColumns does the same.
        return new ResultSetAdapter();
    }

    public java.sql.ResultSet getVersionColumns(String catalog, String schema, String table)
            throws SQLException {
        return new ResultSetAdapter();
    }

	private void readManifestData() throws IOException, URISyntaxException {
		// The manifest is read from the jar file that holds this class, found through its code
		// source location. Any failure, checked or unchecked, propagates to the callers, and each
		// of them catches Exception and falls back.
		final URL location = this.getClass().getProtectionDomain().getCodeSource().getLocation();
		final String fname = new File(location.toURI()).getPath();
		JarFile aFile = new JarFile(fname);
		Manifest jMf = aFile.getManifest();
		// Built-On comes from the main attributes. Version and vendor come from the per-entry
		// section named "*", not the main section.
		jdbcDriverBuiltDate = jMf.getMainAttributes().getValue("Built-On");
        final Map<String, Attributes> streamlist = jMf.getEntries();
        final Attributes a = streamlist.get("*");
		// All three fields are set in one pass, so the first successful read serves the version,
		// vendor and build-date getters.
		jdbcDriverVersion = a.getValue("Implementation-Version");
		jdbcDriverVendor = a.getValue( "Implementation-Vendor" );
		aFile.close();
	}

	public String getDriverBuildDate() {
		// The build date returns "UNKNOWN" when the manifest cannot be read. Nothing is cached, so
		// the next call retries.
		if ( jdbcDriverBuiltDate == null ) {
			try {
				readManifestData();
			} catch (Exception e) {
				return "UNKNOWN";
			}
		}
		return jdbcDriverBuiltDate;
	}

	public String getDriverVendor() {
		// Same lazy read and "UNKNOWN" fallback as getDriverBuildDate.
		if ( jdbcDriverVendor == null ) {
			try {
				readManifestData();
			} catch (Exception e) {
				return "UNKNOWN";
			}
		}
		return jdbcDriverVendor;
	}

	/**
	 * Only the exact, case-sensitive names "INTEGER" and "FLOAT" are mapped. Every other name
	 * gives Types.NULL, and a null argument throws NullPointerException from equals.
	 */
	public int getJavaSqlType(String jbaseType) {
		int javaType = Types.NULL;
		if (jbaseType.equals("INTEGER")) {
			javaType = Types.INTEGER;
		} else if (jbaseType.equals("FLOAT")) {
			javaType = Types.FLOAT;
		}
		return javaType;
	}

	/**
	 * Driver unsupported methods
	 */
	public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
		// These remaining methods give fixed answers. Feature checks return false, and the
		// object-returning ones return null or a plain adapter.
		return false;
	}
	
    public java.sql.ResultSet getSchemas(String  catalog,
                                         String  schemaPattern) throws SQLException {
        // The two-argument form returns null, while the no-argument getSchemas returns a one-row
        // result.
        return null;
    }
	
	public RowIdLifetime getRowIdLifetime() throws SQLException {
		return null;
	}

	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
		return false;
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// isWrapperFor is always false and unwrap returns null for every interface, so nothing can
		// be unwrapped through this object.
		return false;
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		return null;
	}

	public java.sql.ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern,
			String columnNamePattern) throws SQLException {
		// Plain ResultSetAdapter with no overrides.
		return new ResultSetAdapter();
	}

	public boolean generatedKeyAlwaysReturned() throws SQLException {
		return false;
	}
}
