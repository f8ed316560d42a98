/*
 * Abstract base for driver connections: subclasses supply doConnection, and createBlob returns a
 * new, empty in-memory Blob.
 */
package com.belrevan.jdbc;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.SQLException;

public abstract class JBaseJDBCConnection implements Connection
{
	public abstract void doConnection()throws SQLException;	

	@Override
	public Blob createBlob() 
	{
		return new JBaseJDBCBlob();
	}
}
