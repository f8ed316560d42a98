package com.belrevan.jrcs;

/**
 * <p>
 * This class represents the output of a command that executeAndStore kept on the server, read
 * from there block by block.
 * </p>
 */
public final class JCapture {
	// *********************************************************************
	// Data members
	// *********************************************************************
	private int handle = -1;
	private JConnection conn = null;

	// *********************************************************************
	// Construction
	// *********************************************************************
	public JCapture(int handle, JConnection conn) {
		this.handle = handle;
		this.conn = conn;
	}

	// *********************************************************************
	// Public methods
	// *********************************************************************
	/**
	 * Reads the next block of the captured text.
	 * 
	 * @return The next block, or "" once all of it has been read.
	 * @throws JException
	 */
	public synchronized String readNext() throws JException {
		checkConnection();
		try {
			// The handle names the stored output on the server.
			JRequest req = new JRequest(JRequest.RQT_REQUEST, "read_next", handle);
			JReply reply = conn.getConnector().executeRequest(req, 1);
			return reply.elementAt(0).getString();
		} catch (JException jExcept) {
			throw jExcept;
		} catch (Exception except) {
			// Any failure other than a JException is reported as JE_OUT_OF_MEMORY.
			JException.throwWithCode(JException.JE_OUT_OF_MEMORY);
			return "";
		}
	}

	/**
	 * Releases the captured text on the server.
	 * 
	 * @throws JException
	 */
	public void close() throws JException {
		checkConnection();
		try {
			JRequest req = new JRequest(JRequest.RQT_REQUEST, "close", handle);
			conn.getConnector().executeRequest(req, 0);
			// conn is cleared only after the server accepted the close, so a failed close can be
			// retried. After a successful one, every call gives JE_OBJECT_ALREADY_RELEASED.
			conn = null;
		} catch (JException jExcept) {
			throw jExcept;
		} catch (Exception except) {
			JException.throwWithCode(JException.JE_OUT_OF_MEMORY);
		}
	}

	// *********************************************************************
	// Private methods
	// *********************************************************************
	private void checkConnection() throws JException {
		if (conn == null) {
			JException.throwWithCode(JException.JE_OBJECT_ALREADY_RELEASED);
		}
	}
}
