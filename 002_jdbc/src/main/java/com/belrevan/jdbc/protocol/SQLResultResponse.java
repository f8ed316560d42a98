/*
 * Reply carrying a result set. readObject reads the statement id as an int, then a PResultSet
 * object, which getPResultSet returns. The class only decodes: writeObject always throws.
 */
package com.belrevan.jdbc.protocol;

import com.belrevan.jdbc.io.JBaseJDBCObjectFactory;
import com.belrevan.jdbc.io.JBaseObjectReader;
import com.belrevan.jdbc.io.JBaseObjectWriter;

import java.io.IOException;
import java.util.logging.Logger;

public class SQLResultResponse extends SQLResponse {
    
	// Debugging variables
    private static final Logger log = Logger.getLogger(SQLResultResponse.class.getName());

	PResultSet rs;
	
	public SQLResultResponse() {
		
	}
	
	/**
	 * Returns null until readObject has run.
	 */
	public PResultSet getPResultSet() {
    	return rs;
    }

	public void writeObject(JBaseObjectWriter s, int version) throws IOException {
        log.severe("Call to an unimplemented method.");
        throw new IOException("Don't serialize responses from jsqld! Not yet.");
	}

	public void readObject(JBaseObjectReader reader, int version) throws IOException, ClassNotFoundException {
        statementId = new StatementID(reader.readInt());

        log.fine("Reading rs (Object)");
        // The next stream object must be a PResultSet, otherwise the cast throws
        // ClassCastException.
        rs = (com.belrevan.jdbc.protocol.PResultSet) reader.readObject();
	}
	
	public int getType() {
		return JBaseJDBCObjectFactory.TYPE.SQLResultResponse;
	}


    public int getVersion(){
        return 0;
    }

}
