/*
 * Rollback request with no payload. Only the type code from getType tells it apart from a commit.
 */
package com.belrevan.jdbc.protocol;

import com.belrevan.jdbc.io.JBaseJDBCObjectFactory;

public class TransactionRollbackRequest extends TransactionRequest {
	
	public TransactionRollbackRequest() {
		super();
	}
	
    public int getType(){
        return JBaseJDBCObjectFactory.TYPE.TransactionRollbackRequest;
    }

}
