package com.belrevan.jdbc.protocol;

public class MetaDataRequest extends SQLRequest {
	
	public MetaDataRequest(){
		super();
	}
	
	public MetaDataRequest(StatementID statementId){
		super();
		this.statementId = statementId;
	}
	
	public int getType() { return 7; }
	
}
