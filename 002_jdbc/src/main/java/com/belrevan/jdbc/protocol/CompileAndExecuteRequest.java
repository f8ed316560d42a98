/*
 * A CompileRequest with its own type code, so it writes and reads the same single SQL string.
 */
package com.belrevan.jdbc.protocol;

import com.belrevan.jdbc.io.JBaseJDBCObjectFactory;

public class CompileAndExecuteRequest extends CompileRequest {

	public CompileAndExecuteRequest(){
		super();
	}
	
	public CompileAndExecuteRequest(String sql){
		super(sql);
		CN = this.getClass().getName();

	}
	
	public int getType() { return JBaseJDBCObjectFactory.TYPE.CompileAndExecuteRequest;}
	
}
