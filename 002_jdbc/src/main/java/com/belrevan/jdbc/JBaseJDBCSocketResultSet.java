package com.belrevan.jdbc;

import com.belrevan.jdbc.io.IByteObject;
import com.belrevan.jdbc.protocol.Row;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.ByteBuffer;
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
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

/**
 * Forward-only, read-only result set backed by rows fetched from the statement.
 * 
 */
public class JBaseJDBCSocketResultSet implements ResultSet, JBaseJDBCGlobals {

	/** COLUMN_DELIMITER. */
	static final String COLUMN_DELIMITER = SHORT_AM;

	/** COLUMN_DELIMITER as a char. */
	static final char COLUMN_DELIMITER_CHAR = SHORT_CHAR_AM;

	/** Statement. */
	JBaseJDBCSocketStatement statement;

	/** fetch size. */
	private int fetchSize;

	/** max rows in the ResultSet. */
	private int maxRows;

	/** Number of rows processed so far. */
	private int rowNumber;

	/** Current batch of rows to process. */
	Row[] cachedRows;

	/** Current row being processed. */
	Row currentRow;

	/** Index of current row in the cached Rows[] array. */
	int cachedRowsIndex;

	/** Query from J24 for getObject. */
	static final String theJ24Query = "SELECT RECID, XMLRECORD FROM";

  /** Keep track of last field accessed. */
  private int indexOfLastAccessedField;

	/**
	 * Creates a new <code>JBaseJDBCSocketResultSet</code> instance.
	 * 
	 * @param aStatement
	 *          a <code>JBaseJDBCSocketStatement</code> object
	 */
	JBaseJDBCSocketResultSet(final JBaseJDBCSocketStatement aStatement) {
	  
	  // Set cached rows info
	  if (aStatement != null) {
	    
	    // Set the fetch size
      try {
        this.fetchSize = aStatement.getFetchSize();
        this.maxRows = aStatement.getMaxRows();
      }
      catch (SQLException e) {
        e.printStackTrace();
        this.fetchSize = 100;
      }
	  }
	  
		statement = aStatement;
		cachedRows = null;
		cachedRowsIndex = 0;
		rowNumber = 0;
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getConcurrency()
	 */
  public int getConcurrency() throws SQLException {
    return ResultSet.CONCUR_READ_ONLY;
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getFetchDirection()
	 */
  public int getFetchDirection() throws SQLException {
    return ResultSet.FETCH_FORWARD;
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getFetchSize()
	 */
  public int getFetchSize() throws SQLException {
    return this.fetchSize;
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getRow()
	 */
  public int getRow() throws SQLException {
    return this.rowNumber;
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getType()
	 */
  public int getType() throws SQLException {
    return ResultSet.TYPE_FORWARD_ONLY;
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#afterLast()
	 */
  public void afterLast() throws SQLException {
    throw new SQLException("Not yet supported");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#beforeFirst()
	 */
  public void beforeFirst() throws SQLException {
    throw new SQLException("Not yet supported");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#cancelRowUpdates()
	 */
  public void cancelRowUpdates() throws SQLException {
    // JDBCServer does not allow for row updates
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#clearWarnings()
	 */
  public void clearWarnings() throws SQLException {
    // JDBCServer does not cache warnings
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#close()
	 */
  public void close() throws SQLException {
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#deleteRow()
	 */
  public void deleteRow() throws SQLException {
    throw new SQLException("Result set is not updatable");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#insertRow()
	 */
  public void insertRow() throws SQLException {
    throw new SQLException("Result set is not updatable");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#moveToCurrentRow()
	 */
  public void moveToCurrentRow() throws SQLException {
    throw new SQLException("Result set is not updatable");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#moveToInsertRow()
	 */
  public void moveToInsertRow() throws SQLException {
    throw new SQLException("Result set is not updatable");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#refreshRow()
	 */
  public void refreshRow() throws SQLException {
    // JDBCServer does not cache results
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#updateRow()
	 */
  public void updateRow() throws SQLException {
    throw new SQLException("result set is not updatable");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#first()
	 */
  public boolean first() throws SQLException {
    throw new SQLException("result set type is TYPE_FORWARD_ONLY");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#isAfterLast()
	 */
  public boolean isAfterLast() throws SQLException {
    // JDBCServer does not cache results
    return false;
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#isBeforeFirst()
	 */
  public boolean isBeforeFirst() throws SQLException {
    // JDBCServer does not cache results
    return false;
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#isFirst()
	 */
  public boolean isFirst() throws SQLException {
    // JDBCServer does not cache results
    return false;
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#isLast()
	 */
  public boolean isLast() throws SQLException {
    // JDBCServer does not cache results
    return false;
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#last()
	 */
  public boolean last() throws SQLException {
    return false;
  }

	/**
	 * Return the next row.
	 * 
	 * @return true if we have another row to get.
	 * @exception SQLException
	 *              if there is a problem.
	 */
  public boolean next() throws SQLException {

    // Check max rows hasn't been met
    if (this.maxRows != 0) {
      // The check happens before the cache is consulted, so once the limit is reached no further
      // batch is fetched.
      if (this.rowNumber >= this.maxRows) return false;
    }

	  // Check status of local cache
		if (cachedRows == null || cachedRowsIndex >= cachedRows.length) {

		  // Get another batch of rows.
			cachedRows = statement.fetchRows(getFetchSize());
			cachedRowsIndex = 0;
		}
		// A batch with no rows ends the iteration. A later call asks the statement for another
		// batch, because the cache is still counted as exhausted.
		if (cachedRows.length > 0) {
			// currentRow is replaced only here. Every column getter reads from the row most
			// recently returned by next().
			currentRow = cachedRows[cachedRowsIndex++];
			this.rowNumber++;
			return true;
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#previous()
	 */
  public boolean previous() throws SQLException {
    throw new SQLException("result set type is TYPE_FORWARD_ONLY");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#rowDeleted()
	 */
  public boolean rowDeleted() throws SQLException {
    // JDBCServer does not cache results
    return false;
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#rowInserted()
	 */
  public boolean rowInserted() throws SQLException {
    // JDBCServer does not cache results
    return false;
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#rowUpdated()
	 */
  public boolean rowUpdated() throws SQLException {
    // JDBCServer does not cache results
    return false;
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#wasNull()
	 */
  public boolean wasNull() throws SQLException {
    // Use the last field accessed to check for NULL
    return(this.getString(this.indexOfLastAccessedField) == null);
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getByte(int)
	 */
  public byte getByte(int aIndex) throws SQLException {
	  
	  // Empty text and SQL NULL both read as 0.
	  String byteString = getString(aIndex);
	  if (byteString == null) return 0;
		try {
			// A value in decimal form is accepted by the fallback parse and truncated toward zero:
			// "12.7" gives 12 and "-3.9" gives -3. Out-of-range results wrap through the int
			// narrowing, so "300" gives 44.
			return (byte) (byteString.equals("") ? 0 : Byte.parseByte(byteString));
		}
		catch (NumberFormatException e) {
			try {
				// Attempt to convert Double value, truncating to byte value
				return new Double(Double.parseDouble(byteString)).byteValue();
			}
			catch (NumberFormatException e1) {
				throw new SQLException("NumberFormatException");
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getDouble(int)
	 */
  public double getDouble(int aIndex) throws SQLException {
		// Null and empty text give 0.0. wasNull() tells these apart from a stored zero.
		try {
		  String doubleString = getString(aIndex);
			if (doubleString == null) return 0;
			return (doubleString.equals("") ? 0 : Double.parseDouble(doubleString));
		}
		catch (NumberFormatException e) {
			throw new SQLException("NumberFormatException");
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getFloat(int)
	 */
  public float getFloat(int aIndex) throws SQLException {
		try {
		  String floatString = getString(aIndex);
			if (floatString == null) return 0;
			return (floatString.equals("") ? 0 : Float.parseFloat(floatString));
		}
		catch (NumberFormatException e) {
			throw new SQLException("NumberFormatException");
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getInt(int)
	 */
  public int getInt(int aIndex) throws SQLException {
	  // Null and empty text give 0. A decimal value is truncated by the fallback: "42.9" gives 42.
	  // Anything too large for an int is clamped to Integer.MAX_VALUE or Integer.MIN_VALUE.
	  String intString = getString(aIndex);
		if (intString == null) return 0;
		try {
			return (intString.equals("") ? 0 : Integer.parseInt(intString));
		}
		catch (NumberFormatException e) {
			try {
				// Attempt to convert Double value, truncating to int value
				return new Double(Double.parseDouble(intString)).intValue();
			}
			catch (NumberFormatException e1) {
			  throw new SQLException("NumberFormatException");
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getLong(int)
	 */
  public long getLong(int aIndex) throws SQLException {
		// There is no decimal fallback here. "5.0" raises SQLException, unlike getInt.
		try {
		  String longString = getString(aIndex);
			if (longString == null) return 0;
			return (longString.equals("") ? 0 : Long.parseLong(longString));
		}
		catch (NumberFormatException e) {
			throw new SQLException("NumberFormatException");
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getShort(int)
	 */
  public short getShort(int aIndex) throws SQLException {
	  // Null and empty text give 0. The decimal fallback truncates and then narrows through int:
	  // "70000" gives 4464.
	  String shortString = getString(aIndex);
		if (shortString == null) return 0;
		try {
			return (short) (shortString.equals("") ? 0 : Short.parseShort(shortString));
		}
		catch (NumberFormatException e) {
			try {
				// Attempt to convert Double value, truncating to short value
				return new Double(Double.parseDouble(shortString)).shortValue();
			}
			catch (NumberFormatException e1) {
				throw new SQLException("NumberFormatException");
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#setFetchDirection(int)
	 */
  public void setFetchDirection(final int direction) throws SQLException {
		// Only FETCH_FORWARD is accepted, which matches the forward-only cursor.
		if (direction != ResultSet.FETCH_FORWARD) {
			throw new SQLException("Not supported");
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#setFetchSize(int)
	 */
  public void setFetchSize(final int aFetchSize) throws SQLException {
    
		// Zero is accepted, and it is passed unchanged to fetchRows on the next refill.
		if (aFetchSize < 0) throw new SQLException();
		
		this.fetchSize = aFetchSize;
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#updateNull(int)
	 */
  public void updateNull(int columnIndex) throws SQLException {
    // JDBCServer does not allow for result set backed updates
    throw new SQLException("Not yet supported");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#absolute(int)
	 */
  public boolean absolute(int rowIndex) throws SQLException {
    throw new SQLException("result set type is TYPE_FORWARD_ONLY");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getBoolean(int)
	 */
  public boolean getBoolean(final int aIndex) throws SQLException {
	  // Only the text "1", ignoring surrounding whitespace, reads as true. "true", "Y" and "2" all
	  // read as false.
	  String booleanString = getString(aIndex);
		if (booleanString == null) return false;
		try {
			return booleanString.trim().equals("1");
		}
		catch (NumberFormatException e) {
			throw new SQLException("NumberFormatException");
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#relative(int)
	 */
  public boolean relative(int rows) throws SQLException {
    throw new SQLException("result set type is TYPE_FORWARD_ONLY");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getBytes(int)
	 */
  public byte[] getBytes(final int aIndex) throws SQLException {

    Blob blob = getBlob(aIndex);

    // A zero-length value is reported as SQL NULL only when the metadata marks the column
    // columnNullable. In a NOT NULL column it comes back as an empty array instead.
    if (blob == null || (blob != null && blob.length() == 0 && getResultSetMetaData().isNullable(aIndex) == ResultSetMetaData.columnNullable)) {
      return null;
    }

    return blob.getBytes(1, (int) blob.length());
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#updateByte(int, byte)
	 */
  public void updateByte(int columnIndex, byte x) throws SQLException {
    // JDBCServer does not allow for result set backed updates
    throw new SQLException("Not yet supported");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#updateDouble(int, double)
	 */
  public void updateDouble(int columnIndex, double x) throws SQLException {
    // JDBCServer does not allow for result set backed updates
    throw new SQLException("Not yet supported");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#updateFloat(int, float)
	 */
  public void updateFloat(int columnIndex, float x) throws SQLException {
    // JDBCServer does not allow for result set backed updates
    throw new SQLException("Not yet supported");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#updateInt(int, int)
	 */
  public void updateInt(int columnIndex, int x) throws SQLException {
    // JDBCServer does not allow for result set backed updates
    throw new SQLException("Not yet supported");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#updateLong(int, long)
	 */
  public void updateLong(int columnIndex, long x) throws SQLException {
    // JDBCServer does not allow for result set backed updates
    throw new SQLException("Not yet supported");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#updateShort(int, short)
	 */
  public void updateShort(int columnIndex, short x) throws SQLException {
    // JDBCServer does not allow for result set backed updates
    throw new SQLException("Not yet supported");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#updateBoolean(int, boolean)
	 */
  public void updateBoolean(int columnIndex, boolean x) throws SQLException {
    // JDBCServer does not allow for result set backed updates
    throw new SQLException("Not yet supported");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#updateBytes(int, byte[])
	 */
  public void updateBytes(int columnIndex, byte[] x) throws SQLException {
    // JDBCServer does not allow for result set backed updates
    throw new SQLException("Not yet supported");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getAsciiStream(int)
	 */
  public InputStream getAsciiStream(int columnIndex) throws SQLException {

    // TODO implement this method
    return null;
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getBinaryStream(int)
	 */
  public InputStream getBinaryStream(int columnIndex) throws SQLException {
    throw new SQLException("Not yet supported");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getUnicodeStream(int)
	 */
  public InputStream getUnicodeStream(int columnIndex) throws SQLException {
    throw new SQLException("Not yet supported");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#updateAsciiStream(int, java.io.InputStream, int)
	 */
  public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
    // JDBCServer does not allow for result set backed updates
    throw new SQLException("Not yet supported");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#updateBinaryStream(int, java.io.InputStream,
	 * int)
	 */
  public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
    // JDBCServer does not allow for result set backed updates
    throw new SQLException("Not yet supported");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getCharacterStream(int)
	 */
  public Reader getCharacterStream(int columnIndex) throws SQLException {
    throw new SQLException("Not yet supported");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#updateCharacterStream(int, java.io.Reader, int)
	 */
  public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
    // JDBCServer does not allow for result set backed updates
    throw new SQLException("Not yet supported");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getObject(int)
	 */
  public Object getObject(int i) throws SQLException {

    // The column type from the metadata decides the returned class. Types without a case below
    // come back as the decoded string.
    ResultSetMetaData metaData = getResultSetMetaData();

    int type = metaData.getColumnType(i);
    if (type == Types.BLOB) {

      // J24 queries return the raw record in the second column
      if (this.statement instanceof JBaseJDBCPreparedStatement) {

        JBaseJDBCPreparedStatement pstmt = (JBaseJDBCPreparedStatement) this.statement;
        // A prepared statement whose SQL contains theJ24Query gets the raw IByteObject of column 2
        // rather than the Row object. Any other BLOB column returns the whole current Row.
        if (pstmt.sqlTemplate.indexOf(theJ24Query) != -1) {

          if (i == 2) {
            return this.currentRow.getData()[i - 1];
          }
        }
      }

      return this.currentRow;
    }
    else if (type == Types.VARBINARY && i == 1) {
      System.out.println("type = Types.VARBINARY && columnIndex == 1");

      // Return the raw bytes of the first column
      try {
        ByteBuffer bbuf = this.currentRow.getData()[i - 1].getByteBuffer();
        // The row's buffer is flipped in place, just as getBlob does, so the two paths leave it in
        // the same state.
        bbuf.flip();
        byte[] bytes = new byte[bbuf.limit()];
        bbuf.get(bytes);
        return bytes;
      }
      catch (IOException e) {
        throw new SQLException(e.getMessage());
      }
    }

    Object rc = null;
    String sValue = getString(i);
    // A SQL NULL comes back as null before any conversion runs, so none of the valueOf calls below
    // ever receives null.
    if (sValue == null)
      return rc;

    // Unlisted types are returned as the string value
    rc = sValue;

    switch (type) {
      case Types.LONGVARBINARY:
      case Types.VARBINARY:
      case Types.BINARY:
        rc = getBytes(i);
        break;
      case Types.BIGINT:
        // Numeric valueOf calls throw NumberFormatException on text such as "" or "1.5" (for the
        // integer types). That exception is not converted to SQLException here.
        rc = Long.valueOf(sValue);
        break;
      // SMALLINT and TINYINT are returned as Integer, not as Short or Byte.
      case Types.SMALLINT:
        rc = Integer.valueOf(sValue);
        break;
      case Types.TINYINT:
        rc = Integer.valueOf(sValue);
        break;
      case Types.INTEGER:
        rc = Integer.valueOf(sValue);
        break;
      case Types.FLOAT:
        rc = Double.valueOf(sValue);
        break;
      case Types.DOUBLE:
        rc = Double.valueOf(sValue);
        break;
      case Types.REAL:
        rc = Float.valueOf(sValue);
        break;
      case Types.CHAR:
      case Types.VARCHAR:
      case Types.LONGVARCHAR:
      	rc = new String(sValue);
        break;
      case Types.NUMERIC:
      case Types.DECIMAL:
        rc = new BigDecimal(sValue);
        break;
      case Types.TIME:
        rc = Time.valueOf(sValue);
        break;
      case Types.DATE:
        try {
          // Date.valueOf accepts only yyyy-[m]m-[d]d. When that fails, the value is tried as a
          // time and then as a timestamp.
          rc = Date.valueOf(sValue);                        
        }
        catch (IllegalArgumentException e) {
          
          // Only a NumberFormatException from Time.valueOf leads on to the timestamp attempt. Any
          // other IllegalArgumentException propagates from getObject.
          try {
            // try converting to time first
            Time t = Time.valueOf(sValue);                  
            // Converting an hh:mm:ss time gives a Date on the epoch day.
            rc = new java.sql.Date(t.getTime());
          }
          catch (NumberFormatException e1) {
            // and now to timestamp
            try {
              Timestamp ts = Timestamp.valueOf(sValue);               
              rc = new java.sql.Date(ts.getTime());
            }
            catch(Exception e2) {
              throw new SQLException(e2.toString());
            }
          }
        }
        break;
      case Types.TIMESTAMP:
        try {      
          // Timestamp.valueOf expects yyyy-[m]m-[d]d hh:mm:ss[.f...]. A date-only value becomes
          // midnight of that date, and a time-only value lands on the epoch day.
          rc = Timestamp.valueOf(sValue);
        }
        catch (IllegalArgumentException e) {
          
          try {
            // try converting to date first
            java.sql.Date d = Date.valueOf(sValue);                     
            rc = new java.sql.Timestamp(d.getTime());
          }
          catch(Exception e1) {

            try {
              // and now to time second    
              java.sql.Time t = Time.valueOf(sValue);               
              rc = new java.sql.Timestamp(t.getTime());
            }
            catch (IllegalArgumentException e2) {
              throw new SQLException("Wrong Timestamp format: " + sValue);
            }
          }
        }       
        break;
    }

    return rc;
  }

  /*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#updateObject(int, java.lang.Object)
	 */
  public void updateObject(int columnIndex, Object x) throws SQLException {
    // JDBCServer does not allow for result set backed updates
    throw new SQLException("Not yet supported");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#updateObject(int, java.lang.Object, int)
	 */
  public void updateObject(int columnIndex, Object x, int scale) throws SQLException {
    // JDBCServer does not allow for result set backed updates
    throw new SQLException("Not yet supported");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getCursorName()
	 */
  public String getCursorName() throws SQLException {
    throw new SQLException("Not yet supported");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getString(int)
	 */
  public String getString(final int i) throws SQLException {
	  
	  String val;
	  try {

	    // This decodes the bytes that getBytes returns, so a value reported as null there is also
	    // null here.
	    byte[] bytes = this.getBytes(i);
	    if (bytes == null) {
	      return null;
	    }
	    
	    // The bytes are always decoded as UTF-8. Malformed input does not throw an exception here;
	    // it decodes to the replacement character U+FFFD.
	    val = new String(bytes, "UTF-8");
	    
	    // Empty or placeholder values count as NULL in nullable columns
	    if ((val.equals("") || (val.length() == 1 && val.charAt(0) == 0xFFFD) || (val.length() == 1 && val.charAt(0) == CHAR_AM))) {
	      if (getResultSetMetaData().isNullable(i) == ResultSetMetaData.columnNullable) {
	        return null;
	      }
	    }

	  }
	  catch (UnsupportedEncodingException e) {
	    throw new SQLException();
	  }
	  catch (NullPointerException e) {
	    throw new SQLException();
	  }
	  catch (IndexOutOfBoundsException e) {
	    throw new SQLException();
	  }
	  return val;
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#updateString(int, java.lang.String)
	 */
  public void updateString(int columnIndex, String x) throws SQLException {
    // JDBCServer does not allow for result set backed updates
    throw new SQLException("Not yet supported");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getByte(java.lang.String)
	 */
  public byte getByte(String name) throws SQLException {
		return getByte(findColumn(name));
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getDouble(java.lang.String)
	 */
  public double getDouble(String name) throws SQLException {
		return getDouble(findColumn(name));
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getFloat(java.lang.String)
	 */
  public float getFloat(String name) throws SQLException {
		return getFloat(findColumn(name));
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#findColumn(java.lang.String)
	 */
	public int findColumn(final String name) throws SQLException {
	  // Delegate to meta data object
	  return ((JBaseJDBCResultSetMetaData)getMetaData()).findColumn(name);
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getInt(java.lang.String)
	 */
  public int getInt(String name) throws SQLException {
		return getInt(findColumn(name));
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getLong(java.lang.String)
	 */
  public long getLong(String name) throws SQLException {
		return getLong(findColumn(name));
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getShort(java.lang.String)
	 */
  public short getShort(String name) throws SQLException {
		return getShort(findColumn(name));
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#updateNull(java.lang.String)
	 */
  public void updateNull(String columnName) throws SQLException {
    // JDBCServer does not allow for result set backed updates
    throw new SQLException("Not yet supported");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getBoolean(java.lang.String)
	 */
  public boolean getBoolean(String name) throws SQLException {
		return getBoolean(findColumn(name));
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getBytes(java.lang.String)
	 */
  public byte[] getBytes(String name) throws SQLException {
	  return getBytes(findColumn(name));
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#updateByte(java.lang.String, byte)
	 */
  public void updateByte(String columnName, byte x) throws SQLException {
    // JDBCServer does not allow for result set backed updates
    throw new SQLException("Not yet supported");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#updateDouble(java.lang.String, double)
	 */
  public void updateDouble(String columnName, double x) throws SQLException {
    // JDBCServer does not allow for result set backed updates
    throw new SQLException("Not yet supported");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#updateFloat(java.lang.String, float)
	 */
  public void updateFloat(String columnName, float x) throws SQLException {
    // JDBCServer does not allow for result set backed updates
    throw new SQLException("Not yet supported");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#updateInt(java.lang.String, int)
	 */
  public void updateInt(String columnName, int x) throws SQLException {
    // JDBCServer does not allow for result set backed updates
    throw new SQLException("Not yet supported");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#updateLong(java.lang.String, long)
	 */
  public void updateLong(String columnName, long x) throws SQLException {
    // JDBCServer does not allow for result set backed updates
    throw new SQLException("Not yet supported");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#updateShort(java.lang.String, short)
	 */
  public void updateShort(String columnName, short x) throws SQLException {
    // JDBCServer does not allow for result set backed updates
    throw new SQLException("Not yet supported");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#updateBoolean(java.lang.String, boolean)
	 */
  public void updateBoolean(String columnName, boolean x) throws SQLException {
    // JDBCServer does not allow for result set backed updates
    throw new SQLException("Not yet supported");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#updateBytes(java.lang.String, byte[])
	 */
  public void updateBytes(String columnName, byte[] x) throws SQLException {
    // JDBCServer does not allow for result set backed updates
    throw new SQLException("Not yet supported");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getBigDecimal(int)
	 */
  public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
    return getBigDecimal(columnIndex, 0);
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getBigDecimal(int, int)
	 */
  public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
	  
	  // The scale argument is not applied. The BigDecimal keeps whatever scale the text has:
	  // "1.50" has scale 2.
	  String value = getString(columnIndex);
	  if (value == null) return null;
  	// Empty text reads as null here, even in a column that is not nullable.
  	if (value.equals("")) return null;
	  try {
	    return new BigDecimal(value);
    }
    catch (NumberFormatException e1) {
      throw new SQLException("NumberFormatException");
    }
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#updateBigDecimal(int, java.math.BigDecimal)
	 */
  public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
    // JDBCServer does not allow for result set backed updates
    throw new SQLException("Not yet supported");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getURL(int)
	 */
  public URL getURL(int columnIndex) throws SQLException {
    // TODO implement this method
    return null;
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getArray(int)
	 */
  public Array getArray(int i) throws SQLException {
    // TODO implement this method
    return null;
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#updateArray(int, java.sql.Array)
	 */
  public void updateArray(int columnIndex, Array x) throws SQLException {
    // JDBCServer does not allow for result set backed updates
    throw new SQLException("Not yet supported");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getBlob(int)
	 */
  public Blob getBlob(int columnIndex) throws SQLException {

    // Remember the column for wasNull()
    this.indexOfLastAccessedField = columnIndex;
	  
    // Column indexes are 1-based, as JDBC requires. Index 0 or an index past the row width raises
    // IndexOutOfBoundsException, which getString converts to SQLException.
    IByteObject bObj = this.currentRow.getData()[columnIndex - 1];

    // Retrieve the byte array
    byte[] bytes;
    try {
      // flip() sets the limit to the current position and moves the position back to 0. After
      // get() the position equals the limit again, so a second flip keeps the same limit. Reading
      // the same column twice therefore yields the same bytes.
      bObj.getByteBuffer().flip();
      bytes = new byte[bObj.getByteBuffer().limit()];
      bObj.getByteBuffer().get(bytes);
    }
    catch (IOException e) {
      throw new SQLException(e.getMessage());
    }

    // The blob gets its own array, so the caller cannot change the row's buffer through it.
    return new JBaseJDBCBlob(bytes);
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#updateBlob(int, java.sql.Blob)
	 */
  public void updateBlob(int columnIndex, Blob x) throws SQLException {
    // JDBCServer does not allow for result set backed updates
    throw new SQLException("Not yet supported");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getClob(int)
	 */
  public Clob getClob(int columnIndex) throws SQLException {
    // TODO implement this method
    return null;
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#updateClob(int, java.sql.Clob)
	 */
  public void updateClob(int columnIndex, Clob x) throws SQLException {
    // JDBCServer does not allow for result set backed updates
    throw new SQLException("Not yet supported");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getDate(int)
	 */
  public Date getDate(int columnIndex) throws SQLException {
    return getDate(columnIndex, null);
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#updateDate(int, java.sql.Date)
	 */
  public void updateDate(int columnIndex, Date x) throws SQLException {
    // JDBCServer does not allow for result set backed updates
    throw new SQLException("Not yet supported");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getRef(int)
	 */
  public Ref getRef(int i) throws SQLException {
    // TODO implement this method
    return null;
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#updateRef(int, java.sql.Ref)
	 */
  public void updateRef(int columnIndex, Ref x) throws SQLException {
    // JDBCServer does not allow for result set backed updates
    throw new SQLException("Not yet supported");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getMetaData()
	 */
  public ResultSetMetaData getMetaData() throws SQLException {
    // Delegate to statement
    return this.statement.getMetaData();
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getWarnings()
	 */
  public SQLWarning getWarnings() throws SQLException {
    // JDBCServer does not cache warnings
    return null;
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getStatement()
	 */
  public Statement getStatement() throws SQLException {
    return statement;
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getTime(int)
	 */
  public Time getTime(int columnIndex) throws SQLException {

	  // Time.valueOf requires hh:mm:ss. Any other text throws IllegalArgumentException, which is
	  // not wrapped in SQLException.
	  String value = getString(columnIndex);
	  if (value == null) return null;
  	if (value.equals("")) return null;
		return Time.valueOf(value);

	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#updateTime(int, java.sql.Time)
	 */
  public void updateTime(int columnIndex, Time x) throws SQLException {
    // JDBCServer does not allow for result set backed updates
    throw new SQLException("Not yet supported");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getTimestamp(int)
	 */
  public Timestamp getTimestamp(int columnIndex) throws SQLException {
    return getTimestamp(columnIndex, null);
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#updateTimestamp(int, java.sql.Timestamp)
	 */
  public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
    // JDBCServer does not allow for result set backed updates
    throw new SQLException("Not yet supported");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getAsciiStream(java.lang.String)
	 */
  public InputStream getAsciiStream(String columnName) throws SQLException {
    // TODO implement this method
    return null;
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getBinaryStream(java.lang.String)
	 */
  public InputStream getBinaryStream(String columnName) throws SQLException {
    // TODO implement this method
    return null;
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getUnicodeStream(java.lang.String)
	 */
  public InputStream getUnicodeStream(String columnName) throws SQLException {
    // TODO implement this method
    return null;
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#updateAsciiStream(java.lang.String,
	 * java.io.InputStream, int)
	 */
  public void updateAsciiStream(String columnName, InputStream x, int length) throws SQLException {
    // JDBCServer does not allow for result set backed updates
    throw new SQLException("Not yet supported");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#updateBinaryStream(java.lang.String,
	 * java.io.InputStream, int)
	 */
  public void updateBinaryStream(String columnName, InputStream x, int length) throws SQLException {
    // JDBCServer does not allow for result set backed updates
    throw new SQLException("Not yet supported");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getCharacterStream(java.lang.String)
	 */
  public Reader getCharacterStream(String columnName) throws SQLException {
    // TODO implement this method
    return null;
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#updateCharacterStream(java.lang.String,
	 * java.io.Reader, int)
	 */
  public void updateCharacterStream(String columnName, Reader reader, int length) throws SQLException {
    // JDBCServer does not allow for result set backed updates
    throw new SQLException("Not yet supported");
  }

	/**
	 * Get the metadata for the resultSet.
	 * 
	 * @return a <code>ResultSetMetaData</code> object
	 * @exception SQLException
	 *              if there is a problem.
	 */
	private ResultSetMetaData getResultSetMetaData() throws SQLException {
	  // Metadata comes from the statement each time it is needed; nothing is cached in this result
	  // set.
	  return this.statement.getMetaData();
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getObject(java.lang.String)
	 */
  public Object getObject(String colName) throws SQLException {
    
	  int index = findColumn(colName);
		return getObject(index);
		
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#updateObject(java.lang.String, java.lang.Object)
	 */
  public void updateObject(String columnName, Object x) throws SQLException {
    // JDBCServer does not allow for result set backed updates
    throw new SQLException("Not yet supported");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#updateObject(java.lang.String, java.lang.Object,
	 * int)
	 */
  public void updateObject(String columnName, Object x, int scale) throws SQLException {
    // JDBCServer does not allow for result set backed updates
    throw new SQLException("Not yet supported");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getObject(int, java.util.Map)
	 */
  public Object getObject(int i, Map<String, Class<?>> map) throws SQLException {
    // TODO implement this method
    return null;
  }
  
	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getString(java.lang.String)
	 */
  public String getString(final String aName) throws SQLException {
    
		// The resolved index is recorded for wasNull() before the value is read. getBlob records
		// it again.
		return getString(this.indexOfLastAccessedField = findColumn(aName));
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#updateString(java.lang.String, java.lang.String)
	 */
  public void updateString(String columnName, String x) throws SQLException {
    // JDBCServer does not allow for result set backed updates
    throw new SQLException("Not yet supported");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getBigDecimal(java.lang.String)
	 */
  public BigDecimal getBigDecimal(String columnName) throws SQLException {
		return getBigDecimal(findColumn(columnName));
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getBigDecimal(java.lang.String, int)
	 */
  public BigDecimal getBigDecimal(String columnName, int scale) throws SQLException {
    // TODO implement this method
    return null;
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#updateBigDecimal(java.lang.String,
	 * java.math.BigDecimal)
	 */
  public void updateBigDecimal(String columnName, BigDecimal x) throws SQLException {
    // JDBCServer does not allow for result set backed updates
    throw new SQLException("Not yet supported");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getURL(java.lang.String)
	 */
  public URL getURL(String columnName) throws SQLException {
    // TODO implement this method
    return null;
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getArray(java.lang.String)
	 */
  public Array getArray(String colName) throws SQLException {
    // TODO implement this method
    return null;
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#updateArray(java.lang.String, java.sql.Array)
	 */
  public void updateArray(String columnName, Array x) throws SQLException {
    // JDBCServer does not allow for result set backed updates
    throw new SQLException("Not yet supported");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getBlob(java.lang.String)
	 */
  public Blob getBlob(String colName) throws SQLException {
    return getBlob(findColumn(colName));
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#updateBlob(java.lang.String, java.sql.Blob)
	 */
  public void updateBlob(String columnName, Blob x) throws SQLException {
    // JDBCServer does not allow for result set backed updates
    throw new SQLException("Not yet supported");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getClob(java.lang.String)
	 */
  public Clob getClob(String colName) throws SQLException {
    // TODO implement this method
    return null;
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#updateClob(java.lang.String, java.sql.Clob)
	 */
  public void updateClob(String columnName, Clob x) throws SQLException {
    // JDBCServer does not allow for result set backed updates
    throw new SQLException("Not yet supported");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getDate(java.lang.String)
	 */
  public Date getDate(String colName) throws SQLException {
    return getDate(findColumn(colName));
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#updateDate(java.lang.String, java.sql.Date)
	 */
  public void updateDate(String columnName, Date x) throws SQLException {
    // JDBCServer does not allow for result set backed updates
    throw new SQLException("Not yet supported");
  }

	/**
	 * Get a date field for a column.
	 * 
	 * @param anInt
	 *          the column to get the date from
	 * @param aCalendar
	 *          a <code>Calendar</code> object
	 * @return a <code>Date</code> object
	 * @exception SQLException
	 *              if there is a problem.
	 */
  public Date getDate(int anInt, Calendar aCalendar) throws SQLException {
		
	  // The Calendar is not consulted. Date.valueOf interprets the value in the JVM default time
	  // zone.
	  String value = getString(anInt);
	  if (value == null) return null;
  	if (value.equals("")) return null;
		return Date.valueOf(value);

	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getRef(java.lang.String)
	 */
  public Ref getRef(String colName) throws SQLException {
    // TODO implement this method
    return null;
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#updateRef(java.lang.String, java.sql.Ref)
	 */
  public void updateRef(String columnName, Ref x) throws SQLException {
    // JDBCServer does not allow for result set backed updates
    throw new SQLException("Not yet supported");
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getTime(java.lang.String)
	 */
  public Time getTime(String colName) throws SQLException {
		return getTime(findColumn(colName));
  }

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#updateTime(java.lang.String, java.sql.Time)
	 */
  public void updateTime(String columnName, Time x) throws SQLException {
    // JDBCServer does not allow for result set backed updates
    throw new SQLException("Not yet supported");
  }

	/**
	 * Get a time value.
	 * 
	 * @param anInt
	 *          the column to get the time from
	 * @param aCalendar
	 *          a <code>Calendar</code> object
	 * @return a <code>Time</code> object
	 * @exception SQLException
	 *              if there is a problem.
	 */
	public Time getTime(int anInt, Calendar aCalendar) throws SQLException {
	  // The Calendar argument is dropped, and parsing follows getTime(int).
	  return getTime(anInt);
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#getTimestamp(java.lang.String)
	 */
	public Timestamp getTimestamp(String colName) throws SQLException {
		return getTimestamp(findColumn(colName));
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.ResultSet#updateTimestamp(java.lang.String,
	 * java.sql.Timestamp)
	 */
  public void updateTimestamp(String columnName, Timestamp x) throws SQLException {
    // JDBCServer does not allow for result set backed updates
    throw new SQLException("Not yet supported");
  }
  
	/**
	 * Get a timestamp value.
	 * 
	 * @param anInt
	 *          the column to get the timestamp from
	 * @param aCalendar
	 *          a <code>Calendar</code> object
	 * @return a <code>Timestamp</code> object
	 * @exception SQLException
	 *              if there is a problem.
	 */
	public Timestamp getTimestamp(int anInt, Calendar aCalendar) throws SQLException {
	  
	  // The Calendar is not consulted. The text must match the JDBC escape format yyyy-[m]m-[d]d
	  // hh:mm:ss[.f...].
	  String value = getString(anInt);
	  if (value == null) return null;
  	if (value.equals("")) return null;
  	return Timestamp.valueOf(value);
	}

	public Object getObject(String colName, Map<String, Class<?>> map) throws SQLException {
    // TODO implement this method
    return null;
  }

  public Date getDate(String colName, Calendar calendar) throws SQLException {
    return getDate(findColumn(colName), calendar);
  }

  public Time getTime(String colName, Calendar calendar) throws SQLException {
    return getTime(findColumn(colName), calendar);
  }

  public Timestamp getTimestamp(String colName, Calendar calendar) throws SQLException {
    return getTimestamp(findColumn(colName), calendar);
  }
  
  public int getHoldability() throws SQLException {
    // Holdability is not implemented
    return 0;
  }
  
  public Reader getNCharacterStream(int columnIndex) throws SQLException {
    return null;
  }

  public Reader getNCharacterStream(String columnLabel) throws SQLException {
    return null;
  }

  public NClob getNClob(int i) throws SQLException {
    return null;
  }

  public NClob getNClob(String colName) throws SQLException {
    return null;
  }

  public String getNString(int columnIndex) throws SQLException {
    return null;
  }

  public String getNString(String columnLabel) throws SQLException {
    return null;
  }

  public RowId getRowId(int columnIndex) throws SQLException {
    return null;
  }

  public RowId getRowId(String columnLabel) throws SQLException {
    return null;
  }

  public SQLXML getSQLXML(int columnIndex) throws SQLException {
    return null;
  }

  public SQLXML getSQLXML(String columnLabel) throws SQLException {
    return null;
  }

  public boolean isClosed() throws SQLException {
    // Always false, since close() keeps no state.
    return false;
  }

  public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
  }

  public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
  }

  public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
  }

  public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
  }

  public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
  }

  public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
  }

  public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
  }

  public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
  }

  public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
  }

  public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
  }

  public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
  }

  public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException {
  }

  public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
  }

  public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
  }

  public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
  }

  public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
  }

  public void updateClob(int columnIndex, Reader reader) throws SQLException {
  }

  public void updateClob(String columnLabel, Reader reader) throws SQLException {
  }

  public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
  }

  public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
  }

  public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
  }

  public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
  }

  public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
  }

  public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
  }

  public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
  }

  public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
  }

  public void updateNClob(int columnIndex, Reader reader) throws SQLException {
  }

  public void updateNClob(String columnLabel, Reader reader) throws SQLException {
  }

  public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
  }

  public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
  }

  public void updateNString(int columnIndex, String nString) throws SQLException {
  }

  public void updateNString(String columnLabel, String nString) throws SQLException {
  }

  public void updateRowId(int columnIndex, RowId x) throws SQLException {
  }

  public void updateRowId(String columnLabel, RowId x) throws SQLException {
  }

  public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
  }

  public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
  }

  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return false;
  }

  public <T> T unwrap(Class<T> iface) throws SQLException {
    return null;
  }

  public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
    return null;
  }

  public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
    return null;
  }
}
