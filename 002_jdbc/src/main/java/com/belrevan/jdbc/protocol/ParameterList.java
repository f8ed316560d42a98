/*
 * Holds the values bound to a statement's parameters in parallel arrays indexed from 1, with slot
 * 0 unused, so index i is the JDBC parameter index. Each setter turns its value into bytes, most
 * of them through setString as UTF-8 text, and records a type code in type[i]. setString writes
 * its own code, so a setter that wants another code must assign it after the call. writeObject
 * sends the count and then each parameter's type, null flag and bytes; readObject builds arrays of
 * the same shape from that stream. scale and out-parameter flags stay in memory and are never
 * serialized.
 */
package com.belrevan.jdbc.protocol;

import com.belrevan.jdbc.JBaseJDBCGlobals;
import com.belrevan.jdbc.JBaseJDBCResultSetMetaData;
import com.belrevan.jdbc.io.ByteObject;
import com.belrevan.jdbc.io.IByteObject;
import com.belrevan.jdbc.io.JBaseObjectReader;
import com.belrevan.jdbc.io.JBaseObjectWriter;
import com.belrevan.jdbc.io.JBaseSerializable;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ParameterList implements JBaseJDBCGlobals,
                                             JBaseSerializable {
    
    /**
     * Encoded value per index. A null here is either a bound SQL NULL or an unbound slot; allBound
     * tells them apart by the type code.
     */
    private IByteObject[]      parameters;
    /**
     * Type code per index. 0, as left by clear, marks a slot with nothing bound.
     */
    private int[]              type;
    /**
     * Only readObject allocates this array and copyFrom copies it; the constructors leave it null.
     */
    private boolean[]          isNull;
    /**
     * Filled by setScale only; writeObject does not send it.
     */
    private int[]              scale;
    /**
     * Filled by setRegisterAsOutParameter only; writeObject does not send it.
     */
    private boolean[]          registeredAsOutParameter;
    
    /**
     * Leaves every array null, so readObject or copyFrom must run before any other method is
     * called.
     */
    public ParameterList() {

    }

    /**
     * Arrays get numargs + 1 slots so indices 1..numargs are valid; for numargs 3 the length is 4
     * and count() returns 3. isNull is not allocated here.
     */
    public ParameterList(int numargs) {
        parameters = new IByteObject[numargs + 1];
        type = new int[numargs + 1];
        registeredAsOutParameter = new boolean[numargs + 1];
        scale = new int[numargs +1];

        // Make 1-based to match JDBC
        parameters[0] = null;

        // Marks slots 1..numargs as unbound: null value and type 0.
        clear();
    }

    /**
     * Copies the two arrays but shares the IByteObject instances with pl. scale,
     * registeredAsOutParameter and isNull stay null in the new list.
     */
    public ParameterList(ParameterList pl) {
        int numargs = pl.parameters.length;

        parameters = new IByteObject[numargs];
        type = new int[numargs];

        // Copy arguments over to keep in buffer
        for (int i = 0; i < numargs; i++) {
            parameters[i] = pl.parameters[i];
            type[i] = pl.type[i];
        }
    }

    /**
     * Slot 0 is not a parameter, so a length of 4 gives 3.
     */
    public int count() {
        return parameters.length - 1;
    }

    /**
     * Returns the stored IByteObject as is, not a decoded Java value; i is 1-based.
     */
    public Object get(int i) {
        return parameters[i];
    }

    /**
     * A slot counts as bound if it holds bytes or a type code above 0. A setNull call therefore
     * binds a slot, provided its translated code is positive, while a slot left by clear does not.
     */
    public boolean allBound() {
        for (int i = 1; i < parameters.length; i++) {
            if ((parameters[i] == null) && (type[i] <= 0)) {
                return false;
            }
        }

        return true;
    }

    /**
     * scale and out-parameter flags keep their values.
     */
    public void clear() {
        for (int i = 1; i < parameters.length; i++) {
            parameters[i] = null;
            type[i] = 0;
        }
    }

    /**
     * A null string stores a null value, but the type code is still set, so the slot counts as
     * bound. An index outside the array becomes an SQLException rather than an unchecked
     * exception.
     */
    public void setString(int paramIndex, String x) throws SQLException {
        try {
            type[paramIndex] = TYPES.DT_TYPE_CSTRING_;
            // String encoding default UTF-8
            if (x == null) {
                parameters[paramIndex] = null;
            } else {
                parameters[paramIndex] = new ByteObject(x.getBytes("UTF-8"));
            }
        } catch (UnsupportedEncodingException uee) {
            throw new SQLException(uee.getMessage());
        } catch (ArrayIndexOutOfBoundsException aioobe) {
            throw new SQLException("Parameter index out of bounds.");
        }
    }

    /**
     * typeName is not used; this behaves like the two-argument setNull.
     */
    public void setNull(int paramIndex, int sqlType, String typeName) throws SQLException {
        parameters[paramIndex] = null;
        type[paramIndex] = JBaseJDBCResultSetMetaData.translateJDBCTypeToJbaseType(sqlType);
    }

    /**
     * For null, only the value is cleared and type[i] keeps whatever it held. After clear that is
     * 0, so allBound still reports the slot unbound.
     */
    public void setObject(int paramIndex, Object x) throws SQLException {

        if (x == null) {
            parameters[paramIndex] = null;

            return;
        }

        // Byte arrays are stored raw under the VARBINARY code. Every other value goes out as UTF-8
        // text with the type code that setString assigns.
        if (x instanceof byte[]) {
            parameters[paramIndex] = new ByteObject((byte[]) x);
            type[paramIndex] = TYPES.DT_TYPE_VARBINARY_;
        } else if (x instanceof Boolean) {
            // A Boolean becomes "1" or "0" instead of "true" or "false".
            setString(paramIndex, (Boolean) x == true ? "1" : "0");
        } else {
            setString(paramIndex, x.toString());
        }
    }

    // Reads the whole Blob content into memory
    public void setBlob(int paramIndex, Blob x) throws SQLException {
		// The cast to int limits this to Blobs under 2 GB; Blob positions count from 1.
		ByteObject to = new ByteObject(x.getBytes(1L, (int) x.length()));
		parameters[paramIndex] = to;
        // The code is assigned only after the whole Blob content has been read into to.
        type[paramIndex] = TYPES.DT_TYPE_BLOB_;
    }
    
    /**
     * The byte goes out as its decimal text, for example -5 as "-5". The type code is then
     * replaced, because setString set its own.
     */
    public void setByte(int paramIndex, byte x) throws SQLException {
        setString(paramIndex, Byte.toString(x));
        type[paramIndex] = TYPES.DT_TYPE_B_;
    }

    /**
     * Double.toString switches to exponent form for large or small magnitudes; 1e10 is sent as
     * "1.0E10".
     */
    public void setDouble(int paramIndex, double x) throws SQLException {
        setString(paramIndex, Double.toString(x));
        type[paramIndex] = TYPES.DT_TYPE_D_;
    }

    /**
     * Float.toString also uses exponent form at large or small magnitudes, so 1e10f is sent as
     * "1.0E10".
     */
    public void setFloat(int paramIndex, float x) throws SQLException {
        setString(paramIndex, Float.toString(x));
        type[paramIndex] = TYPES.DT_TYPE_F_;
    }

    /**
     * int and long share the same type code; the value is sent as decimal text.
     */
    public void setInt(int paramIndex, int x) throws SQLException {
        setString(paramIndex, Integer.toString(x));
        type[paramIndex] = TYPES.DT_TYPE_L_;
    }

    public void setNull(int paramIndex, int sqlType) throws SQLException {
        parameters[paramIndex] = null;
        type[paramIndex] = JBaseJDBCResultSetMetaData.translateJDBCTypeToJbaseType(sqlType);
    }

    public void setLong(int paramIndex, long x) throws SQLException {
        setString(paramIndex, Long.toString(x));
        type[paramIndex] = TYPES.DT_TYPE_L_;
    }
    
    /**
     * A short is sent as decimal text under the same code that setDouble uses.
     */
    public void setShort(int paramIndex, short x) throws SQLException {
        setString(paramIndex, Short.toString(x));
        type[paramIndex] = TYPES.DT_TYPE_D_;
    }

    /**
     * true is sent as "1" and false as "0", under the code that setDouble uses.
     */
    public void setBoolean(int paramIndex, boolean x) throws SQLException {
        setString(paramIndex, x ? "1" : "0");
        type[paramIndex] = TYPES.DT_TYPE_D_;
    }

    /**
     * cal is not used. Date.toString gives the yyyy-mm-dd form. A null date still gets the date
     * type code, so the slot counts as bound.
     */
    public void setDate(int paramIndex, Date x, Calendar cal) throws SQLException {
        if (x == null) {
            parameters[paramIndex] = null;
       } else {
            // setString switches the type to 108, so the type is set after it, as for setTime and
            // setTimestamp.
            setString(paramIndex, x.toString());
        }
        type[paramIndex] = TYPES.DT_TYPE_ODBC_DATE_;
    }

    /**
     * cal is not used. Time.toString gives the hh:mm:ss form, and a null keeps the time type code.
     */
    public void setTime(int paramIndex, Time x, Calendar cal) throws SQLException {
        if (x == null) {
            parameters[paramIndex] = null;
        } else {
            setString(paramIndex, x.toString());
        }
        type[paramIndex] = TYPES.DT_TYPE_ODBC_TIME_;
    }

    /**
     * cal is not used. Timestamp.toString gives yyyy-mm-dd hh:mm:ss.fffffffff, with trailing zeros
     * of the fraction trimmed down to at least one digit.
     */
    public void setTimestamp(int paramIndex, Timestamp x, Calendar cal) throws SQLException {
        if (x == null) {
            parameters[paramIndex] = null;
        } else {
            setString(paramIndex, x.toString());
        }
        type[paramIndex] = TYPES.DT_TYPE_ODBC_TIMESTAMP_;
    }

    /**
     * Delegates with a null calendar, which the three-argument form does not read anyway.
     */
    public void setDate(int paramIndex, Date x) throws SQLException {
        setDate(paramIndex, x, (java.util.Calendar) null);
    }
    
    /**
     * Raw bytes under the BLOB code, while setObject with a byte[] uses the VARBINARY code.
     */
    public void setBytes(int parameterIndex, byte x[]) throws SQLException {
        if (x == null) {
            parameters[parameterIndex] = null;
        } else {
            parameters[parameterIndex] = new ByteObject(x);
        }
        type[parameterIndex] = TYPES.DT_TYPE_BLOB_;
    }
    
    /**
     * scale1 is not used. x is converted to fit targetSqlType and then sent as text, except a
     * byte[] aimed at a binary type. For example, Double 3.7 with INTEGER becomes Integer 3 and is
     * sent as "3".
     */
    public void setObject(int paramIndex, Object x, int targetSqlType, int scale1)
               throws SQLException {
    		
    	// Assigning the code first means a null x also leaves the target type bound.
    	type[paramIndex] = JBaseJDBCResultSetMetaData.translateJDBCTypeToJbaseType(targetSqlType);
               		
    	// Don't bother with scale and precision at the moment
    	
    	boolean isConverted = false;
    	
    	if (x == null) {
    		parameters[paramIndex] = null;
    	} else {
    		switch (targetSqlType) {
    		
    			case Types.BIT:
    			case Types.TINYINT:
    			case Types.INTEGER:
    			case Types.SMALLINT:
    				if (x instanceof Float) {
    					// intValue truncates toward zero and saturates, so -2.9 becomes -2 and
    					// 1e12 becomes Integer.MAX_VALUE.
    					x = new Integer(((Float) x).intValue());
    				} else if (x instanceof Double) {
    					x = new Integer(((Double) x).intValue());
    				} else if (x instanceof Boolean) {
    					x = new Integer(((Boolean) x) ? 1 : 0);
    				}
    				break;
    				
    			case Types.BIGINT:
    				if (x instanceof Float) {
    					// longValue truncates in the same way, so 5.9 becomes 5, which is then
    					// sent as "5".
    					x = BigInteger.valueOf(((Float) x).longValue());
    				} else if (x instanceof Double) {
    					x = BigInteger.valueOf(((Double) x).longValue());
    				} else if (x instanceof Boolean) {
    					x = BigInteger.valueOf(((Boolean) x) ? 1 : 0);
    				}
    				break;

    			case Types.LONGVARBINARY:
    			case Types.VARBINARY:
    			case Types.BINARY:
    				// A BigDecimal aimed at a binary type is still sent as UTF-8 text of its plain
    				// digits.
    				if (x instanceof BigDecimal) {
    					x = ((BigDecimal) x).toPlainString();
    				} else if (x instanceof byte[]) {
    					// A byte[] is stored unchanged, and isConverted keeps the later setString
    					// call from replacing it with text.
    					parameters[paramIndex] = new ByteObject((byte[]) x);    				
    					isConverted = true;
    				}
    				break;

    			case Types.LONGVARCHAR:
    			case Types.CHAR:
    			case Types.VARCHAR:
    				if (x instanceof BigDecimal) {
    					// toPlainString avoids exponent form, so 1E+3 goes out as "1000".
    					x = ((BigDecimal) x).toPlainString();
    				} else if (x instanceof byte[]) {
    					// The bytes are decoded with the platform default charset and then encoded
    					// again as UTF-8 by setString.
    					x = new String((byte[]) x);
    				}
    				break;
    				
    			case Types.DECIMAL:
    			case Types.FLOAT:
    			case Types.REAL:
    			case Types.DOUBLE:
    				if (x instanceof Boolean) {
    					// A Boolean aimed at a numeric type becomes Integer 1 or 0. Every other
    					// value falls through to toString.
    					x = new Integer(((Boolean) x) ? 1 : 0);
    				}
    				break;

    			default:
    				break;
    		}
    		
    		// Every value not stored as bytes goes through setString, which resets the type code
    		// to 108, so the type is set again after it.
    		if (!isConverted) {
    			// Values not handled by the switch, such as a Float aimed at VARCHAR, arrive here
    			// and are sent as their toString text.
    			String xs = x.toString();
                // A Boolean that reaches here, for example one aimed at VARCHAR, becomes "1" or
                // "0" rather than "true" or "false".
                if (x instanceof Boolean) {
                    xs = (((Boolean) x).booleanValue() == true ? "1" : "0");
                }
                setString(paramIndex, xs);
            }
    	}
    	// setString replaced the code written at the start, so the target code is assigned again.
    	type[paramIndex] = JBaseJDBCResultSetMetaData.translateJDBCTypeToJbaseType(targetSqlType);
     }

    /**
     * The value travels as its plain text under type 101, a null as well.
     */
    public void setBigDecimal(int paramIndex, BigDecimal x) throws SQLException {
        if (x == null) {
            parameters[paramIndex] = null;
        } else {
            setString(paramIndex, x.toPlainString());
        }
        type[paramIndex] = TYPES.DT_TYPE_LS_;
    }

    /**
     * Changes only the type code and leaves any bound value in place.
     */
    public void setParametersType(int paramIndex, int sqlType) {
        type[paramIndex] = JBaseJDBCResultSetMetaData.translateJDBCTypeToJbaseType(sqlType);
    }

    /**
     * Stored in memory only; writeObject does not send scale.
     */
    public void setScale(int paramIndex, int scale1) {
        scale[paramIndex] = scale1;
    }

    /**
     * Stored in memory only; writeObject does not send this flag.
     */
    public void setRegisterAsOutParameter(int paramIndex,
        boolean val) {
        registeredAsOutParameter[paramIndex] = val;
    }

    /**
     * Takes over pl's arrays by reference, not by copy, so a later setter call on either list
     * changes both.
     */
    public void copyFrom(ParameterList pl) {
        this.isNull = pl.isNull;
        this.parameters = pl.parameters;
        this.registeredAsOutParameter = pl.registeredAsOutParameter;
        this.scale = pl.scale;
        this.type = pl.type;
        
    }

	public int getType() {
		return JBaseSerializable.TYPE.ParameterList;
	}

	
	public int getVersion() {
        return 0;
	}

	/**
	 * Wire layout is an int count, then for each index from 1 an int type, an int null flag (1 for
	 * null, 0 otherwise) and the byte object. Two parameters therefore produce the count followed
	 * by six items.
	 */
	@SuppressWarnings("boxing")
	public void writeObject(JBaseObjectWriter writer, int version) throws IOException {
        // Note that this doesn't write the precision etc (number of decimal places)		
		// Just the parameter value and type
		
		// Parameters array index starts at 1
		// So we need to write number of parameters 
		writer.writeInt(parameters.length-1);
		// But actually store them at index 1
		for (int i = 1; i<=parameters.length-1; i++){
			// Write the parameter type
			writer.writeInt(type[i]);
			// Write if the parameter is null.
			writer.writeInt((parameters[i] == null) ? 1 :0 );
			// Now write the actual byte object
			writer.writeObject(parameters[i]);
		}
	}

	@SuppressWarnings("boxing")
	public void readObject(JBaseObjectReader reader, int version) throws IOException, ClassNotFoundException {
		// The count must be read before any parameter, matching the order writeObject uses.
		int numberOfItems = reader.readInt();
		// Integer.MAX_VALUE is refused because the + 1 in the array sizes below would overflow to
		// a negative length.
		if (numberOfItems < 0 || numberOfItems == Integer.MAX_VALUE) {
			throw new IOException("Invalid parameter count: " + numberOfItems);
		}
		// Items are gathered in lists first, so the fields are replaced only once every item has
		// been read; a failed read leaves the previous arrays in place.
		List<Integer> readTypes = new ArrayList<Integer>();
		List<Boolean> readNulls = new ArrayList<Boolean>();
		List<IByteObject> readParams = new ArrayList<IByteObject>();
		
		for (int i = 0; i < numberOfItems; i++){
			// Read the parameter type
			readTypes.add(reader.readInt());
			// Read if the parameter is null.
			int isNullValue = reader.readInt();
			// Any non-zero flag means null, not just 1.
			readNulls.add(isNullValue == 0 ? false : true);
			// Now read the actual byte object
			readParams.add((IByteObject)reader.readObject());
		}
		
		// Fresh arrays of count + 1 slots; scale and out-parameter flags start at 0 and false,
		// since the stream does not carry them.
		parameters = new IByteObject[numberOfItems + 1];
		type = new int[numberOfItems + 1];
		isNull = new boolean[numberOfItems + 1];
		registeredAsOutParameter = new boolean[numberOfItems + 1];
		scale = new int[numberOfItems +1];
		
		// Parameters array index starts at 1
		for (int i = 1; i<=parameters.length-1; i++){
			// The lists are 0-based and the arrays 1-based, so list item i - 1 fills slot i.
			type[i] = readTypes.get(i - 1);
			isNull[i] = readNulls.get(i - 1);
			parameters[i] = readParams.get(i - 1);
		}
	}
}
