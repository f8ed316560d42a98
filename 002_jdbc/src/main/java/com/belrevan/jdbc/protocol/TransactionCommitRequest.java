package com.belrevan.jdbc.protocol;

/**
 * Sent with no body; only the code 12 matters.
 */
public class TransactionCommitRequest extends TransactionRequest {
	
	public TransactionCommitRequest() {
		super();
	}
	
    public int getType(){
        return 12;
    }
    
  
}
