package com.belrevan.jrcs;

/**
 * <p>
 * This class represents an open jBASE file.
 * </p>
 * <p>
 * This class contains methods for reading, writing, deleting records, obtaining
 * <code>JDynArray</code> representations of a file's index, and open a file for
 * use with select.
 * </p>
 */
public final class JFile {
	// *********************************************************************
	// Data members
	// *********************************************************************
	/**
	 * The handle of the remote <code>file_var</code>.
	 */
	private int handle;

	/**
	 * The name of the file.
	 */
	private String name;

	/**
	 * The connection this file is associated with.
	 */
	private JConnection conn;

	// *********************************************************************
	// Construction
	// *********************************************************************
	/**
	 * Constructor. This is a protected method which is only used internally.
	 * 
	 * @param handle
	 *            The handle of the remote file.
	 * @param name
	 *            The name of the file.
	 * @param conn
	 *            The connection to which this file is associated.
	 */
	protected JFile(int handle, String name, JConnection conn) {
		this.handle = handle;
		this.name = name;
		this.conn = conn;
	}

	// *********************************************************************
	// Public methods
	// *********************************************************************
	/**
	 * This method clears a jBASE file.
	 * 
	 * @throws JException
	 */
	public void clearFile() throws JException {
		// A closed file has a null connection, so every operation checks it first and fails with
		// code 32 instead of sending a request on a released handle.
		checkConnection();
		try {
			JRequest req = new JRequest(JRequest.RQT_REQUEST, "clear_file",
					handle);

			// The second argument is the number of reply elements expected back; clearing returns
			// nothing, so it is 0.
			conn.getConnector().executeRequest(req, 0);
		} catch (JException jExcept) {
			// JExceptions pass through unchanged so the remote error code survives; any other
			// failure becomes code 4.
			throw jExcept;
		} catch (Exception except) {
			JException.throwWithCode(JException.JE_OUT_OF_MEMORY);
		}
	}

	/**
	 * This method closes a jBASE file.
	 * 
	 * @throws JException
	 */
	public void close() throws JException {
		checkConnection();
		try {
			JRequest req = new JRequest(JRequest.RQT_REQUEST, "close", handle);

			conn.getConnector().executeRequest(req, 0);
			// The connection is cleared only after the remote close succeeds, so a failed close
			// leaves the file usable and a second close fails with code 32.
			conn = null;
		} catch (JException jExcept) {
			throw jExcept;
		} catch (Exception except) {
			JException.throwWithCode(JException.JE_OUT_OF_MEMORY);
		}
	}

	/**
	 * This method deletes a record from a jBASE file.
	 * 
	 * @param key
	 *            The record key.
	 * @throws JException
	 */
	public void delete(String key) throws JException {
		checkConnection();
		try {
			JRequest req = new JRequest(JRequest.RQT_REQUEST, "delete", handle);

			// String parameters are converted to bytes with the host's character encoding, so keys
			// reach the server in the encoding it expects.
			req.addParm(new JParm(key, conn.getHostCharacterEncoding()));
			conn.getConnector().executeRequest(req, 0);
		} catch (JException jExcept) {
			throw jExcept;
		} catch (Exception except) {
			JException.throwWithCode(JException.JE_OUT_OF_MEMORY);
		}
	}

	/**
	 * This method returns a <code>JDynArray</code> representation of an index.
	 * 
	 * @param indexName
	 *            The name of the index.
	 * @return A <code>JDynArray</code> containing the details of the index.
	 * @throws JException
	 */
	public JDynArray getIndex(String indexName) throws JException {
		checkConnection();
		try {
			JRequest req = new JRequest(JRequest.RQT_REQUEST, "get_index",
					handle);

			req.addParm(new JParm(indexName, conn.getHostCharacterEncoding()));
			// One reply element is expected, holding the index details as a single dynamic array
			// string.
			JReply reply = conn.getConnector().executeRequest(req, 1);

			return new JDynArray(reply.elementAt(0).getString());
		} catch (JException jExcept) {
			throw jExcept;
		} catch (Exception except) {
			JException.throwWithCode(JException.JE_OUT_OF_MEMORY);
			// Unreachable when throwWithCode always throws; it is there only because the compiler
			// requires a return.
			return null;
		}
	}

	/**
	 * This method opens an index file for use with select.
	 * 
	 * @param indexName
	 *            The name of the index to open.
	 * @return This method returns a <code>JIndex</code> instance, which is
	 *         needed to perform a select.
	 * @throws JException
	 */
	public JIndex openIndex(String indexName) throws JException {
		checkConnection();
		try {
			JRequest req = new JRequest(JRequest.RQT_REQUEST, "open_index",
					handle);

			req.addParm(new JParm(indexName, conn.getHostCharacterEncoding()));
			JReply reply = conn.getConnector().executeRequest(req, 1);
			// The reply holds a new remote handle, which the returned JIndex owns and closes
			// independently of this file.
			int newHandle = reply.elementAt(0).getInt();

			return new JIndex(newHandle, conn);
		} catch (JException jExcept) {
			throw jExcept;
		} catch (Exception except) {
			JException.throwWithCode(JException.JE_OUT_OF_MEMORY);
			return null;
		}
	}

	/**
	 * This method returns the path of an open jBASE file. In fact this method
	 * merely returns the name this file was created with.
	 * 
	 * @return This method returns the name of the open file.
	 * @throws JException
	 */
	public String getPath() throws JException {
		checkConnection();
		// This is the name given at open time and needs no server round trip, but it still fails
		// once the file is closed.
		return name;
	}

	/**
	 * This method returns a <code>JDynArray</code> containing the contents of a
	 * record.
	 * 
	 * @param key
	 *            The key to the record.
	 * @param locked
	 *            Whether or not the read is performed in a locked state.
	 * @param wait
	 *            Whether or not the read waits for any lock on the record to be
	 *            released.
	 * @return A <code>JDynArray</code> containing the contents of the record. If
	 *         an error occurs, a <code>JException</code> is thrown.
	 * @throws JException
	 */
	public JDynArray read(String key, boolean locked, boolean wait)
			throws JException {
		checkConnection();
		try {
			JRequest req = new JRequest(JRequest.RQT_REQUEST, "read", handle);

			req.addParm(new JParm(key, conn.getHostCharacterEncoding()));
			// Flags travel as the integers 1 or 0; read sends key, lock and wait in that order,
			// and the server relies on that order.
			req.addParm(new JParm(locked ? 1 : 0, conn
					.getHostCharacterEncoding()));
			req.addParm(new JParm(wait ? 1 : 0, conn.getHostCharacterEncoding()));
			JReply reply = conn.getConnector().executeRequest(req, 1);

			return new JDynArray(reply.elementAt(0).getString());
		} catch (JException jExcept) {
			throw jExcept;
		} catch (Exception except) {
			JException.throwWithCode(JException.JE_OUT_OF_MEMORY);
			return null;
		}
	}

	/**
	 * This method returns a <code>JDynArray</code> containing the contents of a
	 * record. This is the same as calling
	 * <code>read(key, locked, false)</code>.
	 * 
	 * @param key
	 *            The key to the record.
	 * @param locked
	 *            Whether or not the read is performed in a locked state.
	 * @return A <code>JDynArray</code> containing the contents of the record. If
	 *         an error occurs, a <code>JException</code> is thrown.
	 * @throws JException
	 */
	public JDynArray read(String key, boolean locked) throws JException {
		return read(key, locked, false);
	}

	/**
	 * This method returns a <code>JDynArray</code> containing the contents of a
	 * record. This is the same as calling <code>read(key, false, false)</code>.
	 * 
	 * @param key
	 *            The key to the record.
	 * @return A <code>JDynArray</code> containing the contents of the record. If
	 *         an error occurs, a <code>JException</code> is thrown.
	 * @throws JException
	 */
	public JDynArray read(String key) throws JException {
		return read(key, false, false);
	}

	/**
	 * This method returns a <code>JDynArray</code> containing an attribute from
	 * a record.
	 * 
	 * @param key
	 *            The key to the record.
	 * @param attrib
	 *            The attribute number.
	 * @param locked
	 *            Whether or not the read is performed in a locked state.
	 * @param wait
	 *            Whether or not the read waits for any lock on the record to be
	 *            released.
	 * @return A <code>JDynArray</code> containing the attribute value.
	 * @throws JException
	 */
	public JDynArray readV(String key, int attrib, boolean locked, boolean wait)
			throws JException {
		checkConnection();
		try {
			JRequest req = new JRequest(JRequest.RQT_REQUEST, "readv", handle);

			req.addParm(new JParm(key, conn.getHostCharacterEncoding()));
			// The attribute number is sent as written; no range check is made here.
			req.addParm(new JParm(attrib, conn.getHostCharacterEncoding()));
			req.addParm(new JParm(locked ? 1 : 0, conn
					.getHostCharacterEncoding()));
			req.addParm(new JParm(wait ? 1 : 0, conn.getHostCharacterEncoding()));
			JReply reply = conn.getConnector().executeRequest(req, 1);

			return new JDynArray(reply.elementAt(0).getString());
		} catch (JException jExcept) {
			throw jExcept;
		} catch (Exception except) {
			JException.throwWithCode(JException.JE_OUT_OF_MEMORY);
			return null;
		}
	}

	/**
	 * This method returns a <code>JDynArray</code> representation of an
	 * attribute from a jBASE file. This is the same as calling the method
	 * <code>readV(key, attrib, locked, false)</code>.
	 * 
	 * @param key
	 *            The key to the record.
	 * @param attrib
	 *            The attribute number.
	 * @param locked
	 *            Whether or not the read is performed in a locked state.
	 * @return A <code>JDynArray</code> containing the attribute value.
	 * @throws JException
	 */
	public JDynArray readV(String key, int attrib, boolean locked)
			throws JException {
		return readV(key, attrib, locked, false);
	}

	/**
	 * This method returns a <code>JDynArray</code> representation of an
	 * attribute from a jBASE file. This is the same as calling the method
	 * <code>readV(key, attrib, false, false)</code>.
	 * 
	 * @param key
	 *            The key to the record.
	 * @param attrib
	 *            The attribute number.
	 * @return A <code>JDynArray</code> containing the attribute value.
	 * @throws JException
	 */
	public JDynArray readV(String key, int attrib) throws JException {
		return readV(key, attrib, false, false);
	}

	/**
	 * This method releases a record for the given key.
	 * 
	 * @param key
	 *            The key to the record that is released.
	 * @throws JException
	 */
	public void release(String key) throws JException {
		checkConnection();
		try {
			JRequest req = new JRequest(JRequest.RQT_REQUEST, "release", handle);

			req.addParm(new JParm(key, conn.getHostCharacterEncoding()));
			conn.getConnector().executeRequest(req, 0);
		} catch (JException jExcept) {
			throw jExcept;
		} catch (Exception except) {
			JException.throwWithCode(JException.JE_OUT_OF_MEMORY);
		}
	}

	/**
	 * Releases all of the records locked through this file.
	 * 
	 * @throws JException
	 */
	public void releaseAll() throws JException {
		checkConnection();
		try {
			JRequest req = new JRequest(JRequest.RQT_REQUEST, "release_all",
					handle);

			conn.getConnector().executeRequest(req, 0);
		} catch (JException jExcept) {
			throw jExcept;
		} catch (Exception except) {
			JException.throwWithCode(JException.JE_OUT_OF_MEMORY);
		}
	}

	/**
	 * This method performs a select on a <code>JFile</code>, and creates a
	 * select list containing the keys of all records.
	 * 
	 * @return The <code>JSelectList</code> containing the selected keys.
	 * @throws JException
	 */
	public JSelectList select() throws JException {
		return performSelect("select");
	}

	/**
	 * This method performs a sorted select (sselect) on a <code>JFile</code>.
	 * 
	 * @return The <code>JSelectList</code> containing the selected keys.
	 * @throws JException
	 */
	public JSelectList sselect() throws JException {
		return performSelect("sselect");
	}

	/**
	 * This method writes a <code>JDynArray</code> representation of a jBASE
	 * record to a jBASE file.
	 * 
	 * @param key
	 *            The record key.
	 * @param data
	 *            The data to write.
	 * @param unlock
	 *            Whether to unlock the record once the write is complete.
	 * @throws JException
	 */
	public void write(String key, JDynArray data, boolean unlock)
			throws JException {
		checkConnection();
		try {
			JRequest req = new JRequest(JRequest.RQT_REQUEST, "write", handle);

			req.addParm(new JParm(key, conn.getHostCharacterEncoding()));
			req.addParm(new JParm(data.getString(), conn
					.getHostCharacterEncoding()));
			// The unlock flag is the last parameter, after key and record data.
			req.addParm(new JParm(unlock ? 1 : 0, conn
					.getHostCharacterEncoding()));
			conn.getConnector().executeRequest(req, 0);
		} catch (JException jExcept) {
			throw jExcept;
		} catch (Exception except) {
			JException.throwWithCode(JException.JE_OUT_OF_MEMORY);
		}
	}

	/**
	 * This method writes a <code>JDynArray</code> representation of a jBASE
	 * record to a jBASE file.
	 * 
	 * @param key
	 *            The record key.
	 * @param data
	 *            The data to write.
	 * @throws JException
	 */
	public void write(String key, JDynArray data) throws JException {
		// The short form unlocks after writing, the opposite of the read defaults, which do not
		// lock.
		write(key, data, true);
	}

	/**
	 * This method writes an attribute to a jBASE record.
	 * 
	 * @param key
	 *            The record key.
	 * @param data
	 *            The data to write.
	 * @param attrib
	 *            The attribute number to write.
	 * @param unlock
	 *            Whether to unlock the record once the write is complete.
	 * @throws JException
	 */
	public void writeV(String key, JDynArray data, int attrib, boolean unlock)
			throws JException {
		checkConnection();
		try {
			JRequest req = new JRequest(JRequest.RQT_REQUEST, "writev", handle);

			req.addParm(new JParm(key, conn.getHostCharacterEncoding()));
			req.addParm(new JParm(data.getString(), conn
					.getHostCharacterEncoding()));
			// writev sends the data before the attribute number, so the order is key, data,
			// attribute, unlock.
			req.addParm(new JParm(attrib, conn.getHostCharacterEncoding()));
			req.addParm(new JParm(unlock ? 1 : 0, conn
					.getHostCharacterEncoding()));
			conn.getConnector().executeRequest(req, 0);
		} catch (JException jExcept) {
			throw jExcept;
		} catch (Exception except) {
			JException.throwWithCode(JException.JE_OUT_OF_MEMORY);
		}
	}

	/**
	 * This method retrieves an array of values from a named field.
	 * 
	 * @param key
	 *            The record key.
	 * @param field
	 *            The named field name.
	 * @param locked
	 *            Whether the record should be locked.
	 * @param wait
	 *            Whether the call should wait if the record is locked.
	 * @return A jBASE array containing the values for the field.
	 * @throws JException
	 */
	public JDynArray readNamedField(String key, String field,
			boolean locked, boolean wait) throws JException {
		checkConnection();
		try {
			JRequest req = new JRequest(JRequest.RQT_REQUEST,
					"read_named_field", handle);

			req.addParm(new JParm(key, conn.getHostCharacterEncoding()));
			req.addParm(new JParm(field, conn.getHostCharacterEncoding()));
			req.addParm(new JParm(locked ? 1 : 0, conn
					.getHostCharacterEncoding()));
			req.addParm(new JParm(wait ? 1 : 0, conn.getHostCharacterEncoding()));
			JReply reply = conn.getConnector().executeRequest(req, 1);

			return new JDynArray(reply.elementAt(0).getString());
		} catch (JException jExcept) {
			throw jExcept;
		} catch (Exception x) {
			JException.throwWithCode(JException.JE_OUT_OF_MEMORY);
			return null;
		}
	}

	/**
	 * This method retrieves an array of values from a named field. This is the
	 * same as calling <code>readNamedField(key, field, locked, false)</code>.
	 * 
	 * @param key
	 *            The record key.
	 * @param field
	 *            The named field name.
	 * @param locked
	 *            Whether the record should be locked.
	 * @return A jBASE array containing the values for the field.
	 * @throws JException
	 */
	public JDynArray readNamedField(String key, String field, boolean locked)
			throws JException {
		return readNamedField(key, field, locked, false);
	}

	/**
	 * This method retrieves an array of values from a named field. This is the
	 * same as calling <code>readNamedField(key, field, false, false)</code>.
	 * 
	 * @param key
	 *            The record key.
	 * @param field
	 *            The named field name.
	 * @return A jBASE array containing the values for the field.
	 * @throws JException
	 */
	public JDynArray readNamedField(String key, String field)
			throws JException {
		return readNamedField(key, field, false, false);
	}

	/**
	 * This method write a <code>JDynArray</code> representation of a jBASE
	 * record to a jBASE file using a named field.
	 * 
	 * @param key
	 *            The record key.
	 * @param field
	 *            The named field name.
	 * @param data
	 *            The data to write
	 * @param unlock
	 *            True, remove the lock on the record
	 * @throws JException
	 */
	public void writeNamedField(String key, String field, JDynArray data,
			boolean unlock) throws JException {
		checkConnection();
		try {
			JRequest req = new JRequest(JRequest.RQT_REQUEST,
					"write_named_field", handle);

			req.addParm(new JParm(key, conn.getHostCharacterEncoding()));
			req.addParm(new JParm(data.getString(), conn
					.getHostCharacterEncoding()));
			// The named field follows the data here, whereas readNamedField sends the field
			// straight after the key; the two orders must not be swapped.
			req.addParm(new JParm(field, conn.getHostCharacterEncoding()));
			req.addParm(new JParm(unlock ? 1 : 0, conn
					.getHostCharacterEncoding()));
			conn.getConnector().executeRequest(req, 0);
		} catch (JException jExcept) {
			throw jExcept;
		} catch (Exception x) {
			JException.throwWithCode(JException.JE_OUT_OF_MEMORY);
		}
	}

	/**
	 * This method write a <code>JDynArray</code> representation of a jBASE
	 * record to a jBASE file using a named field.
	 * 
	 * @param key
	 *            The record key.
	 * @param field
	 *            The named field name.
	 * @param data
	 *            The data to write.
	 * @throws JException
	 */
	public void writeNamedField(String key, String field, JDynArray data)
			throws JException {
		writeNamedField(key, field, data, true);
	}

	/**
	 * This method writes an attribute to a jBASE record.
	 * 
	 * @param key
	 *            The record key.
	 * @param data
	 *            The data to write.
	 * @param attrib
	 *            The attribute number to write.
	 * @throws JException
	 */
	public void writeV(String key, JDynArray data, int attrib)
			throws JException {
		writeV(key, data, attrib, true);
	}

	// *********************************************************************
	// Protected methods
	// *********************************************************************
	/**
	 * This method returns the handle of the remote <code>file_var</code>
	 * corresponding to this local <code>JFile</code>.
	 * 
	 * @return The handle.
	 */
	protected int getHandle() {
		return handle;
	}

	// *********************************************************************
	// Private methods
	// *********************************************************************
	/**
	 * Helper method for the select routines.
	 * 
	 * @param funcName
	 *            The name of the function to call.
	 * @return The <code>JSelectList</code> created.
	 * @throws JException
	 */
	private JSelectList performSelect(String funcName) throws JException {
		checkConnection();
		try {
			JRequest req = new JRequest(JRequest.RQT_REQUEST, funcName, handle);
			// The reply's single element is the handle of the new remote select list.
			JReply reply = conn.getConnector().executeRequest(req, 1);
			int newHandle = reply.elementAt(0).getInt();

			// false marks a file select; the list then reads one reply element per key instead of
			// the three an index gives.
			return new JSelectList(newHandle, false, conn);
		} catch (JException jExcept) {
			throw jExcept;
		} catch (Exception except) {
			JException.throwWithCode(JException.JE_OUT_OF_MEMORY);
			return null;
		}
	}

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
		// Delegate to close method.
		try {
			// Closing here returns the remote handle if the caller never did; errors, including
			// code 32 on an already closed file, are swallowed.
			close();
		} catch (Throwable e) {
			// Finalize cannot throw exceptions.
		}
	}
}
