/*
 * Carries a requested transaction isolation level as a protocol message, tagged with its factory
 * type code and written at version 1 as a single int.
 */
package com.belrevan.jdbc.protocol;

import com.belrevan.jdbc.io.JBaseJDBCObjectFactory;
import com.belrevan.jdbc.io.JBaseObjectReader;
import com.belrevan.jdbc.io.JBaseObjectWriter;

import java.io.IOException;

public class TransactionStartRequest extends TransactionRequest 
{
	private int _transactionIsolationLevel = -1; 
	
	public TransactionStartRequest(int transactionIsolationLevel)
	{
		super();
		_transactionIsolationLevel = transactionIsolationLevel;
	}
	
	@Override
	public int getType() {
		return JBaseJDBCObjectFactory.TYPE.TransactionStartRequest;
	}

	@Override
	public int getVersion() {
		return 1;
	}

	@Override
	public void readObject(JBaseObjectReader reader, int version) throws IOException, ClassNotFoundException {
		// Version 0 payloads hold no level, so nothing is read and the field keeps its current
		// value; this matches writeObject so both sides consume the same bytes.
		if (version>0){
			_transactionIsolationLevel = reader.readInt();
		}
	}

	@Override
	public void writeObject(JBaseObjectWriter writer, int version) throws IOException {
		// The level is written only for versions above 0, mirroring readObject.
		if (version>0){
			writer.writeInt(_transactionIsolationLevel);
		}
	}

}
