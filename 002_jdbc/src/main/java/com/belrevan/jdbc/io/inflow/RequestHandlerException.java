/*
 * Checked exception for request handling failures, holding either a message or a nested exception
 * read back through getNestedException.
 */
package com.belrevan.jdbc.io.inflow;

public class RequestHandlerException extends Exception {

	private static final long serialVersionUID = 1L;
	
	private Exception _nested = null;
	
	public RequestHandlerException(Exception nested) {
		// The nested exception is kept only in its own field; it is not passed to the superclass
		// as a cause.
		_nested = nested;
	}
	
	public RequestHandlerException(String msg) {
		super(msg);
	}
	
	public Exception getNestedException() {
		return _nested;
	}

}
