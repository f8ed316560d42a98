/*
 * Names one metadata property and an optional parameter list, and sends them as a string followed
 * by the list object. The no-argument constructor sets an empty property and a null list, and
 * readObject then overwrites both.
 */
package com.belrevan.jdbc.protocol;

import com.belrevan.jdbc.io.JBaseJDBCObjectFactory;
import com.belrevan.jdbc.io.JBaseObjectReader;
import com.belrevan.jdbc.io.JBaseObjectWriter;

import java.io.IOException;

public class DatabaseMetaDataRequest extends SQLStartRequest {

	private String requestedProperty;
	protected ParameterList parameterList;

	public DatabaseMetaDataRequest(){
		super();
		// The property is an empty string rather than null, so getRequestedProperty returns ""
		// before readObject runs.
		requestedProperty = "";
		parameterList = null;
	}

	/**
	 * There is no explicit super() call here, but Java still runs SQLStartRequest's no-argument
	 * constructor.
	 */
	public DatabaseMetaDataRequest(String requestedProperty, ParameterList parameterList){
		this.requestedProperty = requestedProperty;
		this.parameterList = parameterList;
	}

	/**
	 * This getter and the setter below are package-private, so only classes in this package can
	 * read or change the property.
	 */
	String getRequestedProperty() {
		return requestedProperty;
	}

	void setRequestedProperty(String requestedProperty) {
		this.requestedProperty = requestedProperty;
	}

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

	/* (non-Javadoc)
	 * @see com.belrevan.jdbc.io.JBaseSerializable#writeObject(com.belrevan.jdbc.io.JBaseObjectWriter, int)
	 */
	public void writeObject(JBaseObjectWriter objectWriter, int version)
			throws IOException {
		objectWriter.writeObject(requestedProperty);
		// A null list is written as it is. readObject casts whatever object comes back, so that
		// object must be null or a ParameterList.
		objectWriter.writeObject(parameterList);		
	}

	/* (non-Javadoc)
	 * @see com.belrevan.jdbc.io.JBaseSerializable#readObject(com.belrevan.jdbc.io.JBaseObjectReader, int)
	 */
	@Override
	public void readObject(JBaseObjectReader objectReader, int version)
			throws IOException, ClassNotFoundException {
		
		requestedProperty = objectReader.readString();
		parameterList = (ParameterList)objectReader.readObject();
		
	}
	
	@Override
	public int getType() { return JBaseJDBCObjectFactory.TYPE.DatabaseMetaDataRequest; }	

}
