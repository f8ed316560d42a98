package com.belrevan.jrcs;

/**
 * <p>
 * This class represents an opened jBASE index file. Instances are obtained by
 * using the <code>openIndex()</code> method of the <code>JFile</code> class.
 * </p>
 * <p>
 * This class contains methods which can be used to execute a select statement
 * to obtain lists containing the index values and associated record keys.
 * </p>
 */
public final class JIndex {
	// *********************************************************************
	// Data members
	// *********************************************************************
	/**
	 * The handle of the index on the remote end.
	 */
	private int handle;

	/**
	 * The connection which this index belongs to.
	 */
	private JConnection conn;

	// *********************************************************************
	// Construction
	// *********************************************************************
	/**
	 * Protected constructor for this class. This is an internal class and not
	 * designed to be extended.
	 * 
	 * @param handle
	 *            The handle of the index to open.
	 * @param conn
	 *            The connection which this index belongs to.
	 */
	protected JIndex(int handle, JConnection conn) {
		// The connection is shared with the JFile that opened this index; closing the index only
		// clears this reference.
		this.handle = handle;
		this.conn = conn;
	}

	// *********************************************************************
	// Public methods
	// *********************************************************************
	/**
	 * This method performs a select on a <code>JIndex</code> and creates a
	 * <code>JSelectList</code> instance.
	 * 
	 * @return A <code>JSelectList</code> instance containing the selected keys.
	 * @throws JException
	 *             An error occurred.
	 */
	public JSelectList select() throws JException {
		checkConnection();
		try {
			JRequest req = new JRequest(JRequest.RQT_REQUEST, "select", handle);
			JReply reply = conn.getConnector().executeRequest(req, 1);
			int newHandle = reply.elementAt(0).getInt();

			// true marks the list as index based, so each readNext also returns a record key and a
			// VM count.
			return new JSelectList(newHandle, true, conn);
		} catch (JException jExcept) {
			throw jExcept;
		} catch (Exception except) {
			JException.throwWithCode(JException.JE_OUT_OF_MEMORY);
			return null;
		}
	}

	/**
	 * This method closes this <code>JIndex</code> instance.
	 * 
	 * @throws JException
	 *             An error occurred.
	 */
	public void close() throws JException {
		checkConnection();
		try {
			JRequest req = new JRequest(JRequest.RQT_REQUEST, "close", handle);

			conn.getConnector().executeRequest(req, 0);
			// Cleared only after a successful remote close, so later calls fail with code 32.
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
	/**
	 * Helper procedure to verify a connection is still open.
	 */
	private void checkConnection() throws JException {
		if (conn == null) {
			JException.throwWithCode(JException.JE_OBJECT_ALREADY_RELEASED);
		}
	}

	/**
	 * Finalizer.
	 */
	@Override
	protected void finalize() {
		try {
			// Any failure is ignored, including the code 32 raised when the index is already
			// closed.
			close();
		} catch (Throwable e) {
			// finalize() shouldn't throw exceptions.
		}
	}
}
