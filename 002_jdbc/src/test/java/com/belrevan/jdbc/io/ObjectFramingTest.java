/*
 * Tests object framing. An Item graph is written with IOJBaseObjectWriter as a 4-byte length
 * followed by a body that starts with '[' (or "[GZIP" when compressed). It is read back through
 * IOJBaseObjectReader, which uses FACTORY to build Items. Further tests cover error and OK
 * responses read from one stream, unknown types, a ByteObject that already holds bytes,
 * PrefixByteBuffer growth, and the NIO writer and reader over loopback SocketChannels. These
 * include waits on both sides, descriptor counts, and a frame that arrives in two writes. graph,
 * assertGraph, frame and FACTORY are also used by RequestListenerServiceTest.
 */
package com.belrevan.jdbc.io;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

import org.junit.Test;

import com.belrevan.jdbc.io.exception.UnknownTypeException;

/** Object framing in com.belrevan.jdbc.io: IO streams, GZIP frames and NIO channels. */
public class ObjectFramingTest {

    /** An object graph as a caller writes it: every field kind, a nested object and a null. */
    public static class Item implements JBaseSerializable {
        public int number;
        public String text;
        byte[] raw;
        ByteObject bytes;
        Item child;
        /**
         * Writes in the order number, text, raw, bytes, child. readObject must read in exactly
         * this order, since nothing in the stream names the fields.
         */
        public void writeObject(JBaseObjectWriter out, int version) throws IOException {
            out.writeInt(number);
            out.writeObject(text);
            out.writeObject(raw);
            out.writeObject(bytes);
            out.writeObject(child);
        }
        public void readObject(JBaseObjectReader in, int version) throws IOException, ClassNotFoundException {
            number = in.readInt();
            text = in.readString();
            raw = in.readBytes();
            // The typed null only picks which readObject overload runs. The cast then gives the
            // concrete type.
            bytes = (ByteObject) in.readObject((IByteObject) null);
            // A null child is written as null and read back as null, as assertGraph checks for the
            // nested Item.
            child = (Item) in.readObject((JBaseSerializable) null);
        }
        public int getType() { return TYPE.TestType; }
        public int getVersion() { return 0; }
    }

    /** Writes the fields of a server's error response (type 102 holding an SQLError, 403). */
    static class ServerError implements JBaseSerializable {
        /**
         * Writes only the nested SQLError object with its three strings. The reader then builds
         * the ErrorResponse from them, as objectGraphThroughStreams checks.
         */
        public void writeObject(JBaseObjectWriter out, int version) throws IOException {
            out.writeObject(new JBaseSerializable() {
                public void writeObject(JBaseObjectWriter o, int v) throws IOException {
                    o.writeObject("42");
                    o.writeObject("S02");
                    o.writeObject("table missing");
                }
                public void readObject(JBaseObjectReader i, int v) { }
                public int getType() { return TYPE.SQLError; }
                public int getVersion() { return 0; }
            });
        }
        public void readObject(JBaseObjectReader in, int version) { }
        public int getType() { return TYPE.ErrorResponse; }
        public int getVersion() { return 0; }
    }

    static class ServerOK implements JBaseSerializable {
        public void writeObject(JBaseObjectWriter out, int version) throws IOException { out.writeObject("OK"); }
        public void readObject(JBaseObjectReader in, int version) { }
        public int getType() { return TYPE.OKResponse; }
        public int getVersion() { return 0; }
    }

    /**
     * createObject returns an Item for TestType and throws UnknownTypeException with the code for
     * any other type passed to it. unknownTypeOrPayloadFailsTheRead checks that code, 999.
     */
    public static final ObjectFactory FACTORY = new ObjectFactory() {
        protected JBaseSerializable createObject(int objectType) throws UnknownTypeException {
            if (objectType == JBaseSerializable.TYPE.TestType) {
                return new Item();
            }
            throw new UnknownTypeException(objectType);
        }
    };

    /**
     * The text is "café " plus textLength 'x' characters, so larger lengths make bigger frames.
     * The child has number 3, empty text, raw and ByteObject, and a null child.
     */
    public static Item graph(int textLength) {
        Item item = new Item();
        item.number = -7;
        char[] text = new char[textLength];
        Arrays.fill(text, 'x');
        item.text = "caf\u00e9 " + new String(text);
        item.raw = new byte[] {0, 1, (byte) 0xFE};
        item.bytes = new ByteObject("payload".getBytes());
        item.child = new Item();
        item.child.number = 3;
        item.child.text = "";
        item.child.raw = new byte[0];
        item.child.bytes = new ByteObject(new byte[0]);
        return item;
    }

    /**
     * The checks on the child and on "payload" use fixed values, so this only fits graphs built by
     * graph().
     */
    static void assertGraph(Item expected, Item actual) {
        assertEquals(expected.number, actual.number);
        assertEquals(expected.text, actual.text);
        assertArrayEquals(expected.raw, actual.raw);
        assertEquals("payload", new String(actual.bytes.getBytes()));
        assertEquals(3, actual.child.number);
        assertEquals("", actual.child.text);
        assertNull(actual.child.child);
    }

    /**
     * writeRootObject adds the length prefix, so the returned bytes form one complete frame.
     */
    static byte[] frame(JBaseSerializable o, boolean compressed) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new IOJBaseObjectWriter(bytes, compressed, 0).writeRootObject(o);
        return bytes.toByteArray();
    }

    @Test
    public void objectGraphThroughStreams() throws Exception {
        Item item = graph(10);
        byte[] frame = frame(item, false);
        // ByteBuffer reads big-endian. The prefix equals the frame length minus its own 4 bytes.
        assertEquals(frame.length - 4, ByteBuffer.wrap(frame).getInt());
        assertEquals('[', frame[4]);
        assertGraph(item, (Item) new IOJBaseObjectReader(FACTORY, new ByteArrayInputStream(frame)).readRootObject());

        // Two frames back to back on one stream. Each readRootObject must consume exactly one
        // frame, or the second read would start in the middle of data.
        ByteArrayInputStream two = new ByteArrayInputStream(concat(frame(new ServerError(), false), frame(new ServerOK(), false)));
        IOJBaseObjectReader reader = new IOJBaseObjectReader(FACTORY, two);
        ErrorResponse error = (ErrorResponse) reader.readRootObject();
        assertEquals("table missing", error.getMessage());
        assertEquals("S02", error.getSQLError().getSQLSubClass());
        // ServerError writes no status, so -1 here is what the reader produces for it.
        assertEquals(-1, error.getStatus());
        assertTrue(reader.readRootObject() instanceof OKResponse);
    }

    @Test
    public void unknownTypeOrPayloadFailsTheRead() throws Exception {
        // The anonymous subclass reports type 999, which FACTORY does not know.
        byte[] frame = frame(new ServerOK() {
            public int getType() { return 999; }
        }, false);
        try {
            // The byte[] constructor takes the body alone, so the 4-byte prefix is cut off first.
            new IOJBaseObjectReader(FACTORY, Arrays.copyOfRange(frame, 4, frame.length)).readRootObject();
            fail();
        } catch (UnknownTypeException e) {
            assertEquals(999, e.code);
        }
        try {
            // A frame whose root is a string and not an object. The reader must wrap the failed
            // cast in an IOException.
            new IOJBaseObjectReader(FACTORY, new byte[] {'[', 's', 0, 2, 'h', 'i', ';', ']'}).readRootObject();
            fail("a string root was read");
        } catch (IOException e) {
            assertTrue(e.getCause() instanceof ClassCastException);
        }
    }

    @Test
    public void gzipFrames() throws Exception {
        Item item = graph(2000);
        byte[] packed = frame(item, true);
        assertEquals("[GZIP", new String(packed, 4, 5, "US-ASCII"));
        // 2000 repeated 'x' compress well. A frame under 500 bytes shows the GZIP body was really
        // compressed.
        assertTrue(packed.length < 500);
        assertGraph(item, (Item) new IOJBaseObjectReader(FACTORY, new ByteArrayInputStream(packed)).readRootObject());
    }

    @Test
    public void byteObjectAlreadyHoldingBytesReadsTheCountWritten() throws Exception {
        // 2 + 4 + 6 = 12 bytes. The int 4 is the byte count, so exactly "tail" must be read and
        // ";;" left alone.
        ByteBuffer out = ByteBuffer.allocate(12).put("jb".getBytes()).putInt(4).put("tail;;".getBytes());
        ByteObject target = new ByteObject("head-".getBytes());
        IOJBaseObjectReader reader = new IOJBaseObjectReader(FACTORY, out.array());
        reader.bufferedRead();
        // The target already holds "head-". The bytes read are added after them and do not replace
        // them.
        reader.readObject((IByteObject) target);
        assertEquals("head-tail", new String(target.getBytes()));
    }

    @Test
    public void prefixBufferReadsABufferPastItsCapacity() {
        PrefixByteBuffer buffer = new PrefixByteBuffer();
        // 3000 bytes is more than the buffer starts with, so readFrom must grow it and not stop at
        // its capacity.
        buffer.readFrom(ByteBuffer.wrap(new byte[3000]));
        assertEquals(3000, buffer.length());
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /**
     * Connects a client to a loopback server on a free port and returns the client and the
     * accepted end. Closing the server channel leaves that connection open.
     */
    static SocketChannel[] channelPair() throws IOException {
        try (ServerSocketChannel server = ServerSocketChannel.open()) {
            server.bind(new InetSocketAddress("127.0.0.1", 0));
            SocketChannel client = SocketChannel.open(server.getLocalAddress());
            return new SocketChannel[] {client, server.accept()};
        }
    }

    @Test
    public void nioWriterAndReaderOverChannels() throws Exception {
        SocketChannel[] pair = channelPair();
        try {
            // In non-blocking mode a write or read can do part of the work or none of it. The NIO
            // writer and reader must loop or wait until a whole frame is done.
            pair[0].configureBlocking(false);
            pair[1].configureBlocking(false);
            NIOJBaseObjectWriter writer = new NIOJBaseObjectWriter(pair[0]);
            NIOJBaseObjectReader reader = new NIOJBaseObjectReader(FACTORY, pair[1]);
            // over 128 bytes, so the writer's buffer grows; a string over 32767 bytes
            for (int length : new int[] {10, 300, 40000}) {
                Item item = graph(length);
                writer.writeRootObject(item);
                assertGraph(item, (Item) reader.readRootObject());
            }
            pair[0].close();
            // Once the writing end closes, readRootObject returns null for end of stream instead
            // of throwing.
            assertNull(reader.readRootObject());
        } finally {
            pair[1].close();
        }
    }

    /**
     * Works only where the platform MXBean is the Unix one, since the cast fails otherwise.
     */
    static long openFiles() {
        return ((com.sun.management.UnixOperatingSystemMXBean) java.lang.management.ManagementFactory
                .getOperatingSystemMXBean()).getOpenFileDescriptorCount();
    }

    @Test
    public void nioWaitsCloseTheirSelectors() throws Exception {
        SocketChannel[] pair = channelPair();
        try {
            // 4096-byte socket buffers are smaller than a 20000-char graph, so the writer has to
            // wait for the reader to drain space.
            pair[0].socket().setSendBufferSize(4096);
            pair[1].socket().setReceiveBufferSize(4096);
            pair[0].configureBlocking(false);
            pair[1].configureBlocking(false);
            NIOJBaseObjectWriter writer = new NIOJBaseObjectWriter(pair[0]);
            NIOJBaseObjectReader reader = new NIOJBaseObjectReader(FACTORY, pair[1]);
            long before = openFiles();
            for (int i = 0; i < 20; i++) {
                Item item = graph(20000);
                // the reader waits for the frame, the writer for room in the socket buffer
                Thread later = new Thread(() -> {
                    try {
                        // The delay makes the reader start waiting before any byte is sent.
                        Thread.sleep(20);
                        writer.writeRootObject(item);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
                later.start();
                assertGraph(item, (Item) reader.readRootObject());
                later.join();
            }
            // 20 rounds that each wait on both sides would leave dozens of descriptors open if the
            // waits kept their selectors. The bound of 10 allows for unrelated opens.
            assertTrue(openFiles() - before < 10);
        } finally {
            pair[0].close();
            pair[1].close();
        }
    }

    @Test
    public void nioReaderWaitsForAFrameSentInTwoParts() throws Exception {
        SocketChannel[] pair = channelPair();
        try {
            // Only the reader is non-blocking. The blocking client side sends each part in full.
            pair[1].configureBlocking(false);
            Item item = graph(50);
            byte[] frame = frame(item, false);
            // 30 bytes cover the 4-byte length and part of the body, so the reader has to wait for
            // the rest.
            pair[0].write(ByteBuffer.wrap(frame, 0, 30));
            Thread later = new Thread(() -> {
                try {
                    Thread.sleep(300);
                    pair[0].write(ByteBuffer.wrap(frame, 30, frame.length - 30));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            later.start();
            assertGraph(item, (Item) new NIOJBaseObjectReader(FACTORY, pair[1]).readRootObject());
            later.join();
        } finally {
            pair[0].close();
            pair[1].close();
        }
    }
}
