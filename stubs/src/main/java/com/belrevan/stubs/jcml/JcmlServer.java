// Stand-in for the remote record server that 003_jrcs's JConnection talks to: it speaks JCML (the
// XML messages that its JRequest writes and its JCMLReader reads) over TCP, a thread per
// connection, keeping files as folders and records as files in a data folder. Start it with:
//   java -cp "stubs/target/*" com.belrevan.stubs.jcml.JcmlServer --user U --password P
//        [--port 8236] [--data DIR] [--no-encryption]
package com.belrevan.stubs.jcml;

import java.io.Closeable;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class JcmlServer implements Closeable {

    final String user;
    final String password;
    final Path data;
    final boolean encryption;
    private final ServerSocket listener;
    private final AtomicInteger sessions = new AtomicInteger();

    /** Record locks: "folder/key" to the number of the session holding it. */
    final Map<String, Integer> locks = new HashMap<>();
    /** Saved select lists by name. */
    final Map<String, List<String>> lists = new HashMap<>();

    /**
     * @param port the port to listen on, 0 for a free one
     * @param data the data folder, null for a new temporary one
     * @param encryption false to answer auth_init with code 3
     */
    public JcmlServer(int port, String user, String password, Path data, boolean encryption) throws IOException {
        this.user = user;
        this.password = password;
        this.data = data != null ? Files.createDirectories(data) : Files.createTempDirectory("jcml");
        this.encryption = encryption;
        this.listener = new ServerSocket(port);
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    public Path getData() {
        return data;
    }

    /** Accepts connections on a background thread, each served on a thread of its own. */
    public JcmlServer start() {
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket s = listener.accept();
                    Thread t = new Thread(new JcmlSession(this, s, sessions.incrementAndGet()));
                    t.setDaemon(true);
                    t.start();
                }
            } catch (IOException closed) {
                // the listener was closed
            }
        }, "jcml-acceptor");
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    public void close() throws IOException {
        listener.close();
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            opts.put(args[i], args[i].equals("--no-encryption") ? "" : args[++i]);
        }
        if (!opts.containsKey("--user") || !opts.containsKey("--password")) {
            System.err.println("usage: JcmlServer --user U --password P [--port 8236] [--data DIR] [--no-encryption]");
            System.exit(2);
        }
        String dataDir = opts.get("--data");
        JcmlServer server = new JcmlServer(Integer.parseInt(opts.getOrDefault("--port", "8236")), opts.get("--user"),
                opts.get("--password"), dataDir == null ? null : Paths.get(dataDir), !opts.containsKey("--no-encryption"));
        System.out.println("JCML stand-in server on port " + server.getPort() + ", data in " + server.getData());
        server.start();
        Thread.currentThread().join();
    }
}
