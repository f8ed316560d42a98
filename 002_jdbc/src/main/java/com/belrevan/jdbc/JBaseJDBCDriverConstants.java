/*
 * Collects the driver's fixed values in one interface: version and identity strings, a URL prefix
 * and property key names, the one result-set type, concurrency, holdability and isolation level it
 * declares, two size limits, a keyword list and the SQL text of the metadata queries. Every field
 * is implicitly public static final, so code can read them by name or by implementing the
 * interface. The queries are plain SQL with no parameters, reading the MD, SYS_TYPE_INFO and
 * SYS_TABLE_RELATIONS tables.
 */
package com.belrevan.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;

public interface JBaseJDBCDriverConstants 
{
	public static final int DRV_MAJOR_VERSION = 1;
	public static final int DRV_MINOR_VERSION = 0;
	public static final boolean DRV_JDBC_COMPLIANT = false;
	public static final String DRIVER_NAME = "JBase JDBC driver";
	public static final String DRIVER_VERSION = "1.0";
	public static final String JBASE_DB_VERSION = "4.1";
	public static final String JBASE_JDBC_THIN_PREFIX = "jdbc:jbase:thin:";
	/**
	 * These url.connect.* values are dot-separated property key names, not parts of the URL text.
	 */
	public static final String URL_CONNECT_TYPE = "url.connect.type";
	public static final String URL_CONNECT_JBASE = "url.connect.jbase";
	public static final String URL_CONNECT_CLIENT_TYPE = "url.connect.client.type";
	public static final String URL_CONNECT_MACHINE = "url.connect.machine";
	public static final String URL_CONNECT_PORT = "url.connect.port";
	public static final String URL_CONNECT_ACCOUNT = "url.connect.account";
	/**
	 * Each of these four is a single fixed choice from the standard ResultSet and Connection
	 * constants: forward-only, read-only cursors kept open across commit, and TRANSACTION_NONE,
	 * meaning no transaction support.
	 */
	public static final int RESULT_SET_HOLDABILITY = ResultSet.HOLD_CURSORS_OVER_COMMIT;
	public static final int RESULT_SET_CONCURRENCY = ResultSet.CONCUR_READ_ONLY;
	public static final int RESULT_SET_TYPE = ResultSet.TYPE_FORWARD_ONLY;
	public static final int TRANSACTION_ISOLATION = Connection.TRANSACTION_NONE;
	public static final int MAX_COLUMNS_IN_GROUPBY = 15; // ??? Max of field select?
	public static final int MAX_TABLES_IN_SELECT = 100; // ??? Max of from select
	/**
	 * Selects the X/Open SQLSTATE convention defined on DatabaseMetaData.
	 */
	public static final int SQL_STATE_TYPE = DatabaseMetaData.sqlStateXOpen;
	
	/**
	 * Entries are separated by a comma and a space, except that MIN,MINUS has only the comma;
	 * splitting on the comma and trimming handles both.
	 */
	public static final String DB_KEY_WORDS = "ALTER, ALL, AND, ANY, ASCII, AS, ASC, BETWEEN, BY, CEIL, CHR, COLUMN, " +
												"CONCAT, CONVERT, COUNT, CREATE, CREATE-FILE, DATE, DECODE, DELETE, DESC, DISTINCT, DROP, DUMP, " +
												"ESCAPE, EXISTS, FILE, FLOOR, FOR, FROM, GREATEST, GROUP, HAVING, INDEX, INSERT, INSTR, " +
												"INTERSECT, IN, INTO, IS, LEAST, LENGTH, LIKE, LOCK, LOOP, LOWER, LPAD, LTRIM, MAX, " +
												"MIN," + "MINUS, MODE, NOWAIT, NOT, NULL, NVL, NUMBER, OF, ORDER, POWER, REPLACE, ROUND, " +
												"RPAD, RTRIM, SELECT, SET, SIGN, SOUNDEX, SQLSELECT, SQRT, STDDEV, SUBSTR, SUM, SYSDATE, " +
												"TRANSLATE, TRUNC, UNION, UPDATE, UPPER, USER, VAR, VARIANCE, VSIZE, WHERE, WHILE"; 
												
	/**
	 * Only the catalog query removes duplicates and sorts; the schema and table-type queries below
	 * do neither.
	 */
	public static final String QUERY_SYSTEM_GET_CATALOGS = "SELECT DISTINCT CATALOGS FROM MD WHERE CATALOGS IS NOT NULL ORDER BY CATALOGS";
	public static final String QUERY_SYSTEM_GET_SCHEMAS = "SELECT SCHEMAS FROM MD WHERE SCHEMAS IS NOT NULL";
	public static final String QUERY_SYSTEM_GET_TABLE_TYPES = "SELECT TABLETYPES FROM MD WHERE TABLETYPES IS NOT NULL";
	
	/**
	 * DECODE turns each type name into its java.sql.Types number, for example VARCHAR to 12 and
	 * BLOB to 2004, and any name not listed to 0; the result keeps the column name DATA_TYPE
	 * through its alias.
	 */
	public static final String QUERY_SYSTEM_GET_TYPE_INFO = "SELECT TYPE_NAME, DECODE(DATA_TYPE,'BIT',-7,'TINYINT',"
			+ "-6,'BIGINT',-5,'LONGVARBINARY',-4,'VARBINARY',-3,'LONGVARCHAR',-1,'CHAR',1,'NUMERIC',2,"
			+ "'INTEGER',4,'FLOAT',6,'VARCHAR',12,'DOUBLE',8,'BLOB',2004,0) DATA_TYPE,PRECISION,"
			+ "LITERAL_PREFIX,LITERAL_SUFFIX,CREATE_PARAMS,NULLABLE,CASE_SENSITIVE,SEARCHABLE,"
			+ "UNSIGNED_ATTRIBUTE,FIXED_PREC_SCALE,AUTO_INCREMENT,LOCAL_TYPE_NAME,MINIMUM_SCALE,"
			+ "MAXIMUM_SCALE,SQL_DATA_TYPE,SQL_DATETIME_SUB,NUM_PREC_RADIX FROM SYS_TYPE_INFO";

	/**
	 * Both select every MD column and end in a space, so text appended after them stays a separate
	 * token.
	 */
	public static final String QUERY_SYSTEM_GET_TABLES = "SELECT * FROM MD " + "WHERE TABLENAME IS NOT NULL ";

	public static final String QUERY_SYSTEM_GET_COLUMNS = "SELECT * FROM MD " + "WHERE COLUMNNAME IS NOT NULL ";

	/**
	 * The exported, imported and cross-reference queries share one column list and differ only in
	 * which columns must be non-null: here the primary table and column and the foreign table;
	 * imported keys need the foreign table and column; cross references need both table names.
	 */
	public static final String QUERY_SYSTEM_GET_EXPORTED_KEYS = "SELECT DISTINCT " 
			+ "PKTABLE_CAT,PKTABLE_SCHEM,PKTABLE_NAME,PKCOLUMN_NAME," 
			+ "FKTABLE_CAT,FKTABLE_SCHEM,FKTABLE_NAME,FKCOLUMN_NAME," 
			+ "KEY_SEQ,UPDATE_RULE,DELETE_RULE,FK_NAME,PK_NAME,DEFERRABILITY " 
			+ "FROM SYS_TABLE_RELATIONS " 
			+ "WHERE PKTABLE_NAME IS NOT NULL " 
			+ "AND PKCOLUMN_NAME IS NOT NULL " 
			+ "AND FKTABLE_NAME IS NOT NULL ";

	public static final String QUERY_SYSTEM_GET_IMPORTED_KEYS = "SELECT DISTINCT " 
			+ "PKTABLE_CAT,PKTABLE_SCHEM,PKTABLE_NAME,PKCOLUMN_NAME," 
			+ "FKTABLE_CAT,FKTABLE_SCHEM,FKTABLE_NAME,FKCOLUMN_NAME," 
			+ "KEY_SEQ,UPDATE_RULE,DELETE_RULE,FK_NAME,PK_NAME,DEFERRABILITY " 
			+ "FROM SYS_TABLE_RELATIONS " 
			+ "WHERE FKTABLE_NAME IS NOT NULL " 
			+ "AND FKCOLUMN_NAME IS NOT NULL ";

	/**
	 * Aliases the primary-key columns to TABLE_CAT, TABLE_SCHEM, TABLE_NAME and COLUMN_NAME, so
	 * results carry those names instead of the PK-prefixed ones.
	 */
	public static final String QUERY_SYSTEM_GET_PRIMARY_KEYS = "SELECT DISTINCT " 
			+ "PKTABLE_CAT TABLE_CAT,PKTABLE_SCHEM TABLE_SCHEM," 
			+ "PKTABLE_NAME TABLE_NAME,PKCOLUMN_NAME COLUMN_NAME," 
			+ "KEY_SEQ,PK_NAME " + "FROM SYS_TABLE_RELATIONS " 
			+ "WHERE PKTABLE_NAME IS NOT NULL " 
			+ "AND PKCOLUMN_NAME IS NOT NULL ";

	public static final String QUERY_SYSTEM_GET_CROSS_REFS = "SELECT DISTINCT " 
			+ "PKTABLE_CAT,PKTABLE_SCHEM,PKTABLE_NAME,PKCOLUMN_NAME," 
			+ "FKTABLE_CAT,FKTABLE_SCHEM,FKTABLE_NAME,FKCOLUMN_NAME," 
			+ "KEY_SEQ,UPDATE_RULE,DELETE_RULE,FK_NAME,PK_NAME,DEFERRABILITY "
			+ "FROM SYS_TABLE_RELATIONS " + "WHERE FKTABLE_NAME IS NOT NULL "
			+ "AND PKTABLE_NAME IS NOT NULL ";

	public static final String QUERY_SYSTEM_GET_PROCEDURES = "SELECT * FROM MD WHERE PROCEDURES IS NOT NULL";
	public static final String QUERY_SYSTEM_GET_SUPERTABLES = "";
	public static final String QUERY_SYSTEM_GET_SUPERTYPES = "";
	public static final String QUERY_SYSTEM_GET_TABLEPRIVS = "";
	public static final String QUERY_SYSTEM_GET_VERSIONCOLS = "";
	public static final String QUERY_SYSTEM_GET_BESTROWIDENTIFIER = "";
	public static final String QUERY_SYSTEM_GET_INDEXINFO = "";
	public static final String QUERY_SYSTEM_GET_UDTS = "";
	public static final String QUERY_SYSTEM_GET_ATTRIBUTES = "";
	public static final String QUERY_SYSTEM_GET_COLUMNPRIVS = "";
	public static final String QUERY_SYSTEM_GET_PROCEDURECOLUMNS = "";
	
	/**
	 * A single fixed width, not derived from any column's type.
	 */
	public static final int DEFAULT_DISPLAY_SIZE = 25;
}
