/*
 * Request that carries an SQL string and differs from CompileRequest only in the type code that
 * getType returns.
 */
package com.belrevan.jdbc.protocol;

import com.belrevan.jdbc.io.JBaseJDBCObjectFactory;

public class PrecompileRequest extends CompileRequest {
	
      
    public PrecompileRequest() {
    }
    
    public PrecompileRequest(String sql) {
    	this.sql = sql;
    }

    public int getType(){
        return JBaseJDBCObjectFactory.TYPE.PrecompileRequest;
    }    
}
