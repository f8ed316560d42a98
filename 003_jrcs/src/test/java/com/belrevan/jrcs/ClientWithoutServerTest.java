/*
 * Checks, with no server, the client pieces that work on local data: dynamic-array editing, the
 * escaped, base64 and encrypted encoders, JCMLReader turning a byte stream into JReply objects, a
 * new JSelectList and JConnection's range checks. Each test builds its input in memory; the reader
 * tests feed JCMLReader one ByteArrayInputStream holding several messages back to back, so the
 * replies come out in stream order. assertCode is the helper that turns an expected JException
 * code into a pass or a failure, and ConnectionTest reuses it.
 */
package com.belrevan.jrcs;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

/** The client's parts that need no server: JDynArray, the encoders and the JCML reader. */
public class ClientWithoutServerTest {

    /**
     * The attribute, value and subvalue marks, used to build dynamic arrays as plain strings.
     */
    static final char AM = JConstants.AM, VM = JConstants.VM, SVM = JConstants.SVM;

    /**
     * Passes only if the body throws a JException with exactly this code; returning normally
     * fails, and any other exception propagates out of the test.
     */
    static void assertCode(int code, ThrowingRunnable r) throws Exception {
        try {
            r.run();
            fail("expected JException " + code);
        } catch (JException e) {
            assertEquals(code, e.getCode());
        }
    }

    /**
     * Lets lambdas and method references that throw checked exceptions be passed to assertCode,
     * which Runnable would not allow.
     */
    interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void dynArrayOnItsOwn() throws Exception {
        // Attribute 2 holds the values "b1" and "b2" + SVM + "b2s", so extract(2, 2, 2) gives
        // "b2s".
        JDynArray da = new JDynArray("a" + AM + "b1" + VM + "b2" + SVM + "b2s" + AM + "c");
        assertEquals(3, da.dcount(AM));
        assertEquals("b2s", da.extract(2, 2, 2));
        // Trace: replace pads to attribute 4, value 2 (a | b1... | c | VM x); insert puts "new"
        // first; delete(3) then removes the old second attribute, giving the string checked below.
        da.replace("x", 4, 2);
        da.insert("new", 1);
        da.delete(3);
        assertEquals("new" + AM + "a" + AM + "c" + AM + VM + "x", da.getString());
        assertEquals(3, da.locate("c"));
        assertEquals("c", da.field(AM, 3));
        // The final string holds three attribute marks, so count returns 3.
        assertEquals(2, da.count(AM + "") - 1);
    }

    @Test
    public void dynArrayLengthCountsDelimitersBeforeCompaction() throws Exception {
        JDynArray da = new JDynArray("a" + AM + "b");
        da.replace("x", 1);
        // "x" + AM + "b" is three characters.
        assertEquals(3, da.length());
        da.insert("yz", 3, 2);
        // The expected length includes the attribute and value marks padded in to reach attribute
        // 3, value 2.
        assertEquals(("x" + AM + "b" + AM + VM + "yz").length(), da.length());
    }

    @Test
    public void dynArrayPositionZeroIsTheWholeArray() throws Exception {
        JDynArray da = new JDynArray("a" + AM + "b");
        // Position 0 replaces the whole array, so the new attribute mark makes "y" attribute 2.
        da.replace("x" + AM + "y", 0);
        assertEquals("y", da.extract(2));
        da.insert("z", 0);
        assertEquals("z", da.getString());
    }

    @Test
    public void dynArraySetCharAtOverADelimiterDropsTheIndex() throws Exception {
        JDynArray da = new JDynArray("a" + AM + "b");
        assertEquals("a", da.extract(1));
        // Index 1 is the attribute mark itself; overwriting it joins the two attributes, and the
        // test expects the field count to follow.
        da.setCharAt(1, 'x');
        assertEquals(1, da.dcount(AM));
        assertEquals("axb", da.extract(1));
    }

    @Test
    public void dynArrayFieldWithAMultiCharDelimiter() throws Exception {
        JDynArray da = new JDynArray("xabyabz");
        // With "ab" as delimiter, "xabyabz" splits into "x", "y", "z"; a field past the end is
        // empty and field 0 fails with 36.
        assertEquals("y", da.field("ab", 2));
        assertEquals("z", da.field("ab", 3));
        assertEquals("", da.field("ab", 5));
        assertCode(36, () -> da.field("ab", 0));
    }

    @Test
    public void encodersRoundTrip() throws Exception {
        byte[] data = {'a', '<', '&', '\\', 0x01, (byte) 0xFE, (byte) 0x80};
        // The test expects XML entities for the markup characters, a doubled backslash, and \x
        // with two lowercase hex digits for the other bytes.
        assertEquals("a&lt;&amp;\\\\\\x01\\xfe\\x80", JEscapedEncoder.getEncoder().encode(data));
        assertEquals("YTwmXAH+gA==", JBase64Encoder.getEncoder().encode(data));
        assertArrayEquals(data, JBase64Encoder.getEncoder().decode("YTwmXAH+gA=="));
        // Input that is not base64 gives a zero-length array instead of an exception.
        assertEquals(0, JBase64Encoder.getEncoder().decode("not base64!").length);
        JEncryptedEncoder enc = new JEncryptedEncoder(new byte[32]);
        String sealed = enc.encode(data);
        // Two encodings of the same data differ, yet each decodes back to it.
        assertNotEquals(sealed, enc.encode(data));
        assertArrayEquals(data, enc.decode(sealed));
    }

    /**
     * Each message up to the opening quote of its type attribute; the tests append the type name
     * and the rest.
     */
    static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<jcml src=\"server\" type=\"";

    @Test
    public void readerBuildsRepliesOfEachType() throws Exception {
        JConnection conn = new JConnection();
        JEncryptedEncoder enc = new JEncryptedEncoder(new byte[16]);
        // Four complete messages and a fifth cut off after its code tag; the whitespace between
        // messages is skipped by the reader.
        String stream = HEAD + "termout\">\n\t<data enc=\"esc\">line &lt;1&gt;\\x0a</data>\n</jcml>\n"
                + HEAD + "termin\"><data enc=\"esc\">12</data></jcml>"
                + HEAD + "reply\"><code>0</code><data enc=\"esc\">a\\xfeb</data><data enc=\"base64\">AAE=</data>"
                + "<data enc=\"enc\">" + enc.encode("secret".getBytes()) + "</data><data enc=\"esc\"></data></jcml>  "
                + HEAD + "reply\"><code>11</code><msg>Record not found</msg></jcml>"
                + "<jcml type=\"reply\"><code>";
        JCMLReader reader = new JCMLReader(new ByteArrayInputStream(stream.getBytes("UTF-8")), conn);
        reader.setEncoder(enc);

        JReply out = reader.getNextReply();
        // Reply types are indexes into the reader's list: reply 0, termout 1, termin 2.
        assertEquals(1, out.getType());
        // The XML parser resolves the entities and the escaped decoder turns \x0a into a newline.
        assertEquals("line <1>\n", out.elementAt(0).getString());
        JReply in = reader.getNextReply();
        assertEquals(2, in.getType());
        assertEquals(12, in.elementAt(0).getInt());
        JReply reply = reader.getNextReply();
        assertEquals(0, reply.getType());
        assertEquals(0, reply.getCode());
        assertEquals(4, reply.getParmCount());
        // The test expects the escaped byte \xfe to read back as the attribute mark under the
        // connection's host character encoding.
        assertEquals("a" + AM + "b", reply.elementAt(0).getString());
        assertArrayEquals(new byte[] {0, 1}, reply.elementAt(1).getBytes());
        assertEquals("secret", reply.elementAt(2).getString());
        // An empty data element still adds a parameter, which is why the count is 4.
        assertEquals("", reply.elementAt(3).getString());
        JReply error = reader.getNextReply();
        assertEquals(11, error.getCode());
        assertEquals("Record not found", error.getMessage());
        // The last message has no closing tag, so the stream ends mid-message and the reader
        // throws EOFException, an IOException.
        try {
            reader.getNextReply();
            fail();
        } catch (IOException e) {
            // the stream ended inside a message
        }
    }

    @Test
    public void readerRefusesWhatIsNotAReply() throws Exception {
        JConnection conn = new JConnection();
        // An unknown type, a code that is not a number, encrypted data with no encoder set, and
        // tags that do not match; each one ends as code 306.
        for (String bad : new String[] {HEAD + "other\"></jcml>", "<jcml type=\"reply\"><code>x</code></jcml>",
                "<jcml type=\"reply\"><data enc=\"enc\">AAAA</data></jcml>", "<jcml type=\"reply\"><data></jcml>"}) {
            // A new reader per case, since each stream holds one message.
            JCMLReader reader = new JCMLReader(new ByteArrayInputStream(bad.getBytes("UTF-8")), conn);
            assertCode(306, reader::getNextReply);
        }
    }

    @Test
    public void newSelectListStandsAtItsBeginning() throws Exception {
        JSelectList list = new JSelectList(1, true, new JConnection());
        assertTrue(list.bol());
        assertFalse(list.eol());
        // Before the first readNext there is no current entry, so the key and value-count
        // accessors fail with 33.
        assertCode(33, list::getIndexKey);
        assertCode(33, list::getRecordKey);
        assertCode(33, list::getVMCount);
    }

    @Test
    public void encryptionLevelsAreRangeChecked() throws Exception {
        JConnection conn = new JConnection();
        assertCode(36, () -> conn.setPasswordEncryptionLevel(7));
        assertCode(36, () -> conn.setPasswordEncryptionLevel(-5));
        assertCode(36, () -> conn.setDataEncryptionLevel(3));
        // The test expects the password level not to go off while data encryption is still on, and
        // to go off once data encryption is off.
        assertCode(503, () -> conn.setPasswordEncryptionLevel(JConnection.ENC_OFF));
        conn.setDataEncryptionLevel(JConnection.ENC_OFF);
        conn.setPasswordEncryptionLevel(JConnection.ENC_OFF);
        assertEquals(JConnection.ENC_OFF, conn.getPasswordEncryptionLevel());
        // The connection was never opened, so a server call fails with 27.
        assertCode(27, conn::getDate);
    }
}
