/*
 * Asks for the metadata of one statement by its id and adds only a type code to SQLRequest.
 */
package com.belrevan.jdbc.protocol;

import com.belrevan.jdbc.io.JBaseJDBCObjectFactory;

public class MetaDataRequest extends SQLRequest {
	
	public MetaDataRequest(){
		super();
	}
	
	public MetaDataRequest(StatementID statementId){
		super();
		this.statementId = statementId;
	}
	
	public int getType() { return JBaseJDBCObjectFactory.TYPE.MetaDataRequest; }
	
}
