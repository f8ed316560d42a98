// Stand-in for the SQL server that 002_jdbc's driver talks to. It answers the request objects of
// the driver's com.belrevan.jdbc.protocol package on com.belrevan.framework.io's
// RequestListenerService (NIO) and runs the SQL on an in-memory H2 database that lives as long as
// the stand-in; the account of the driver's URL names the schema a session works in. A TLS port,
// with the self-signed key standin.p12 shipped beside this class, relays to the listener. Start it
// with:
//   java -cp "stubs/target/*:stubs/target/lib/*" com.belrevan.stubs.sql.SqlServer --user U --password P
//        [--port 1521] [--tls-port N]
package com.belrevan.stubs.sql;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.belrevan.framework.io.IOJBaseObjectReader;
import com.belrevan.framework.io.inflow.ClientHandle;
import com.belrevan.framework.io.inflow.RequestHandler;
import com.belrevan.framework.io.inflow.RequestHandlerException;
import com.belrevan.framework.io.inflow.RequestListenerService;

public class SqlServer implements Closeable {

    private static final AtomicInteger DATABASES = new AtomicInteger();

    final String user;
    final String password;
    private final String url = "jdbc:h2:mem:standin" + DATABASES.incrementAndGet() + ";DB_CLOSE_DELAY=-1";
    private final Connection keepAlive;
    private final int port;
    private final RequestListenerService listener;
    private ServerSocket tls;
    private final Map<String, SqlSession> sessions = new ConcurrentHashMap<>();

    /** Answers each request frame from the session of its connection. */
    private final class Handler implements RequestHandler {
        private final RequestListenerService service;

        Handler(RequestListenerService service) {
            this.service = service;
        }

        public byte[] handleRequest(ClientHandle handle, byte[] request) throws RequestHandlerException {
            try {
                SqlWire.Request req = (SqlWire.Request) new IOJBaseObjectReader(SqlWire.FACTORY, request).readRootObject();
                SqlSession session = sessions.computeIfAbsent(handle.getSessionId(), id -> new SqlSession(SqlServer.this));
                return SqlWire.frames(session.compressed, session.threshold, session.answer(req));
            } catch (Exception e) {
                throw new RequestHandlerException(e.toString());
            }
        }

        public void handleClose(ClientHandle handle) {
            SqlSession session = sessions.remove(handle.getSessionId());
            try {
                if (session != null) {
                    session.close();
                }
            } catch (SQLException ignored) {
                // the session's connection is gone already
            }
        }

        public void handleTimeout(ClientHandle handle) { }
        public void handleResponse(ClientHandle handle, byte[] response) { }
        public RequestListenerService getListenerService() {
            return service;
        }
    }

    /**
     * @param port the port to listen on
     * @param tlsPort the TLS port relaying to it, or -1 for none
     */
    public SqlServer(int port, int tlsPort, String user, String password) throws Exception {
        this.user = user;
        this.password = password;
        this.port = port;
        this.keepAlive = connect();
        listener = new RequestListenerService(Handler::new, null, null, "127.0.0.1", port, false);
        if (!listener.isListening()) {
            throw new IOException("Cannot listen on port " + port);
        }
        listener.start();
        if (tlsPort >= 0) {
            startTls(tlsPort);
        }
    }

    Connection connect() throws SQLException {
        return DriverManager.getConnection(url, user, password);
    }

    public int getTlsPort() {
        return tls.getLocalPort();
    }

    private void startTls(int tlsPort) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = SqlServer.class.getResourceAsStream("standin.p12")) {
            keys.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "standin".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        tls = context.getServerSocketFactory().createServerSocket(tlsPort);
        daemon(() -> {
            while (true) {
                Socket client = tls.accept();
                Socket plain = new Socket("127.0.0.1", port);
                daemon(() -> pump(client.getInputStream(), plain.getOutputStream(), plain));
                daemon(() -> pump(plain.getInputStream(), client.getOutputStream(), client));
            }
        });
    }

    interface Task {
        void run() throws Exception;
    }

    private static void daemon(Task task) {
        Thread t = new Thread(() -> {
            try {
                task.run();
            } catch (Exception e) {
                // the socket is closed
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private static void pump(InputStream in, OutputStream out, Socket to) throws IOException {
        try (Socket s = to) {
            in.transferTo(out);
        }
    }

    public void close() throws IOException {
        listener.release();
        if (tls != null) {
            tls.close();
        }
        try {
            keepAlive.close();
        } catch (SQLException ignored) {
            // already closed
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            opts.put(args[i], args[i + 1]);
        }
        if (!opts.containsKey("--user") || !opts.containsKey("--password")) {
            System.err.println("usage: SqlServer --user U --password P [--port 1521] [--tls-port N]");
            System.exit(2);
        }
        int port = Integer.parseInt(opts.getOrDefault("--port", "1521"));
        SqlServer server = new SqlServer(port, Integer.parseInt(opts.getOrDefault("--tls-port", "-1")),
                opts.get("--user"), opts.get("--password"));
        System.out.println("SQL stand-in server on port " + port
                + (opts.containsKey("--tls-port") ? ", TLS on port " + server.getTlsPort() : ""));
    }
}
