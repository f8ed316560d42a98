package com.belrevan.jrcs;

/**
 * A message read from the server: a final reply, terminal output or a request for terminal
 * input, with its error code, its message and its parameters.
 */
final class JReply extends JMessage {
	// *********************************************************************
	// Static constants
	// *********************************************************************
	public static final int RPT_REPLY = 0;
	/**
	 * These values are the positions of "reply", "termout" and "termin" in JCMLReader's list of
	 * reply types, so the two must change together.
	 */
	public static final int RPT_OUTPUT = 1;
	public static final int RPT_INPUT = 2;

	// *********************************************************************
	// Data members
	// *********************************************************************
	private int type;
	/**
	 * code is 0 when the message has no code element, and message is "" when it has no msg
	 * element.
	 */
	private int code;
	private String message;

	// *********************************************************************
	// Construction
	// *********************************************************************
	public JReply(int type, int code, String message) {
		this.type = type;
		this.code = code;
		this.message = message;
	}

	// *********************************************************************
	// Public methods
	// *********************************************************************
	public int getType() {
		return type;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
} // End JReply
