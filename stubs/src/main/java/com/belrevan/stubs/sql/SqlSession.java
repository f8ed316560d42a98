// Stand-in for the SQL server that 002_jdbc's driver talks to: one client connection, its H2
// connection and statements, answering each request of the driver's com.belrevan.jdbc.protocol.
package com.belrevan.stubs.sql;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.belrevan.framework.io.ByteObject;
import com.belrevan.framework.io.IByteObject;

import com.belrevan.stubs.sql.SqlWire.Answer;
import com.belrevan.stubs.sql.SqlWire.Param;
import com.belrevan.stubs.sql.SqlWire.Request;

final class SqlSession implements AutoCloseable {

    private static final Pattern CALL = Pattern.compile("(?i)call\\s+([\\w.$]+)");

    /** A statement: its SQL, its prepared form, its open result, or the subroutine it calls. */
    static final class Stmt {
        String sql;
        PreparedStatement prepared;
        ResultSet result;
        String subroutine;
    }

    private final SqlServer server;
    private Connection db;
    private final Map<Integer, Stmt> statements = new HashMap<>();
    private int nextId = 1;
    boolean compressed;
    int threshold;

    SqlSession(SqlServer server) {
        this.server = server;
    }

    Connection db() {
        return db;
    }

    public void close() throws SQLException {
        if (db != null) {
            db.close();
        }
    }

    /** The answers to a request: the last one final, any before it terminal output. */
    List<Answer> answer(Request req) {
        List<Answer> answers = new ArrayList<>();
        try {
            if (db == null && req.type != 15 && req.type != 502) {
                answers.add(SqlWire.error(0, "08003", "Not authenticated"));
            } else {
                answers.add(dispatch(req, answers));
            }
        } catch (SQLException e) {
            answers.add(SqlWire.error(req.id, e.getSQLState(), e.getMessage()));
        }
        return answers;
    }

    private Stmt stmt(int id) throws SQLException {
        Stmt s = statements.get(id);
        if (s == null) {
            throw new SQLException("Unknown statement " + id, "HY010");
        }
        return s;
    }

    private int add(Stmt s) {
        statements.put(nextId, s);
        return nextId++;
    }

    private Answer dispatch(Request req, List<Answer> output) throws SQLException {
        switch (req.type) {
        case 15: {
            Request c = req.nested;
            if (!server.user.equals(c.user) || !server.password.equals(c.password)) {
                return SqlWire.error(0, "28000", "Invalid user name or password");
            }
            db = server.connect();
            if (c.account != null && !c.account.isEmpty()) {
                try (Statement s = db.createStatement()) {
                    s.execute("CREATE SCHEMA IF NOT EXISTS \"" + c.account.toUpperCase() + "\"");
                }
                db.setSchema(c.account.toUpperCase());
            }
            return new Answer(503, out -> out.writeObject("OK"));
        }
        case 229:
            compressed = "true".equalsIgnoreCase(req.properties.get("compression"));
            try {
                threshold = Integer.parseInt(req.properties.getOrDefault("compression_threshold", "0"));
            } catch (NumberFormatException e) {
                threshold = 0;
            }
            return new Answer(312, out -> out.writeInt(0));
        case 502:
            return new Answer(503, out -> out.writeObject("OK"));
        case 2: {
            Stmt s = new Stmt();
            s.sql = req.text;
            return SqlWire.ok(add(s));
        }
        case 3: {
            Stmt s = new Stmt();
            s.sql = req.text;
            s.prepared = db.prepareStatement(req.text);
            return SqlWire.ok(add(s));
        }
        case 4: {
            Stmt s = stmt(req.id);
            Statement st = db.createStatement();
            return executed(req.id, s, st, st.execute(s.sql));
        }
        case 5: {
            Stmt s = stmt(req.id);
            bind(s.prepared, req.params());
            return executed(req.id, s, s.prepared, s.prepared.execute());
        }
        case 14:
            try (Statement st = db.createStatement()) {
                return SqlWire.updated(0, st.executeUpdate(req.text));
            }
        case 6: {
            Stmt s = stmt(req.id);
            List<byte[][]> rows = new ArrayList<>();
            int size = req.number > 0 ? req.number : 1000;
            ResultSet rs = s.result;
            while (rs != null && rows.size() < size && rs.next()) {
                rows.add(row(rs));
            }
            return new Answer(116, out -> { out.writeInt(req.id); out.writeObject(SqlWire.rows(rows)); });
        }
        case 7: {
            Stmt s = stmt(req.id);
            ResultSetMetaData md = s.result != null ? s.result.getMetaData() : s.prepared.getMetaData();
            Answer columns = columns(md);
            return new Answer(117, out -> { out.writeInt(req.id); out.writeObject(columns); });
        }
        case 8: {
            Stmt s = statements.remove(req.id);
            if (s != null && s.prepared != null) {
                s.prepared.close();
            } else if (s != null && s.result != null && s.result.getStatement() != null) {
                s.result.getStatement().close();
            }
            return SqlWire.ok(req.id);
        }
        case 11:
            db.setAutoCommit(false);
            if (req.number > 0) {
                db.setTransactionIsolation(req.number == 1 ? Connection.TRANSACTION_READ_UNCOMMITTED
                        : req.number == 2 ? Connection.TRANSACTION_READ_COMMITTED : Connection.TRANSACTION_SERIALIZABLE);
            }
            return SqlWire.ok(0);
        case 12:
        case 13:
            if (req.type == 12) {
                db.commit();
            } else {
                db.rollback();
            }
            db.setAutoCommit(true);
            return SqlWire.ok(0);
        case 9: {
            Matcher m = CALL.matcher(req.text);
            if (!m.find() || SqlSubroutines.parameters(m.group(1).toUpperCase()) == null) {
                throw new SQLException("Subroutine not found: " + req.text, "42000");
            }
            Stmt s = new Stmt();
            s.subroutine = m.group(1).toUpperCase();
            return SqlWire.ok(add(s));
        }
        case 10: {
            Stmt s = stmt(req.id);
            StringBuilder text = new StringBuilder();
            List<Param> params = SqlSubroutines.call(s.subroutine, req.params(), text, s);
            if (text.length() > 0) {
                byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
                output.add(new Answer(305, out -> { out.writeInt(2); out.writeObject((IByteObject) new ByteObject(bytes)); }));
            }
            Answer list = SqlWire.paramList(params);
            return new Answer(118, out -> { out.writeInt(req.id); out.writeObject(list); });
        }
        case 16: {
            List<Param> p = req.params();
            Stmt s = new Stmt();
            switch (req.text) {
            case "":
                s.result = SqlCatalog.catalog(db);
                break;
            case "SUPPORTS_CONVERT_FROM_TO":
                s.result = SqlCatalog.supportsConvert(db, Integer.parseInt(p.get(0).text()), Integer.parseInt(p.get(1).text()));
                break;
            case "TABLES":
                s.result = SqlCatalog.tables(db, p.get(0).text());
                return SqlWire.ok(add(s));
            case "INDICES":
                s.result = SqlCatalog.indices(db, p.get(0).text());
                return SqlWire.ok(add(s));
            case "PROCEDURE_COLUMNS":
                s.result = SqlCatalog.procedureColumns(p.get(0).text(), p.get(1).text());
                return SqlWire.ok(add(s));
            default:
                throw new SQLException("Unknown property " + req.text, "HY024");
            }
            int rows = 0;
            while (s.result.next()) {
                rows++;
            }
            s.result.beforeFirst();
            return SqlWire.updated(add(s), rows);
        }
        default:
            throw new SQLException("Request " + req.type + " not supported", "HYC00");
        }
    }

    /** Keeps a query's result for fetching; answers an update with its count. */
    private Answer executed(int id, Stmt s, Statement st, boolean query) throws SQLException {
        if (query) {
            s.result = st.getResultSet();
            return SqlWire.ok(id);
        }
        int count = Math.max(st.getUpdateCount(), 0);
        if (st != s.prepared) {
            st.close();
        }
        return SqlWire.updated(id, count);
    }

    /** Binds parameters by their jBASE type codes. */
    static void bind(PreparedStatement ps, List<Param> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            Param p = params.get(i);
            int at = i + 1;
            if (p.value() == null) {
                ps.setNull(at, jdbcType(p.type()));
                continue;
            }
            String text = new String(p.value(), StandardCharsets.UTF_8);
            switch (p.type()) {
            case 6: case 7: case 8: case 9:
                ps.setLong(at, Long.parseLong(text));
                break;
            case 10: case 11:
                ps.setDouble(at, Double.parseDouble(text));
                break;
            case 101:
                ps.setBigDecimal(at, new BigDecimal(text));
                break;
            case 123:
                ps.setDate(at, Date.valueOf(text));
                break;
            case 124:
                ps.setTime(at, Time.valueOf(text));
                break;
            case 125:
                ps.setTimestamp(at, Timestamp.valueOf(text));
                break;
            case 184: case 190:
                ps.setBytes(at, p.value());
                break;
            default:
                ps.setString(at, text);
            }
        }
    }

    /** The jBASE type code of a JDBC type, as the driver's JBaseJDBCResultSetMetaData maps it. */
    static int jbaseType(int jdbcType) {
        switch (jdbcType) {
        case Types.TINYINT: case Types.SMALLINT: return 7;
        case Types.INTEGER: return 8;
        case Types.BIGINT: return 9;
        case Types.REAL: return 10;
        case Types.FLOAT: case Types.DOUBLE: return 11;
        case Types.DECIMAL: case Types.NUMERIC: return 101;
        case Types.DATE: return 123;
        case Types.TIME: return 124;
        case Types.TIMESTAMP: return 125;
        case Types.BLOB: return 184;
        case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: return 190;
        default: return 108;
        }
    }

    static int jdbcType(int jbaseType) {
        for (int t : new int[] {Types.SMALLINT, Types.INTEGER, Types.BIGINT, Types.REAL, Types.DOUBLE, Types.DECIMAL,
                Types.DATE, Types.TIME, Types.TIMESTAMP, Types.BLOB, Types.VARBINARY}) {
            if (jbaseType(t) == jbaseType) {
                return t;
            }
        }
        return Types.VARCHAR;
    }

    /** A row's values: raw bytes for binary columns, else UTF-8 text; null for SQL NULL. */
    static byte[][] row(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        byte[][] row = new byte[md.getColumnCount()][];
        for (int c = 1; c <= row.length; c++) {
            int type = jbaseType(md.getColumnType(c));
            if (type == 184 || type == 190) {
                row[c - 1] = rs.getBytes(c);
            } else {
                String s = rs.getString(c);
                row[c - 1] = s == null ? null : s.getBytes(StandardCharsets.UTF_8);
            }
        }
        return row;
    }

    /** PResultSetMetaData (104) of H2's column metadata. */
    static Answer columns(ResultSetMetaData md) throws SQLException {
        List<String> cols = new ArrayList<>();
        for (int c = 1; c <= md.getColumnCount(); c++) {
            cols.add(c + ":" + md.getColumnLabel(c) + ",datatype:" + jbaseType(md.getColumnType(c))
                    + ",displayWidth:" + md.getColumnDisplaySize(c) + ",precision:" + md.getPrecision(c)
                    + ",scale:" + md.getScale(c) + ",nullable:" + (md.isNullable(c) == ResultSetMetaData.columnNullable ? 1 : 0)
                    + ",autoIncrement:" + (md.isAutoIncrement(c) ? 1 : 0) + ",readOnly:" + (md.isReadOnly(c) ? 1 : 0)
                    + ",tableName:" + md.getTableName(c));
        }
        return new Answer(104, out -> {
            out.writeInt(cols.size());
            for (String col : cols) {
                out.writeObject(new Answer(105, o -> o.writeObject(col)));
            }
        });
    }
}
