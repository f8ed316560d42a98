/*
 * Holds one SQL string and writes it as a single object, logging entry and exit through the
 * inherited log. The class name used in those log calls is set only by the SQL constructor.
 */
package com.belrevan.jdbc.protocol;

import com.belrevan.jdbc.io.JBaseJDBCObjectFactory;
import com.belrevan.jdbc.io.JBaseObjectReader;
import com.belrevan.jdbc.io.JBaseObjectWriter;

import java.io.IOException;

public class CompileRequest extends SQLStartRequest{

	protected String sql = null;
    protected String CN; // CN = Class name for logging purposes
	
	/**
	 * This constructor leaves sql and CN null, and readObject fills in sql.
	 */
	public CompileRequest(){
		super();
	}
	
	public CompileRequest(String sql) {
		this.sql = sql;
		// getClass() returns the runtime class, so subclasses log under their own name.
		CN = this.getClass().getName();
	}

	public String getStatement()
	{
		return sql;
	}
	
	public void writeObject(JBaseObjectWriter objectWriter, int version) throws IOException {
		log.entering(CN, "writeObject");
		log.fine("writing sql:");
		objectWriter.writeObject(sql);
		log.exiting(CN, "writeObject");
	}
	
	public void readObject(JBaseObjectReader objectReader, int version) throws IOException, ClassNotFoundException {
		log.entering(CN, "readObject");
		log.fine("reading sql:");
		sql = objectReader.readString();
		log.exiting(CN, "readObject");
	}
	
	public int getType() { return JBaseJDBCObjectFactory.TYPE.CompileRequest; }

}
