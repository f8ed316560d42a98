/*
 * Success reply. readObject reads the statement id and then a message string; the message only
 * goes to the exit log entry and is not kept. writeObject writes nothing.
 */
package com.belrevan.jdbc.protocol;

import com.belrevan.jdbc.io.JBaseJDBCObjectFactory;
import com.belrevan.jdbc.io.JBaseObjectReader;
import com.belrevan.jdbc.io.JBaseObjectWriter;

import java.io.IOException;
import java.util.logging.Logger;

public class SQLOKResponse extends SQLResponse {

	// Debugging variables
    private static final Logger log = Logger.getLogger(SQLOKResponse.class.getName());   
    private static String CN = SQLOKResponse.class.getName();   

	public void writeObject(JBaseObjectWriter s, int version) throws IOException {
		// none!
	}

	public void readObject(JBaseObjectReader reader, int version) throws IOException, ClassNotFoundException {
	    log.entering(CN, "readObject");
		log.fine("Reading SQL OK");
		// Updates the existing StatementID in place, unlike the other responses that allocate a
		// new one, so an earlier reference from getStatementId sees the new id.
		statementId.setId(reader.readInt());
		String msg = reader.readString();
        log.exiting(CN, "readObject msg = " + msg);

	}
	
	public int getType() {
		return JBaseJDBCObjectFactory.TYPE.SQLOKResponse;
	}

    public int getVersion(){
        return 0;
    }
}
