/*
 * Reply carrying a statement's parameter list. readObject reads the statement id as an int, then a
 * ParameterList object, which getParameterList returns. The class only decodes: writeObject always
 * throws.
 */
package com.belrevan.jdbc.protocol;

import com.belrevan.jdbc.io.JBaseJDBCObjectFactory;
import com.belrevan.jdbc.io.JBaseObjectReader;
import com.belrevan.jdbc.io.JBaseObjectWriter;

import java.io.IOException;
import java.util.logging.Logger;

public class SQLParamsResponse extends SQLResponse {
    
	// Debugging variables
    private static final Logger log = Logger.getLogger(SQLParamsResponse.class.getName());

	ParameterList parameterList;
	
	public SQLParamsResponse() {
		
	}
	
	/**
	 * Returns null until readObject has run.
	 */
	public ParameterList getParameterList() {
    	return parameterList;
    }

	public void writeObject(JBaseObjectWriter s, int version) throws IOException {
        log.severe("Call to an unimplemented method.");
        throw new IOException("Don't serialize responses from jsqld! Not yet.");
	}

	public void readObject(JBaseObjectReader reader, int version) throws IOException, ClassNotFoundException {
        log.fine("Reading statementId (int)");
        statementId = new StatementID(reader.readInt());
        
        log.fine("Reading parameterList (int)");
        // The stream must hold a ParameterList at this point; any other object fails the cast with
        // a ClassCastException.
        parameterList = (com.belrevan.jdbc.protocol.ParameterList) reader.readObject();
	}
	
	
	public int getType() {
		return JBaseJDBCObjectFactory.TYPE.SQLParamsResponse;
	}
    public int getVersion(){
        return 0;
    }
}
