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
    PResultSetMetaData pResultSetMetaData;
    int numberOfColumns;

    /**
     * Static and shared by every instance, yet filled from the constructor, so each new metadata
     * object re-puts the same entries; Hashtable keeps those concurrent puts synchronized.
     */
    private static final Map<Integer, String> TYPE_NAMES = new Hashtable<Integer, String>();

    JBaseJDBCResultSetMetaData(PResultSetMetaData pResultSetMetaData) {
        // register the names of the JBASE-internal type codes
        addTypeName(0, "Z");
        addTypeName(1, "V");
        addTypeName(2, "BU");
        addTypeName(3, "WU");
        addTypeName(4, "LU");
        addTypeName(5, "QU");
        addTypeName(6, "B");
        addTypeName(7, "W");
        addTypeName(8, "L");
        addTypeName(9, "Q");
        addTypeName(10, "F");
        addTypeName(11, "D");
        addTypeName(12, "FC");
        addTypeName(13, "DC");
        addTypeName(14, "T");
        addTypeName(15, "NU");
        addTypeName(16, "NL");
        addTypeName(17, "NLO");
        addTypeName(18, "NR");
        addTypeName(19, "NRO");
        addTypeName(20, "NZ");
        addTypeName(21, "P");
        addTypeName(22, "ZI");
        addTypeName(23, "ZEM");
        addTypeName(24, "DSC");
        addTypeName(25, "OU");
        addTypeName(26, "O");
        addTypeName(27, "G");
        addTypeName(28, "H");
        addTypeName(29, "GC");
        addTypeName(30, "HC");
        addTypeName(31, "CIT");
        addTypeName(32, "BPV");
        addTypeName(33, "BLV");
        addTypeName(34, "VU");
        addTypeName(35, "ADT");
        // Codes 36, 38 to 45, 65 to 100, 117 and 149 get no entry, so getTypeName returns null for
        // them.
        addTypeName(37, "VT");
        addTypeName(46, "TIME");
        addTypeName(47, "RFA");
        addTypeName(48, "GROUP");
        addTypeName(49, "RECORD");
        addTypeName(50, "TYPICAL");
        addTypeName(51, "FILLER");
        addTypeName(52, "VARIANT");
        addTypeName(53, "CASE");
        addTypeName(54, "INGTIME");
        addTypeName(55, "ADAD");
        addTypeName(56, "ADAT");
        addTypeName(57, "ORATIME");
        addTypeName(58, "LOGICAL");
        addTypeName(59, "STRDSC");
        addTypeName(60, "APDT_DSC");
        addTypeName(61, "INTDATE");
        addTypeName(62, "CADB_DATE");
        addTypeName(63, "CADB_TIME");
        addTypeName(64, "CADB_TMSTAMP");
        addTypeName(101, "LS");
        addTypeName(102, "WS");
        addTypeName(103, "BS");
        addTypeName(104, "QS");
        addTypeName(105, "SYB_TIME");
        addTypeName(106, "YDB_DATE6");
        addTypeName(107, "YDB_DATE8");
        addTypeName(108, "CSTRING");
        addTypeName(109, "INF_DATE");
        addTypeName(110, "INF_DECIMAL");
        addTypeName(111, "INF_DATETIME");
        addTypeName(112, "INF_INTERVAL");
        addTypeName(113, "INF_MONEY");
        addTypeName(114, "SYB_MONEY");
        addTypeName(115, "SYB_SMONEY");
        addTypeName(116, "ING_MONEY");
        addTypeName(118, "CV_DATETIME");
        addTypeName(119, "SYB_TIME4");
        addTypeName(120, "SYB_NUMERIC");
        // Codes 121 and 122 reuse the names of 11 and 10, so a name alone does not identify a
        // unique code.
        addTypeName(121, "D");
        addTypeName(122, "F");
        addTypeName(123, "ODBC_DATE");
        addTypeName(124, "ODBC_TIME");
        addTypeName(125, "ODBC_TIMESTAMP");
        addTypeName(126, "INT6");
        addTypeName(127, "SINT6");
        addTypeName(128, "INT3");
        addTypeName(129, "SINT3");
        addTypeName(130, "OLEDATE");
        addTypeName(131, "BIT");
        addTypeName(132, "UNICODE");
        addTypeName(133, "MSSQL_NUMERIC");
        addTypeName(134, "NUMERIC_CSTRING");
        addTypeName(135, "BASEDDATE");
        addTypeName(136, "STR_DATE");
        addTypeName(137, "STR_DATETIME");
        addTypeName(138, "STR_TIME");
        addTypeName(139, "DB400_DATE");
        addTypeName(140, "DB400_DATETIME");
        addTypeName(141, "DB400_TIME");
        addTypeName(142, "ISAM_DECIMAL");
        addTypeName(143, "OLE_NUMERIC");
        addTypeName(144, "FIXED_CSTRING");
        addTypeName(145, "OLE_DECIMAL");
        addTypeName(146, "TANDEM_DATE");
        addTypeName(147, "TANDEM_TIME");
        addTypeName(148, "TANDEM_DATETIME");
        addTypeName(150, "LUS");
        addTypeName(151, "WUS");
        addTypeName(152, "BUS");
        addTypeName(153, "DATE6");
        addTypeName(154, "DATE8");
        addTypeName(155, "SBIT");
        addTypeName(156, "TSE");
        addTypeName(157, "LSE");
        addTypeName(158, "PADDED_STR_DATE");
        addTypeName(159, "PADDED_STR_DATETIME");
        addTypeName(160, "PADDED_STR_TIME");
        addTypeName(161, "UINT6");
        addTypeName(162, "NUMSTR_BDN");
        addTypeName(163, "PH_DATE");
        addTypeName(164, "J_DATE");
        addTypeName(165, "TEXT");
        addTypeName(166, "IMAGE");
        addTypeName(167, "EXPOSED_ORATIME");
        addTypeName(168, "MVS_DATE");
        addTypeName(169, "MVS_TIME");
        addTypeName(170, "MVS_DATETIME");
        addTypeName(171, "BITS");
        addTypeName(172, "BITSU");
        addTypeName(173, "SAPIENCE_DATE");
        addTypeName(174, "SAPIENCE_MONTH_YEAR");
        addTypeName(175, "SAPIENCE_YEAR");
        addTypeName(176, "SAPIENCE_HEBREW_STR");
        addTypeName(177, "MAGIC_PC_TIME");
        addTypeName(178, "MAGIC_PC_DATE");
        addTypeName(179, "BTRIEVE_DATE");
        addTypeName(180, "BTRIEVE_TIME");
        addTypeName(181, "STRING_7BIT");
        addTypeName(182, "VT4");
        addTypeName(183, "CLOB");
        addTypeName(184, "BLOB");
        addTypeName(185, "STRUCT");
        addTypeName(186, "OBJECT");
        addTypeName(187, "XML");
        addTypeName(188, "ARRAY");
        addTypeName(189, "UDT");
        addTypeName(190, "VARBINARY");
        addTypeName(191, "JDYNARRAY");
        this.pResultSetMetaData = pResultSetMetaData;
        // The column count is read once here and cached; getColumnCount never asks
        // pResultSetMetaData again.
        this.numberOfColumns = pResultSetMetaData.getNumberOfColumns();
    }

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
        // A missing property gives a null string, and new Integer(null) throws
        // NumberFormatException, so both the missing and the non-numeric case end in the return of
        // 0 below.
        String displayWidth = pResultSetMetaData.get(column).getProperty("displayWidth");
        try {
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
            // Any failure, whether a bad column index, a missing property or non-numeric text,
            // surfaces as a plain SQLException without a message.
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
        // Only these twelve codes have a JDBC equivalent; every other registered code, including
        // 121 and 122, falls to the default.
        switch (jBaseTypeId) {
            case 7:
                return Types.SMALLINT;
            case 8:
                return Types.INTEGER;
            case 9:
                return Types.BIGINT;
            case 10:
                return Types.REAL;
            case 11:
                return Types.DOUBLE;
            case 101:
                return Types.DECIMAL;
            case 108:
                return Types.VARCHAR;
            case 123:
                return Types.DATE;
            case 124:
                return Types.TIME;
            case 125:
                return Types.TIMESTAMP;
            case 184:
                return Types.BLOB;
            case 190:
                return Types.VARBINARY;

            default:
                // 0 is Types.NULL, so callers cannot tell an unmapped type from a real NULL column
                // type.
                return 0;
        }
    }

    // convert from JDBC-internal datatypes to JBASE datatypes
    public static int translateJDBCTypeToJbaseType(int jdbcType) {
        // This mapping is many-to-one, so a round trip is lossy: CHAR goes to 108 and comes back
        // as VARCHAR, FLOAT goes to 11 and comes back as DOUBLE, and TINYINT or BIT come back as
        // INTEGER or SMALLINT.
        switch (jdbcType) {
            case Types.BIT:
            case Types.SMALLINT:
                return 7;
            case Types.TINYINT:
            case Types.INTEGER:
                return 8;
            case Types.BIGINT:
                return 9;
            case Types.LONGVARBINARY:
            case Types.VARBINARY:
            case Types.BINARY:
                return 190;
            case Types.LONGVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR:
                return 108;
            case Types.NUMERIC:
            case Types.DECIMAL:
                return 101;
            case Types.FLOAT:
            case Types.DOUBLE:
                return 11;
            case Types.REAL:
                return 10;
            case Types.DATE:
                return 123;
            case Types.TIME:
                return 124;
            case Types.TIMESTAMP:
                return 125;

            default:
                // Unlisted JDBC types map to 0, which translateJbaseTypeToJDBCType also sends to
                // 0.
                return 0;
        }

    }

    private final static void addTypeName(final int typecode, final String name) {
        TYPE_NAMES.put(new Integer(typecode), name);
    }

    // get Typ-String for a JBASE-Internal Typecode
    final static String getTypeName(int typecode) {
        return TYPE_NAMES.get(new Integer(typecode));
    }

    /**
     * Get precision of field
     */
    public int getPrecision(int column) throws SQLException {
        try {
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
            // A missing property makes equals throw NullPointerException, and the catch turns that
            // into columnNullableUnknown rather than an error; any value other than "1" means no
            // nulls.
            return pResultSetMetaData.get(column).getProperty("nullable").equals("1") ? ResultSetMetaData.columnNullable
                : ResultSetMetaData.columnNoNulls;
        }
        catch (Exception e) {
            return ResultSetMetaData.columnNullableUnknown;
        }
    }

    /**
     * is AutoIncrement?
     */
    public boolean isAutoIncrement(int column) throws SQLException {
        try {
            return pResultSetMetaData.get(column).getProperty("autoIncrement").equals("1");
        }
        catch (Exception e) {
            // Unlike isNullable, a missing property here is an error; NullPointerException has a
            // null message, so the resulting SQLException may carry none.
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * is CaseSensitive?
     */
    public boolean isCaseSensitive(int column) throws SQLException {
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
        // Inherits the SQLException from isReadOnly when the readOnly property is absent.
        return !isReadOnly(column);
    }

    // ------------------------------------------------------------
    // String-Sachen
    // ------------------------------------------------------------
    /**
     * get Catalog
     */
    public String getCatalogName(int column) throws SQLException {
        return "";
    }

    /**
     * get ColumnClassName
     */
    public String getColumnClassName(int column) throws SQLException {
        return "java.lang.Object";
    }

    /**
     * get ColumnLabel = name for JBase
     */
    public String getColumnLabel(int column) throws SQLException {
        return getColumnName(column);
    }

    /**
     * get ColumnName
     */
    public String getColumnName(int column) throws SQLException {
        return pResultSetMetaData.get(column).getProperty("name");
    }

    /**
     * get getColumnTypeName
     */
    public String getColumnTypeName(int column) throws SQLException {
        // TYPE_NAMES is keyed by the internal code, the column's datatype property.
        try {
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
        return pResultSetMetaData.get(column).getProperty("tableName");
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return false;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        return null;
    }
}
