/*
 * Exception for a character that a reader did not expect, kept in a public field.
 */
package com.belrevan.jdbc.io.exception;

public class UnexpectedCharacterException extends java.io.IOException {
	private static final long serialVersionUID = -4772234523456718708L;
	public char theChar;
	public UnexpectedCharacterException(char c) {
		theChar = c;
	}
}
