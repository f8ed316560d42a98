/*
 * Server reply reporting an SQL error. readObject reads the statement id as an int and then an
 * SQLError object, which the accessors expose. writeObject writes nothing. getStatus reduces the
 * error's SQL class and subclass to 0 or -1.
 */
package com.belrevan.jdbc.protocol;

import com.belrevan.jdbc.io.JBaseJDBCObjectFactory;
import com.belrevan.jdbc.io.JBaseObjectReader;
import com.belrevan.jdbc.io.JBaseObjectWriter;
import com.belrevan.jdbc.io.SQLError;

import java.io.IOException;
import java.util.logging.Logger;

public class SQLErrorResponse extends SQLResponse {

	// Debugging variables
    private static final Logger log = Logger.getLogger(SQLErrorResponse.class.getName());   
    private static String CN = SQLErrorResponse.class.getName();

    
    private SQLError err;
	
	public void writeObject(JBaseObjectWriter s, int version) throws IOException {
		// none!
	}

	public void readObject(JBaseObjectReader reader, int version) throws IOException, ClassNotFoundException {
	    log.entering(CN, "readObject");
		log.fine("Reading SQL error");
		// A new StatementID replaces the default one, so a reference taken earlier from
		// getStatementId keeps the old id.
		statementId = new StatementID(reader.readInt());
		err = (SQLError) reader.readObject();
        log.exiting(CN, "readObject");
	}
	
    public SQLError getSQLError() {
        return err;
    }

	
    public String getMessage() {
        return err.getMessage();
    }
    
    /**
     * Class "00" with subclass "000" gives 0. Any other pair, for example class "42", gives -1.
     */
    public int getStatus() {
    	// SQL state 00000 means success
    	if ("00".equals(err.getSQLClass()) && "000".equals(err.getSQLSubClass())){
        	return 0;
    	} else {
    		return -1;
    	}
    }   
    
    
    
	public int getType() {
		return JBaseJDBCObjectFactory.TYPE.SQLErrorResponse;
	}

    public int getVersion(){
        return 0;
    }

}
