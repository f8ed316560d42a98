/*
 * Starts a RequestListenerService on localhost whose handler reads each request as a Greeting and
 * answers with one whose text has "hello, " in front. Then a socket on the same port writes one
 * Greeting, reads the answer back and prints it, along with the service's active connection count,
 * before the service is released. Both sides decode through FACTORY and Greeting's readObject, so
 * the text travels as a single string field.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;

import com.belrevan.framework.io.IOJBaseObjectReader;
import com.belrevan.framework.io.IOJBaseObjectWriter;
import com.belrevan.framework.io.JBaseObjectReader;
import com.belrevan.framework.io.JBaseObjectWriter;
import com.belrevan.framework.io.JBaseSerializable;
import com.belrevan.framework.io.ObjectFactory;
import com.belrevan.framework.io.inflow.ClientHandle;
import com.belrevan.framework.io.inflow.RequestHandler;
import com.belrevan.framework.io.inflow.RequestHandlerException;
import com.belrevan.framework.io.inflow.RequestListenerService;

/** Writes a greeting to a RequestListenerService whose handler answers it, and reads the answer. */
public class IoExample {

    /**
     * Writes and reads only its text; the version argument is not used.
     */
    static class Greeting implements JBaseSerializable {
        String text;
        Greeting(String text) { this.text = text; }
        public void writeObject(JBaseObjectWriter out, int version) throws IOException { out.writeObject(text); }
        public void readObject(JBaseObjectReader in, int version) throws IOException { text = in.readString(); }
        public int getType() { return TYPE.TestType; }
        public int getVersion() { return 0; }
    }

    static final ObjectFactory FACTORY = new ObjectFactory() {
        // Returns an empty Greeting for any type; readObject then fills in its text.
        protected JBaseSerializable createObject(int type) { return new Greeting(null); }
    };

    public static void main(String[] args) throws Exception {
        // First argument is the port, 8240 if there is none.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8240;
        // The handler is built from a function given the service, so getListenerService can return
        // it.
        RequestListenerService service = new RequestListenerService(svc -> new RequestHandler() {
            public byte[] handleRequest(ClientHandle handle, byte[] request) throws RequestHandlerException {
                try {
                    Greeting g = (Greeting) new IOJBaseObjectReader(FACTORY, request).readRootObject();
                    ByteArrayOutputStream frame = new ByteArrayOutputStream();
                    new IOJBaseObjectWriter(frame).writeRootObject(new Greeting("hello, " + g.text));
                    return frame.toByteArray();
                } catch (Exception e) {
                    // Any read or write failure becomes a RequestHandlerException with the
                    // original message.
                    throw new RequestHandlerException(e.getMessage());
                }
            }
            // The handler keeps no per-client state, so these callbacks do nothing.
            public void handleClose(ClientHandle handle) { }
            public void handleTimeout(ClientHandle handle) { }
            public void handleResponse(ClientHandle handle, byte[] response) { }
            public RequestListenerService getListenerService() { return svc; }
        }, null, null, "127.0.0.1", port, false);
        service.start();

        // The socket closes at the end of this block, before the service is released.
        try (Socket s = new Socket("127.0.0.1", port)) {
            new IOJBaseObjectWriter(s.getOutputStream()).writeRootObject(new Greeting("world"));
            Greeting answer = (Greeting) new IOJBaseObjectReader(FACTORY, s.getInputStream()).readRootObject();
            System.out.println("answer: " + answer.text);
            // Printed while the socket is still open.
            System.out.println("active connections: " + service.getActiveConnections());
        }
        service.release();
    }
}
