/*
 * Runs a stored subroutine through the socket connection and reads back its output values by
 * position. The constructor keeps the call text, sizes a ParameterList from the placeholders
 * counted in it, and then hands the statement to the connection to load the subroutine. Once every
 * slot is bound and the output slots are registered, execute passes that same list to the
 * connection's call method. The index-based getters then read each output slot from the list,
 * decode its bytes as UTF-8 text and parse the text into the requested type. The name-keyed
 * methods and most other getters do nothing or return a default value.
 */
package com.belrevan.jdbc;

import com.belrevan.jdbc.io.IByteObject;
import com.belrevan.jdbc.protocol.ParameterList;

import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/*
 * This class derives from PreparedStatement and implements CallableStatement
 */

public class JbaseJDBCCallableStatement extends JBaseJDBCPreparedStatement implements CallableStatement {

	public JbaseJDBCCallableStatement(JBaseJDBCSocketConnection connection, String sql) throws SQLException {
		// The superclass keeps the connection that execute and executeUpdate later call through.
		super(connection);
		sqlTemplate = sql;
		// One slot is made for each placeholder counted in the template. The list is built before
		// loadSubroutine receives this statement, so the statement is fully set up when the
		// connection sees it.
		parameters = new ParameterList(countParameters(sqlTemplate));
		connection.loadSubroutine(sqlTemplate, this);
	}

	@Override
	public boolean execute() throws SQLException{
		// Refuses to run while any slot is unbound, so the call never goes out with a partial
		// list.
		if (!parameters.allBound())
			throw new SQLException("Not all parameters bound.");
		// The connection's boolean is returned as is; the getters below later read output values
		// from this same parameter list.
		return connection.call(parameters, this);
	}

	@Override
	public int executeUpdate() throws SQLException{
		if (!parameters.allBound())
			throw new SQLException("Not all parameters bound.");
		// Makes the same call as execute but drops its boolean and reports zero as the update
		// count in every case.
		connection.call(parameters, this);
		return 0;
	}
	/*
	 * The registerOutParameter() methods must be used to define the
	 * data types of the parameters returned FROM a subroutine. The
	 * result is, that some methods like getInt() etc, can be used 
	 * to retrieve values, assigned to the registered output parameters.
	 */
	public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
		// The type is stored before the output flag, both keyed by the same index in the list that
		// call sends.
		parameters.setParametersType(parameterIndex, sqlType);
		parameters.setRegisterAsOutParameter(parameterIndex, true);
	}
	
	public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
		// Same as the two-argument form, plus a scale stored for the slot.
		parameters.setParametersType(parameterIndex, sqlType);
		parameters.setScale(parameterIndex, scale);
		parameters.setRegisterAsOutParameter(parameterIndex, true);
	}

	public boolean wasNull() throws SQLException {
		// Not supported
		return false;
	}

	/**
	 * The text of an OUT value: its bytes decoded as UTF-8, as the driver decodes column values.
	 */
	private String outValue(int i) throws SQLException {
		// A slot holding anything other than an IByteObject fails the cast with a
		// ClassCastException rather than an SQLException.
		try {
			return new String(((IByteObject) parameters.get(i)).getBytes(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch only turns the checked
			// exception into the SQLException the signature declares.
			throw new SQLException(e.getMessage());
		}
	}

	// getXXX methods for getting output or return types from a subroutine
	// So far the getXXX methods are implemented for output types only
	public String getString(int columnIndex) throws SQLException{
		// The decoded text is returned unchanged, including an empty string.
		return outValue(columnIndex);
	}

	/**
	 * Like getByte, this returns a fixed value without reading the slot.
	 */
	public boolean getBoolean(int columnIndex) throws SQLException{
		return false;
	}

	public byte getByte(int columnIndex) throws SQLException{
		return 0;
	}

	public short getShort(int i) throws SQLException {
		String s=outValue(i);
		// An empty output value reads as 0 instead of failing in the parser. Other text must be a
		// whole number in short range: "42" gives 42, while "70000" or "4.2" throws
		// NumberFormatException.
		if (s.equals("")) {
			return 0;
		} else {
			return Short.parseShort(s);
		}
	}

	public int getInt(int i) throws SQLException{
		String s=outValue(i);
		if (s.equals("")) {
			return 0;
		} else {
			// Same empty-to-zero rule as getShort. "-17" gives -17, but text with spaces such as "
			// 5" throws NumberFormatException, because parseInt does not trim.
			return Integer.parseInt(s);
		}
	}

	public long getLong(int i) throws SQLException{
		String s=outValue(i);
		if (s.equals("")) {
			return 0;
		} else {
			// Accepts the full long range, so "3000000000" parses here though it would fail in
			// getInt.
			return Long.parseLong(s);
		}
	}

	public float getFloat(int i) throws SQLException{
		String s=outValue(i);
		if (s.equals("")) {
			return 0;
		} else {
			// parseFloat trims surrounding whitespace and accepts exponents, so " 1.5e2 " gives
			// 150.0f; an empty string still maps to 0.
			return Float.parseFloat(s);
		}
	}

	public double getDouble(int i) throws SQLException{
		String s=outValue(i);
		if (s.equals("")) {
			return 0;
		} else {
			// Parsed with the same rules as getFloat but at double precision. For example, "2.5e3"
			// gives 2500.0.
			return Double.parseDouble(s);
		}
	}

	/** @deprecated */
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException{
		return null;
	}

	/**
	 * These index getters return null without touching the parameter list; only the text and
	 * numeric getters above read output values.
	 */
	public byte[] getBytes(int columnIndex) throws SQLException{
		return null;
	}

	public Date getDate(int columnIndex) throws SQLException{
		return null;
	}

	public Time getTime(int columnIndex) throws SQLException{
		return null;
	}

	public Timestamp getTimestamp(int columnIndex) throws SQLException{
		return null;
	}

	public Object getObject(int columnIndex) throws SQLException{
		 return null;
	}

	public BigDecimal getBigDecimal(int i) throws SQLException {
		// The empty string is the case that yields null here; a null parameter value throws
		// before the check.
		String s = outValue(i);
		if (s==null || s.equals("")) {
			return null;
		} else {
			// The scale comes from the text itself: "12.50" gives unscaled 1250 with scale 2, and
			// "1E+3" gives unscaled 1 with scale -3.
			return new BigDecimal(s); 
		}
	}

	public Object getObject(int columnIndex, Map map) throws SQLException{
		return null;
	}

	public Ref getRef(int columnIndex) throws SQLException{
		return null;
	}

	public Blob getBlob(int columnIndex) throws SQLException{
		return null;
	}

	public Clob getClob(int columnIndex) throws SQLException{
		return null;
	}

	public Array getArray(int columnIndex) throws SQLException{
		return null;
	}

	public Date getDate(int columnIndex, Calendar calendar) throws SQLException{
		return null;
	}

	public Time getTime(int columnIndex, Calendar calendar) throws SQLException{
		return null;
	}

	public Timestamp getTimestamp(int columnIndex, Calendar calendar) throws SQLException{
		return null;
	}

	/**
	 * The name-keyed and type-name registration overloads store nothing. Only the two index-based
	 * forms above mark a slot as output or give it a type.
	 */
	public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
	}

	public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
	}

	/**
	 * Even though it takes an index, this form leaves the slot's type and output flag as they
	 * were.
	 */
	public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException{
	}

	public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
	}

	/**
	 * Returns null for every index without reading the slot.
	 */
	public URL getURL(int columnIndex) throws SQLException{
		return null;
	}

	/**
	 * The name-keyed setters have empty bodies and leave the parameter list as it was. Calling
	 * them does not count toward the allBound check in execute.
	 */
	public void setURL(String parameterName, URL value) throws SQLException {
	}

	public void setNull(String parameterName, int sqlType) throws SQLException {
	}

	public void setBoolean(String parameterName, boolean value) throws SQLException {
	}

	public void setByte(String parameterName, byte value) throws SQLException {
	}

	public void setShort(String parameterName, short value) throws SQLException {
	}

	public void setInt(String parameterName, int value) throws SQLException {
	}

	public void setLong(String parameterName, long value) throws SQLException {
	}

	public void setFloat(String parameterName, float value) throws SQLException {
	}

	public void setDouble(String parameterName, double value) throws SQLException {
	}

	public void setBigDecimal(String parameterName, BigDecimal value) throws SQLException {
	}

	public void setString(String parameterName, String value) throws SQLException {
	}

	public void setBytes(String parameterName, byte[] value) throws SQLException {
	}

	public void setDate(String parameterName, Date value) throws SQLException {
	}

	public void setTime(String parameterName, Time value) throws SQLException {
	}

	public void setTimestamp(String parameterName, Timestamp value) throws SQLException {
	}

	public void setAsciiStream(String parameterName, InputStream inputStream, int length) throws SQLException {
	}

	public void setBinaryStream(String parameterName, InputStream inputStream, int length) throws SQLException {
	}

	/**
	 * The value, type and scale are discarded, so none of them reaches the call.
	 */
	public void setObject(String parameterName, Object value, int sqlType, int scale) throws SQLException {
	}

	public void setObject(String parameterName, Object value, int sqlType) throws SQLException {
	}

	public void setObject(String parameterName, Object value) throws SQLException {
	}

	public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException {
	}

	public void setDate(String parameterName, Date date, Calendar calendar) throws SQLException {
	}

	public void setTime(String parameterName, Time time, Calendar calendar) throws SQLException {
	}

	public void setTimestamp(String parameterName, Timestamp timestamp, Calendar calendar) throws SQLException {
	}

	public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
	}

	/**
	 * The name-keyed getters look nothing up: they return null, false or a zero of the matching
	 * type, whatever the name.
	 */
	public String getString(String parameterName) throws SQLException {
		return null;
	}

	public boolean getBoolean(String parameterName) throws SQLException {
		return false;
	}

	public byte getByte(String parameterName) throws SQLException {
		return 0;
	}

	/**
	 * Returns 0 here even where the index-based getShort would parse a value.
	 */
	public short getShort(String parameterName) throws SQLException {
		return 0;
	}

	public int getInt(String parameterName) throws SQLException {
		return 0;
	}

	public long getLong(String parameterName) throws SQLException {
		return 0L;
	}

	public float getFloat(String parameterName) throws SQLException {
		return 0.0f;
	}

	public double getDouble(String parameterName) throws SQLException {
		return 0.0;
	}

	public byte[] getBytes(String parameterName) throws SQLException {
		return null;
	}

	public Date getDate(String parameterName) throws SQLException {
		return null;
	}

	public Time getTime(String parameterName) throws SQLException {
		return null;
	}

	public Timestamp getTimestamp(String parameterName) throws SQLException {
		return null;
	}

	public Object getObject(String parameterName) throws SQLException {
		return null;
	}

	/**
	 * Unlike the index-based getBigDecimal, this never reads a slot and always returns null.
	 */
	public BigDecimal getBigDecimal(String parameterName) throws SQLException {
		return null;
	}

	public Object getObject(String parameterName, Map map) throws SQLException {
		return null;
	}

	public Ref getRef(String parameterName) throws SQLException {
		return null;
	}

	public Blob getBlob(String parameterName) throws SQLException {
		return null;
	}

	public Clob getClob(String parameterName) throws SQLException {
		return null;
	}

	public Array getArray(String parameterName) throws SQLException {
		return null;
	}

	public Date getDate(String parameterName, Calendar calendar) throws SQLException {
		return null;
	}

	public Time getTime(String parameterName, Calendar calendar) throws SQLException {
		return null;
	}

	public Timestamp getTimestamp(String parameterName, Calendar calendar) throws SQLException {
		return null;
	}

	public URL getURL(String parameterName) throws SQLException {
		return null;
	}

	public Reader getCharacterStream(String parameterName) throws SQLException {
		return null;
	}

	/**
	 * Both the index and name forms of the character-stream getters return null, as do the N-type
	 * getters that follow.
	 */
	public Reader getCharacterStream(int parameterIndex) throws SQLException {
		return null;
	}

	public Reader getNCharacterStream(String parameterName) throws SQLException {
		return null;
	}

	public Reader getNCharacterStream(int parameterIndex) throws SQLException {
		return null;
	}

	public NClob getNClob(String parameterName) throws SQLException {
		return null;
	}

	public NClob getNClob(int parameterIndex) throws SQLException {
		return null;
	}

	public String getNString(String parameterName) throws SQLException {
		return null;
	}

	public String getNString(int parameterIndex) throws SQLException {
		return null;
	}

	public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
		return null;
	}

	/**
	 * The target class is ignored and null is returned without any conversion.
	 */
	public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
		return null;
	}

	public RowId getRowId(String parameterName) throws SQLException {
		return null;
	}

	/**
	 * Row ids and XML values are not produced by either lookup form.
	 */
	public RowId getRowId(int parameterIndex) throws SQLException {
		return null;
	}

	public SQLXML getSQLXML(String parameterName) throws SQLException {
		return null;
	}

	public SQLXML getSQLXML(int parameterIndex) throws SQLException {
		return null;
	}

	/**
	 * The remaining name-keyed stream and LOB setters discard their arguments; the given stream or
	 * reader is neither read nor closed.
	 */
	public void setAsciiStream(String parameterName, InputStream inputStream, long length) throws SQLException {
	}

	public void setAsciiStream(String parameterName, InputStream inputStream) throws SQLException {
	}

	public void setBinaryStream(String parameterName, InputStream inputStream, long length) throws SQLException {
	}

	public void setBinaryStream(String parameterName, InputStream inputStream) throws SQLException {
	}

	public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException {
	}

	public void setBlob(String parameterName, InputStream inputStream) throws SQLException {
	}

	public void setBlob(String parameterName, Blob value) throws SQLException {
	}

	public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
	}

	/**
	 * The reader is left untouched, so the caller still owns it and must close it.
	 */
	public void setCharacterStream(String parameterName, Reader reader) throws SQLException {
	}

	public void setClob(String parameterName, Reader reader, long length) throws SQLException {
	}

	public void setClob(String parameterName, Reader reader) throws SQLException {
	}

	public void setClob(String parameterName, Clob value) throws SQLException {
	}

	public void setNCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
	}

	public void setNCharacterStream(String parameterName, Reader reader) throws SQLException {
	}

	public void setNClob(String parameterName, Reader reader, long length) throws SQLException {
	}

	public void setNClob(String parameterName, Reader reader) throws SQLException {
	}

	public void setNClob(String parameterName, NClob value) throws SQLException {
	}

	/**
	 * Discards the string, unlike any index-based binding, which goes into the parameter list.
	 */
	public void setNString(String parameterName, String value) throws SQLException {
	}

	public void setRowId(String parameterName, RowId value) throws SQLException {
	}

	/**
	 * The last name-keyed setter likewise stores nothing in the list.
	 */
	public void setSQLXML(String parameterName, SQLXML value) throws SQLException {
	}
}
