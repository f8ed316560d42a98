/*
 * JDBC PreparedStatement over a socket connection. The constructor counts '?' placeholders in the
 * SQL template, sizes a ParameterList to match and asks the connection to precompile the template
 * for this statement. Setters store values into that list by index. executeUpdate, execute and
 * executeQuery refuse to run until every slot is bound, then hand the list to connection.bind and
 * read the outcome through the inherited wasAnUpdate, getUpdateCount and getResultSet, while
 * addBatch queues a BindRequest instead of sending. The execute(String...) overloads run plain SQL
 * on a separate Statement kept in auxStatement, which getResultSet prefers while it is set.
 */
package com.belrevan.jdbc;

import com.belrevan.jdbc.protocol.BindRequest;
import com.belrevan.jdbc.protocol.ParameterList;
import com.belrevan.jdbc.protocol.SQLStartRequest;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.LinkedList;

/**
 * Implementing JBaseJDBCGlobals brings the delimiter constants and TYPES into scope unqualified.
 * Connection handling, batchRequestsList and result reading come from JBaseJDBCSocketStatement.
 */
public class JBaseJDBCPreparedStatement
extends JBaseJDBCSocketStatement
implements PreparedStatement, JBaseJDBCGlobals {

	public static void CRT( String str ) {
		System.out.println( str );
	}
	
	/**
	 * Demo entry point: the template has two '?' outside quotes, so it prints the SQL followed by
	 * ": 2".
	 */
	public static void main( String[] args ) {

		String sql = "SELECT * FROM CUSTOMERS2 WHERE LASTNAME=? AND FIRSTNAME=?";

		CRT( sql + ": " +  countParameters( sql ) );

	}
	
	/*
	 * Counts '?' placeholders outside single-quoted literals
	 */
	protected static int countParameters( String sql ) {

		int count = 0;

		int len = sql.length();
		boolean inString = false;

		for (int lp=0; lp < len; lp++ ) {
			char ch = sql.charAt(lp);
			// Each single quote flips inString, so a '?' is counted only while the flip count is
			// even. "A='?' AND B=?" gives 1, and in 'it''s ?' the doubled quote flips twice, so
			// that '?' stays inside and the count is 0. Only the single quote switches state; a
			// '?' in double quotes or a comment is counted. An unclosed quote hides every later
			// '?', an empty string gives 0, and a null sql throws NullPointerException at
			// sql.length().
			if ( ch == '\'' ) inString = (inString ? false : true);
			if ( !inString ) {
				if ( ch == '?') count++;
			}
		}
		return count;

	}

	/**
	 * Only the two-argument constructor sets sqlTemplate and parameters. The one-argument
	 * constructor leaves both null, and every setter and execute path here dereferences
	 * parameters.
	 */
	String sqlTemplate; 
	protected ParameterList parameters;

	public JBaseJDBCPreparedStatement(JBaseJDBCSocketConnection connection)
	throws java.sql.SQLException {

		super(connection);

	}

	public JBaseJDBCPreparedStatement(
			JBaseJDBCSocketConnection connection, 
			String sqlTemplate)
	throws java.sql.SQLException {

		super(connection);
		this.sqlTemplate = sqlTemplate;

		// The list is sized before precompile runs, so the statement is complete when passed to
		// the connection. If precompile throws, the exception leaves the constructor and no
		// statement is returned.
		int parameterCount = countParameters(this.sqlTemplate);
		this.parameters = new ParameterList( parameterCount );

		/*
		 * Request precompile over connection
		 */
		connection.precompile( this.sqlTemplate, this );

	}

	public int executeUpdate() throws java.sql.SQLException {

		if ( !this.parameters.allBound() ) {
			throw new java.sql.SQLException("Not all parameters bound.");
		}

		connection.bind( parameters, this );

		// A statement that bound without being an update, such as a SELECT, returns 0 here instead
		// of throwing.
		if ( wasAnUpdate() ) {
			return getUpdateCount();
		} else {
			return 0;
		}
	}

	public void addBatch() throws java.sql.SQLException {

		if ( !this.parameters.allBound() ) {
			throw new java.sql.SQLException("Not all parameters bound.");
		}

		// Nothing is sent yet; the request is queued under this statement's id with a new
		// ParameterList built from the current one, not the live field. The bound values stay in
		// place after the call.
		BindRequest bindRequest = new BindRequest( 
				this.getId(), 
				new ParameterList(this.parameters) );

		if ( batchRequestsList == null ) batchRequestsList = new LinkedList<SQLStartRequest>();

		this.batchRequestsList.add(bindRequest);

	}

	public void clearParameters() throws java.sql.SQLException {

		this.parameters.clear();

	}

	public boolean execute() throws java.sql.SQLException {

		// A leftover auxiliary statement is closed first, so a later getResultSet reports this
		// statement's result rather than the one from an earlier execute(String).
		if ( null != auxStatement ) {
			auxStatement.close();
			auxStatement = null;
		}

		if ( !this.parameters.allBound() ) {
			throw new java.sql.SQLException("Not all parameters bound.");
		}
		connection.bind( parameters, this );

		// True means the bind produced a result set, matching the PreparedStatement contract.
		return wasAnUpdate() ? false : true;

	}

	/**
	 * Holds the plain Statement used by the execute(String...) overloads. execute(),
	 * executeQuery() and close() close it and set it to null, and each overload replaces it.
	 */
	Statement auxStatement = null;

	public java.sql.ResultSet getResultSet() throws java.sql.SQLException {
		if ( null != auxStatement ) {
			return auxStatement.getResultSet();
		} else {
			return super.getResultSet();
		}
	}

	public boolean execute(String sql) throws java.sql.SQLException {

		if ( null != auxStatement ) {
			auxStatement.close();
			auxStatement = null;
		}

		// The given SQL runs on a fresh Statement from the same connection, ignoring the template
		// and any bound parameters. At most one auxiliary statement is open at a time, because the
		// previous one is closed above.
		auxStatement = getConnection().createStatement();

		return auxStatement.execute(sql);

	}

	public boolean execute(String sql, int autoGeneratedKeys) throws java.sql.SQLException {

		if ( null != auxStatement ) {
			auxStatement.close();
			auxStatement = null;
		}

		auxStatement = getConnection().createStatement();

		return auxStatement.execute(sql, autoGeneratedKeys);

	}

	public boolean execute(String sql, int[] columnIndexes) throws java.sql.SQLException {

		if ( null != auxStatement ) {
			auxStatement.close();
			auxStatement = null;
		}

		auxStatement = getConnection().createStatement();

		return auxStatement.execute(sql, columnIndexes);

	}

	
	public void close() throws java.sql.SQLException {
		if ( null != auxStatement ) {
			auxStatement.close();
			auxStatement = null;
		}

		super.close();
	}

	public void setByte(int index, byte byteValue) throws java.sql.SQLException {
		this.parameters.setByte(index, byteValue);
	}

	public void setDouble(int index, double doubleValue) throws java.sql.SQLException {
		this.parameters.setDouble(index, doubleValue);
	}

	public void setFloat(int index, float floatValue) throws java.sql.SQLException {
		this.parameters.setFloat(index, floatValue);
	}

	public void setInt(int index, int intValue) throws java.sql.SQLException {
		this.parameters.setInt(index, intValue);
	}

	public void setNull(int index, int sqlType) throws java.sql.SQLException {
		this.parameters.setNull(index, sqlType);
	}

	public void setLong(int index, long longValue) throws java.sql.SQLException {
		this.parameters.setLong(index, longValue);
	}

	public void setShort(int index, short shortValue) throws java.sql.SQLException {
		this.parameters.setShort(index, shortValue);
	}

	public void setBoolean(int index, boolean booleanValue) throws java.sql.SQLException {
		this.parameters.setBoolean(index, booleanValue);
	}

	public void setBytes(int index, byte[] bytesValue) throws java.sql.SQLException {
		this.parameters.setBytes(index, bytesValue);
	}

	public void setAsciiStream(int index, java.io.InputStream iStream, int length) throws java.sql.SQLException {
	}

	public void setBinaryStream(int index, java.io.InputStream iStream, int length) throws java.sql.SQLException {
	}

	public void setUnicodeStream(int index, java.io.InputStream iStream, int length) throws java.sql.SQLException {
	}

	public void setCharacterStream(int index, java.io.Reader reader, int length) throws java.sql.SQLException {
	}

	public void setObject(int index, Object object) throws java.sql.SQLException {
		this.parameters.setObject(index, object);
	}

	public void setObject(int index, Object object, int targetSqlType) throws java.sql.SQLException {
		this.parameters.setObject(index, object, targetSqlType, 0);
	}

	public void setObject(
			int index, Object object, 
			int targetSqlType, int scale) throws java.sql.SQLException {
		this.parameters.setObject(index, object, targetSqlType, scale);
	}

	public void setNull(int index, int sqlType, String typeName) throws java.sql.SQLException {
		this.parameters.setNull(index, sqlType, typeName);
	}

	public void setString(int index, String stringValue) throws java.sql.SQLException {
		this.parameters.setString(index, stringValue);
	}

	public void setBigDecimal(int index, BigDecimal decimalValue) throws java.sql.SQLException {
		this.parameters.setBigDecimal(index, decimalValue);
	}

	/**
	 * The URL is bound as its toString() text; a null URL throws NullPointerException here before
	 * ParameterList is reached.
	 */
	public void setURL(int index, URL urlValue) throws java.sql.SQLException {
		this.parameters.setString(index, urlValue.toString());
	}

	public void setArray(int index, Array array) throws SQLException {
		
	}

	public void setBlob(int index, Blob blob) throws SQLException {
		this.parameters.setBlob(index, blob);
	}

	public void setClob(int index, Clob clob) throws SQLException {
		
	}

	public void setDate(int index, Date date) throws SQLException {
		this.parameters.setDate(index, date);
	}

	public ParameterMetaData getParameterMetaData() throws SQLException {
		return null;
	}

	public void setRef(int index, Ref ref) throws SQLException {
		
	}

	public ResultSet executeQuery() throws SQLException {
		if ( !this.parameters.allBound() ) {
			throw new SQLException( "All parameters must be bound" );
		}
		// This runs after the bound check, so a failed check leaves auxStatement open. Closing it
		// before bind makes getResultSet fall through to super.getResultSet().
		if ( null != auxStatement ) {
			auxStatement.close();
			auxStatement = null;
		}
		connection.bind( parameters, this );
		return getResultSet();
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		return super.getMetaData();
	}

	/**
	 * Without a calendar the value is bound as a string in Time.toString form, hh:mm:ss. The
	 * calendar overload below calls parameters.setTime instead, so the two overloads bind
	 * differently. setDate binds through parameters.setDate in both forms.
	 */
	public void setTime(int index, Time time) throws SQLException {
		this.parameters.setString(index, time.toString());
	}

	/**
	 * The string bound is Timestamp.toString form, yyyy-mm-dd hh:mm:ss.fffffffff, where the
	 * fraction keeps at least one digit.
	 */
	public void setTimestamp(int index, Timestamp timestamp) throws SQLException {
		this.parameters.setString(index, timestamp.toString());
	}

	public void setDate(int index, Date date, Calendar calendar) throws SQLException {
		this.parameters.setDate(index, date, calendar);
	}

	public void setTime(int index, Time time, Calendar calendar) throws SQLException {
		this.parameters.setTime(index, time, calendar);
	}

	public void setTimestamp(int index, Timestamp timestamp, Calendar calendar) throws SQLException {
		this.parameters.setTimestamp(index, timestamp, calendar);
	}

	public void setAsciiStream(int index, InputStream iStream) throws SQLException {
		
	}

	public void setAsciiStream(int index, InputStream iStream, long length)
			throws SQLException {
		
	}

	public void setBinaryStream(int index, InputStream iStream) throws SQLException {
		
	}

	public void setBinaryStream(int index, InputStream iStream, long length)
			throws SQLException {
		
	}

	public void setBlob(int index, InputStream iStream) throws SQLException {
		
	}

	public void setBlob(int index, InputStream iStream, long length)
			throws SQLException {
		
	}

	public void setCharacterStream(int index, Reader reader) throws SQLException {
		
	}

	public void setCharacterStream(int index, Reader reader, long length)
			throws SQLException {
		
	}

	public void setClob(int index, Reader reader) throws SQLException {
		
	}

	public void setClob(int index, Reader reader, long length) throws SQLException {
		
	}

	public void setNCharacterStream(int index, Reader reader) throws SQLException {
		
	}

	public void setNCharacterStream(int index, Reader reader, long length)
			throws SQLException {
		
	}

	public void setNClob(int index, NClob nClob) throws SQLException {
		
	}

	public void setNClob(int index, Reader reader) throws SQLException {
		
	}

	public void setNClob(int index, Reader reader, long length) throws SQLException {
		
	}

	public void setNString(int index, String stringValue) throws SQLException {
		
	}

	public void setRowId(int index, RowId rowId) throws SQLException {
		
	}

	public void setSQLXML(int index, SQLXML sqlxml) throws SQLException {
		
	}


}
