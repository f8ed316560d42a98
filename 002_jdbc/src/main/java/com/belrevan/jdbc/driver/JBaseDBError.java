package com.belrevan.jdbc.driver;

import java.sql.SQLException;

/**
 * Class holding helper methods that raise SQLExceptions for the driver.
 */
public class JBaseDBError {
    /** Called if an error is found; needs the internal error code to be passed in */
    public static void throwSQLException(String stateCode) throws SQLException {
        // sState holds {SQLState, message, vendor code string}, laid out as in the SQLState
        // arrays.
        String[] sState = SQLState.getErrorString(stateCode);

        // The SQLException receives the message as its reason and the five-character state as its
        // SQLState. stateCode itself becomes the vendor code, so it must be a decimal key such as
        // "125". A code that is not in the table makes sState null, and indexing it throws a
        // NullPointerException.
        throw new SQLException(sState[1],sState[0],new Integer(stateCode).intValue());
    }


    /* Raises a new SQLException carrying the given message */
    public static void throwSQLException(Exception ex, String msg) throws SQLException {   	
        // Only msg is kept. ex is not attached as the cause.
        throw new SQLException(msg);
    }

    public static void throwInvalidColumnIndex(int colIndex) throws SQLException {
        throw new SQLException("Invalid column " + colIndex);
    }   
}
