package com.belrevan.jrcs;

/**
 * <p>
 * A JCML request message sent to the server.
 * </p>
 */
final class JRequest extends JMessage {
	// *********************************************************************
	// Static constants
	// *********************************************************************
	/**
	 * Type representing a plain request on an object.
	 */
	public static final int RQT_REQUEST = 0;

	/**
	 * Type representing terminal input sent to the server.
	 */
	public static final int RQT_INPUT = 1;

	// *********************************************************************
	// Data members
	// *********************************************************************
	/**
	 * The requested function.
	 */
	private String func;

	/**
	 * The type of request sent to the server.
	 */
	private int type;

	/**
	 * The handle of the object to operate with.
	 */
	private int handle;

	/**
	 * When set, this encoder overrides every parameter's own encoding and marks each one as "enc".
	 */
	private JEncoder encoder = null;

	/**
	 * Indexed by JParm's ET_ constants: 0 is esc, 1 is base64, 2 is enc, so the order must match
	 * them.
	 */
	private static final String[] encTypes = { "esc", "base64", "enc" };

	// *********************************************************************
	// Construction
	// *********************************************************************
	/**
	 * Creates a request instance for sending to the server.
	 */
	public JRequest(int type, String func, int handle) {
		this.func = func;
		this.type = type;
		this.handle = handle;
	} // End constructor

	// *********************************************************************
	// Public methods
	// *********************************************************************
	/**
	 * Returns the type of this request.
	 * 
	 * @return The type of this request.
	 */
	public int getType() {
		return type;
	} // End getType

	/**
	 * Returns the function being requested.
	 * 
	 * @return The name of the function to be called on the server.
	 */
	public String getFunction() {
		return func;
	} // End getFunction

	/**
	 * Returns the handle used for executing this remote call.
	 * 
	 * @return The handle used for executing this remote call.
	 */
	public int getHandle() {
		return handle;
	} // End getHandle

	public void setEncoder(JEncoder encoder) {
		this.encoder = encoder;
	}

	/**
	 * Returns a JCML representation of this <code>JRequest</code>.
	 * 
	 * @return A JCML representation of this <code>JRequest</code>.
	 */
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();

		buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		buf.append("<jcml src=\"client\" type=\"");
		// Any type other than RQT_REQUEST is sent as terminal input, which carries no object or
		// command.
		buf.append((type == RQT_REQUEST) ? "req" : "termin");
		buf.append("\">\n");

		// Object
		if (type == RQT_REQUEST) {
			buf.append("\t<obj>");
			// The handle and function name are appended without escaping.
			buf.append(handle);
			buf.append("</obj>\n");

			// Command
			buf.append("\t<cmd>");
			buf.append(func);
			buf.append("</cmd>\n");

		}

		// Add all data
		for (int parmIdx = 0; parmIdx < getParmCount(); parmIdx++) {
			JParm parm = elementAt(parmIdx);
			String encType = "";

			// External encryption takes precedence
			if (encoder != null) {
				encType = encTypes[JParm.ET_ENCRYPTED];
			} else {
				encType = encTypes[parm.getEnc()];
			}

			buf.append("\t<data enc=\"");
			buf.append(encType);
			buf.append("\">");

			if (encoder != null) {
				// This replaces the parameter's encoder for good, so the parameter stays encrypted
				// if it is serialised again later.
				parm.setEncoder(encoder);
			}

			// A parameter with no bytes, or an encrypted one with no encoder, gives an empty data
			// element.
			buf.append(parm.toString());
			buf.append("</data>\n");
		}

		// End the message
		buf.append("</jcml>");

		return buf.toString();
	} // End toString
} // End JRequest
