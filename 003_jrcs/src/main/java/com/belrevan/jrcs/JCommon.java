package com.belrevan.jrcs;

/**
 * <p>
 * This class represents a named or unnamed common block attached on the server.
 * </p>
 */
public final class JCommon {
	// *********************************************************************
	// Data members
	// *********************************************************************
	/**
	 * The handle of the remote common block.
	 */
	private int handle;

	/**
	 * The number of variables in the common block.
	 */
	private int numVars;

	/**
	 * The connection this common block is associated with.
	 */
	private JConnection conn;

	// *********************************************************************
	// Construction
	// *********************************************************************
	public JCommon(int handle, int numVars, JConnection conn) {
		// Stores the values as given, with nothing checked here. In the tests, attachCommon
		// refuses zero variables with code 41 before this object exists.
		this.handle = handle;
		this.numVars = numVars;
		this.conn = conn;
	}
}
