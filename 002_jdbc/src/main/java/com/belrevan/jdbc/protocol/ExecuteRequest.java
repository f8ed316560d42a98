/*
 * Names a statement to execute by its id and adds only a type code; reading and writing are
 * inherited from SQLRequest.
 */
package com.belrevan.jdbc.protocol;

import com.belrevan.jdbc.io.JBaseJDBCObjectFactory;

public class ExecuteRequest extends SQLRequest {

	public ExecuteRequest(StatementID statementId){
		super();
		this.statementId = statementId;
	}
	
	public int getType() {
		return JBaseJDBCObjectFactory.TYPE.ExecuteRequest;
	}

}
