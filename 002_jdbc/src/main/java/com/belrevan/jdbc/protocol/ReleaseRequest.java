/*
 * Request that names one statement by its StatementID. The parent writes just that id, and getType
 * marks the request as a release.
 */
package com.belrevan.jdbc.protocol;

import com.belrevan.jdbc.io.JBaseJDBCObjectFactory;

public class ReleaseRequest extends SQLRequest {
	
	public ReleaseRequest(StatementID statementId) {
		super();
		this.statementId = statementId;
	}

    public int getType(){
        return JBaseJDBCObjectFactory.TYPE.ReleaseStatementRequest;
    }    
}
