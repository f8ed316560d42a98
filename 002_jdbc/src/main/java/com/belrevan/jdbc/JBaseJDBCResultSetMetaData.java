/*
 * Adapts a protocol-level column description to the JDBC ResultSetMetaData interface. Most
 * per-column answers read a string property such as "datatype", "precision" or "readOnly" from
 * pResultSetMetaData.get(column), then parse or compare it; the other flags and names are fixed
 * constants. A static table maps internal type codes to short names. Two static switches translate
 * between internal codes and java.sql.Types. The column count is read once, in the constructor,
 * and kept.
 */
package com.belrevan.jdbc;

import com.belrevan.jdbc.protocol.PResultSetMetaData;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Hashtable;
import java.util.Map;

/**
 * <p>
 * JBASE-JAVA-API
 * </p>
 */
public class JBaseJDBCResultSetMetaData implements ResultSetMetaData, JBaseJDBCGlobals {
    /**
     * Source of every per-column property; the accessors below go back to it on each call and do
     * not cache anything.
     */
    PResultSetMetaData pResultSetMetaData;
    /**
     * Read once at construction, so getColumnCount reports the count the protocol object had at
     * that moment.
     */
    int numberOfColumns;

    /**
     * Static and shared by all instances, but only the constructor fills it, so getTypeName
     * returns null for every code until at least one instance has been built.
     */
    private static final Map<Integer, String> TYPE_NAMES = new Hashtable<Integer, String>();

    /**
     * Each construction registers all names again; put replaces an existing mapping, so repeating
     * it leaves the table with the same contents.
     */
    JBaseJDBCResultSetMetaData(PResultSetMetaData pResultSetMetaData) {
        // register the names of the JBASE-internal type codes
        addTypeName(TYPES.DT_TYPE_Z_, "Z");
        addTypeName(TYPES.DT_TYPE_V_, "V");
        addTypeName(TYPES.DT_TYPE_BU_, "BU");
        addTypeName(TYPES.DT_TYPE_WU_, "WU");
        addTypeName(TYPES.DT_TYPE_LU_, "LU");
        addTypeName(TYPES.DT_TYPE_QU_, "QU");
        addTypeName(TYPES.DT_TYPE_B_, "B");
        addTypeName(TYPES.DT_TYPE_W_, "W");
        addTypeName(TYPES.DT_TYPE_L_, "L");
        addTypeName(TYPES.DT_TYPE_Q_, "Q");
        addTypeName(TYPES.DT_TYPE_F_, "F");
        addTypeName(TYPES.DT_TYPE_D_, "D");
        addTypeName(TYPES.DT_TYPE_FC_, "FC");
        addTypeName(TYPES.DT_TYPE_DC_, "DC");
        addTypeName(TYPES.DT_TYPE_T_, "T");
        addTypeName(TYPES.DT_TYPE_NU_, "NU");
        addTypeName(TYPES.DT_TYPE_NL_, "NL");
        addTypeName(TYPES.DT_TYPE_NLO_, "NLO");
        addTypeName(TYPES.DT_TYPE_NR_, "NR");
        addTypeName(TYPES.DT_TYPE_NRO_, "NRO");
        addTypeName(TYPES.DT_TYPE_NZ_, "NZ");
        addTypeName(TYPES.DT_TYPE_P_, "P");
        addTypeName(TYPES.DT_TYPE_ZI_, "ZI");
        addTypeName(TYPES.DT_TYPE_ZEM_, "ZEM");
        addTypeName(TYPES.DT_TYPE_DSC_, "DSC");
        addTypeName(TYPES.DT_TYPE_OU_, "OU");
        addTypeName(TYPES.DT_TYPE_O_, "O");
        addTypeName(TYPES.DT_TYPE_G_, "G");
        addTypeName(TYPES.DT_TYPE_H_, "H");
        addTypeName(TYPES.DT_TYPE_GC_, "GC");
        addTypeName(TYPES.DT_TYPE_HC_, "HC");
        addTypeName(TYPES.DT_TYPE_CIT_, "CIT");
        addTypeName(TYPES.DT_TYPE_BPV_, "BPV");
        addTypeName(TYPES.DT_TYPE_BLV_, "BLV");
        addTypeName(TYPES.DT_TYPE_VU_, "VU");
        addTypeName(TYPES.DT_TYPE_ADT_, "ADT");
        addTypeName(TYPES.DT_TYPE_VT_, "VT");
        addTypeName(TYPES.DT_TYPE_TIME_, "TIME");
        addTypeName(TYPES.DT_TYPE_RFA_, "RFA");
        addTypeName(TYPES.DT_TYPE_GROUP_, "GROUP");
        addTypeName(TYPES.DT_TYPE_RECORD_, "RECORD");
        addTypeName(TYPES.DT_TYPE_TYPICAL_, "TYPICAL");
        addTypeName(TYPES.DT_TYPE_FILLER_, "FILLER");
        addTypeName(TYPES.DT_TYPE_VARIANT_, "VARIANT");
        addTypeName(TYPES.DT_TYPE_CASE_, "CASE");
        addTypeName(TYPES.DT_TYPE_INGTIME_, "INGTIME");
        addTypeName(TYPES.DT_TYPE_ADAD_, "ADAD");
        addTypeName(TYPES.DT_TYPE_ADAT_, "ADAT");
        addTypeName(TYPES.DT_TYPE_ORATIME_, "ORATIME");
        addTypeName(TYPES.DT_TYPE_LOGICAL_, "LOGICAL");
        addTypeName(TYPES.DT_TYPE_STRDSC_, "STRDSC");
        addTypeName(TYPES.DT_TYPE_APDT_DSC_, "APDT_DSC");
        addTypeName(TYPES.DT_TYPE_INTDATE_, "INTDATE");
        addTypeName(TYPES.DT_TYPE_CADB_DATE_, "CADB_DATE");
        addTypeName(TYPES.DT_TYPE_CADB_TIME_, "CADB_TIME");
        addTypeName(TYPES.DT_TYPE_CADB_TMSTAMP_, "CADB_TMSTAMP");
        addTypeName(TYPES.DT_TYPE_LS_, "LS");
        addTypeName(TYPES.DT_TYPE_WS_, "WS");
        addTypeName(TYPES.DT_TYPE_BS_, "BS");
        addTypeName(TYPES.DT_TYPE_QS_, "QS");
        addTypeName(TYPES.DT_TYPE_SYB_TIME_, "SYB_TIME");
        addTypeName(TYPES.DT_TYPE_YDB_DATE6_, "YDB_DATE6");
        addTypeName(TYPES.DT_TYPE_YDB_DATE8_, "YDB_DATE8");
        addTypeName(TYPES.DT_TYPE_CSTRING_, "CSTRING");
        addTypeName(TYPES.DT_TYPE_INF_DATE_, "INF_DATE");
        addTypeName(TYPES.DT_TYPE_INF_DECIMAL_, "INF_DECIMAL");
        addTypeName(TYPES.DT_TYPE_INF_DATETIME_, "INF_DATETIME");
        addTypeName(TYPES.DT_TYPE_INF_INTERVAL_, "INF_INTERVAL");
        addTypeName(TYPES.DT_TYPE_INF_MONEY_, "INF_MONEY");
        addTypeName(TYPES.DT_TYPE_SYB_MONEY_, "SYB_MONEY");
        addTypeName(TYPES.DT_TYPE_SYB_SMONEY_, "SYB_SMONEY");
        addTypeName(TYPES.DT_TYPE_ING_MONEY_, "ING_MONEY");
        addTypeName(TYPES.DT_TYPE_CV_DATETIME_, "CV_DATETIME");
        addTypeName(TYPES.DT_TYPE_SYB_TIME4_, "SYB_TIME4");
        addTypeName(TYPES.DT_TYPE_SYB_NUMERIC_, "SYB_NUMERIC");
        // The IEEE codes get the same names as DT_TYPE_D_ and DT_TYPE_F_, so getColumnTypeName
        // cannot tell them apart by name.
        addTypeName(TYPES.DT_TYPE_IEEE_D_, "D");
        addTypeName(TYPES.DT_TYPE_IEEE_F_, "F");
        addTypeName(TYPES.DT_TYPE_ODBC_DATE_, "ODBC_DATE");
        addTypeName(TYPES.DT_TYPE_ODBC_TIME_, "ODBC_TIME");
        addTypeName(TYPES.DT_TYPE_ODBC_TIMESTAMP_, "ODBC_TIMESTAMP");
        addTypeName(TYPES.DT_TYPE_INT6_, "INT6");
        addTypeName(TYPES.DT_TYPE_SINT6_, "SINT6");
        addTypeName(TYPES.DT_TYPE_INT3_, "INT3");
        addTypeName(TYPES.DT_TYPE_SINT3_, "SINT3");
        addTypeName(TYPES.DT_TYPE_OLEDATE_, "OLEDATE");
        addTypeName(TYPES.DT_TYPE_BIT_, "BIT");
        addTypeName(TYPES.DT_TYPE_UNICODE_, "UNICODE");
        addTypeName(TYPES.DT_TYPE_MSSQL_NUMERIC_, "MSSQL_NUMERIC");
        addTypeName(TYPES.DT_TYPE_NUMERIC_CSTRING_, "NUMERIC_CSTRING");
        addTypeName(TYPES.DT_TYPE_BASEDDATE_, "BASEDDATE");
        addTypeName(TYPES.DT_TYPE_STR_DATE_, "STR_DATE");
        addTypeName(TYPES.DT_TYPE_STR_DATETIME_, "STR_DATETIME");
        addTypeName(TYPES.DT_TYPE_STR_TIME_, "STR_TIME");
        addTypeName(TYPES.DT_TYPE_DB400_DATE_, "DB400_DATE");
        addTypeName(TYPES.DT_TYPE_DB400_DATETIME_, "DB400_DATETIME");
        addTypeName(TYPES.DT_TYPE_DB400_TIME_, "DB400_TIME");
        addTypeName(TYPES.DT_TYPE_ISAM_DECIMAL_, "ISAM_DECIMAL");
        addTypeName(TYPES.DT_TYPE_OLE_NUMERIC_, "OLE_NUMERIC");
        addTypeName(TYPES.DT_TYPE_FIXED_CSTRING_, "FIXED_CSTRING");
        addTypeName(TYPES.DT_TYPE_OLE_DECIMAL_, "OLE_DECIMAL");
        addTypeName(TYPES.DT_TYPE_TANDEM_DATE_, "TANDEM_DATE");
        addTypeName(TYPES.DT_TYPE_TANDEM_TIME_, "TANDEM_TIME");
        addTypeName(TYPES.DT_TYPE_TANDEM_DATETIME_, "TANDEM_DATETIME");
        addTypeName(TYPES.DT_TYPE_LUS_, "LUS");
        addTypeName(TYPES.DT_TYPE_WUS_, "WUS");
        addTypeName(TYPES.DT_TYPE_BUS_, "BUS");
        addTypeName(TYPES.DT_TYPE_DATE6_, "DATE6");
        addTypeName(TYPES.DT_TYPE_DATE8_, "DATE8");
        addTypeName(TYPES.DT_TYPE_SBIT_, "SBIT");
        addTypeName(TYPES.DT_TYPE_TSE_, "TSE");
        addTypeName(TYPES.DT_TYPE_LSE_, "LSE");
        addTypeName(TYPES.DT_TYPE_PADDED_STR_DATE_, "PADDED_STR_DATE");
        addTypeName(TYPES.DT_TYPE_PADDED_STR_DATETIME_, "PADDED_STR_DATETIME");
        addTypeName(TYPES.DT_TYPE_PADDED_STR_TIME_, "PADDED_STR_TIME");
        addTypeName(TYPES.DT_TYPE_UINT6_, "UINT6");
        addTypeName(TYPES.DT_TYPE_NUMSTR_BDN_, "NUMSTR_BDN");
        addTypeName(TYPES.DT_TYPE_PH_DATE_, "PH_DATE");
        addTypeName(TYPES.DT_TYPE_J_DATE_, "J_DATE");
        addTypeName(TYPES.DT_TYPE_TEXT_, "TEXT");
        addTypeName(TYPES.DT_TYPE_IMAGE_, "IMAGE");
        addTypeName(TYPES.DT_TYPE_EXPOSED_ORATIME_, "EXPOSED_ORATIME");
        addTypeName(TYPES.DT_TYPE_MVS_DATE_, "MVS_DATE");
        addTypeName(TYPES.DT_TYPE_MVS_TIME_, "MVS_TIME");
        addTypeName(TYPES.DT_TYPE_MVS_DATETIME_, "MVS_DATETIME");
        addTypeName(TYPES.DT_TYPE_BITS_, "BITS");
        addTypeName(TYPES.DT_TYPE_BITSU_, "BITSU");
        addTypeName(TYPES.DT_TYPE_SAPIENCE_DATE_, "SAPIENCE_DATE");
        addTypeName(TYPES.DT_TYPE_SAPIENCE_MONTH_YEAR_, "SAPIENCE_MONTH_YEAR");
        addTypeName(TYPES.DT_TYPE_SAPIENCE_YEAR_, "SAPIENCE_YEAR");
        addTypeName(TYPES.DT_TYPE_SAPIENCE_HEBREW_STR_, "SAPIENCE_HEBREW_STR");
        addTypeName(TYPES.DT_TYPE_MAGIC_PC_TIME_, "MAGIC_PC_TIME");
        addTypeName(TYPES.DT_TYPE_MAGIC_PC_DATE_, "MAGIC_PC_DATE");
        addTypeName(TYPES.DT_TYPE_BTRIEVE_DATE_, "BTRIEVE_DATE");
        addTypeName(TYPES.DT_TYPE_BTRIEVE_TIME_, "BTRIEVE_TIME");
        addTypeName(TYPES.DT_TYPE_STRING_7BIT_, "STRING_7BIT");
        addTypeName(TYPES.DT_TYPE_VT4_, "VT4");
        addTypeName(TYPES.DT_TYPE_CLOB_, "CLOB");
        addTypeName(TYPES.DT_TYPE_BLOB_, "BLOB");
        addTypeName(TYPES.DT_TYPE_STRUCT_, "STRUCT");
        addTypeName(TYPES.DT_TYPE_OBJECT_, "OBJECT");
        addTypeName(TYPES.DT_TYPE_XML_, "XML");
        addTypeName(TYPES.DT_TYPE_ARRAY_, "ARRAY");
        addTypeName(TYPES.DT_TYPE_UDT_, "UDT");
        addTypeName(TYPES.DT_TYPE_VARBINARY_, "VARBINARY");
        addTypeName(TYPES.DT_TYPE_JDYNARRAY_, "JDYNARRAY");
        this.pResultSetMetaData = pResultSetMetaData;
        // A null argument fails here with NullPointerException, after the field has already been
        // assigned.
        this.numberOfColumns = pResultSetMetaData.getNumberOfColumns();
    }

    /**
     * Package-private; the column lookup is left entirely to the protocol object.
     */
    int findColumn(String column) throws SQLException {
        return pResultSetMetaData.findColumn(column);
    }

    /**
     * Get the number of columns (= fields of the resultset)
     */
    public int getColumnCount() throws SQLException {
        return numberOfColumns;
    }

    /**
     * Get the display width of the column, 0 if it is not a number
     */
    public int getColumnDisplaySize(int column) throws SQLException {
        // A missing property gives null, and new Integer(null) throws NumberFormatException, so an
        // absent width behaves like an unparseable one.
        String displayWidth = pResultSetMetaData.get(column).getProperty("displayWidth");
        try {
            // For example, "12" gives 12, while "abc" or a missing value prints a stack trace and
            // falls through to return 0.
            return new Integer(displayWidth).intValue();
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Get the JDBC type of the column
     */
    public int getColumnType(int column) throws SQLException {

        try {
            // Any failure is rethrown as a SQLException with no message and no cause. That covers
            // a missing or non-numeric datatype and an exception from get. A numeric code with no
            // JDBC counterpart does not throw; it comes back as 0.
            int jBaseTypeId = Integer.parseInt(pResultSetMetaData.get(column).getProperty("datatype"));
            return translateJbaseTypeToJDBCType(jBaseTypeId);
        }
        catch (NumberFormatException e) {
            throw new SQLException();
        }
        catch (Exception e) {
            throw new SQLException();
        }
    }

    // convert from JBase-internal datatypes to JDBC datatypes
    static int translateJbaseTypeToJDBCType(int jBaseTypeId) {
        // Only twelve internal codes have a JDBC type; every other code, including those in
        // TYPE_NAMES, yields 0, which is the value of Types.NULL. For example, DT_TYPE_LS_ gives
        // Types.DECIMAL.
        switch (jBaseTypeId) {
            case TYPES.DT_TYPE_W_:
                return Types.SMALLINT;
            case TYPES.DT_TYPE_L_:
                return Types.INTEGER;
            case TYPES.DT_TYPE_Q_:
                return Types.BIGINT;
            case TYPES.DT_TYPE_F_:
                return Types.REAL;
            case TYPES.DT_TYPE_D_:
                return Types.DOUBLE;
            case TYPES.DT_TYPE_LS_:
                return Types.DECIMAL;
            case TYPES.DT_TYPE_CSTRING_:
                return Types.VARCHAR;
            case TYPES.DT_TYPE_ODBC_DATE_:
                return Types.DATE;
            case TYPES.DT_TYPE_ODBC_TIME_:
                return Types.TIME;
            case TYPES.DT_TYPE_ODBC_TIMESTAMP_:
                return Types.TIMESTAMP;
            case TYPES.DT_TYPE_BLOB_:
                return Types.BLOB;
            case TYPES.DT_TYPE_VARBINARY_:
                return Types.VARBINARY;

            default:
                return 0;
        }
    }

    // convert from JDBC-internal datatypes to JBASE datatypes
    public static int translateJDBCTypeToJbaseType(int jdbcType) {
        // Lossy in this direction: several JDBC types share one internal code, so a round trip can
        // change the type. Types.BIT becomes DT_TYPE_W_, which translates back to SMALLINT, and
        // FLOAT comes back as DOUBLE. Types.BLOB is not handled and gives 0, although
        // DT_TYPE_BLOB_ maps forward to BLOB.
        switch (jdbcType) {
            case Types.BIT:
            case Types.SMALLINT:
                return TYPES.DT_TYPE_W_;
            case Types.TINYINT:
            case Types.INTEGER:
                return TYPES.DT_TYPE_L_;
            case Types.BIGINT:
                return TYPES.DT_TYPE_Q_;
            case Types.LONGVARBINARY:
            case Types.VARBINARY:
            case Types.BINARY:
                return TYPES.DT_TYPE_VARBINARY_;
            case Types.LONGVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR:
                return TYPES.DT_TYPE_CSTRING_;
            case Types.NUMERIC:
            case Types.DECIMAL:
                return TYPES.DT_TYPE_LS_;
            case Types.FLOAT:
            case Types.DOUBLE:
                return TYPES.DT_TYPE_D_;
            case Types.REAL:
                return TYPES.DT_TYPE_F_;
            case Types.DATE:
                return TYPES.DT_TYPE_ODBC_DATE_;
            case Types.TIME:
                return TYPES.DT_TYPE_ODBC_TIME_;
            case Types.TIMESTAMP:
                return TYPES.DT_TYPE_ODBC_TIMESTAMP_;

            default:
                return 0;
        }

    }

    private final static void addTypeName(final int typecode, final String name) {
        // Hashtable.put replaces any earlier name for the same code.
        TYPE_NAMES.put(new Integer(typecode), name);
    }

    // get Typ-String for a JBASE-Internal Typecode
    final static String getTypeName(int typecode) {
        // Returns null for a code that was never registered.
        return TYPE_NAMES.get(new Integer(typecode));
    }

    /**
     * Get precision of field
     */
    public int getPrecision(int column) throws SQLException {
        try {
            // A missing or non-numeric "precision" property, or a failing get, becomes a
            // SQLException with no message.
            return Integer.parseInt(pResultSetMetaData.get(column).getProperty("precision"));
        }
        catch (Exception e) {
            throw new SQLException();
        }
    }

    /**
     * Get scale of field
     */
    public int getScale(int column) throws SQLException {
        try {
            // Same rules as getPrecision, applied to the "scale" property.
            return Integer.parseInt(pResultSetMetaData.get(column).getProperty("scale"));
        }
        catch (Exception e) {
            throw new SQLException();
        }
    }

    /**
     * isNullable
     */
    public int isNullable(int column) throws SQLException {
        try {
            // Only the exact string "1" means nullable; any other present value means no nulls. A
            // missing property throws NullPointerException on equals, and that is caught below.
            return pResultSetMetaData.get(column).getProperty("nullable").equals("1") ? ResultSetMetaData.columnNullable
                : ResultSetMetaData.columnNoNulls;
        }
        catch (Exception e) {
            // Unlike its sibling flags, this method never throws; any failure is reported as
            // unknown nullability.
            return ResultSetMetaData.columnNullableUnknown;
        }
    }

    /**
     * is AutoIncrement?
     */
    public boolean isAutoIncrement(int column) throws SQLException {
        try {
            // Only "1" counts as true. A missing property causes NullPointerException, which is
            // rethrown as a SQLException whose message may be null.
            return pResultSetMetaData.get(column).getProperty("autoIncrement").equals("1");
        }
        catch (Exception e) {
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * is CaseSensitive?
     */
    public boolean isCaseSensitive(int column) throws SQLException {
        // This and the other constant flags below ignore the column index, so an index out of
        // range does not raise an error here.
        return true;
    }

    /**
     * is Currency?
     */
    public boolean isCurrency(int column) throws SQLException {
        return false;
    }

    /**
     * is isDefinitelyWritable?
     */
    public boolean isDefinitelyWritable(int column) throws SQLException {
        return false;
    }

    /**
     * is ReadOnly?
     */
    public boolean isReadOnly(int column) throws SQLException {
        try {
            // Only "1" means read-only. A missing property turns into a SQLException rather than a
            // default.
            return pResultSetMetaData.get(column).getProperty("readOnly").equals("1");
        }
        catch (Exception e) {
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * is Searchable?
     */
    public boolean isSearchable(int column) throws SQLException {
        return true;
    }

    /**
     * is Signed?
     */
    public boolean isSigned(int column) throws SQLException {
        return true;
    }

    /**
     * is isWritable?
     */
    public boolean isWritable(int column) throws SQLException {
        // Inherits isReadOnly's failure: a column without a "readOnly" property throws here
        // instead of reporting writable.
        return !isReadOnly(column);
    }

    // ------------------------------------------------------------
    // String-Sachen
    // ------------------------------------------------------------
    /**
     * get Catalog
     */
    public String getCatalogName(int column) throws SQLException {
        // No catalog is reported for any column.
        return "";
    }

    /**
     * get ColumnClassName
     */
    public String getColumnClassName(int column) throws SQLException {
        // Fixed for every column, whatever getColumnType reports.
        return "java.lang.Object";
    }

    /**
     * get ColumnLabel = name for JBase
     */
    public String getColumnLabel(int column) throws SQLException {
        // Labels and names are always identical here.
        return getColumnName(column);
    }

    /**
     * get ColumnName
     */
    public String getColumnName(int column) throws SQLException {
        // No try block: exceptions from get pass through unchanged, and an absent property returns
        // null.
        return pResultSetMetaData.get(column).getProperty("name");
    }

    /**
     * get getColumnTypeName
     */
    public String getColumnTypeName(int column) throws SQLException {
        // TYPE_NAMES is keyed by the internal code, the column's datatype property.
        try {
            // A missing or non-numeric datatype becomes a SQLException, while a numeric code that
            // was never registered returns null.
            return (String) TYPE_NAMES.get(new Integer(pResultSetMetaData.get(column).getProperty("datatype")));
        }
        catch (NumberFormatException e) {
            throw new SQLException();
        }
    }

    /**
     * get getSchemaName
     */
    public String getSchemaName(int column) throws SQLException {
        return "";
    }

    /**
     * get getTableName
     */
    public String getTableName(int column) throws SQLException {
        // Returns null when the column has no "tableName" property.
        return pResultSetMetaData.get(column).getProperty("tableName");
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Reports no wrapped interfaces, and unwrap below returns null instead of throwing.
        return false;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        return null;
    }
}
