package com.belrevan.jdbc.protocol;

/**
 * The inherited writeObject sends just the statement id.
 */
public class ReleaseRequest extends SQLRequest {
	
	public ReleaseRequest(StatementID statementId) {
		super();
		this.statementId = statementId;
	}

    public int getType(){
        return 8;
    }    
}
