/*
 * Mutable holder for an int statement id, 0 when built without one. setId changes it for every
 * reference to the same instance.
 */
package com.belrevan.jdbc.protocol;

public class StatementID {
	private int _statementID;
	public StatementID(){
		_statementID = 0;		
	}
	public StatementID(int id) {
		_statementID = id;
	}
	public int getId() {
		return _statementID;
	}
	
	public void setId(int id){
		_statementID = id;
	}

}
