/*
 * Reply carrying result set metadata for a statement. readObject reads the statement id as an int,
 * then a PResultSetMetaData object, which getPResultSetMetaData returns. The class only decodes:
 * writeObject always throws.
 */
package com.belrevan.jdbc.protocol;

import com.belrevan.jdbc.io.JBaseJDBCObjectFactory;
import com.belrevan.jdbc.io.JBaseObjectReader;
import com.belrevan.jdbc.io.JBaseObjectWriter;

import java.io.IOException;
import java.util.logging.Logger;

public class SQLRSMDResponse extends SQLResponse {
	
	// Debugging variables
    private static final Logger log = Logger.getLogger(SQLRSMDResponse.class.getName());
	
	PResultSetMetaData rsmd;

    public SQLRSMDResponse() {
		
	}

    /**
     * Returns null until readObject has run.
     */
    public PResultSetMetaData getPResultSetMetaData() {
    	return rsmd;
    }

	
	public void writeObject(JBaseObjectWriter s, int version) throws IOException {
        log.severe("Call to an unimplemented method.");
        throw new IOException("Don't serialize responses from jsqld! Not yet.");
	}

	public void readObject(JBaseObjectReader reader, int version) throws IOException, ClassNotFoundException {
        log.fine("Reading statementId (String)");
        statementId = new StatementID(reader.readInt());
        
        log.fine("Reading rsmd (Object)");
        // The next stream object must be a PResultSetMetaData, otherwise the cast throws
        // ClassCastException.
        rsmd = (PResultSetMetaData) reader.readObject();

	}

	public int getType() {
		return JBaseJDBCObjectFactory.TYPE.SQLRSMDResponse;
	}
    
    public int getVersion(){
        return 0;
    }

}
