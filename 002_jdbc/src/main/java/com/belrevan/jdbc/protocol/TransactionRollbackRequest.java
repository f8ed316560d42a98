package com.belrevan.jdbc.protocol;

/**
 * Sent with no body; only the code 13 matters.
 */
public class TransactionRollbackRequest extends TransactionRequest {
	
	public TransactionRollbackRequest() {
		super();
	}
	
    public int getType(){
        return 13;
    }

}
