/*
 * Exception for a numeric type code that a reader does not recognize, kept in a public field.
 */
package com.belrevan.jdbc.io.exception;

public class UnknownTypeException extends java.io.IOException {
	private static final long serialVersionUID = -234524523452418708L;

	public int code;
	public UnknownTypeException(int cde) {
		code = cde;
	}
}
