/*
 * Tests the driver's DatabaseMetaData and CallableStatement using DriverTest's server and helpers:
 * the server starts and stops once per class, and each test connects to a new SHOP account
 * numbered from DriverTest's shared counter. Setup creates ORDERS, with a descending index on QTY,
 * and ITEMS, both keyed by RECID, so catalog queries have known contents. Capability answers are
 * compared with those of an H2 in-memory database opened alongside, and the procedure tests rely
 * on the server offering SYS_LIST_SUBROUTINES, SUM and GREET.
 */
package com.belrevan.jdbc;

import static org.junit.Assert.*;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** DatabaseMetaData and CallableStatement, through Connection.getMetaData() and prepareCall against the stand-in SQL server. */
public class MetaDataTest {

    /**
     * H2 connection used only as the reference that the driver's metadata answers must match.
     */
    static Connection h2;
    Connection conn;
    DatabaseMetaData md;

    @BeforeClass
    public static void start() throws Exception {
        // Reuses DriverTest's setup, which loads the driver and sets the port that
        // DriverTest.connect uses.
        DriverTest.startServer();
        // jdbc:h2:mem: with no name opens a private in-memory database.
        h2 = DriverManager.getConnection("jdbc:h2:mem:");
    }

    @AfterClass
    public static void stop() throws Exception {
        h2.close();
        DriverTest.stopServer();
    }

    @Before
    public void open() throws Exception {
        // Increments the counter shared with DriverTest, so each test gets an account no other
        // test in this JVM has used.
        conn = DriverTest.connect("/SHOP" + (++DriverTest.account));
        Statement st = conn.createStatement();
        st.executeUpdate("CREATE TABLE ORDERS (RECID VARCHAR(10) PRIMARY KEY, AMOUNT DECIMAL(8,2), QTY INTEGER)");
        st.executeUpdate("CREATE INDEX ORDERS_QTY ON ORDERS (QTY DESC)");
        st.executeUpdate("CREATE TABLE ITEMS (RECID VARCHAR(10) PRIMARY KEY, NAME VARCHAR(20))");
        st.close();
        md = conn.getMetaData();
    }

    @After
    public void close() throws Exception {
        conn.close();
    }

    /**
     * Reads rs to the end and collects one column as strings; when called after some rows were
     * already read, it gathers only the remaining ones.
     */
    static List<String> column(ResultSet rs, String name) throws Exception {
        List<String> values = new ArrayList<>();
        while (rs.next()) {
            values.add(rs.getString(name));
        }
        return values;
    }

    @Test
    public void capabilitiesComeFromTheServersCatalog() throws Exception {
        DatabaseMetaData h2md = h2.getMetaData();
        // Product name, version and user name are checked against fixed values; the user comes
        // back as TESTER, the login name in upper case.
        assertEquals("SQL stand-in server", md.getDatabaseProductName());
        assertEquals("1.0", md.getDatabaseProductVersion());
        assertEquals(1, md.getDatabaseMajorVersion());
        // The remaining answers are compared with H2's rather than with fixed values.
        assertEquals(h2md.getIdentifierQuoteString(), md.getIdentifierQuoteString());
        assertEquals(h2md.getSQLKeywords(), md.getSQLKeywords());
        assertEquals(h2md.getSearchStringEscape(), md.getSearchStringEscape());
        assertEquals("TESTER", md.getUserName());
        assertEquals(h2md.getMaxColumnNameLength(), md.getMaxColumnNameLength());
        assertEquals(h2md.getMaxTableNameLength(), md.getMaxTableNameLength());
        assertEquals(h2md.supportsTransactions(), md.supportsTransactions());
        assertEquals(h2md.supportsOuterJoins(), md.supportsOuterJoins());
        assertEquals(h2md.supportsMultipleResultSets(), md.supportsMultipleResultSets());
        assertEquals(h2md.nullsAreSortedLow(), md.nullsAreSortedLow());
        assertEquals(h2md.supportsResultSetType(ResultSet.TYPE_FORWARD_ONLY), md.supportsResultSetType(ResultSet.TYPE_FORWARD_ONLY));
        assertEquals(h2md.supportsConvert(Types.INTEGER, Types.VARCHAR), md.supportsConvert(Types.INTEGER, Types.VARCHAR));
        // supportsConvert and READ_COMMITTED are also required to be true, so the comparisons
        // cannot pass with both sides false.
        assertTrue(md.supportsConvert(Types.INTEGER, Types.VARCHAR));
        for (int level : new int[] {Connection.TRANSACTION_READ_UNCOMMITTED, Connection.TRANSACTION_READ_COMMITTED,
                Connection.TRANSACTION_SERIALIZABLE}) {
            assertEquals(h2md.supportsTransactionIsolationLevel(level), md.supportsTransactionIsolationLevel(level));
        }
        assertTrue(md.supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_COMMITTED));
    }

    @Test
    public void tablesColumnsAndKeys() throws Exception {
        // The pattern % lists both tables in name order; ORD% with type TABLE keeps only ORDERS.
        assertEquals(List.of("ITEMS", "ORDERS"), column(md.getTables(null, null, "%", null), "TABLE_NAME"));
        assertEquals(List.of("ORDERS"), column(md.getTables(null, null, "ORD%", new String[] {"TABLE"}), "TABLE_NAME"));
        // The first column of getCatalogs has a display size equal to the length of its name,
        // TABLE_CAT, which is 9.
        assertEquals("TABLE_CAT".length(), md.getCatalogs().getMetaData().getColumnDisplaySize(1));

        // Columns come in declaration order with ORDINAL_POSITION counting from 1, and
        // DECIMAL_DIGITS 2 is the scale of DECIMAL(8,2).
        ResultSet cols = md.getColumns(null, null, "ORDERS", "%");
        assertTrue(cols.next());
        assertEquals("RECID", cols.getString("COLUMN_NAME"));
        assertEquals(Types.VARCHAR, cols.getInt("DATA_TYPE"));
        assertTrue(cols.next());
        assertEquals("AMOUNT", cols.getString("COLUMN_NAME"));
        assertEquals(Types.DECIMAL, cols.getInt("DATA_TYPE"));
        assertEquals(2, cols.getInt("DECIMAL_DIGITS"));
        assertTrue(cols.next());
        assertEquals(Types.INTEGER, cols.getInt("DATA_TYPE"));
        assertEquals(3, cols.getInt("ORDINAL_POSITION"));
        assertFalse(cols.next());
        assertEquals(List.of("NAME"), column(md.getColumns(null, null, "ITEMS", "NA%"), "COLUMN_NAME"));

        ResultSet keys = md.getPrimaryKeys(null, null, "ITEMS");
        assertTrue(keys.next());
        assertEquals("RECID", keys.getString("COLUMN_NAME"));
        assertFalse(keys.next());

        // With unique=false every index is listed; the loop scans all rows because the test sets
        // no row order, and D marks the QTY DESC index.
        ResultSet index = md.getIndexInfo(null, null, "ORDERS", false, false);
        boolean found = false;
        while (index.next()) {
            if ("ORDERS_QTY".equals(index.getString("INDEX_NAME"))) {
                found = true;
                assertEquals("QTY", index.getString("COLUMN_NAME"));
                assertEquals("D", index.getString("ASC_OR_DESC"));
            }
        }
        assertTrue(found);
    }

    @Test
    public void privileges() throws Exception {
        // Each table appears once, in name order, with its four privileges joined by commas in one
        // PRIVILEGE value.
        ResultSet tables = md.getTablePrivileges(null, null, "%");
        assertTrue(tables.next());
        assertEquals("ITEMS", tables.getString("TABLE_NAME"));
        assertEquals("SELECT,INSERT,UPDATE,DELETE", tables.getString("PRIVILEGE"));
        assertTrue(tables.next());
        assertEquals("ORDERS", tables.getString("TABLE_NAME"));
        assertFalse(tables.next());
        // Column privileges list the columns of ORDERS in declaration order.
        assertEquals(List.of("RECID", "AMOUNT", "QTY"), column(md.getColumnPrivileges(null, null, "ORDERS", "%"), "COLUMN_NAME"));
    }

    @Test
    public void proceduresAndTheirColumns() throws Exception {
        // Procedures come back in the server's order, which is not sorted by name; SU% matches
        // only SUM.
        assertEquals(List.of("SYS_LIST_SUBROUTINES", "SUM", "GREET"), column(md.getProcedures(null, null, "%"), "PROCEDURE_NAME"));
        assertEquals(List.of("SUM"), column(md.getProcedures(null, null, "SU%"), "PROCEDURE_NAME"));
        // The first row is read by hand, so column() then collects only the remaining names, B and
        // TOTAL.
        ResultSet cols = md.getProcedureColumns(null, null, "SUM", "%");
        assertTrue(cols.next());
        assertEquals("SUM", cols.getString("PROCEDURE_NAME"));
        assertEquals("A", cols.getString("COLUMN_NAME"));
        assertEquals(List.of("B", "TOTAL"), column(cols, "COLUMN_NAME"));
    }

    @Test
    public void callWithInAndOutParameters() throws Exception {
        CallableStatement sum = conn.prepareCall("{ call SUM(?, ?, ?) }");
        sum.setInt(1, 40);
        // The second input is bound as the string "2.5", yet the sum is 42.5, so the value is used
        // as a number.
        sum.setString(2, "2.5");
        sum.registerOutParameter(3, Types.DECIMAL);
        sum.execute();
        assertEquals(42.5, sum.getDouble(3), 0);
        // Reading the IN parameter at index 1 returns the bound value 40.
        assertEquals(40, sum.getInt(1));
        assertEquals("42.5", sum.getBigDecimal(3).toPlainString());

        List<String> logged = new ArrayList<>();
        // Captures messages logged by the socket connection class; GREET's terminal output arrives
        // as a log line with the prefix TERMINAL OUTPUT:.
        Handler handler = new Handler() {
            public void publish(LogRecord r) { logged.add(r.getMessage()); }
            public void flush() { }
            public void close() { }
        };
        Logger log = Logger.getLogger(JBaseJDBCSocketConnection.class.getName());
        log.addHandler(handler);
        try {
            CallableStatement greet = conn.prepareCall("{ call GREET(?, ?) }");
            greet.setString(1, "Ann");
            greet.registerOutParameter(2, Types.VARCHAR);
            greet.execute();
            assertEquals("Hello, Ann", greet.getString(2));
        } finally {
            // The handler is removed in finally so it stops collecting once this call is done.
            log.removeHandler(handler);
        }
        assertTrue(logged.toString(), logged.contains("TERMINAL OUTPUT:Hello, Ann"));

        // An unknown subroutine is rejected, and calling SUM with one placeholder fails with a
        // message that it takes three parameters.
        DriverTest.assertFails("Subroutine not found", () -> conn.prepareCall("{ call NOSUCH(?) }"));
        DriverTest.assertFails("takes 3 parameters", () -> {
            CallableStatement short1 = conn.prepareCall("{ call SUM(?) }");
            short1.setInt(1, 1);
            short1.execute();
        });
    }
}
