/*
 * Pairs a statement id with a parameter list. Only the id's int value and the list object go onto
 * the wire, and reading sets the id on the existing statementId object rather than creating a new
 * one.
 */
package com.belrevan.jdbc.protocol;

import com.belrevan.jdbc.io.JBaseJDBCObjectFactory;
import com.belrevan.jdbc.io.JBaseObjectReader;
import com.belrevan.jdbc.io.JBaseObjectWriter;

import java.io.IOException;

public class BindRequest extends SQLRequest {

	protected ParameterList parameterList;

	/**
	 * @return the parameterList
	 */
	public ParameterList getParameterList() {
		return parameterList;
	}

	/**
	 * @param parameterList the parameterList to set
	 */
	public void setParameterList(ParameterList parameterList) {
		this.parameterList = parameterList;
	}

	/**
	 * This constructor leaves parameterList null. readObject calls setId on statementId, so
	 * statementId must be non-null before reading.
	 */
	public BindRequest() {
		super();
	}

	public BindRequest(StatementID statementId, ParameterList parameterList) {
		this.statementId = statementId;
		this.parameterList = parameterList;
	}

	public void writeObject(JBaseObjectWriter objectWriter, int version) throws IOException {
		// The id goes first as a plain int, then the list, and readObject must keep this order.
		objectWriter.writeInt(this.statementId.getId());
		objectWriter.writeObject(parameterList);
	}	

	public void readObject(JBaseObjectReader objectReader, int version) throws IOException, ClassNotFoundException {
		this.statementId.setId(objectReader.readInt());
		parameterList = (ParameterList)objectReader.readObject();
	}	

	public int getType() { return JBaseJDBCObjectFactory.TYPE.BindRequest; }

}
