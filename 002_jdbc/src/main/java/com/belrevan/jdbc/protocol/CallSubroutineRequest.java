package com.belrevan.jdbc.protocol;

public class CallSubroutineRequest extends BindRequest {

	public CallSubroutineRequest(){
		super();
	}
	
	public CallSubroutineRequest(StatementID statementId,
			ParameterList parameterList){
		
		this.statementId = statementId;
		this.parameterList = parameterList;
	}	
	
	public int getType() { return 10;}	
	
}
