/*
 * Runs one session against the record server through the client library: it opens a connection,
 * creates and opens a CUSTOMERS file, and writes records whose attributes are joined with the
 * connection's attribute mark. It then reads one attribute back, walks a sorted key list, and
 * captures a command's output instead of printing it. Finally it calls a subroutine that returns
 * its result in an argument slot. The file handle comes from the open connection, so it is closed
 * first.
 */
import com.belrevan.jrcs.JConnection;
import com.belrevan.jrcs.JDynArray;
import com.belrevan.jrcs.JExecuteResults;
import com.belrevan.jrcs.JFile;
import com.belrevan.jrcs.JSelectList;

/** Connects to a record server, writes and reads records, selects, executes and calls a subroutine. */
public class JrcsExample {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8236;
        JConnection conn = new JConnection();
        conn.open("127.0.0.1", port, "tester", "secret", "");
        System.out.println("session " + conn.getPort() + " on " + conn.getjBaseVersion().getString());

        conn.execute("CREATE-FILE CUSTOMERS", JConnection.EXEC_GET_CAPTURE);
        JFile customers = conn.openFile("CUSTOMERS");
        // The record holds two attributes: the name in attribute 1 and the city in attribute 2.
        customers.write("C1", new JDynArray("Ann" + conn.getAM() + "Paris"));
        customers.write("C2", new JDynArray("Bob" + conn.getAM() + "Berlin"));
        // readV fetches only attribute 2, so this prints "Berlin".
        System.out.println("C2 lives in " + customers.readV("C2", 2).getString());

        JSelectList keys = customers.sselect();
        // The loop ends at the first empty key, which is how the end of the list appears here; the
        // keys come in sorted order, C1 then C2.
        for (String key = keys.readNext(); !key.isEmpty(); key = keys.readNext()) {
            System.out.println("selected " + key + ": " + customers.read(key).extract(1));
        }

        JExecuteResults listed = conn.execute("LIST CUSTOMERS", JConnection.EXEC_GET_CAPTURE);
        System.out.print(listed.getCaptureString());

        // The third slot starts empty, and the call fills it in place, so sum[2] holds the result
        // afterwards.
        String[] sum = {"40", "2", ""};
        conn.call("SUM", sum);
        System.out.println("SUM(40, 2) = " + sum[2]);

        customers.close();
        conn.close();
    }
}
