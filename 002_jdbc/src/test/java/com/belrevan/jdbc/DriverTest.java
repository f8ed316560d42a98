/*
 * Runs the JDBC driver end to end through DriverManager against an SqlServer that is started once
 * per class on a free local port, with user tester and password secret. Each test gets a fresh
 * connection whose URL path names a new account (ACC1, ACC2, ...), so tables made by people() or
 * inside a test do not clash between tests. The tests cover connection options (compression, SSL
 * on the server's TLS port, bad credentials and malformed URLs), plain and prepared statements,
 * batches, result-set getters and metadata, transactions, blobs and statement close. Expected
 * errors go through assertFails, which requires an SQLException whose message contains a given
 * fragment.
 */
package com.belrevan.jdbc;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Properties;

import javax.sql.rowset.serial.SerialBlob;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.belrevan.stubs.sql.SqlServer;

/** The driver's connections, statements and results, through DriverManager against the stand-in SQL server. */
public class DriverTest {

    /**
     * The server, port and account counter are static, so one server serves every test of the
     * class; MetaDataTest reuses them through startServer, stopServer, connect and account.
     */
    static SqlServer server;
    static int port;
    static int account;
    Connection conn;

    /**
     * Binding port 0 lets the OS pick an unused port; the socket is closed on return so that
     * SqlServer can bind the same port.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // JDBC drivers register with DriverManager when their class is initialized, so this must
        // run before the first getConnection call.
        Class.forName("com.belrevan.jdbc.driver.JBaseJDBCDriver");
        port = freePort();
        server = new SqlServer(port, 0, "tester", "secret");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    static Connection connect(String rest) throws SQLException {
        Properties props = new Properties();
        props.setProperty("user", "tester");
        props.setProperty("password", "secret");
        return DriverManager.getConnection("jdbc:jbase:thin:@127.0.0.1:" + port + rest, props);
    }

    /** Each test works in a schema of its own. */
    @Before
    public void open() throws Exception {
        // The pre-increment makes the first test use ACC1; the counter is static, so it keeps
        // rising across tests and is shared with MetaDataTest's SHOP accounts.
        conn = connect("/ACC" + (++account));
    }

    @After
    public void close() throws Exception {
        conn.close();
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so lambdas and method references such
     * as conn::commit can wrap JDBC calls.
     */
    interface Action {
        void run() throws Exception;
    }

    /**
     * Passes only if action throws an SQLException whose message contains message; fail() throws
     * an AssertionError, which the catch does not take, so a call that succeeds fails the test,
     * and any other exception escapes through the throws clause.
     */
    static void assertFails(String message, Action action) throws Exception {
        try {
            action.run();
            fail("expected: " + message);
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    /**
     * Creates PEOPLE in the current account with one fully filled row (1, Ann) and two rows that
     * set only ID and NAME (2 Bob, 3 Cy), leaving the other columns null; the counts checked are 0
     * for the DDL, 1 for the single insert and 2 for the two-row insert.
     */
    void people() throws Exception {
        Statement st = conn.createStatement();
        assertEquals(0, st.executeUpdate("CREATE TABLE PEOPLE (ID INTEGER PRIMARY KEY, NAME VARCHAR(20), "
                + "SCORE DOUBLE, BORN DATE, PRICE DECIMAL(8,2), AT TIME, SEEN TIMESTAMP, NOTE VARCHAR(20))"));
        assertEquals(1, st.executeUpdate("INSERT INTO PEOPLE VALUES (1, 'Ann', 1.5, DATE '2000-05-19', 12.50, "
                + "TIME '13:05:09', TIMESTAMP '2000-05-19 13:05:09', NULL)"));
        assertEquals(2, st.executeUpdate("INSERT INTO PEOPLE (ID, NAME) VALUES (2, 'Bob'), (3, 'Cy')"));
        st.close();
    }

    @Test
    public void connectWithAndWithoutAccountCompressionAndSsl() throws Exception {
        people();
        // An empty rest gives a connection with no account, and the test shows that PEOPLE is not
        // visible from it.
        Connection plain = connect("");
        // Same account as conn, with two options in the query string joined by &.
        Connection compressed = connect("/" + "ACC" + account + "?compression=true&compression_threshold=10");
        Properties props = new Properties();
        props.setProperty("user", "tester");
        props.setProperty("password", "secret");
        props.setProperty("SSL", "true");
        props.setProperty("NaiveTrustManager", "true");
        // This connection goes to the server's separate TLS port; NaiveTrustManager=true makes the
        // driver accept whatever certificate the server presents.
        Connection ssl = DriverManager.getConnection("jdbc:jbase:thin:@127.0.0.1:" + server.getTlsPort() + "/ACC" + account, props);
        try {
            // the account names the schema
            assertFails("PEOPLE", () -> plain.createStatement().executeQuery("SELECT * FROM PEOPLE").next());
            // The compressed and SSL connections must both return Ann as the first row by ID, so
            // the transport options do not change the data.
            for (Connection c : new Connection[] {compressed, ssl}) {
                ResultSet rs = c.createStatement().executeQuery("SELECT NAME FROM PEOPLE ORDER BY ID");
                assertTrue(rs.next());
                assertEquals("Ann", rs.getString(1));
            }
        } finally {
            // The finally block closes all three connections even when an assertion above fails.
            plain.close();
            compressed.close();
            ssl.close();
        }
        // The three-argument getConnection with a wrong password is rejected at login.
        assertFails("Invalid user name or password", () -> DriverManager.getConnection(
                "jdbc:jbase:thin:@127.0.0.1:" + port, "tester", "wrong"));
        // "x" right after the port gives a port field that cannot be parsed, and "?compression" is
        // an option with no =value.
        assertFails("port", () -> connect("x").close());
        assertFails("Malformed property", () -> connect("?compression").close());
    }

    @Test
    public void queriesAndRowGetters() throws Exception {
        people();
        Statement st = conn.createStatement();
        // With fetch size 2 and three matching rows, the third next() reads past the fetch size,
        // yet getRow still reports 3.
        st.setFetchSize(2);
        ResultSet rs = st.executeQuery("SELECT * FROM PEOPLE ORDER BY ID");
        assertTrue(rs.next());
        assertEquals(1, rs.getRow());
        assertEquals(1, rs.getInt("ID"));
        assertEquals("Ann", rs.getString("NAME"));
        // Columns are read by 1-based index or by name with the same result, as getDate(4) and
        // getDate("BORN") show.
        assertEquals(1.5, rs.getDouble(3), 0);
        assertEquals(Date.valueOf("2000-05-19"), rs.getDate(4));
        assertEquals(Date.valueOf("2000-05-19"), rs.getDate("BORN"));
        assertEquals(new BigDecimal("12.50"), rs.getBigDecimal("PRICE"));
        assertEquals(Time.valueOf("13:05:09"), rs.getTime("AT"));
        assertEquals(Timestamp.valueOf("2000-05-19 13:05:09"), rs.getTimestamp("SEEN"));
        // getBytes on a VARCHAR column matches the bytes of "Ann" in the platform default charset.
        assertArrayEquals("Ann".getBytes(), rs.getBytes("NAME"));
        assertEquals(Integer.valueOf(1), rs.getObject("ID"));
        // NOTE was inserted as NULL, so getString returns null and wasNull reports on that last
        // read.
        assertNull(rs.getString("NOTE"));
        assertTrue(rs.wasNull());
        assertTrue(rs.next());
        assertTrue(rs.next());
        assertEquals("Cy", rs.getString(2));
        assertEquals(3, rs.getRow());
        assertFalse(rs.next());

        // a second query on the same statement reports its own columns
        rs = st.executeQuery("SELECT NAME, ID FROM PEOPLE WHERE ID = 2");
        assertTrue(rs.next());
        assertEquals("Bob", rs.getString(1));
        assertEquals(2, rs.getInt("ID"));
        assertEquals(2, rs.getMetaData().getColumnCount());

        // setMaxRows(2) caps the result at two rows even though three match; getRow stays at 2
        // after next() returns false.
        st.setMaxRows(2);
        rs = st.executeQuery("SELECT ID FROM PEOPLE ORDER BY ID");
        assertTrue(rs.next());
        assertTrue(rs.next());
        assertFalse(rs.next());
        assertEquals(2, rs.getRow());
        // executeUpdate rejects a SELECT and executeQuery rejects a DELETE; an unknown table
        // yields an error carrying SQLSTATE class 42.
        assertFails("Not an UPDATE", () -> st.executeUpdate("SELECT * FROM PEOPLE"));
        assertFails("Not a query", () -> st.executeQuery("DELETE FROM PEOPLE"));
        assertFails("SQLSTATE 42", () -> st.executeQuery("SELECT * FROM NOSUCHTABLE"));
    }

    @Test
    public void updateCountsAndStatementBatch() throws Exception {
        people();
        Statement st = conn.createStatement();
        // All three rows are updated, so the count is 3.
        assertEquals(3, st.executeUpdate("UPDATE PEOPLE SET SCORE = 2"));
        // execute returns false when the statement yields no result set; the row count then comes
        // from getUpdateCount.
        assertFalse(st.execute("DELETE FROM PEOPLE WHERE ID = 3"));
        assertEquals(1, st.getUpdateCount());
        st.addBatch("INSERT INTO PEOPLE (ID, NAME) VALUES (10, 'X')");
        st.addBatch("INSERT INTO PEOPLE (ID, NAME) VALUES (11, 'Y')");
        st.addBatch("UPDATE PEOPLE SET NAME = 'Z' WHERE ID >= 10");
        // Counts follow batch order: two inserts of one row each, then the update matches IDs 10
        // and 11, giving 2.
        assertArrayEquals(new int[] {1, 1, 2}, st.executeBatch());
        // the batch starts empty again
        st.addBatch("INSERT INTO PEOPLE (ID, NAME) VALUES (12, 'Z')");
        assertArrayEquals(new int[] {1}, st.executeBatch());
        // Rows 10, 11 and 12 are named Z, so the count is 3.
        ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM PEOPLE WHERE NAME = 'Z'");
        assertTrue(rs.next());
        assertEquals(3, rs.getInt(1));
    }

    @Test
    public void preparedStatementsWithParameterTypesAndBatch() throws Exception {
        people();
        // Eight placeholders, one per PEOPLE column in table order.
        PreparedStatement insert = conn.prepareStatement("INSERT INTO PEOPLE VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
        insert.setInt(1, 20);
        insert.setString(2, "Dee");
        insert.setDouble(3, 2.25);
        insert.setDate(4, Date.valueOf("1999-12-31"));
        insert.setBigDecimal(5, new BigDecimal("7.25"));
        insert.setTime(6, Time.valueOf("23:59:58"));
        insert.setTimestamp(7, Timestamp.valueOf("1999-12-31 23:59:58"));
        insert.setNull(8, Types.VARCHAR);
        assertEquals(1, insert.executeUpdate());
        // clearParameters drops every binding, so executing again without rebinding must fail.
        insert.clearParameters();
        assertFails("Not all parameters bound", insert::executeUpdate);

        PreparedStatement batch = conn.prepareStatement("INSERT INTO PEOPLE (ID, NAME, SCORE) VALUES (?, ?, ?)");
        // Each addBatch records the three current bindings; i runs from 30 to 32, giving SCORE
        // values 15.0, 15.5 and 16.0.
        for (int i = 30; i < 33; i++) {
            batch.setLong(1, i);
            batch.setObject(2, "N" + i, Types.VARCHAR, 0);
            batch.setObject(3, i / 2.0, Types.DOUBLE, 0);
            batch.addBatch();
        }
        assertArrayEquals(new int[] {1, 1, 1}, batch.executeBatch());

        // ID 20 matches Dee and SCORE 15.5 matches row 31 (31 / 2.0), so exactly two rows come
        // back in no set order, and the loop checks each one by its name.
        PreparedStatement query = conn.prepareStatement("SELECT NAME, BORN, PRICE, SEEN FROM PEOPLE WHERE ID = ? OR SCORE = ?");
        query.setInt(1, 20);
        query.setDouble(2, 15.5);
        ResultSet rs = query.executeQuery();
        int rows = 0;
        while (rs.next()) {
            rows++;
            if (rs.getString(1).equals("Dee")) {
                assertEquals(Date.valueOf("1999-12-31"), rs.getDate(2));
                assertEquals(new BigDecimal("7.25"), rs.getBigDecimal(3));
                assertEquals(Timestamp.valueOf("1999-12-31 23:59:58"), rs.getTimestamp(4));
            } else {
                assertEquals("N31", rs.getString(1));
            }
        }
        assertEquals(2, rows);
        // execute returns true here because the prepared statement is a query.
        assertTrue(query.execute());

        // each parameter is sent with its type
        PreparedStatement typed = conn.prepareStatement("SELECT ?, ?, ?, ?, ?");
        typed.setDate(1, Date.valueOf("1999-12-31"));
        typed.setTime(2, Time.valueOf("23:59:58"), null);
        typed.setTimestamp(3, Timestamp.valueOf("1999-12-31 23:59:58"), null);
        typed.setBigDecimal(4, new BigDecimal("7.25"));
        // The String "42.5" bound with target type DOUBLE must come back as a DOUBLE column, so
        // the declared target type, not the Java class, sets the type.
        typed.setObject(5, "42.5", Types.DOUBLE, 0);
        ResultSetMetaData md = typed.executeQuery().getMetaData();
        // Expected JDBC types in placeholder order, one for each setter above.
        int[] expected = {Types.DATE, Types.TIME, Types.TIMESTAMP, Types.DECIMAL, Types.DOUBLE};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], md.getColumnType(i + 1));
        }
    }

    @Test
    public void resultSetMetaData() throws Exception {
        people();
        ResultSetMetaData md = conn.createStatement().executeQuery("SELECT ID, NAME, PRICE FROM PEOPLE").getMetaData();
        assertEquals(3, md.getColumnCount());
        assertEquals("NAME", md.getColumnName(2));
        assertEquals(Types.INTEGER, md.getColumnType(1));
        assertEquals(Types.VARCHAR, md.getColumnType(2));
        assertEquals(Types.DECIMAL, md.getColumnType(3));
        // getColumnTypeName returns the server's own type names, which differ from the JDBC names
        // given by getColumnType.
        assertEquals("L", md.getColumnTypeName(1));
        assertEquals("CSTRING", md.getColumnTypeName(2));
        // ID, the primary key, is reported as not nullable, while NAME is nullable.
        assertEquals(ResultSetMetaData.columnNoNulls, md.isNullable(1));
        assertEquals(ResultSetMetaData.columnNullable, md.isNullable(2));
        // Scale 2 comes from DECIMAL(8,2).
        assertEquals(2, md.getScale(3));
        assertEquals("PEOPLE", md.getTableName(1));
    }

    @Test
    public void commitAndRollback() throws Exception {
        people();
        // commit is refused while auto-commit is on, which is the JDBC default for a new
        // connection.
        assertFails("auto-commit", conn::commit);
        conn.setAutoCommit(false);
        Statement st = conn.createStatement();
        st.executeUpdate("DELETE FROM PEOPLE WHERE ID = 1");
        // The rollback restores ID 1; the delete of ID 2 that follows is then committed.
        conn.rollback();
        st.executeUpdate("DELETE FROM PEOPLE WHERE ID = 2");
        conn.commit();
        // setting the same mode again keeps the transaction open
        st.executeUpdate("DELETE FROM PEOPLE WHERE ID = 3");
        conn.setAutoCommit(false);
        conn.rollback();
        // Back in auto-commit, the remaining rows 1 and 3 show that only the committed delete of
        // ID 2 took effect.
        conn.setAutoCommit(true);
        ResultSet rs = st.executeQuery("SELECT ID FROM PEOPLE ORDER BY ID");
        assertTrue(rs.next());
        assertEquals(1, rs.getInt(1));
        assertTrue(rs.next());
        assertEquals(3, rs.getInt(1));
        assertFalse(rs.next());
    }

    /**
     * The test fails if it runs longer than 20 seconds.
     */
    @Test(timeout = 20000)
    public void blobInAndOut() throws Exception {
        conn.createStatement().executeUpdate("CREATE TABLE FILES (ID INTEGER, DATA BLOB, RAW VARBINARY(10))");
        // data[i] = (byte) i over 300 bytes, so the values wrap after 255: data[256] is 0 and
        // data[257] is 1 again.
        byte[] data = new byte[300];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        Blob blob = conn.createBlob();
        // Blob positions are 1-based, so this fills positions 1 to 300.
        blob.setBytes(1, data);
        PreparedStatement ps = conn.prepareStatement("INSERT INTO FILES VALUES (?, ?, ?)");
        ps.setInt(1, 1);
        ps.setBlob(2, blob);
        // 0xFF is cast because it lies outside the signed byte range; RAW must come back with all
        // three bytes.
        ps.setBytes(3, new byte[] {1, 2, (byte) 0xFF});
        assertEquals(1, ps.executeUpdate());
        ResultSet rs = conn.createStatement().executeQuery("SELECT DATA, RAW FROM FILES");
        assertTrue(rs.next());
        Blob out = rs.getBlob("DATA");
        assertArrayEquals(data, out.getBytes(1, (int) out.length()));
        // written after a read, at the end and over the start; searched up to the end
        out.setBytes(301, new byte[] {7});
        out.setBytes(1, new byte[] {9});
        // After the two writes, positions 1 and 301 hold 9 and 7, and because the values wrap at
        // 256 no two zero bytes sit side by side, so the search returns -1.
        assertEquals(-1, out.position(new byte[] {0, 0}, 1));
        // One byte written at 301, just past the 300 bytes, grew the length to 301.
        assertEquals(301, out.length());
        // An empty pattern is found at the start position itself.
        assertEquals(5, out.position(new byte[0], 5));
        // setBinaryStream(302) writes after the last byte and setBinaryStream(2) overwrites in
        // place; each stream is closed before the bytes are read back.
        try (OutputStream stream = out.setBinaryStream(302)) {
            stream.write(5);
        }
        try (OutputStream stream = out.setBinaryStream(2)) {
            stream.write(8);
        }
        // Positions 1 to 3 hold 9 from setBytes, 8 from the stream and the original 2; positions
        // 301 and 302 hold 7 and 5.
        assertArrayEquals(new byte[] {9, 8, 2}, out.getBytes(1, 3));
        assertArrayEquals(new byte[] {7, 5}, out.getBytes(301, 2));
        // only len bytes of a longer array are written; the data after them stays
        byte[] part = new byte[1000];
        part[0] = 6;
        // The call returns the count written, 1, so position 4 keeps its original 3 and positions
        // 301 and 302 still read 7 and 5.
        assertEquals(1, out.setBytes(3, part, 0, 1));
        assertArrayEquals(new byte[] {9, 8, 6, 3}, out.getBytes(1, 4));
        assertArrayEquals(new byte[] {7, 5}, out.getBytes(301, 2));
        // RAW from the same row still matches the three bound bytes.
        assertArrayEquals(new byte[] {1, 2, (byte) 0xFF}, rs.getBytes("RAW"));

        // a standard Blob goes in as well
        ps.setInt(1, 2);
        // ps is reused with ID rebound to 2; under JDBC a binding stays in effect until it is
        // replaced or cleared, so RAW keeps its earlier three bytes.
        ps.setBlob(2, new SerialBlob(data));
        assertEquals(1, ps.executeUpdate());
        rs = conn.createStatement().executeQuery("SELECT DATA FROM FILES WHERE ID = 2");
        assertTrue(rs.next());
        assertArrayEquals(data, rs.getBytes(1));
    }

    @Test
    public void statementCloseReleasesTheServerStatement() throws Exception {
        people();
        Statement st = conn.createStatement();
        ResultSet rs = st.executeQuery("SELECT ID FROM PEOPLE");
        // Closing the statement before any row is read makes the open result set's next() fail
        // with the server's unknown-statement error.
        st.close();
        assertTrue(st.isClosed());
        assertFails("Unknown statement", rs::next);
    }
}
