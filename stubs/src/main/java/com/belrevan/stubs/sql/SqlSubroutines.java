// Stand-in for the SQL server that 002_jdbc's driver talks to: the subroutines that prepareCall
// runs, written in Java. Each computes its OUT values from its IN values:
//   SYS_LIST_SUBROUTINES(pattern)  the names that match the LIKE pattern, comma separated, in
//                                  parameter 1 and in the one row of the call's result
//   SUM(a, b, total)               total = a + b
//   GREET(name, greeting)          greeting = "Hello, <name>", also written to the terminal
package com.belrevan.stubs.sql;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.h2.tools.SimpleResultSet;

import com.belrevan.stubs.sql.SqlWire.Param;

final class SqlSubroutines {

    private static final Map<String, List<String>> PARAMETERS = new LinkedHashMap<>();
    static {
        PARAMETERS.put("SYS_LIST_SUBROUTINES", List.of("PATTERN"));
        PARAMETERS.put("SUM", List.of("A", "B", "TOTAL"));
        PARAMETERS.put("GREET", List.of("NAME", "GREETING"));
    }

    static List<String> names(String pattern) {
        return PARAMETERS.keySet().stream().filter(n -> n.matches(SqlCatalog.like(pattern))).collect(Collectors.toList());
    }

    static List<String> parameters(String name) {
        return PARAMETERS.get(name);
    }

    /** Runs a call; terminal output goes to output, a result row (if any) to the statement. */
    static List<Param> call(String name, List<Param> in, StringBuilder output, SqlSession.Stmt stmt) throws SQLException {
        if (PARAMETERS.get(name).size() != in.size()) {
            throw new SQLException("Subroutine " + name + " takes " + PARAMETERS.get(name).size() + " parameters", "07001");
        }
        List<Param> out = new ArrayList<>(in);
        switch (name) {
        case "SYS_LIST_SUBROUTINES": {
            String list = String.join(",", names(in.get(0).text()));
            out.set(0, param(in.get(0), list));
            SimpleResultSet rs = SqlCatalog.rows();
            rs.addColumn("SUBROUTINES", Types.VARCHAR, 4000, 0);
            rs.addRow(list);
            stmt.result = rs;
            break;
        }
        case "SUM":
            try {
                out.set(2, param(in.get(2), new BigDecimal(in.get(0).text()).add(new BigDecimal(in.get(1).text())).toPlainString()));
            } catch (NumberFormatException e) {
                throw new SQLException("Subroutine SUM takes numbers", "22018");
            }
            break;
        default: { // GREET
            String greeting = "Hello, " + in.get(0).text();
            output.append(greeting);
            out.set(1, param(in.get(1), greeting));
        }
        }
        return out;
    }

    private static Param param(Param old, String value) {
        return new Param(old.type(), value.getBytes(StandardCharsets.UTF_8));
    }
}
