/*
 * Reply reporting how many rows a statement changed. readObject reads the statement id as an int
 * and then the update count as an int. The class only decodes: writeObject always throws.
 */
package com.belrevan.jdbc.protocol;

import com.belrevan.jdbc.io.JBaseJDBCObjectFactory;
import com.belrevan.jdbc.io.JBaseObjectReader;
import com.belrevan.jdbc.io.JBaseObjectWriter;

import java.io.IOException;
import java.util.logging.Logger;

public class SQLUpdateResponse extends SQLResponse {
    
	// Debugging variables
    private static final Logger log = Logger.getLogger(SQLUpdateResponse.class.getName());

	int updateCount;
	
	public SQLUpdateResponse() {
		
	}
	
	/**
	 * Returns 0 until readObject has run.
	 */
	public int getUpdateCount() {
    	return updateCount;
    }

	
    public void writeObject(JBaseObjectWriter s, int version) throws IOException {
        log.severe("Call to an unimplemented method.");
        throw new IOException("Don't serialize responses from jsqld! Not yet.");
	}

	public void readObject(JBaseObjectReader reader, int version) throws IOException, ClassNotFoundException {
        log.fine("Reading statementId (String)");
        statementId = new StatementID(reader.readInt());
        
        log.fine("Reading updateCount (int)");
		updateCount = reader.readInt();
	}
	
	public int getType() {
		return JBaseJDBCObjectFactory.TYPE.SQLUpdateResponse;
	}
    
    public int getVersion(){
        return 0;
    }

}
