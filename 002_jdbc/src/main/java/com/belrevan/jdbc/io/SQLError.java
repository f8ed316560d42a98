/*
 * Error reply from the server that holds a SQL class, a subclass and a message. readObject fills
 * them in and getters expose them. Writing one produces no bytes, and the getters return null
 * until readObject has run.
 */
package com.belrevan.jdbc.io;

import java.io.IOException;
import java.util.logging.Logger;

public class SQLError implements JBaseSerializable {
	private static final Logger log = Logger.getLogger(SQLError.class
			.getName());
	private static String CN = SQLError.class.getName();

	private String SQLClass;

	private String SQLSubClass;

	private String message;

	public String getMessage() {
		return message;
	}

	public String getSQLClass() {
		return SQLClass;
	}

	public String getSQLSubClass() {
		return SQLSubClass;
	}

	public void writeObject(JBaseObjectWriter objectWriter, int encoding)
			throws IOException {
		// Sending a SQL Error is not supported.
	}

	public void readObject(JBaseObjectReader objectReader, int encoding)
			throws IOException, ClassNotFoundException {
		log.entering(CN, "readObject");
		log.fine("Reading SQL error");
		// The three strings are read in this fixed order: class, subclass, message. The order must
		// match the order in which they arrive on the stream.
		SQLClass = objectReader.readString();
		SQLSubClass = objectReader.readString();
		message = objectReader.readString(); // Message
		log.exiting(CN, "readObject");
	}

	public int getType() {
		return JBaseSerializable.TYPE.SQLError;
	}

	public int getVersion() {
		return 0;
	}
}
