// Stand-in for the SQL server that 002_jdbc's driver talks to: the request and response objects
// of the driver's com.belrevan.jdbc.protocol package, as the stand-in reads and writes them with
// com.belrevan.framework.io.
package com.belrevan.stubs.sql;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.belrevan.framework.io.ByteObject;
import com.belrevan.framework.io.IByteObject;
import com.belrevan.framework.io.IOJBaseObjectWriter;
import com.belrevan.framework.io.JBaseObjectReader;
import com.belrevan.framework.io.JBaseObjectWriter;
import com.belrevan.framework.io.JBaseSerializable;
import com.belrevan.framework.io.ObjectFactory;

final class SqlWire {

    /** Creates the request objects that the driver writes. */
    static final ObjectFactory FACTORY = new ObjectFactory() {
        protected JBaseSerializable createObject(int type) {
            return new Request(type);
        }
    };

    /** A parameter of a ParameterList: its jBASE type code and its bytes, null for no value. */
    record Param(int type, byte[] value) {
        /** The value as UTF-8 text, "" for no value. */
        String text() {
            return value == null ? "" : new String(value, StandardCharsets.UTF_8);
        }
    }

    /**
     * Any request, with the fields its type carries: the statement id, SQL or subroutine text,
     * numbers, credentials (111 and 112 nested in 15), a ParameterList (103) or properties (229).
     */
    static final class Request implements JBaseSerializable {
        final int type;
        int version;
        int id;
        int number;
        String text;
        String user;
        String account;
        String password;
        Request nested;
        List<Param> params;
        final Map<String, String> properties = new LinkedHashMap<>();

        Request(int type) {
            this.type = type;
        }

        public void readObject(JBaseObjectReader in, int version) throws IOException, ClassNotFoundException {
            this.version = version;
            switch (type) {
            case 2: case 3: case 9: case 14:
                text = in.readString();
                break;
            case 4: case 7: case 8:
                id = in.readInt();
                break;
            case 5: case 10:
                id = in.readInt();
                nested = (Request) in.readObject();
                break;
            case 6:
                id = in.readInt();
                number = in.readInt();
                break;
            case 11:
                number = version > 0 ? in.readInt() : -1;
                break;
            case 15:
                nested = (Request) in.readObject();
                break;
            case 16:
                text = in.readString();
                nested = (Request) in.readObject();
                break;
            case 111:
                user = in.readString();
                password = in.readString();
                in.readString(); // seed
                in.readInt();
                break;
            case 112:
                user = in.readString();
                account = in.readString();
                password = in.readString();
                break;
            case 103: {
                params = new ArrayList<>();
                for (int n = in.readInt(); n > 0; n--) {
                    int paramType = in.readInt();
                    in.readInt(); // isNull; a null value is the null object
                    IByteObject value = (IByteObject) in.readObject();
                    params.add(new Param(paramType, value == null ? null : value.getBytes()));
                }
                break;
            }
            case 229:
                for (int n = in.readInt(); n > 0; n--) {
                    properties.put(in.readString(), in.readString());
                }
                break;
            case 502:
                text = in.readString();
                number = in.readInt();
                break;
            default: // 12, 13: no fields
            }
        }

        List<Param> params() {
            return nested == null || nested.params == null ? List.of() : nested.params;
        }

        public void writeObject(JBaseObjectWriter out, int version) { }
        public int getType() { return type; }
        public int getVersion() { return version; }
    }

    /** Writes the fields of an answer. */
    interface Fields {
        void write(JBaseObjectWriter out) throws IOException;
    }

    /** An object the stand-in answers with: its type code and its fields. */
    static final class Answer implements JBaseSerializable {
        final int type;
        final Fields fields;

        Answer(int type, Fields fields) {
            this.type = type;
            this.fields = fields;
        }

        public void writeObject(JBaseObjectWriter out, int version) throws IOException {
            fields.write(out);
        }
        public void readObject(JBaseObjectReader in, int version) { }
        public int getType() { return type; }
        public int getVersion() { return 0; }
    }

    static Answer ok(int id) {
        return new Answer(114, out -> { out.writeInt(id); out.writeObject(""); });
    }

    static Answer updated(int id, int count) {
        return new Answer(115, out -> { out.writeInt(id); out.writeInt(count); });
    }

    static Answer error(int id, String state, String message) {
        String s = state == null || state.length() < 5 ? "HY000" : state;
        return new Answer(119, out -> {
            out.writeInt(id);
            out.writeObject(new Answer(403, e -> {
                e.writeObject(s.substring(0, 2));
                e.writeObject(s.substring(2));
                e.writeObject(message.replace('\n', ' '));
            }));
        });
    }

    /** Rows (106) of values, null for SQL NULL. */
    static Answer rows(List<byte[][]> rows) {
        return new Answer(106, out -> {
            out.writeInt(rows.size());
            for (byte[][] row : rows) {
                out.writeObject(new Answer(107, r -> {
                    r.writeInt(row.length);
                    for (byte[] value : row) {
                        r.writeObject((IByteObject) new ByteObject(value == null ? new byte[0] : value));
                    }
                }));
            }
        });
    }

    /** A ParameterList (103) of the given parameters. */
    static Answer paramList(List<Param> params) {
        return new Answer(103, out -> {
            out.writeInt(params.size());
            for (Param p : params) {
                out.writeInt(p.type());
                out.writeInt(p.value() == null ? 1 : 0);
                out.writeObject(p.value() == null ? null : (IByteObject) new ByteObject(p.value()));
            }
        });
    }

    /** The whole frames of the answers, length prefixes included, compressed when asked. */
    static byte[] frames(boolean compressed, int threshold, List<Answer> answers) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IOJBaseObjectWriter writer = new IOJBaseObjectWriter(out, compressed, threshold);
        for (Answer a : answers) {
            writer.writeRootObject(a);
        }
        return out.toByteArray();
    }
}
