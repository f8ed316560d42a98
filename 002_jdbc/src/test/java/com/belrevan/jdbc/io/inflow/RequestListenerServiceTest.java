/*
 * Starts a RequestListenerService on a free port, in thread-per-connection (IO) or NIO mode, with
 * a Handler built for that service. Plain sockets then send framed Items to it. The service passes
 * each request body, without its length prefix, to handleRequest and writes the returned frame
 * back. If handleRequest returns null, the service closes that connection. The tests check the
 * answers, active-connection counts, activation statistics, handleClose calls, host binding, and
 * in NIO mode, lengths and requests that arrive in parts. stop releases the service after each
 * test.
 */
package com.belrevan.jdbc.io.inflow;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

import com.belrevan.jdbc.io.IOJBaseObjectReader;
import com.belrevan.jdbc.io.IOJBaseObjectWriter;
import com.belrevan.jdbc.io.ObjectFramingTest;

/** RequestListenerService handing framed requests to a caller's handler, in IO and in NIO mode. */
public class RequestListenerServiceTest {

    /**
     * Every handled request counts one activation against this counter, which servesRequests
     * checks as 5.
     */
    static final StatisticsCounter REQUEST = new StatisticsCounter() {
        public Date getDate() { return new Date(); }
        public int getId() { return 1; }
    };

    /**
     * Static and shared by all tests, so each test that reads it resets it first.
     */
    static final AtomicInteger CLOSES = new AtomicInteger();

    /** Answers an item with its number plus one; a raw 4-byte request with its text; -1 with no answer. */
    static class Handler implements RequestHandler {
        final RequestListenerService svc;
        Handler(RequestListenerService svc) { this.svc = svc; }
        /**
         * A 4-byte request is raw ASCII text, since any Item frame body is longer. Any other
         * request is an Item body: a negative number gets no answer, and any other number is
         * returned plus one as a full frame with its length.
         */
        public byte[] handleRequest(ClientHandle handle, byte[] request) throws RequestHandlerException {
            svc.incrementActivationCount(REQUEST);
            try {
                ObjectFramingTest.Item item;
                if (request.length == 4) {
                    item = ObjectFramingTest.graph(0);
                    item.text = new String(request, "US-ASCII");
                } else {
                    item = (ObjectFramingTest.Item) new IOJBaseObjectReader(ObjectFramingTest.FACTORY, request).readRootObject();
                    if (item.number < 0) {
                        return null;
                    }
                    item.number++;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                new IOJBaseObjectWriter(out).writeRootObject(item);
                return out.toByteArray();
            } catch (Exception e) {
                // Failures in decoding or writing reach the service as a RequestHandlerException.
                throw new RequestHandlerException(e.getMessage());
            }
        }
        public void handleClose(ClientHandle handle) { CLOSES.incrementAndGet(); }
        public void handleTimeout(ClientHandle handle) { }
        public void handleResponse(ClientHandle handle, byte[] response) { }
        public RequestListenerService getListenerService() { return svc; }
    }

    RequestListenerService service;
    int port;

    RequestListenerService start(boolean threadPerConnection) throws Exception {
        return start(threadPerConnection, "127.0.0.1");
    }

    RequestListenerService start(boolean threadPerConnection, String host) throws Exception {
        // Opens and closes a socket only to learn a free port number, so the service can bind to
        // it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        service = new RequestListenerService(Handler::new, null, null, host, port, threadPerConnection);
        assertTrue(service.isListening());
        service.startStatistics();
        service.start();
        return service;
    }

    @After
    public void stop() {
        service.release();
    }

    static byte[] frame(int number) throws IOException {
        return frame(number, 300);
    }

    static byte[] frame(int number, int textLength) throws IOException {
        ObjectFramingTest.Item item = ObjectFramingTest.graph(textLength);
        item.number = number;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new IOJBaseObjectWriter(out).writeRootObject(item);
        return out.toByteArray();
    }

    static int answer(Socket s) throws Exception {
        return ((ObjectFramingTest.Item) new IOJBaseObjectReader(ObjectFramingTest.FACTORY, s.getInputStream()).readRootObject()).number;
    }

    void awaitConnections(int expected) throws InterruptedException {
        // The service updates its count on its own threads, so this polls up to 100 × 20 ms = 2 s
        // before asserting.
        for (int i = 0; i < 100 && service.getActiveConnections() != expected; i++) {
            Thread.sleep(20);
        }
        assertEquals(expected, service.getActiveConnections());
    }

    void servesRequests() throws Exception {
        try (Socket a = new Socket("127.0.0.1", port); Socket b = new Socket("127.0.0.1", port)) {
            a.setSoTimeout(5000);
            b.setSoTimeout(5000);
            // Two rounds send a 10, 20 and b 20, 40, and expect 11, 21 and 21, 41. These four
            // requests plus frame(-1) make the 5 activations checked below.
            for (int i = 1; i <= 2; i++) {
                a.getOutputStream().write(frame(i * 10));
                b.getOutputStream().write(frame(i * 20));
                assertEquals(i * 10 + 1, answer(a));
                assertEquals(i * 20 + 1, answer(b));
            }
            assertEquals(2, service.getActiveConnections());
            // a handler that answers nothing closes that connection
            b.getOutputStream().write(frame(-1));
            // -1 is end of stream: the service closed b after the handler returned null.
            assertEquals(-1, b.getInputStream().read());
            awaitConnections(1);
        }
        awaitConnections(0);
        assertEquals(5, service.getTotalActivations());
        assertEquals(5, service.getActivationsProcessedInLastMinute(REQUEST));
    }

    @Test
    public void ioModeServesRequests() throws Exception {
        start(true);
        servesRequests();
    }

    @Test
    public void ioModeTellsTheHandlerOnceWhenTheClientCloses() throws Exception {
        start(true);
        CLOSES.set(0);
        try (Socket a = new Socket("127.0.0.1", port)) {
            a.getOutputStream().write(frame(1));
            assertEquals(2, answer(a));
            awaitConnections(1);
        }
        awaitConnections(0);
        // One connection closed by the client must give exactly one handleClose.
        assertEquals(1, CLOSES.get());
    }

    @Test
    public void ioModeListensOnItsHostOnly() throws Exception {
        start(true, "127.0.0.2");
        try (Socket other = new Socket("127.0.0.1", port)) {
            fail("listening on every address");
        } catch (ConnectException e) {
        }
        try (Socket a = new Socket("127.0.0.2", port)) {
            a.getOutputStream().write(frame(1));
            assertEquals(2, answer(a));
        }
    }

    @Test
    public void nioModeServesRequests() throws Exception {
        start(false);
        servesRequests();
    }

    @Test
    public void nioModeJoinsLengthsAndRequestsThatArriveInParts() throws Exception {
        start(false);
        try (Socket a = new Socket("127.0.0.1", port); Socket b = new Socket("127.0.0.1", port)) {
            a.setSoTimeout(5000);
            b.setSoTimeout(5000);
            OutputStream outA = a.getOutputStream();
            byte[] frameA = frame(5);
            // Sends only 3 of the 4 length bytes. The sleep lets them arrive on their own.
            outA.write(frameA, 0, 3);
            outA.flush();
            Thread.sleep(200);
            // another connection's whole request between the two parts of a's length
            b.getOutputStream().write(frame(7, 1000));
            // b is answered while a's length is still incomplete, so NIO mode must keep partial
            // input separately for each connection.
            assertEquals(8, answer(b));
            outA.write(frameA, 3, frameA.length - 3);
            assertEquals(6, answer(a));

            // a 4-byte request whose bytes come in two parts
            byte[] four = ByteBuffer.allocate(8).putInt(4).put("ABCD".getBytes()).array();
            outA.write(four, 0, 6);
            outA.flush();
            Thread.sleep(200);
            outA.write(four, 6, 2);
            InputStream in = a.getInputStream();
            // The handler's 4-byte branch puts the request text into the answer Item.
            assertEquals("ABCD", ((ObjectFramingTest.Item) new IOJBaseObjectReader(ObjectFramingTest.FACTORY, in).readRootObject()).text);
        }
    }
}
