// Stand-in for the SQL server that 002_jdbc's driver talks to: the DatabaseMetaData catalog and
// the on-demand properties (TABLES, INDICES, PROCEDURE_COLUMNS, SUPPORTS_CONVERT_FROM_TO), each
// computed from H2's own DatabaseMetaData for the session's schema. The catalog's keys and the H2
// methods that answer them are listed in catalog.txt beside this class.
package com.belrevan.stubs.sql;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.h2.tools.SimpleResultSet;

final class SqlCatalog {

    private static final String[] LEVEL_NAMES = {"NONE", "READ_UNCOMMITTED", "READ_COMMITTED", "REPEATABLE_READ", "SERIALIZABLE"};
    private static final int[] LEVELS = {Connection.TRANSACTION_NONE, Connection.TRANSACTION_READ_UNCOMMITTED,
            Connection.TRANSACTION_READ_COMMITTED, Connection.TRANSACTION_REPEATABLE_READ, Connection.TRANSACTION_SERIALIZABLE};

    /** A result of rows in memory that stays open after its last row, for the metadata request. */
    static SimpleResultSet rows() {
        SimpleResultSet rs = new SimpleResultSet();
        rs.setAutoClose(false);
        return rs;
    }

    /** Rows of KEY and VALUE, the value as the bytes of its text. */
    private static SimpleResultSet keyValues() {
        SimpleResultSet rs = rows();
        rs.addColumn("KEY", Types.VARCHAR, 100, 0);
        rs.addColumn("VALUE", Types.VARBINARY, 4000, 0);
        return rs;
    }

    private static byte[] text(Object value) {
        String s = value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value == null ? "" : value.toString();
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** The whole catalog: a row for every key of catalog.txt. */
    static SimpleResultSet catalog(Connection db) throws SQLException {
        DatabaseMetaData md = db.getMetaData();
        SimpleResultSet rs = keyValues();
        try (BufferedReader lines = new BufferedReader(new InputStreamReader(
                SqlCatalog.class.getResourceAsStream("catalog.txt"), StandardCharsets.UTF_8))) {
            for (String line = lines.readLine(); line != null; line = lines.readLine()) {
                String[] words = line.split(" ");
                if (line.startsWith("#") || words.length < 2) {
                    continue;
                }
                Object value;
                if (words[1].startsWith("=")) {
                    value = line.substring(line.indexOf('=') + 1);
                } else if (words.length > 2 && words[2].equals("levels")) {
                    List<String> names = new ArrayList<>();
                    for (int i = 0; i < LEVELS.length; i++) {
                        if (md.supportsTransactionIsolationLevel(LEVELS[i])) {
                            names.add(LEVEL_NAMES[i]);
                        }
                    }
                    value = String.join(",", names);
                } else {
                    Class<?>[] types = new Class<?>[words.length - 2];
                    Object[] args = new Object[words.length - 2];
                    for (int i = 2; i < words.length; i++) {
                        types[i - 2] = int.class;
                        args[i - 2] = Integer.valueOf(words[i]);
                    }
                    Method m = DatabaseMetaData.class.getMethod(words[1], types);
                    value = m.invoke(md, args);
                }
                rs.addRow(words[0], text(value));
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new SQLException("Catalog not available: " + e, "HY000");
        }
        return rs;
    }

    static SimpleResultSet supportsConvert(Connection db, int fromJbase, int toJbase) throws SQLException {
        SimpleResultSet rs = keyValues();
        rs.addRow("SUPPORTS_CONVERT_FROM_TO",
                text(db.getMetaData().supportsConvert(SqlSession.jdbcType(fromJbase), SqlSession.jdbcType(toJbase))));
        return rs;
    }

    /** The session schema's tables whose names match a LIKE pattern, in column TABLENAME. */
    static SimpleResultSet tables(Connection db, String pattern) throws SQLException {
        SimpleResultSet rs = rows();
        rs.addColumn("TABLENAME", Types.VARCHAR, 128, 0);
        try (ResultSet t = db.getMetaData().getTables(null, db.getSchema(), pattern, new String[] {"TABLE", "BASE TABLE"})) {
            while (t.next()) {
                rs.addRow(t.getString("TABLE_NAME"));
            }
        }
        return rs;
    }

    /**
     * A table's index columns: INDEX_NAME, SORT_SEQUENCE (AL or DL), COLUMN_NUMBER as
     * "A n BY AL" with n the column's 0-based place in the table, and ORDINAL_POSITION.
     */
    static SimpleResultSet indices(Connection db, String table) throws SQLException {
        DatabaseMetaData md = db.getMetaData();
        List<String> columns = new ArrayList<>();
        try (ResultSet c = md.getColumns(null, db.getSchema(), table, null)) {
            while (c.next()) {
                columns.add(c.getString("COLUMN_NAME"));
            }
        }
        SimpleResultSet rs = rows();
        rs.addColumn("INDEX_NAME", Types.VARCHAR, 128, 0);
        rs.addColumn("SORT_SEQUENCE", Types.VARCHAR, 2, 0);
        rs.addColumn("COLUMN_NUMBER", Types.VARCHAR, 20, 0);
        rs.addColumn("ORDINAL_POSITION", Types.INTEGER, 10, 0);
        try (ResultSet i = md.getIndexInfo(null, db.getSchema(), table, false, false)) {
            while (i.next()) {
                String sort = "D".equals(i.getString("ASC_OR_DESC")) ? "DL" : "AL";
                rs.addRow(i.getString("INDEX_NAME"), sort, "A " + columns.indexOf(i.getString("COLUMN_NAME")) + " BY " + sort,
                        i.getInt("ORDINAL_POSITION"));
            }
        }
        return rs;
    }

    /** A row for each parameter of each subroutine whose name matches, and whose name matches. */
    static SimpleResultSet procedureColumns(String procedurePattern, String columnPattern) {
        SimpleResultSet rs = rows();
        rs.addColumn("PROCEDURE_NAME", Types.VARCHAR, 128, 0);
        rs.addColumn("COLUMN_NAME", Types.VARCHAR, 128, 0);
        for (String name : SqlSubroutines.names(procedurePattern)) {
            for (String column : SqlSubroutines.parameters(name)) {
                if (column.matches(like(columnPattern))) {
                    rs.addRow(name, column);
                }
            }
        }
        return rs;
    }

    /** A regular expression for a LIKE pattern. */
    static String like(String pattern) {
        // Only % and _ are translated. Every other character keeps its regular-expression meaning,
        // so "." matches any character and "$" or "(" can change or break the match. In SQL LIKE,
        // these characters match only themselves.
        return pattern.replace("%", ".*").replace("_", ".");
    }
}
