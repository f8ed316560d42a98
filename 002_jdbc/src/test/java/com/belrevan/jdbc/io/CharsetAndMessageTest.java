/*
 * Checks two JBASE charsets and a JbaseMsg round trip. JbaseCharset and JbasePrivateUseCharset
 * each turn three mark characters (U+00FE–U+00FC, or U+F8FE–U+F8FC) into the single bytes
 * 0xFE–0xFC, while é comes out as the UTF-8 pair C3 A9. The tests run encode and decode through
 * String, InputStreamReader, OutputStreamWriter and the raw CharsetEncoder/CharsetDecoder calls,
 * and check buffer overflow, replacement and malformed-input reporting. The last test writes a Msg
 * through JbaseSocketConnection to a local echo server and reads it back into a second Msg.
 */
package com.belrevan.jdbc.io;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

import org.junit.Test;

import com.belrevan.jdbc.io.charset.JbaseCharset;
import com.belrevan.jdbc.io.charset.JbasePrivateUseCharset;

/** The JBASE charsets, and JbaseMsg packets through JbaseSocketConnection. */
public class CharsetAndMessageTest {

    /**
     * Encodes text, compares the bytes with expected unless expected is null, then decodes those
     * bytes and requires the original text back.
     */
    static void assertRoundTrip(Charset charset, String text, byte[] expected) {
        byte[] bytes = text.getBytes(charset);
        if (expected != null) {
            assertArrayEquals(expected, bytes);
        }
        assertEquals(text, new String(bytes, charset));
    }

    @Test
    public void marksMapToSingleBytes() {
        // Both charsets must give this same byte array. They differ only in which character
        // becomes 0xFE, 0xFD or 0xFC. é is not a mark, so it takes its two-byte C3 A9 form in
        // both.
        byte[] marked = {'a', (byte) 0xFE, 'b', (byte) 0xFD, 'c', (byte) 0xFC, (byte) 0xC3, (byte) 0xA9};
        assertRoundTrip(new JbaseCharset(), "a\u00FEb\u00FDc\u00FC\u00E9", marked);
        assertRoundTrip(new JbasePrivateUseCharset(), "a\uF8FEb\uF8FDc\uF8FC\u00E9", marked);
    }

    @Test
    public void surrogatePairAtTheEndOfTheCharBuffer() {
        // 63 ASCII chars put the high surrogate at index 63 and the low one at 64, so a 64-char
        // chunk boundary splits the pair. The trailing mark checks that coding still maps marks
        // correctly after the pair.
        String text = "x".repeat(63) + "\uD83D\uDE00" + "y\u00FE";
        assertRoundTrip(new JbaseCharset(), text, null);
        // The private-use charset has no mapping for U+00FE as a mark, so the text swaps in U+F8FE
        // to keep the same byte layout.
        assertRoundTrip(new JbasePrivateUseCharset(), text.replace('\u00FE', '\uF8FE'), null);
    }

    @Test
    public void encodersAndDecodersOnSeveralThreads() throws Exception {
        // Each thread builds its own JbaseCharset and does 300 round trips, so any state shared
        // between coders would show as a mismatch.
        Thread[] threads = new Thread[4];
        Throwable[] failures = new Throwable[threads.length];
        for (int t = 0; t < threads.length; t++) {
            int id = t;
            threads[t] = new Thread(() -> {
                try {
                    Charset charset = new JbaseCharset();
                    String text = ("thread " + id + " \u00e9\u00FE").repeat(40);
                    for (int i = 0; i < 300; i++) {
                        assertEquals(text, new String(text.getBytes(charset), charset));
                    }
                } catch (Throwable e) {
                    // A failed assertion inside a thread would not fail the test on its own. Each
                    // thread stores its Throwable in its own slot, and the main thread checks that
                    // slot.
                    failures[id] = e;
                }
            });
            threads[t].start();
        }
        for (int t = 0; t < threads.length; t++) {
            // join comes before reading failures[t], so the thread's write to its slot is visible
            // here.
            threads[t].join();
            assertNull(failures[t]);
        }
    }

    @Test
    public void badInputBecomesTheReplacement() {
        Charset charset = new JbaseCharset();
        // 0xC3 starts a two-byte sequence, but 'b' cannot finish it. The lone byte becomes U+FFFD,
        // 'b' is still decoded, and 0xFE decodes to the mark U+00FE.
        assertEquals("a\uFFFDb\u00FEc", new String(new byte[] {'a', (byte) 0xC3, 'b', (byte) 0xFE, 'c'}, charset));
        assertEquals("\uFFFD", new String(new byte[] {(byte) 0x80}, charset));
        // An unpaired high surrogate cannot be encoded and comes out as the single replacement
        // byte '?'.
        assertArrayEquals(new byte[] {'a', '?', 'b'}, "a\uD800b".getBytes(charset));
    }

    @Test(timeout = 10000)
    public void streamsReadAndWriteTextInPieces() throws Exception {
        for (Charset charset : new Charset[] {new JbaseCharset(), new JbasePrivateUseCharset()}) {
            // "hello w" takes bytes 0–6 and é takes C3 A9 at 7–8. A split at offset 8 therefore
            // hands the decoder C3 in one read and A9 in the next.
            byte[] bytes = "hello w\u00E9rld".getBytes(charset);
            assertEquals("hello w\u00E9rld", new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bytes), charset)).readLine());
            // a character whose bytes come in two reads
            Reader split = new InputStreamReader(new SequenceInputStream(new ByteArrayInputStream(bytes, 0, 8),
                    new ByteArrayInputStream(bytes, 8, bytes.length - 8)), charset);
            char[] chars = new char[20];
            int n = 0;
            // Reads until read returns -1 (or 0), adding each count to n. The 20-char array has
            // room for all 11 characters.
            for (int got; (got = split.read(chars, n, chars.length - n)) > 0; n += got) {
            }
            assertEquals("hello w\u00E9rld", new String(chars, 0, n));
            // fewer characters asked for than the text holds
            Reader small = new InputStreamReader(new ByteArrayInputStream(bytes), charset);
            // Only 4 chars are requested from 11, so the decoder must stop at the limit and keep
            // the rest for later reads.
            assertEquals(4, small.read(chars, 0, 4));
            assertEquals("hell", new String(chars, 0, 4));
            // a surrogate pair written in two calls
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Writer writer = new OutputStreamWriter(out, charset);
            // The high surrogate arrives alone. The writer must hold it until the low half arrives
            // in the next call, or the pair would turn into two replacements.
            writer.write("x\uD83D");
            writer.write("\uDE00");
            // close flushes the held bytes into out before they are decoded.
            writer.close();
            assertEquals("x\uD83D\uDE00", new String(out.toByteArray(), charset));
        }
    }

    @Test
    public void codersStopAtAFullBufferAndReportBadInput() throws Exception {
        for (Charset charset : new Charset[] {new JbaseCharset(), new JbasePrivateUseCharset()}) {
            // Decoding the single byte 0xFE gives each charset's own mark character: U+00FE or
            // U+F8FE.
            String mark = new String(new byte[] {(byte) 0xFE}, charset);
            // the text before a mark fills the output exactly
            CharBuffer chars = CharBuffer.allocate(2);
            // 'a' and 'b' fill the 2-char output, so the decoder must return OVERFLOW with 0xFE
            // left unread, not drop it.
            assertEquals(CoderResult.OVERFLOW, charset.newDecoder().decode(ByteBuffer.wrap(new byte[] {'a', 'b', (byte) 0xFE}), chars, true));
            assertEquals("ab", chars.flip().toString());
            ByteBuffer bytes = ByteBuffer.allocate(2);
            // The same case on the encode side. Two bytes fit, position stops at 2, and the mark
            // waits for more room.
            assertEquals(CoderResult.OVERFLOW, charset.newEncoder().encode(CharBuffer.wrap("ab" + mark), bytes, true));
            assertEquals(2, bytes.position());

            // bad input reported in the middle of a stream
            CoderResult bad = charset.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(new byte[] {'a', (byte) 0x80, 'b'}), CharBuffer.allocate(8), false);
            assertTrue(bad.isMalformed());
            bad = charset.newEncoder().onMalformedInput(CodingErrorAction.REPORT)
                    .encode(CharBuffer.wrap("a\uD800b"), ByteBuffer.allocate(8), false);
            assertTrue(bad.isMalformed());
        }
    }

    /** A caller's message type: the fields of a JbaseMsg packet kept in an array. */
    static class Msg extends JbaseMsg {
        int[] fields = new int[15];
        byte[] buffer;
        byte[] data;
        public int getMagic() { return fields[0]; }
        public int getFunction() { return fields[1]; }
        public int getError() { return fields[2]; }
        public int getUser0() { return fields[3]; }
        public int getUser1() { return fields[4]; }
        public int getUser2() { return fields[5]; }
        public int getUser3() { return fields[6]; }
        public int getUser4() { return fields[7]; }
        public int getUser5() { return fields[8]; }
        public int getUser6() { return fields[9]; }
        public int getUser7() { return fields[10]; }
        public int getUser8() { return fields[11]; }
        public int getUser9() { return fields[12]; }
        public int getUser10() { return fields[13]; }
        public int getUser11() { return fields[14]; }
        public byte[] getBuffer() { return buffer; }
        public byte[] getData() { return data; }
        public void setMagic(int v) { fields[0] = v; }
        public void setFunction(int v) { fields[1] = v; }
        public void setError(int v) { fields[2] = v; }
        public void setUser0(int v) { fields[3] = v; }
        public void setUser1(int v) { fields[4] = v; }
        public void setUser2(int v) { fields[5] = v; }
        public void setUser3(int v) { fields[6] = v; }
        public void setUser4(int v) { fields[7] = v; }
        public void setUser5(int v) { fields[8] = v; }
        public void setUser6(int v) { fields[9] = v; }
        public void setUser7(int v) { fields[10] = v; }
        public void setUser8(int v) { fields[11] = v; }
        public void setUser9(int v) { fields[12] = v; }
        public void setUser10(int v) { fields[13] = v; }
        public void setUser11(int v) { fields[14] = v; }
        public void setBuffer(byte[] b) { buffer = b; }
        public void setData(byte[] d) { data = d; }
    }

    @Test
    public void messageWrittenAndReadBack() throws Exception {
        // Port 0 makes the OS pick a free port, which getLocalPort passes to the connection.
        try (ServerSocket server = new ServerSocket(0)) {
            Thread echo = new Thread(() -> {
                try (Socket s = server.accept(); InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
                    // Copies every byte back to the client until the client closes its side. The
                    // whole packet is therefore echoed before conn.close.
                    in.transferTo(out);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            echo.start();
            JbaseSocketConnection conn = new JbaseSocketConnection("127.0.0.1", server.getLocalPort());
            Msg sent = new Msg();
            // Fields become 100–114, so magic reads 100, function 101 and user11 (index 14) reads
            // 114.
            for (int i = 0; i < sent.fields.length; i++) {
                sent.fields[i] = 100 + i;
            }
            sent.buffer = "header".getBytes();
            // 20000 data bytes with a nonzero last byte, so a short or truncated read fails
            // assertArrayEquals.
            sent.data = new byte[20000];
            sent.data[19999] = 9;
            sent.setDataLength(sent.data.length);
            conn.write(sent);
            Msg got = new Msg();
            conn.read(got);
            // Closing the client ends the echo's transferTo, so join below returns.
            conn.close();
            echo.join();
            assertEquals(100, got.getMagic());
            assertEquals(101, got.getFunction());
            assertEquals(0, got.getError()); // the packet carries no error field
            assertEquals(114, got.getUser11());
            assertEquals("header", new String(got.getBuffer()));
            assertArrayEquals(sent.data, got.getData());
        }
    }
}
