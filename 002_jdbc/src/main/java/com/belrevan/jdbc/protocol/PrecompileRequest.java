package com.belrevan.jdbc.protocol;

/**
 * Carries only the SQL text inherited from CompileRequest and differs only in its request code.
 */
public class PrecompileRequest extends CompileRequest {
	
      
    public PrecompileRequest() {
    }
    
    public PrecompileRequest(String sql) {
    	this.sql = sql;
    }

    public int getType(){
        return 3;
    }    
}
