/*
 * Reuses BindRequest's statement-id and parameter-list wire format under its own type code.
 */
package com.belrevan.jdbc.protocol;

import com.belrevan.jdbc.io.JBaseJDBCObjectFactory;

public class CallSubroutineRequest extends BindRequest {

	public CallSubroutineRequest(){
		super();
	}
	
	/**
	 * Assigns both inherited fields directly, as BindRequest's two-argument constructor does.
	 */
	public CallSubroutineRequest(StatementID statementId,
			ParameterList parameterList){
		
		this.statementId = statementId;
		this.parameterList = parameterList;
	}	
	
	public int getType() { return JBaseJDBCObjectFactory.TYPE.CallSubroutineRequest;}	
	
}
