package com.belrevan.jdbc.protocol;

public class CompileAndExecuteRequest extends CompileRequest {

	public CompileAndExecuteRequest(){
		super();
	}
	
	public CompileAndExecuteRequest(String sql){
		super(sql);
		CN = this.getClass().getName();

	}
	
	public int getType() { return 14;}
	
}
