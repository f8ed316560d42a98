// Stand-in for the remote record server: one client connection, answering each JCML request
// (the XML that 003_jrcs's JRequest writes) from the files in the server's data folder.
package com.belrevan.stubs.jcml;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class JcmlSession implements Runnable {

    static final char AM = 0xFE, VM = 0xFD;
    static final int CAPTURE_BLOCK = 64;

    static final Map<Integer, String> MESSAGES = Map.ofEntries(Map.entry(1, "Invalid object handle"),
            Map.entry(3, "Invalid function call"), Map.entry(5, "Parameter format error"),
            Map.entry(6, "List cannot be found"), Map.entry(7, "Failed to finish transaction"),
            Map.entry(8, "Cannot abort transaction"), Map.entry(9, "File cannot be opened"),
            Map.entry(11, "Record not found"), Map.entry(13, "Record is locked by another port"),
            Map.entry(15, "Invalid attribute number"), Map.entry(16, "Write failed"),
            Map.entry(20, "Index cannot be opened"), Map.entry(22, "Function is not implemented"),
            Map.entry(23, "Subroutine not found or number of arguments is invalid"),
            Map.entry(24, "Request invalid in this state"), Map.entry(25, "Invalid field number"),
            Map.entry(34, "The username or password is incorrect"), Map.entry(41, "Cannot attach common block"));

    /** A request answered with an error code. */
    static final class Failure extends Exception {
        final int code;
        Failure(int code) {
            super(MESSAGES.get(code));
            this.code = code;
        }
    }

    /** A select list: entries of one key, or of value, record key and value position for an index. */
    static final class SelectList {
        final List<String[]> entries;
        int next;
        SelectList(List<String[]> entries) {
            this.entries = entries;
        }
        static SelectList ofKeys(List<String> keys) {
            return new SelectList(keys.stream().map(k -> new String[] {k}).collect(Collectors.toList()));
        }
        /** The keys not read yet. */
        List<String> keys() {
            return entries.subList(next, entries.size()).stream().map(e -> e[e.length == 1 ? 0 : 1]).collect(Collectors.toList());
        }
    }

    record Index(Path file, int attribute) { }

    /** Output of execute_and_store kept for JCapture.readNext. */
    static final class Capture {
        final byte[] text;
        int next;
        Capture(byte[] text) {
            this.text = text;
        }
    }

    private final JcmlServer server;
    private final Socket socket;
    private final int number;
    private final JcmlCodec codec = new JcmlCodec();
    private InputStream in;
    private OutputStream out;
    private final Map<Integer, Object> handles = new HashMap<>();
    private int nextHandle = 1;
    private boolean opened;
    private Runnable afterReply;
    /** Writes (null: deletes) of the open transaction by record path, applied at its end. */
    private Map<Path, byte[]> transaction;

    JcmlSession(JcmlServer server, Socket socket, int number) {
        this.server = server;
        this.socket = socket;
        this.number = number;
    }

    static String s(byte[] b) {
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    static byte[] b(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    static int num(byte[] b) throws Failure {
        try {
            return Integer.parseInt(s(b).trim());
        } catch (NumberFormatException e) {
            throw new Failure(5);
        }
    }

    public void run() {
        try (Socket s = socket) {
            in = new BufferedInputStream(s.getInputStream());
            out = new BufferedOutputStream(s.getOutputStream());
            Element req;
            while ((req = JcmlCodec.read(in)) != null) {
                List<byte[]> parms = data(req);
                String cmd = child(req, "cmd");
                int obj = Integer.parseInt(child(req, "obj").trim());
                List<byte[]> answer = List.of();
                int code = 0;
                try {
                    answer = dispatch(obj, cmd, parms);
                } catch (Failure f) {
                    code = f.code;
                } catch (IndexOutOfBoundsException e) {
                    code = 2; // too few parameters
                } catch (NumberFormatException e) {
                    code = 5; // a parameter that is not a number
                } catch (Exception e) {
                    code = cmd.startsWith("write") ? 16 : 21; // the data folder refused it
                }
                send("reply", code, answer);
                if (afterReply != null) {
                    afterReply.run();
                    afterReply = null;
                }
                if (obj == 0 && cmd.equals("close")) {
                    break;
                }
            }
        } catch (Exception e) {
            // the connection is lost
        } finally {
            unlock(null);
        }
    }

    private static String child(Element e, String name) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (name.equals(n.getNodeName())) {
                return n.getTextContent();
            }
        }
        return "";
    }

    private List<byte[]> data(Element e) throws Exception {
        List<byte[]> parms = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if ("data".equals(n.getNodeName())) {
                parms.add(codec.decode((Element) n));
            }
        }
        return parms;
    }

    private void send(String type, int code, List<byte[]> data) throws Exception {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<jcml src=\"server\" type=\"")
                .append(type).append("\">\n");
        if (code != 0) {
            sb.append("\t<code>").append(code).append("</code>\n\t<msg>")
                    .append(JcmlCodec.escape(b(MESSAGES.getOrDefault(code, "Error " + code)))).append("</msg>\n");
        }
        for (byte[] d : data) {
            sb.append("\t<data enc=\"").append(codec.sealing() ? "enc" : "esc").append("\">")
                    .append(codec.encode(d)).append("</data>\n");
        }
        out.write(sb.append("</jcml>").toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Writes text to the client's terminal. */
    void output(String text) throws Exception {
        send("termout", 0, List.of(b(text)));
    }

    /** Asks the client's terminal for a line of at most maxChars characters. */
    String input(int maxChars) throws Exception {
        send("termin", 0, List.of(b(Integer.toString(maxChars))));
        Element answer = JcmlCodec.read(in);
        if (answer == null || !"termin".equals(answer.getAttribute("type"))) {
            throw new IOException("terminal input expected");
        }
        List<byte[]> line = data(answer);
        return line.isEmpty() ? "" : s(line.get(0));
    }

    private int add(Object o) {
        handles.put(nextHandle, o);
        return nextHandle++;
    }

    private <T> T handle(int h, Class<T> type) throws Failure {
        Object o = handles.get(h);
        if (!type.isInstance(o)) {
            throw new Failure(1);
        }
        return type.cast(o);
    }

    private static List<byte[]> answer(Object... values) {
        List<byte[]> list = new ArrayList<>();
        for (Object v : values) {
            list.add(v instanceof byte[] ? (byte[]) v : b(String.valueOf(v)));
        }
        return list;
    }

    private List<byte[]> dispatch(int obj, String cmd, List<byte[]> p) throws Exception {
        if (!opened && !cmd.equals("auth_init") && !cmd.equals("open")) {
            throw new Failure(24);
        }
        if (obj != 0) {
            Object o = handles.get(obj);
            if (o instanceof Path) {
                return file((Path) o, obj, cmd, p);
            } else if (o instanceof SelectList) {
                return list((SelectList) o, obj, cmd, p);
            } else if (o instanceof Index && cmd.equals("select")) {
                Index index = (Index) o;
                return answer(add(indexList(index)));
            } else if (o instanceof Capture && cmd.equals("read_next")) {
                Capture c = (Capture) o;
                int n = Math.min(CAPTURE_BLOCK, c.text.length - c.next);
                c.next += n;
                return answer(Arrays.copyOfRange(c.text, c.next - n, c.next));
            } else if (o != null && cmd.equals("close")) {
                handles.remove(obj);
                return answer();
            }
            throw new Failure(o == null ? 1 : 3);
        }
        switch (cmd) {
        case "auth_init": {
            if (!server.encryption) {
                throw new Failure(3);
            }
            int levels = num(p.get(1));
            boolean sealData = (levels >> 8 & 0xFF) != 2;
            String y = codec.agree(s(p.get(0)));
            afterReply = () -> codec.seal(sealData);
            return answer(y, ((levels & 0xFF) != 2 ? 1 : 0) | (sealData ? 0x100 : 0));
        }
        case "open":
            if (!s(p.get(0)).equals(server.user) || !s(p.get(1)).equals(server.password)) {
                throw new Failure(34);
            }
            opened = true;
            return answer(number);
        case "close":
            handles.clear();
            return answer();
        case "get_version":
            return answer("JCML stand-in server 1.0");
        case "get_date":
            return answer(JcmlConversions.today());
        case "get_time":
            return answer(LocalTime.now().toSecondOfDay());
        case "iconv":
            return answer(JcmlConversions.iconv(s(p.get(0)), s(p.get(1))));
        case "oconv":
            return answer(JcmlConversions.oconv(s(p.get(0)), s(p.get(1))));
        case "call": {
            List<byte[]> args = new ArrayList<>(p.subList(1, p.size()));
            JcmlSubroutines.call(this, s(p.get(0)), args);
            return args;
        }
        case "open_file": {
            Path dir = server.data.resolve(s(p.get(0)));
            if (!Files.isDirectory(dir)) {
                throw new Failure(9);
            }
            return answer(add(dir));
        }
        case "get_list":
            synchronized (server.lists) {
                List<String> keys = server.lists.get(s(p.get(0)));
                if (keys == null) {
                    throw new Failure(6);
                }
                return answer(add(SelectList.ofKeys(keys)));
            }
        case "delete_list":
            synchronized (server.lists) {
                if (server.lists.remove(s(p.get(0))) == null) {
                    throw new Failure(6);
                }
                return answer();
            }
        case "start_transaction":
            transaction = new LinkedHashMap<>();
            return answer();
        case "end_transaction":
        case "abort_transaction": {
            boolean end = cmd.equals("end_transaction");
            if (transaction == null) {
                throw new Failure(end ? 7 : 8);
            }
            Map<Path, byte[]> writes = transaction;
            transaction = null;
            if (end) {
                for (Map.Entry<Path, byte[]> w : writes.entrySet()) {
                    store(w.getKey(), w.getValue());
                }
            }
            return answer();
        }
        case "attach_common":
            if (num(p.get(0)) < 1) {
                throw new Failure(41);
            }
            return answer(add("common"));
        case "execute":
        case "execute_and_store": {
            int flags = num(p.get(0));
            List<String> passed = p.size() > 2 ? handle(num(p.get(2)), SelectList.class).keys() : null;
            StringBuilder text = new StringBuilder();
            List<String> selected = new ArrayList<>();
            int count = tcl(s(p.get(1)), passed, text, selected);
            List<byte[]> reply = new ArrayList<>();
            if (cmd.equals("execute_and_store")) {
                reply.add(b(Integer.toString(add(new Capture(b(text.toString()))))));
            } else if ((flags & 1) != 0) {
                reply.add(b(text.toString()));
            } else if (text.length() > 0) {
                output(text.toString());
            }
            if ((flags & 2) != 0) {
                reply.add(b(Integer.toString(count)));
            }
            if ((flags & 4) != 0) {
                reply.add(b(Integer.toString(add(SelectList.ofKeys(selected)))));
            }
            return reply;
        }
        default:
            throw new Failure(3);
        }
    }

    /** Runs a TCL verb on the files; its output goes to text, the keys it saw to selected. */
    private int tcl(String command, List<String> passed, StringBuilder text, List<String> selected) throws Exception {
        String[] words = command.trim().split("\\s+");
        String verb = words[0].toUpperCase();
        if (words.length < 2) {
            throw new Failure(22);
        }
        if (verb.equals("CREATE-FILE")) {
            Files.createDirectories(server.data.resolve(words[1]));
            Files.createDirectories(server.data.resolve(words[1] + "]D"));
            text.append("[417] File ").append(words[1]).append(" created.\n");
            return 0;
        }
        Path dir = server.data.resolve(words[1]);
        if (!Files.isDirectory(dir)) {
            throw new Failure(9);
        }
        List<String> keys = keys(dir);
        if (passed != null) {
            keys = passed.stream().filter(keys::contains).collect(Collectors.toList());
        }
        if (verb.equals("SSELECT")) {
            Collections.sort(keys);
        }
        selected.addAll(keys);
        switch (verb) {
        case "COUNT":
            text.append(keys.size()).append(" Records counted.\n");
            break;
        case "LIST":
            for (String key : keys) {
                text.append(key).append("  ").append(s(load(dir.resolve(key))).replace(AM, ' ').replace(VM, ']')).append('\n');
            }
            text.append(keys.size()).append(" Records listed.\n");
            break;
        case "SELECT":
        case "SSELECT":
            text.append(keys.size()).append(" Records selected.\n");
            break;
        default:
            throw new Failure(22);
        }
        return keys.size();
    }

    private List<byte[]> list(SelectList list, int h, String cmd, List<byte[]> p) throws Exception {
        switch (cmd) {
        case "read_next":
            if (list.next >= list.entries.size()) {
                return answer("", "", 0);
            }
            return answer((Object[]) list.entries.get(list.next++));
        case "save_list":
            synchronized (server.lists) {
                server.lists.put(s(p.get(0)), list.keys());
            }
            return answer();
        case "close":
            handles.remove(h);
            return answer();
        default:
            throw new Failure(3);
        }
    }

    private List<byte[]> file(Path dir, int h, String cmd, List<byte[]> p) throws Exception {
        String key = p.isEmpty() ? "" : s(p.get(0));
        Path record = dir.resolve(key);
        switch (cmd) {
        case "read":
            return answer(read(dir, key, p.get(1), p.get(2)));
        case "readv":
            return answer(attribute(read(dir, key, p.get(2), p.get(3)), num(p.get(1))));
        case "read_named_field":
            return answer(attribute(read(dir, key, p.get(2), p.get(3)), field(dir, s(p.get(1)))));
        case "write":
            store(record, p.get(1));
            unlockIf(dir, key, p.get(2));
            return answer();
        case "writev":
        case "write_named_field": {
            int attr = cmd.equals("writev") ? num(p.get(2)) : field(dir, s(p.get(2)));
            byte[] old;
            try {
                old = load(record);
            } catch (Failure missing) {
                old = new byte[0];
            }
            store(record, b(replace(s(old), attr, s(p.get(1)))));
            unlockIf(dir, key, p.get(3));
            return answer();
        }
        case "delete":
            load(record);
            store(record, null);
            unlock(dir + "/" + key);
            return answer();
        case "release":
            unlock(dir + "/" + key);
            return answer();
        case "release_all":
            unlock(dir + "/");
            return answer();
        case "clear_file":
            for (String k : keys(dir)) {
                Files.delete(dir.resolve(k));
            }
            return answer();
        case "close":
            handles.remove(h);
            return answer();
        case "select":
        case "sselect": {
            List<String> keys = keys(dir);
            if (cmd.equals("sselect")) {
                Collections.sort(keys);
            }
            return answer(add(SelectList.ofKeys(keys)));
        }
        case "get_index":
            return answer(dictionary(dir, key));
        case "open_index":
            dictionary(dir, key);
            return answer(add(new Index(dir, field(dir, key))));
        default:
            throw new Failure(3);
        }
    }

    private byte[] dictionary(Path dir, String field) throws Exception {
        try {
            return load(dir.resolveSibling(dir.getFileName() + "]D").resolve(field));
        } catch (Failure missing) {
            throw new Failure(20);
        }
    }

    /** The attribute number of a field: attribute 2 of its dictionary record. */
    private int field(Path dir, String field) throws Exception {
        try {
            return Integer.parseInt(attribute(s(dictionary(dir, field)), 2).trim());
        } catch (Failure | NumberFormatException e) {
            throw new Failure(25);
        }
    }

    private SelectList indexList(Index index) throws Exception {
        List<String[]> entries = new ArrayList<>();
        for (String key : keys(index.file())) {
            String[] values = attribute(s(load(index.file().resolve(key))), index.attribute()).split(String.valueOf(VM), -1);
            for (int v = 0; v < values.length; v++) {
                if (!values[v].isEmpty()) {
                    entries.add(new String[] {values[v], key, Integer.toString(v + 1)});
                }
            }
        }
        entries.sort((x, y) -> x[0].equals(y[0]) ? x[1].compareTo(y[1]) : x[0].compareTo(y[0]));
        return new SelectList(entries);
    }

    private String read(Path dir, String key, byte[] locked, byte[] wait) throws Exception {
        if (num(locked) != 0) {
            lock(dir + "/" + key, num(wait) != 0);
        }
        return s(load(dir.resolve(key)));
    }

    static String attribute(String record, int attr) throws Failure {
        if (attr < 1) {
            throw new Failure(15);
        }
        String[] attrs = record.split(String.valueOf(AM), -1);
        return attr <= attrs.length ? attrs[attr - 1] : "";
    }

    static String replace(String record, int attr, String value) throws Failure {
        if (attr < 1) {
            throw new Failure(15);
        }
        List<String> attrs = new ArrayList<>(Arrays.asList(record.split(String.valueOf(AM), -1)));
        while (attrs.size() < attr) {
            attrs.add("");
        }
        attrs.set(attr - 1, value);
        return String.join(String.valueOf(AM), attrs);
    }

    private static List<String> keys(Path dir) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(Files::isRegularFile).map(f -> f.getFileName().toString()).collect(Collectors.toList());
        }
    }

    private byte[] load(Path record) throws Exception {
        byte[] data = transaction != null && transaction.containsKey(record) ? transaction.get(record)
                : Files.isRegularFile(record) ? Files.readAllBytes(record) : null;
        if (data == null) {
            throw new Failure(11);
        }
        return data;
    }

    /** Writes a record, or deletes it for null; inside a transaction, at its end. */
    private void store(Path record, byte[] data) throws IOException {
        if (transaction != null) {
            transaction.put(record, data);
        } else if (data == null) {
            Files.deleteIfExists(record);
        } else {
            Files.write(record, data);
        }
    }

    private void lock(String id, boolean wait) throws Exception {
        synchronized (server.locks) {
            Integer holder;
            while ((holder = server.locks.get(id)) != null && holder != number) {
                if (!wait) {
                    throw new Failure(13);
                }
                server.locks.wait();
            }
            server.locks.put(id, number);
        }
    }

    private void unlockIf(Path dir, String key, byte[] unlock) throws Failure {
        if (num(unlock) != 0) {
            unlock(dir + "/" + key);
        }
    }

    /** Frees this session's locks whose id is prefix or starts with it when it ends in '/'; all for null. */
    private void unlock(String prefix) {
        synchronized (server.locks) {
            server.locks.entrySet().removeIf(e -> e.getValue() == number && (prefix == null
                    || (prefix.endsWith("/") ? e.getKey().startsWith(prefix) : e.getKey().equals(prefix))));
            server.locks.notifyAll();
        }
    }
}
