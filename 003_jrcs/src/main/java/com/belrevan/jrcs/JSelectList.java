package com.belrevan.jrcs;

/**
 * <p>
 * This class represents the result of a select on a <code>JFile</code> or
 * <code>JIndex</code>, and can therefore be used to move forward through an
 * active select list.
 * </p>
 */
public final class JSelectList {
	// *********************************************************************
	// Data members
	// *********************************************************************
	/**
	 * The handle of the select pointer variable on the remote end.
	 */
	private int handle = -1;

	/**
	 * The connection which this select list belongs to.
	 */
	private JConnection conn = null;

	/**
	 * Whether this select list is on an index.
	 */
	private boolean indexVar = false;

	/**
	 * This is the current VM of the index entry that has been read.
	 */
	private int vmCount = 0;

	/**
	 * Whether the current position of this list is at Beginning Of List, where a new list stands.
	 */
	private boolean isBOL = true;

	/**
	 * Set once the String returned from the readNext method is empty.
	 */
	private boolean isEOL = false;

	/**
	 * The key last returned by readNext. On an index this is the index value.
	 */
	private String indexKey = "";

	/**
	 * The record key. This is the key which will be used to read the record off
	 * the file.
	 */
	private String recordKey = "";

	// *********************************************************************
	// Construction
	// *********************************************************************
	/**
	 * Constructor. This is a protected method which is only used internally.
	 * 
	 * @param handle
	 *            The select pointer variable on the remote end.
	 * @param indexVar
	 *            Whether this select list is on an index.
	 * @param conn
	 *            The connection to which this select list is associated.
	 */
	protected JSelectList(int handle, boolean indexVar, JConnection conn) {
		this.handle = handle;
		this.indexVar = indexVar;
		this.conn = conn;
	}

	// *********************************************************************
	// Public methods
	// *********************************************************************
	/**
	 * This method returns whether the current position of a selector is
	 * Beginning Of List.
	 * 
	 * @return Whether the current position of a selector is Beginning Of List.
	 * @throws JException
	 */
	public boolean bol() throws JException {
		checkConnection();
		return isBOL;
	}

	/**
	 * This method returns whether the current position of the selector is End Of
	 * List.
	 * 
	 * @return Whether the current position of the selector is End Of List and
	 *         false if not end of list.
	 * @throws JException
	 */
	public boolean eol() throws JException {
		checkConnection();
		return isEOL;
	}

	/**
	 * This method returns the current index key of this <code>JSelectList</code>.
	 * 
	 * @return The current index key.
	 * @throws JException
	 */
	public String getIndexKey() throws JException {
		checkConnection();
		// If getIndexKey is called from BOL - error
		if (isBOL) {
			JException.throwWithCode(JException.JE_VALUE_UNAVAILABLE);
		}
		return indexKey;
	}

	/**
	 * This method returns whether this select list represents a select on an
	 * index.
	 * 
	 * @return Whether this <code>JSelectList</code> represents a select on an
	 *         index.
	 * @throws JException
	 */
	public boolean isIndex() throws JException {
		checkConnection();
		return indexVar;
	}

	/**
	 * This method returns the next key that was obtained with a select
	 * operation.
	 * 
	 * @return The next record key to be processed.
	 * @throws JException
	 */
	public synchronized String readNext() throws JException {
		checkConnection();
		try {
			// Execute the remote call.
			JRequest req = new JRequest(JRequest.RQT_REQUEST, "read_next",
					handle);
			// An index select replies with three elements, the index value, record key and VM
			// count; a file select replies with one.
			JReply reply = conn.getConnector().executeRequest(req,
					indexVar ? 3 : 1);

			// Extract the index and record keys and the VM Count.
			indexKey = reply.elementAt(0).getString();

			// There are two additional fields
			if (indexVar) {
				// vmCount is updated only for index lists; on a file list it keeps its initial
				// value.
				recordKey = reply.elementAt(1).getString();
				vmCount = reply.elementAt(2).getInt();
			} else {
				// On a file list the key read is the record key
				recordKey = indexKey;
			}

			// The first read moves the list off its beginning, so the code 33 checks stop firing.
			isBOL = false;
			// We have reached EOL
			if (indexKey.length() == 0) {
				isEOL = true;
			}

			// At end of list this returns "", so callers can test either the return value or
			// eol().
			return indexKey;
		} catch (JException jExcept) {
			throw jExcept;
		} catch (Exception except) {
			JException.throwWithCode(JException.JE_OUT_OF_MEMORY);
			return "";
		}
	}

	/**
	 * This method returns the record key of this <code>JSelectList</code>.
	 * 
	 * @return The record key.
	 * @throws JException
	 */
	public String getRecordKey() throws JException {
		checkConnection();
		// If getRecordKey is called from BOL an error is given.
		if (isBOL) {
			JException.throwWithCode(JException.JE_VALUE_UNAVAILABLE);
		}
		return recordKey;
	}

	/**
	 * Saves this select list under the given name.
	 * 
	 * @param listName
	 *            The name of the list to save.
	 * @throws JException
	 */
	public void saveList(String listName) throws JException {
		checkConnection();
		try {
			JRequest req = new JRequest(JRequest.RQT_REQUEST, "save_list",
					handle);

			req.addParm(new JParm(listName, conn.getHostCharacterEncoding()));
			conn.getConnector().executeRequest(req, 0);
		} catch (JException jExcept) {
			throw jExcept;
		} catch (Exception except) {
			JException.throwWithCode(JException.JE_OUT_OF_MEMORY);
		}
	}

	/**
	 * This method returns the current VM Count of this <code>JSelectList</code>.
	 * 
	 * @return The current VM Count.
	 * @throws JException
	 */
	public int getVMCount() throws JException {
		checkConnection();
		// If getVMCount is called from BOL an error is given.
		if (isBOL) {
			JException.throwWithCode(JException.JE_VALUE_UNAVAILABLE);
		}
		return vmCount;
	}

	/**
	 * This method closes a select list.
	 * 
	 * @throws JException
	 */
	public void close() throws JException {
		checkConnection();
		try {
			JRequest req = new JRequest(JRequest.RQT_REQUEST, "close", handle);

			conn.getConnector().executeRequest(req, 0);
			// Cleared only after the remote close succeeds; later calls, including those from the
			// finalizer, then fail with code 32.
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

	// *********************************************************************
	// Protected methods
	// *********************************************************************
	/**
	 * This method returns the handle of the remote select pointer variable
	 * corresponding to this local <code>JSelectList</code>.
	 * 
	 * @return The handle.
	 */
	protected int getHandle() {
		return handle;
	}

	/**
	 * Finalizer.
	 */
	@Override
	protected void finalize() {
		try {
			close();
		} catch (Throwable e) {
			// finalize() shouldn't throw exceptions.
		}
	}
}
