package com.belrevan.jdbc.protocol;

public class ExecuteRequest extends SQLRequest {

	public ExecuteRequest(StatementID statementId){
		super();
		this.statementId = statementId;
	}
	
	public int getType() {
		return 4;
	}

}
