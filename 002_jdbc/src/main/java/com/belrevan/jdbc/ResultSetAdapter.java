/*
 * Implements java.sql.ResultSet over a single in-memory row array. The string, numeric, boolean
 * and byte getters go through getObject(int), which checks the index, records wasNull and returns
 * the stored value; they convert it from a Number, a Boolean or its text. Getters taking a label
 * resolve the column with findColumn and then delegate to the index form. Positioning other than
 * next, updates, streams, LOBs and date or time values are answered with fixed results: false,
 * null or nothing done.
 */
package com.belrevan.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Base of the result sets that the driver builds in memory, such as those of
 * JBaseJDBCDatabaseMetaData. A subclass fills columnValues with the current row in next(),
 * counting rows in rowIndex, and describes its columns with a ResultSetMetaDataAdapter in
 * getMetaData(). The getters read the current row; the getters by name find the column through
 * the metadata. The base class holds no rows.
 */
public class ResultSetAdapter implements ResultSet {

	/** The number of rows read so far. */
	protected int rowIndex;

	/** The metadata, made by getMetaData() on first use. */
	protected ResultSetMetaData rsmd;

	/** The values of the current row, from column 1 at index 0. */
	protected Object[] columnValues;

	/**
	 * Set by each getObject(int) call; the converting getters that read through getObject update
	 * it, while getters that return a fixed null leave it as it was.
	 */
	private boolean wasNull;

	public ResultSetAdapter() {
		initialize();
	}

	/**
	 * Override point for subclasses to set their state; the constructor calls it.
	 */
	public void initialize() {
		// Because the constructor calls initialize, an override runs before the subclass's own
		// field initializers and constructor body. Clearing rsmd makes getMetaData build fresh
		// metadata, and clearing columnValues leaves no current row, so getObject throws until a
		// row is set.
		rowIndex = 0;
		rsmd = null;
		columnValues = null;
	}

	/**
	 * Returns false without moving; first, last, relative and previous below do the same, so next
	 * is the only way a subclass advances.
	 */
	public boolean absolute(int row) throws SQLException {
		return false;
	}

	/**
	 * beforeFirst and afterLast leave the position unchanged.
	 */
	public void afterLast() throws SQLException {
	}

	public void beforeFirst() throws SQLException {
	}

	public void cancelRowUpdates() throws SQLException {
	}

	public void clearWarnings() throws SQLException {
	}

	/**
	 * close keeps no state and isClosed answers false, so the getters still work after close.
	 */
	public void close() throws SQLException {
	}

	public void deleteRow() throws SQLException {
	}

	public int findColumn(String columnLabel) throws SQLException {
		// The cast requires getMetaData to return a ResultSetMetaDataAdapter; a subclass override
		// returning another type makes every label lookup throw ClassCastException. A result below
		// 1 from findColumnName is taken as not found.
		int columnIndex = ((ResultSetMetaDataAdapter) getMetaData()).findColumnName(columnLabel);
		if (columnIndex < 1) {
			throw new SQLException("Column not found: " + columnLabel);
		}
		return columnIndex;
	}

	public boolean first() throws SQLException {
		return false;
	}

	public Array getArray(String columnLabel) throws SQLException {
		return null;
	}

	public Array getArray(int columnIndex) throws SQLException {
		return null;
	}

	/**
	 * Stream, LOB, array, ref, row-id, XML and URL getters return null whatever the column holds,
	 * and never touch wasNull.
	 */
	public InputStream getAsciiStream(String columnLabel) throws SQLException {
		return null;
	}

	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		return null;
	}

	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
		return getBigDecimal(findColumn(columnLabel));
	}

	public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		return getBigDecimal(findColumn(columnLabel));
	}

	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
		return getBigDecimal(columnIndex);
	}

	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		// Goes through getString, so a Number is parsed from its toString text: a Double 0.1 gives
		// BigDecimal 0.1, not the double's exact binary value. Text is trimmed first, and
		// non-numeric text throws NumberFormatException.
		String value = getString(columnIndex);
		return value == null ? null : new BigDecimal(value.trim());
	}

	public InputStream getBinaryStream(String columnLabel) throws SQLException {
		return null;
	}

	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		return null;
	}

	public Blob getBlob(String columnLabel) throws SQLException {
		return null;
	}

	public Blob getBlob(int columnIndex) throws SQLException {
		return null;
	}

	public boolean getBoolean(String columnLabel) throws SQLException {
		return getBoolean(findColumn(columnLabel));
	}

	public boolean getBoolean(int columnIndex) throws SQLException {
		Object value = getObject(columnIndex);
		// A Boolean is returned as it is; a Number is true when its int value is non-zero, so 0.5
		// gives false; other values are true only when their text is "1" or "true" in any case;
		// null gives false.
		return value instanceof Boolean ? (Boolean) value : value instanceof Number ? ((Number) value).intValue() != 0
				: value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
	}

	public byte getByte(String columnLabel) throws SQLException {
		return getByte(findColumn(columnLabel));
	}

	public byte getByte(int columnIndex) throws SQLException {
		// Narrows the long to its low 8 bits: 300 becomes 44 and 200 becomes -56.
		return (byte) getLong(columnIndex);
	}

	public byte[] getBytes(String columnLabel) throws SQLException {
		return getBytes(findColumn(columnLabel));
	}

	public byte[] getBytes(int columnIndex) throws SQLException {
		Object value = getObject(columnIndex);
		// A byte[] value is returned as the same array; any other value becomes the bytes of its
		// toString in the platform default charset, so Integer 42 gives the two bytes of "42";
		// null stays null.
		return value == null || value instanceof byte[] ? (byte[]) value : value.toString().getBytes();
	}

	public Reader getCharacterStream(String columnLabel) throws SQLException {
		return null;
	}

	public Reader getCharacterStream(int columnIndex) throws SQLException {
		return null;
	}

	public Clob getClob(String columnLabel) throws SQLException {
		return null;
	}

	public Clob getClob(int columnIndex) throws SQLException {
		return null;
	}

	public int getConcurrency() throws SQLException {
		// Read-only and forward-only, in line with the update methods doing nothing and the
		// positioning methods returning false.
		return CONCUR_READ_ONLY;
	}

	public String getCursorName() throws SQLException {
		return null;
	}

	/**
	 * The date getters return null without reading the row, so they also leave wasNull unchanged;
	 * the time and timestamp getters below do the same.
	 */
	public Date getDate(String columnLabel, Calendar cal) throws SQLException {
		return null;
	}

	public Date getDate(String columnLabel) throws SQLException {
		return null;
	}

	public Date getDate(int columnIndex, Calendar cal) throws SQLException {
		return null;
	}

	public Date getDate(int columnIndex) throws SQLException {
		return null;
	}

	public double getDouble(String columnLabel) throws SQLException {
		return getDouble(findColumn(columnLabel));
	}

	public double getDouble(int columnIndex) throws SQLException {
		Object value = getObject(columnIndex);
		// null reads as 0, a Number converts directly, and anything else is parsed from its
		// trimmed text, so " 2.5 " gives 2.5; unparsable text throws NumberFormatException rather
		// than SQLException.
		return value == null ? 0 : value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString().trim());
	}

	public int getFetchDirection() throws SQLException {
		return FETCH_FORWARD;
	}

	/**
	 * 0 means no fetch-size hint; setFetchSize ignores its argument.
	 */
	public int getFetchSize() throws SQLException {
		return 0;
	}

	public float getFloat(String columnLabel) throws SQLException {
		return getFloat(findColumn(columnLabel));
	}

	public float getFloat(int columnIndex) throws SQLException {
		// Goes through the double value, so a long past float precision loses digits: 16777217
		// comes back as 16777216.0.
		return (float) getDouble(columnIndex);
	}

	public int getHoldability() throws SQLException {
		return CLOSE_CURSORS_AT_COMMIT;
	}

	public int getInt(String columnLabel) throws SQLException {
		return getInt(findColumn(columnLabel));
	}

	public int getInt(int columnIndex) throws SQLException {
		// Keeps the low 32 bits of the long: 4294967297 becomes 1, and a Double 3.9 becomes 3
		// because getLong truncates it.
		return (int) getLong(columnIndex);
	}

	public long getLong(String columnLabel) throws SQLException {
		return getLong(findColumn(columnLabel));
	}

	public long getLong(int columnIndex) throws SQLException {
		Object value = getObject(columnIndex);
		// A Number uses longValue, which truncates a Double 2.9 to 2; text is trimmed and parsed,
		// so " 12 " gives 12, while "2.9" throws NumberFormatException.
		return value == null ? 0 : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		// Built once and cached in rsmd; initialize() clears the cache, and a subclass that
		// describes its columns overrides this method.
		if (rsmd == null) {
			rsmd = new ResultSetMetaDataAdapter();
		}
		return rsmd;
	}

	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		return null;
	}

	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		return null;
	}

	public NClob getNClob(String columnLabel) throws SQLException {
		return null;
	}

	public NClob getNClob(int columnIndex) throws SQLException {
		return null;
	}

	public String getNString(String columnLabel) throws SQLException {
		return getNString(findColumn(columnLabel));
	}

	public String getNString(int columnIndex) throws SQLException {
		// No separate national-character handling: the result is the same as getString.
		return getString(columnIndex);
	}

	/**
	 * The typed and mapped getObject forms never resolve the column and return null, so a missing
	 * label raises no error through them.
	 */
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		return null;
	}

	public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
		return null;
	}

	public Object getObject(String columnLabel) throws SQLException {
		return getObject(findColumn(columnLabel));
	}

	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		return null;
	}

	public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
		return null;
	}

	public Object getObject(int columnIndex) throws SQLException {
		// A null columnValues means there is no current row, as after initialize(), so even column
		// 1 fails; otherwise indices run from 1 to columnValues.length.
		if (columnValues == null || columnIndex < 1 || columnIndex > columnValues.length) {
			throw new SQLException("Invalid column index: " + columnIndex);
		}
		Object value = columnValues[columnIndex - 1];
		// Recorded before returning, so wasNull() reports on the most recent getObject, including
		// reads made through the converting getters.
		wasNull = (value == null);
		return value;
	}

	public Ref getRef(String columnLabel) throws SQLException {
		return null;
	}

	public Ref getRef(int columnIndex) throws SQLException {
		return null;
	}

	public int getRow() throws SQLException {
		// rowIndex is advanced by subclasses in next(); the base class leaves it at 0.
		return rowIndex;
	}

	public RowId getRowId(String columnLabel) throws SQLException {
		return null;
	}

	public RowId getRowId(int columnIndex) throws SQLException {
		return null;
	}

	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		return null;
	}

	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		return null;
	}

	public short getShort(String columnLabel) throws SQLException {
		return getShort(findColumn(columnLabel));
	}

	public short getShort(int columnIndex) throws SQLException {
		// Keeps the low 16 bits of the long: 65536 becomes 0 and 40000 becomes -25536.
		return (short) getLong(columnIndex);
	}

	public Statement getStatement() throws SQLException {
		return null;
	}

	public String getString(String columnLabel) throws SQLException {
		return getString(findColumn(columnLabel));
	}

	public String getString(int columnIndex) throws SQLException {
		Object value = getObject(columnIndex);
		// Uses the stored value's toString, so an Integer 7 gives "7"; null stays null and sets
		// wasNull.
		return value == null ? null : value.toString();
	}

	public Time getTime(String columnLabel, Calendar cal) throws SQLException {
		return null;
	}

	public Time getTime(String columnLabel) throws SQLException {
		return null;
	}

	public Time getTime(int columnIndex, Calendar cal) throws SQLException {
		return null;
	}

	public Time getTime(int columnIndex) throws SQLException {
		return null;
	}

	public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
		return null;
	}

	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		return null;
	}

	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
		return null;
	}

	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		return null;
	}

	public int getType() throws SQLException {
		return TYPE_FORWARD_ONLY;
	}

	public URL getURL(String columnLabel) throws SQLException {
		return null;
	}

	public URL getURL(int columnIndex) throws SQLException {
		return null;
	}

	public InputStream getUnicodeStream(String columnLabel) throws SQLException {
		return null;
	}

	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		return null;
	}

	/**
	 * No warnings are collected, and clearWarnings has nothing to clear.
	 */
	public SQLWarning getWarnings() throws SQLException {
		return null;
	}

	public void insertRow() throws SQLException {
	}

	public boolean isAfterLast() throws SQLException {
		return false;
	}

	public boolean isBeforeFirst() throws SQLException {
		return false;
	}

	public boolean isClosed() throws SQLException {
		return false;
	}

	public boolean isFirst() throws SQLException {
		return false;
	}

	public boolean isLast() throws SQLException {
		return false;
	}

	/**
	 * Answers false for every interface, and unwrap returns null rather than throwing.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return false;
	}

	public boolean last() throws SQLException {
		return false;
	}

	public void moveToCurrentRow() throws SQLException {
	}

	public void moveToInsertRow() throws SQLException {
	}

	public boolean next() throws SQLException {
		// The base class holds no rows, so next reports none; subclasses override it to load
		// columnValues and advance rowIndex.
		return false;
	}

	public boolean previous() throws SQLException {
		return false;
	}

	public void refreshRow() throws SQLException {
	}

	public boolean relative(int rows) throws SQLException {
		return false;
	}

	public boolean rowDeleted() throws SQLException {
		return false;
	}

	public boolean rowInserted() throws SQLException {
		return false;
	}

	public boolean rowUpdated() throws SQLException {
		return false;
	}

	public void setFetchDirection(int direction) throws SQLException {
	}

	public void setFetchSize(int rows) throws SQLException {
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		return null;
	}

	/**
	 * The update methods from here on accept their arguments and change nothing; row data changes
	 * only through columnValues.
	 */
	public void updateArray(String columnLabel, Array x) throws SQLException {
	}

	public void updateArray(int columnIndex, Array x) throws SQLException {
	}

	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
	}

	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
	}

	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
	}

	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
	}

	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
	}

	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
	}

	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
	}

	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
	}

	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
	}

	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
	}

	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
	}

	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
	}

	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
	}

	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
	}

	public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException {
	}

	public void updateBlob(String columnLabel, InputStream x) throws SQLException {
	}

	public void updateBlob(String columnLabel, Blob x) throws SQLException {
	}

	public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException {
	}

	public void updateBlob(int columnIndex, InputStream x) throws SQLException {
	}

	public void updateBlob(int columnIndex, Blob x) throws SQLException {
	}

	public void updateBoolean(String columnLabel, boolean x) throws SQLException {
	}

	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
	}

	public void updateByte(String columnLabel, byte x) throws SQLException {
	}

	public void updateByte(int columnIndex, byte x) throws SQLException {
	}

	public void updateBytes(String columnLabel, byte[] x) throws SQLException {
	}

	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
	}

	public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException {
	}

	public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
	}

	public void updateCharacterStream(String columnLabel, Reader x) throws SQLException {
	}

	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
	}

	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
	}

	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
	}

	public void updateClob(String columnLabel, Reader x, long length) throws SQLException {
	}

	public void updateClob(String columnLabel, Reader x) throws SQLException {
	}

	public void updateClob(String columnLabel, Clob x) throws SQLException {
	}

	public void updateClob(int columnIndex, Reader x, long length) throws SQLException {
	}

	public void updateClob(int columnIndex, Reader x) throws SQLException {
	}

	public void updateClob(int columnIndex, Clob x) throws SQLException {
	}

	public void updateDate(String columnLabel, Date x) throws SQLException {
	}

	public void updateDate(int columnIndex, Date x) throws SQLException {
	}

	public void updateDouble(String columnLabel, double x) throws SQLException {
	}

	public void updateDouble(int columnIndex, double x) throws SQLException {
	}

	public void updateFloat(String columnLabel, float x) throws SQLException {
	}

	public void updateFloat(int columnIndex, float x) throws SQLException {
	}

	public void updateInt(String columnLabel, int x) throws SQLException {
	}

	public void updateInt(int columnIndex, int x) throws SQLException {
	}

	public void updateLong(String columnLabel, long x) throws SQLException {
	}

	public void updateLong(int columnIndex, long x) throws SQLException {
	}

	public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
	}

	public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException {
	}

	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
	}

	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
	}

	public void updateNClob(String columnLabel, Reader x, long length) throws SQLException {
	}

	public void updateNClob(String columnLabel, Reader x) throws SQLException {
	}

	public void updateNClob(String columnLabel, NClob x) throws SQLException {
	}

	public void updateNClob(int columnIndex, Reader x, long length) throws SQLException {
	}

	public void updateNClob(int columnIndex, Reader x) throws SQLException {
	}

	public void updateNClob(int columnIndex, NClob x) throws SQLException {
	}

	public void updateNString(String columnLabel, String x) throws SQLException {
	}

	public void updateNString(int columnIndex, String x) throws SQLException {
	}

	public void updateNull(String columnLabel) throws SQLException {
	}

	public void updateNull(int columnIndex) throws SQLException {
	}

	public void updateObject(String columnLabel, Object x, int length) throws SQLException {
	}

	public void updateObject(String columnLabel, Object x) throws SQLException {
	}

	public void updateObject(int columnIndex, Object x, int length) throws SQLException {
	}

	public void updateObject(int columnIndex, Object x) throws SQLException {
	}

	public void updateRef(String columnLabel, Ref x) throws SQLException {
	}

	public void updateRef(int columnIndex, Ref x) throws SQLException {
	}

	public void updateRow() throws SQLException {
	}

	public void updateRowId(String columnLabel, RowId x) throws SQLException {
	}

	public void updateRowId(int columnIndex, RowId x) throws SQLException {
	}

	public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException {
	}

	public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {
	}

	public void updateShort(String columnLabel, short x) throws SQLException {
	}

	public void updateShort(int columnIndex, short x) throws SQLException {
	}

	public void updateString(String columnLabel, String x) throws SQLException {
	}

	public void updateString(int columnIndex, String x) throws SQLException {
	}

	public void updateTime(String columnLabel, Time x) throws SQLException {
	}

	public void updateTime(int columnIndex, Time x) throws SQLException {
	}

	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
	}

	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
	}

	public boolean wasNull() throws SQLException {
		// Reflects only the latest getObject(int) call, made directly or through a converting
		// getter, and is false before any read.
		return wasNull;
	}
}
