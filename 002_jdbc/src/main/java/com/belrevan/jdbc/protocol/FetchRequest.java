/*
 * Asks for rows of a statement, sending the statement id as an int and then the fetch size.
 * Reading sets the id on the existing statementId object, so that object must exist first.
 */
package com.belrevan.jdbc.protocol;

import com.belrevan.jdbc.io.JBaseJDBCObjectFactory;
import com.belrevan.jdbc.io.JBaseObjectReader;
import com.belrevan.jdbc.io.JBaseObjectWriter;

import java.io.IOException;

public class FetchRequest extends SQLRequest{

	private int fetchSize;
	
	public FetchRequest(){
		super();
		fetchSize = 0;
	}
	
	/**
	 * The fetch size stays at its int default of 0 here.
	 */
	public FetchRequest(StatementID statementId){
		super();
		this.statementId = statementId;
	}
	
	public FetchRequest(StatementID statementId, int fetchSize){
		super();
		this.statementId = statementId; 
		this.fetchSize = fetchSize;
	}
	
	/**
	 * statementId is left as SQLRequest sets it. writeObject calls getId on it, so it must be set
	 * before writing.
	 */
	public FetchRequest(int fetchSize){
		super();
		this.fetchSize = fetchSize;
	}
	
	/**
	 * These accessors are package-private, so only this package can use them.
	 */
	int getFetchSize() {
		return fetchSize;
	}

	void setFetchSize(int fetchSize) {
		this.fetchSize = fetchSize;
	}	
	
	/* (non-Javadoc)
	 * @see com.belrevan.jdbc.io.JBaseSerializable#writeObject(com.belrevan.jdbc.io.JBaseObjectWriter, int)
	 */
	public void writeObject(JBaseObjectWriter objectWriter, int version)
			throws IOException {
		objectWriter.writeInt(this.statementId.getId());
		objectWriter.writeInt(fetchSize);
	}

	/* (non-Javadoc)
	 * @see com.belrevan.jdbc.io.JBaseSerializable#readObject(com.belrevan.jdbc.io.JBaseObjectReader, int)
	 */
	public void readObject(JBaseObjectReader objectReader, int version)
			throws IOException, ClassNotFoundException {
		this.statementId.setId(objectReader.readInt());
		fetchSize = objectReader.readInt();
	}
	
	public int getType() { return JBaseJDBCObjectFactory.TYPE.FetchRequest; }

}
