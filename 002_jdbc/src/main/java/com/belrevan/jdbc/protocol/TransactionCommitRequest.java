/*
 * Commit request with no payload. Only the type code from getType tells it apart from a rollback.
 */
package com.belrevan.jdbc.protocol;

import com.belrevan.jdbc.io.JBaseJDBCObjectFactory;

public class TransactionCommitRequest extends TransactionRequest {
	
	public TransactionCommitRequest() {
		super();
	}
	
    public int getType(){
        return JBaseJDBCObjectFactory.TYPE.TransactionCommitRequest;
    }
    
  
}
