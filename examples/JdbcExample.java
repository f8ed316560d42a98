/*
 * Runs one session over JDBC: it loads the driver class, opens a single Connection, and does all
 * the work on it in a fixed order. The order matters: the table is dropped and recreated before
 * the inserts, and the query reads back exactly the three rows just inserted. A prepared statement
 * is reused for every insert, and a callable statement returns its result through a registered
 * output parameter.
 */
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;

/**
 * Connects to a SQL server through the driver, creates a table, inserts rows, queries them, lists
 * the tables, calls a subroutine and closes.
 */
public class JdbcExample {
    public static void main(String[] args) throws Exception {
        // A non-numeric first argument makes parseInt throw, which ends the program before any
        // connection is made.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1521;
        // Loading the class runs its static initialiser, where a JDBC driver registers itself with
        // DriverManager; it throws ClassNotFoundException if the driver is not on the classpath.
        Class.forName("com.belrevan.jdbc.driver.JBaseJDBCDriver");
        try (Connection conn = DriverManager.getConnection("jdbc:jbase:thin:@127.0.0.1:" + port + "/EXAMPLE", "tester", "secret")) {
            Statement st = conn.createStatement();
            // Without this drop, a second run would fail at CREATE TABLE because the table is left
            // from the first run.
            st.executeUpdate("DROP TABLE IF EXISTS CUSTOMERS");
            st.executeUpdate("CREATE TABLE CUSTOMERS (ID INTEGER PRIMARY KEY, NAME VARCHAR(20), CITY VARCHAR(20))");

            PreparedStatement insert = conn.prepareStatement("INSERT INTO CUSTOMERS VALUES (?, ?, ?)");
            String[][] rows = {{"Ann", "Paris"}, {"Bob", "Berlin"}, {"Cy", "Athens"}};
            for (int i = 0; i < rows.length; i++) {
                // IDs come from the loop index, so Ann is 1, Bob is 2 and Cy is 3; the primary key
                // rejects a repeated ID.
                insert.setInt(1, i + 1);
                insert.setString(2, rows[i][0]);
                insert.setString(3, rows[i][1]);
                System.out.println("inserted " + insert.executeUpdate() + " row");
            }

            // Ordering by NAME gives Ann, Bob, Cy, so the first line printed is "1 Ann lives in
            // Paris".
            ResultSet rs = st.executeQuery("SELECT ID, NAME, CITY FROM CUSTOMERS ORDER BY NAME");
            while (rs.next()) {
                System.out.println(rs.getInt("ID") + " " + rs.getString("NAME") + " lives in " + rs.getString("CITY"));
            }
            // Closing the Statement also closes the ResultSet it produced, so this comes only
            // after that result set has been read.
            st.close();

            // A null catalog, schema and type list with the pattern "%" match every table.
            ResultSet tables = conn.getMetaData().getTables(null, null, "%", null);
            while (tables.next()) {
                System.out.println("table " + tables.getString("TABLE_NAME"));
            }

            CallableStatement sum = conn.prepareCall("{ call SUM(?, ?, ?) }");
            sum.setInt(1, 40);
            sum.setInt(2, 2);
            // The output parameter must be registered before execute; it is read with getInt only
            // after the call has run.
            sum.registerOutParameter(3, Types.INTEGER);
            sum.execute();
            System.out.println("SUM(40, 2) = " + sum.getInt(3));
        }
    }
}
