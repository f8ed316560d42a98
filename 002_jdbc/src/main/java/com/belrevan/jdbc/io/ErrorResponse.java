/*
 * Response type that carries one SQLError read from the server; writing it sends nothing.
 */
package com.belrevan.jdbc.io;

import java.io.IOException;
import java.util.logging.Logger;

public class ErrorResponse extends Response {

	private static final Logger log = Logger.getLogger(ErrorResponse.class
			.getName());
	private static String CN = ErrorResponse.class.getName();

	private SQLError err = null;

	@Override
	public void writeObject(JBaseObjectWriter out, int defVersion) throws IOException {
		// We should not be writing to the server
	}

	@Override
	public void readObject(JBaseObjectReader in, int defVersion) throws IOException, ClassNotFoundException {
		log.entering(CN, "readObject");

		// The body is a single serialized object, and the cast throws unless it is an SQLError.
		log.fine("Reading SQL error");
		// Read the SQL error object
		err = (SQLError) in.readObject();

		log.exiting(CN, "readObject");
	}

	public SQLError getSQLError() {
		return err;
	}

	/**
	 * getMessage and getStatus need readObject to have run first, because err starts null.
	 */
	public String getMessage() {
		return err.getMessage();
	}

	public int getStatus() {
		// The status is 0 only for SQL class "00" with subclass "000"; any other pair gives -1.
		if ("00".equals(err.getSQLClass()) && "000".equals(err.getSQLSubClass()))
			return 0;
		else
			return -1;
	}

	@Override
	public int getType() {
		return JBaseSerializable.TYPE.ErrorResponse;
	}

	@Override
	public int getVersion() {
		return 0;
	}
}
