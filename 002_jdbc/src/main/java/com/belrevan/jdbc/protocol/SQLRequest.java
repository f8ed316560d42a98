/*
 * Base for requests tied to a statement. Its serialized form is only the statement id as one int,
 * which is written from and read into a StatementID that starts at 0.
 */
package com.belrevan.jdbc.protocol;

import com.belrevan.jdbc.io.JBaseObjectReader;
import com.belrevan.jdbc.io.JBaseObjectWriter;

import java.io.IOException;
import java.util.logging.Logger;

public abstract class SQLRequest extends SQLStartRequest {

	// Debugging variables
	protected static final Logger log = Logger.getLogger(SQLRequest.class
			.getName());

	// Basic properties
	protected StatementID statementId = new StatementID();

	public void writeObject(JBaseObjectWriter writer, int version)
			throws IOException {
		writer.writeInt(statementId.getId());
	}

	public void readObject(JBaseObjectReader reader, int version)
			throws IOException, ClassNotFoundException {
		// Sets the id on the existing StatementID rather than replacing the object.
		statementId.setId(reader.readInt());
	}
}
