package com.belrevan.jrcs;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Default terminal IO handler
 * 
 * This class implements the IO handler used when no custom handler has been set,
 * reading from standard input and writing to standard output.
 */
public final class JDefaultIOHandler implements JIOHandler {
	/**
	 * Each handler wraps System.in in its own reader, so lines this reader has buffered stay with
	 * this instance.
	 */
	BufferedReader rdr = new BufferedReader(new InputStreamReader(System.in));

	/**
	 * This method returns the client terminal identification
	 * 
	 * The default implementation of this method interrogates the {@code getProperty} 
	 * method to obtain the TERM value. If no value can be obtained then vt100 is returned
	 * as a default value.
	 * 
	 * @see java.lang.System#getProperty
	 * @return The terminal ID string to send to the jBASE server
	 */
	public String getTermType() {
		String termType = null;

		try {
			// This reads a Java system property, for example one set with -DTERM=..., not the TERM
			// environment variable.
			termType = System.getProperty("TERM");
		} catch (Exception except) {
			termType = null;
		}

		if (termType == null) {
			termType = "vt100";
		}

		return termType;
	}

	/**
	 * Handle standard input from the connection.
	 * 
	 * The default implementation of this method reads an entire line from the terminal,
	 * and returns it, disregarding the <I>maxChars</I> parameter. 
	 * 
	 * @param maxChars The maximum number of characters to read from the terminal.
	 * 
	 * @return A string containing the user's input.
	 * @see java.io.BufferedReader#readLine()
	 */
	public String input(int maxChars) {
		try {
			// maxChars is ignored. At end of input readLine returns null, which is passed on as
			// is, while a read error gives an empty string.
			return rdr.readLine();
		} catch(Exception except) {
			return "";
		}
	}

	/**
	 * Handle standard output sent by the server.
	 * 
	 * The default implementation of this method writes characters directly to the
	 * terminal.
	 * 
	 * @see java.io.PrintStream#print(String)
	 */
	public void output(String characters) {
		System.out.print(characters);
	}

	/**
	 * Default constructor
	 * 
	 * Creates a default IO handler object. It's only created internally for use when no custom IO
	 * handler has been previously set by the user.
	 */
	protected JDefaultIOHandler() {

	}
}
