/*
 * Drives JConnection end to end against two JcmlServer instances started once for the class, one
 * with encryption and one without. Before each test the CUSTOMERS data and dictionary directories
 * are made and a CITY dictionary record is written, a connection is opened, and a terminal handler
 * records output into the shared buffer and answers input with "blue". After each test the
 * connection closes and the CUSTOMERS records are deleted, so each test starts from an empty file.
 * The tests cover records, locks, select lists, indexes, execute, subroutine calls, terminal I/O,
 * conversions, transactions and common blocks, checking both results and JException codes.
 */
package com.belrevan.jrcs;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.belrevan.stubs.jcml.JcmlServer;

/** The client of 003_jrcs, through JConnection against the stand-in record server. */
public class ConnectionTest {

    static final char AM = JConstants.AM, VM = JConstants.VM;
    /**
     * Shared by every test in the class; clients find it through getPort.
     */
    static JcmlServer server;
    static JcmlServer clearServer;
    JConnection conn;
    /**
     * JUnit makes a new instance per test, so each test starts with an empty buffer.
     */
    final StringBuilder terminal = new StringBuilder();

    @BeforeClass
    public static void startServers() throws Exception {
        server = new JcmlServer(0, "tester", "secret", null, true).start();
        clearServer = new JcmlServer(0, "tester", "secret", null, false).start();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        server.close();
        clearServer.close();
    }

    /**
     * Default encryption levels and the credentials the servers were started with.
     */
    static JConnection connect(JcmlServer to) throws JException {
        JConnection c = new JConnection();
        c.open("127.0.0.1", to.getPort(), "tester", "secret", "");
        return c;
    }

    @Before
    public void open() throws Exception {
        // "CUSTOMERS]D" is the dictionary; the second attribute of its CITY record, "2", is the
        // attribute number that named-field reads and writes use.
        for (String dir : new String[] {"CUSTOMERS", "CUSTOMERS]D"}) {
            Files.createDirectories(server.getData().resolve(dir));
        }
        Files.write(server.getData().resolve("CUSTOMERS]D").resolve("CITY"), ("A" + AM + "2").getBytes("ISO-8859-1"));
        conn = connect(server);
        conn.setTermIOHandler(new JIOHandler() {
            // Gives at most maxChars of "blue"; with maxChars 2 it answers "bl".
            public String input(int maxChars) { return "blue".substring(0, Math.min(4, maxChars)); }
            public void output(String text) { terminal.append(text); }
            public String getTermType() { return "vt100"; }
        });
    }

    @After
    public void close() throws Exception {
        conn.close();
        // Only the data directory is emptied; the dictionary keeps CITY, which open writes again
        // anyway.
        for (String dir : new String[] {"CUSTOMERS"}) {
            try (var files = Files.list(server.getData().resolve(dir))) {
                for (Path f : (Iterable<Path>) files::iterator) {
                    Files.delete(f);
                }
            }
        }
    }

    static void assertCode(int code, ClientWithoutServerTest.ThrowingRunnable r) throws Exception {
        ClientWithoutServerTest.assertCode(code, r);
    }

    /**
     * C1's city attribute holds two values, which readV and the index tests rely on.
     */
    JFile customers() throws Exception {
        JFile file = conn.openFile("CUSTOMERS");
        file.write("C1", new JDynArray("Ann" + AM + "Paris" + VM + "Lyon"));
        file.write("C2", new JDynArray("Bob" + AM + "Berlin"));
        file.write("C3", new JDynArray("Cy" + AM + "Athens"));
        return file;
    }

    @Test
    public void openAndCloseWithAndWithoutEncryption() throws Exception {
        assertTrue(conn.getPort() > 0);
        JConnection clear = new JConnection();
        // Data first, since the password level cannot go off while data encryption is on.
        clear.setDataEncryptionLevel(JConnection.ENC_OFF);
        clear.setPasswordEncryptionLevel(JConnection.ENC_OFF);
        clear.open("127.0.0.1", server.getPort(), "tester", "secret", "");
        assertEquals("JCML stand-in server 1.0", clear.getjBaseVersion().getString());
        clear.close();
        // After close, every call fails with 27.
        assertCode(27, clear::getDate);

        // a server without encryption: the client falls back to clear text unless it is required
        JConnection fallback = connect(clearServer);
        assertEquals("ABC", fallback.oConv("abc", "MCU"));
        fallback.close();
        JConnection required = new JConnection();
        required.setDataEncryptionLevel(JConnection.ENC_REQUIRED);
        // A client that requires encryption refuses a server without it with 508 instead of
        // falling back.
        assertCode(508, () -> required.open("127.0.0.1", clearServer.getPort(), "tester", "secret", ""));

        // Wrong password gives 34.
        assertCode(34, () -> new JConnection().open("127.0.0.1", server.getPort(), "tester", "wrong", ""));
    }

    @Test
    public void records() throws Exception {
        JFile file = customers();
        assertEquals("Bob" + AM + "Berlin", file.read("C2").getString());
        // readV returns the whole attribute 2, both values included.
        assertEquals("Paris" + VM + "Lyon", file.readV("C1", 2).getString());
        file.writeV("C2", new JDynArray("Bonn"), 2);
        // CITY names attribute 2, so the named read sees what writeV just stored.
        assertEquals("Bonn", file.readNamedField("C2", "CITY").getString());
        file.writeNamedField("C3", "CITY", new JDynArray("Sparta"));
        assertEquals("Cy" + AM + "Sparta", file.read("C3").getString());
        file.writeV("C4", new JDynArray("Dee"), 3);
        // Writing attribute 3 of a new record pads it with two empty attributes.
        assertEquals(AM + "" + AM + "Dee", file.read("C4").getString());

        file.delete("C4");
        // Missing record 11, missing file 9, unknown dictionary field 25.
        assertCode(11, () -> file.read("C4"));
        assertCode(9, () -> conn.openFile("NOFILE"));
        assertCode(25, () -> file.readNamedField("C1", "NOFIELD"));

        file.clearFile();
        assertCode(11, () -> file.read("C1"));
        file.close();
        // A closed file fails with 32.
        assertCode(32, () -> file.read("C2"));
    }

    @Test
    public void locksAndRelease() throws Exception {
        JFile file = customers();
        JConnection other = connect(server);
        JFile otherFile = other.openFile("CUSTOMERS");
        try {
            file.read("C1", true);
            file.read("C2", true);
            // The other connection holds no lock on C1 and gets 13 because the first one does.
            assertCode(13, () -> otherFile.read("C1", true));
            file.release("C1");
            otherFile.read("C1", true);
            assertCode(13, () -> file.read("C1", true));
            // After this write the lock is free again, since the first connection's locked read
            // below succeeds.
            otherFile.write("C1", new JDynArray("Ann2"), true);
            assertEquals("Ann2", file.read("C1", true).getString());
            file.releaseAll();
            // Writes C2 after a delay, which frees the lock the main thread takes first.
            Thread waiter = new Thread(() -> {
                try {
                    Thread.sleep(300);
                    file.write("C2", new JDynArray("Bob2"), true);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            file.read("C2", true);
            waiter.start();
            // The third argument makes this read wait on the lock instead of failing with 13, so
            // it returns only after the waiter's write and sees "Bob2".
            assertEquals("Bob2", otherFile.read("C2", true, true).getString());
            waiter.join();
        } finally {
            // Closes the second connection even when an assertion fails.
            other.close();
        }
    }

    @Test
    public void selectLists() throws Exception {
        JFile file = customers();
        // sselect returns the keys sorted, so C1 comes first.
        JSelectList list = file.sselect();
        assertTrue(list.bol());
        assertEquals("C1", list.readNext());
        assertEquals("C1", list.getRecordKey());
        assertFalse(list.bol());
        // Saved after C1 was read, so the saved list holds only the unread C2 and C3.
        list.saveList("FIRST");
        assertEquals("C2", list.readNext());
        assertEquals("C3", list.readNext());
        // An empty key marks the end of the list.
        assertEquals("", list.readNext());
        assertTrue(list.eol());
        list.close();
        assertCode(32, list::readNext);

        assertEquals(3, count(file.select()));
        JSelectList saved = conn.getList("FIRST");
        assertEquals("C2", saved.readNext());
        // C2 was read above, leaving one key.
        assertEquals(1, count(saved));
        conn.deleteList("FIRST");
        // A deleted list gives 6.
        assertCode(6, () -> conn.getList("FIRST"));
    }

    /**
     * Reads until the empty end marker, so the list is used up.
     */
    static int count(JSelectList list) throws JException {
        int n = 0;
        while (list.readNext().length() > 0) {
            n++;
        }
        return n;
    }

    @Test
    public void indexes() throws Exception {
        JFile file = customers();
        // getIndex returns the dictionary record, whose attribute 2 is "2".
        assertEquals("2", file.getIndex("CITY").extract(2));
        JIndex index = file.openIndex("CITY");
        JSelectList list = index.select();
        assertTrue(list.isIndex());
        // Index entries come in value order, each value of a multi-valued attribute as its own
        // entry.
        assertEquals("Athens", list.readNext());
        assertEquals("C3", list.getRecordKey());
        assertEquals("Berlin", list.readNext());
        assertEquals("Lyon", list.readNext());
        assertEquals("C1", list.getRecordKey());
        // Lyon is value 2 of C1's city attribute.
        assertEquals(2, list.getVMCount());
        assertEquals("Paris", list.readNext());
        assertEquals("", list.readNext());
        index.close();
        // Unknown index gives 20.
        assertCode(20, () -> file.openIndex("NOINDEX"));
    }

    @Test
    public void executeWithCaptureReturnStringAndList() throws Exception {
        customers();
        JExecuteResults created = conn.execute("CREATE-FILE ORDERS", JConnection.EXEC_GET_CAPTURE);
        assertTrue(created.getCaptureString().contains("ORDERS"));
        conn.openFile("ORDERS").close();

        // The capture holds the command's output, the return string the count and the return list
        // the selected keys.
        JExecuteResults all = conn.execute("SSELECT CUSTOMERS", 7);
        assertEquals("3 Records selected.\n", all.getCaptureString());
        assertEquals("3", all.getReturnString());
        JSelectList selected = all.getReturnList();
        assertEquals("C1", selected.readNext());

        // the rest of the list limits the next command; output goes to the terminal
        JExecuteResults listed = conn.execute("LIST CUSTOMERS", JConnection.EXEC_GET_RETURNSTRING, selected);
        assertEquals("2", listed.getReturnString());
        assertTrue(terminal.toString().contains("C3  Cy Athens\n"));
        assertFalse(terminal.toString().contains("C1"));
        // Unknown file gives 9.
        assertCode(9, () -> conn.execute("COUNT NOFILE", 2));
    }

    @Test
    public void executeAndStoreReadThroughTheCapture() throws Exception {
        JFile file = customers();
        for (int i = 0; i < 20; i++) {
            file.write("K" + i, new JDynArray("value " + i));
        }
        JExecuteResults stored = conn.executeAndStore("LIST CUSTOMERS", JConnection.EXEC_GET_RETURNSTRING);
        // 3 customers plus 20 written records.
        assertEquals("23", stored.getReturnString());
        JCapture capture = stored.getCapture();
        StringBuilder text = new StringBuilder();
        int blocks = 0;
        // Reads blocks until the empty block that marks the end.
        for (String block = capture.readNext(); !block.isEmpty(); block = capture.readNext()) {
            text.append(block);
            blocks++;
        }
        assertTrue(blocks > 1);
        assertTrue(text.toString().endsWith("23 Records listed.\n"));
        capture.close();
        assertCode(32, capture::readNext);
        // The output stayed on the server, so no capture string comes back.
        assertNull(stored.getCaptureString());
    }

    @Test
    public void subroutineCalls() throws Exception {
        String[] parms = {"40", "2", ""};
        // SUM puts its result into the third element of the caller's array.
        conn.call("SUM", parms);
        assertEquals("42", parms[2]);
        JDynArray[] arrays = {new JDynArray("pear" + AM + "apple" + AM + "fig")};
        conn.call("SORT", arrays);
        // SORT rearranges the attributes and the array element is updated in place.
        assertEquals("apple" + AM + "fig" + AM + "pear", arrays[0].getString());
        assertCode(23, () -> conn.call("NOSUCH", new String[] {"x"}));
        // An unknown subroutine and a wrong argument count both give 23.
        assertCode(23, () -> conn.call("SUM", new String[] {"1"}));
    }

    @Test
    public void terminalOutputAndInput() throws Exception {
        String[] greet = {"Ann", ""};
        conn.call("GREET", greet);
        assertEquals("Hello, Ann", greet[1]);
        String[] ask = {"Colour? ", ""};
        conn.call("ASK", ask);
        assertEquals("blue", ask[1]);
        // GREET's output and ASK's prompt both reach the handler in call order; the answer comes
        // from input.
        assertEquals("Hello, Ann\nColour? ", terminal.toString());
    }

    @Test
    public void conversionsDateTimeAndVersion() throws Exception {
        // Day 0 is 31 December 1967, so 1 January 1968 converts to 1.
        int today = (int) ChronoUnit.DAYS.between(LocalDate.of(1967, 12, 31), LocalDate.now());
        assertEquals(today, conn.getDate());
        // Seconds since midnight, allowed to be 5 seconds off.
        assertEquals(LocalTime.now().toSecondOfDay(), conn.getTime(), 5);
        assertEquals("1", conn.iConv("01 JAN 1968", "D"));
        assertEquals("19 MAY 2000", conn.oConv("11828", "D"));
        assertEquals("05/19/2000", conn.oConv("11828", "D4/"));
        assertEquals("11828", conn.iConv("05/19/2000", "D/"));
        // 13×3600 + 5×60 + 9 = 47109 seconds.
        assertEquals("47109", conn.iConv("13:05:09", "MT"));
        // MT output drops the seconds.
        assertEquals("13:05", conn.oConv("47109", "MT"));
        assertEquals("abc", conn.oConv("ABC", "MCL"));
        assertTrue(conn.getjBaseVersion().getString().length() > 0);
    }

    @Test
    public void transactions() throws Exception {
        JFile file = customers();
        conn.startTransaction(false, "t1");
        file.write("T1", new JDynArray("kept"));
        conn.endTransaction("t1");
        assertEquals("kept", file.read("T1").getString());
        conn.startTransaction(true, "t2");
        file.write("T2", new JDynArray("dropped"));
        file.delete("T1");
        // The abort undoes both the write of T2 and the delete of T1.
        conn.abortTransaction("t2");
        assertCode(11, () -> file.read("T2"));
        assertEquals("kept", file.read("T1").getString());
        // With no transaction open, ending gives 7 and aborting gives 8.
        assertCode(7, () -> conn.endTransaction("none"));
        assertCode(8, () -> conn.abortTransaction("none"));
    }

    @Test
    public void attachCommon() throws Exception {
        assertNotNull(conn.attachCommon(3, "NAMED"));
        assertNotNull(conn.attachCommon(1, null));
        // Zero variables gives 41.
        assertCode(41, () -> conn.attachCommon(0, null));
    }
}
