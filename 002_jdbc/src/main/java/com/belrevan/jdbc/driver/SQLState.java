/*
 * Maps the driver's internal error IDs to SQLSTATE descriptions so that
 * JBaseDBError.throwSQLException(String) can build an SQLException. Each public constant is a
 * three-element array: index 0 is the five-character SQLSTATE, index 1 a readable reason, and
 * index 2 the same state prefixed with "JBASE-". A static block runs once, when the class is first
 * initialized, and stores these arrays in errCodes, keyed by IDs taken from JBaseJDBCErrors.
 * getErrorString then does a plain table lookup and returns null for an ID with no entry.
 * JBaseDBError uses index 1 as the exception message and index 0 as its SQLState, and does not
 * read index 2.
 */
package com.belrevan.jdbc.driver;

import com.belrevan.jdbc.JBaseJDBCDriverConstants;
import com.belrevan.jdbc.JBaseJDBCErrors;

import java.util.Hashtable;

/**
 * Holds no instance state: every field and method is static, and the only setup is the static
 * block.
 */
public class SQLState implements JBaseJDBCDriverConstants {
    /**
     * Assigned and filled by the static block below, then only read by getErrorString. Hashtable
     * rejects null keys and null values, so putting a null ID or a null array would throw
     * NullPointerException during class initialization, and the class would fail to load.
     */
    private static Hashtable<String,String[]> errCodes; 

    /* SQLState Class code values for classes */

    public final static String[] SS_SUCCESSFUL_COMPLETION = new String[] {"00000", "successful completion", "JBASE-00000" };

    /**
     * The 01xxx arrays belong to SQLSTATE class 01, warnings. This class-level SS_WARNING array is
     * not among the entries placed in errCodes, so getErrorString never returns it.
     */
    public final static String[] SS_WARNING = new String[] {"01000","warning", "JBASE-01000" };
    public final static String[] SS_DISCONECT_ERROR = new String[] {"01002", "disconnect error", "JBASE-01002" };
    public final static String[] SS_NULL_VALUE_ELIM_IN_SET = new String[] {"01003", "null value eliminated in set function", "JBASE-01003" };
    public final static String[] SS_STRING_DATA_RIGHT_TRUNC = new String[] {"01004", "string data - right truncation", "JBASE-01004" };
    public final static String[] SS_INSUFFICIENT_ITEM_DESC_AREAS = new String[] {"01005", "insufficient item descriptor areas", "JBASE-01005" };
    public final static String[] SS_PRIVILEGE_NOT_REVOKED = new String[] {"01006", "privilege not revoked", "JBASE-01006" };
    public final static String[] SS_PRIVILEGE_NOT_GRANTED = new String[] {"01007", "privilege not granted", "JBASE-01007" };
    public final static String[] SS_IMPLICIT_ZERO_BIT_PADDING = new String[] {"01008", "implicit zero-bit padding", "JBASE-01008" };
    public final static String[] SS_SEARCH_CONDITION_TOO_LONG = new String[] {"01009", "search condition too long for info schema", "JBASE-01009" };
    /**
     * States are kept as strings, not numbers, because some contain letters: "0100A" here, and
     * "0A000" and "2A000" further down. The caller parses its own lookup ID as the vendor code,
     * not this state, so the letters never reach an integer parse.
     */
    public final static String[] SS_QUERY_EXPRESSION_TOO_LONG = new String[] {"0100A", "query expression too long for info schema", "JBASE-0100A" };

    /**
     * Class 02 has only its class-level array, with subclass 000.
     */
    public final static String[] SS_NO_DATA = new String[]{"02000", "no data", "JBASE-02000"};

    /**
     * Class 07 covers dynamic SQL errors. Its class-level 07000 array comes first and the subclass
     * arrays follow in ascending order; classes 08, 0A and 22 use the same layout.
     */
    public final static String[] SS_DYNAMIC_SQL_ERROR = new String[]{"07000", "dynamic SQL error", "JBASE-07000"};
    public final static String[] SS_USING_CLAUSE_MATCH_PARAM_SPEC_ERROR = new String[] {"07001", "using clause does not match parameter specs", "JBASE-07001" };
    public final static String[] SS_USING_CLAUSE_MATCH_TARGET_SPEC_ERROR = new String[] {"07002", "using clause does not match target specs", "JBASE-07002" };
    public final static String[] SS_CURSOR_SPEC_CANNOT_BE_EXECUTED = new String[] {"07003", "cursor specification cannot be executed", "JBASE-07003" };
    public final static String[] SS_USING_CLAUSE_REQ_FOR_DYN_PARAM = new String[] {"07004", "using clause required for dynamic parameters", "JBASE-07004" };
    public final static String[] SS_PREPARED_STATE_NOT_A_CURSOR_SPEC = new String[] {"07005", "prepared statement not a cursor specification", "JBASE-07005" };
    public final static String[] SS_RESTRICTED_DATATYPE_ATTR_VIOLATION = new String[] {"07006", "restricted datatype attribute violation", "JBASE-07006" };
    public final static String[] SS_USING_CLAUSE_REQ_FOR_RESULT_FIELDS = new String[] {"07007", "using clause required for result fields", "JBASE-07007" };
    public final static String[] SS_INVALID_DESCRIPTOR_COUNT = new String[] {"07008", "invalid descriptor count", "JBASE-07008" };
    /**
     * Example: JBaseJDBCErrors.SS_ID_INVALID_DESCRIPTOR_INDEX maps to this array. JBaseDBError
     * then throws an SQLException with reason "invalid descriptor index" and SQLState "07009", and
     * its vendor code is the parsed ID, not 07009.
     */
    public final static String[] SS_INVALID_DESCRIPTOR_INDEX = new String[] {"07009", "invalid descriptor index", "JBASE-07009" };

    /**
     * Class 08 holds the connection errors. Its subclass codes skip 08005, so nothing in this
     * class maps to that state.
     */
    public final static String[] SS_CONNECTION_EXCEPTION = new String[] {"08000", "connection exception", "JBASE-08000" };
    public final static String[] SS_SQL_CLIENT_UNABLE_TO_ESTABLISH_SQL_CONN = new String[] {"08001", "SQL client unable to establish SQL connection", "JBASE-08001" };
    public final static String[] SS_CONN_NAME_IN_USE = new String[] {"08002", "connection name in use", "JBASE-08002" };
    public final static String[] SS_CONN_DOES_NOT_EXIST = new String[] {"08003", "connection does not exist", "JBASE-08003" };
    public final static String[] SS_SQL_SERVER_REJECTED_SQL_CONNECTION = new String[] {"08004", "SQL server rejected SQL connection", "JBASE-08004" };
    public final static String[] SS_CONNECTION_FAILURE = new String[] {"08006", "connection failure", "JBASE-08006" };
    public final static String[] SS_TRANSACTION_RESOLUTION_UNKNOWN = new String[] {"08007", "transaction resolution unknown", "JBASE-08007" };

    /**
     * Class 0A, feature not supported, has a class-level entry and one subclass.
     */
    public final static String[] SS_FEATURE_NOT_SUPPORTED = new String[] {"0A000", "feature not supported", "JBASE-0A000" };
    public final static String[] SS_MULTIPLE_SERVER_TRANSACTIONS = new String[] {"0A001", "multiple server transactions", "JBASE-0A001" };

    /**
     * Class 21 has only its class-level array.
     */
    public final static String[] SS_CARDINALITY_VIOLATION = new String[] {"21000", "cardinality violation", "JBASE-21000" };

    /**
     * Class 22 holds the data exceptions and has the most subclasses of any class here. Its codes
     * are not contiguous: 22001, 22004 and several others have no array.
     */
    public final static String[] SS_DATA_EXCEPTION = new String[] {"22000", "data exception", "JBASE-22000" };
    public final static String[] SS_NULL_VALUE_NO_INDICATOR_PARAM = new String[] {"22002", "null value - no indicator parameter", "JBASE-22002" };
    public final static String[] SS_NUMERIC_VALUE_OUT_OF_RANGE = new String[] {"22003", "numeric value out of range", "JBASE-22003" };
    public final static String[] SS_ERROR_IN_ASSIGNMENT = new String[] {"22005", "error in assignment", "JBASE-22005" };
    public final static String[] SS_INVALID_DATE_TIME_FORMAT = new String[] {"22007", "invalid date-time format", "JBASE-22007" };
    public final static String[] SS_DATE_TIME_FIELD_OVERFLOW = new String[] {"22008", "date-time field overflow", "JBASE-22008" };
    public final static String[] SS_INVALID_TIME_ZONE_DISPLACEMENT_VALUE = new String[] {"22009", "invalid time zone displacement value", "JBASE-22009" };
    public final static String[] SS_SUBSTRING_ERROR = new String[] {"22011", "substring error", "JBASE-22011" };
    /**
     * Example lookup: the ID SS_ID_DIVISION_BY_ZERO yields the reason "division by zero" and
     * SQLState "22012".
     */
    public final static String[] SS_DIVISION_BY_ZERO = new String[] {"22012", "division by zero", "JBASE-22012" };
    public final static String[] SS_INTERVAL_FIELD_OVERFLOW = new String[] {"22015", "interval field overflow", "JBASE-22015" };
    public final static String[] SS_INVALID_CHAR_VALUE_FOR_CAST = new String[] {"22018", "invalid character value for cast", "JBASE-22018" };
    public final static String[] SS_INVALID_ESCAPE_CHAR = new String[] {"22019", "invalid escape character", "JBASE-22019" };
    public final static String[] SS_CHARACTER_NOT_IN_REPERTOIRE = new String[] {"22021", "character not in repertoire", "JBASE-22021" };
    public final static String[] SS_INDICATOR_OVERFLOW = new String[] {"22022", "indicator overflow", "JBASE-22022" };
    public final static String[] SS_INVALID_PARAMETER_VALUE = new String[] {"22023", "invalid parameter value", "JBASE-22023" };
    public final static String[] SS_UNTERMINATED_C_STRING = new String[] {"22024", "unterminated C string", "JBASE-22024" };
    public final static String[] SS_INVALID_ESCAPE_SEQUENCE = new String[] {"22025", "invalid escape sequence", "JBASE-22025" };
    public final static String[] SS_STRING_DATA_LENGTH_MISMATCH = new String[] {"22026", "string data - length mismatch", "JBASE-22026" };
    public final static String[] SS_TRIM_ERROR = new String[] {"22027", "trim error", "JBASE-22027" };

    /**
     * Classes 23 through 2A each have only a class-level array with subclass 000, and each is
     * entered in errCodes once.
     */
    public final static String[] SS_INTEGRITY_CONSTRAINT = new String[] {"23000", "integrity constraint violation", "JBASE-23000" };

    public final static String[] SS_INVALID_CURSOR_STATE = new String[] {"24000", "invalid cursor state", "JBASE-24000" };

    public final static String[] SS_INVALID_TRANSACTION_STATE = new String[] {"25000", "invalid transaction state", "JBASE-25000" };

    public final static String[] SS_SQL_STATEMENT_NAME = new String[] {"26000", "invalid SQL statement name", "JBASE-26000" };

    public final static String[] SS_TRIGGERED_DATA_CHANGE_VIOLATION = new String[] {"27000", "triggered data change violation", "JBASE-27000" };

    public final static String[] SS_INVALID_AUTH_SPEC = new String[] {"28000", "invalid authorization specification", "JBASE-28000" };

    /**
     * This is the last array entered in errCodes by the static block.
     */
    public final static String[] SS_SQL_SYNTAX_OR_ACCESS_VIOLATION = new String[] {"2A000", "direct SQL syntax error or access rule violation", "JBASE-2A000" };

    /* Classcode values for subsystems */ 

    public final static String[] SS_SYSTEM_ERRORS = new String[] {"60000", "system errors", "JBASE-60000"    };

    /* These are all the current internal SQLStates for the JBase JDBC Driver */

    static {
        // Runs after all the array fields above are set, because static initializers run in
        // textual order. If this block were moved above those declarations, every value put would
        // still be null, and Hashtable would throw NullPointerException.
        errCodes = new Hashtable<String,String[]>();   
        // Each put maps one JBaseJDBCErrors ID to one array. If two IDs had the same value, the
        // later put would replace the earlier mapping. SS_SUCCESSFUL_COMPLETION, SS_WARNING and
        // SS_SYSTEM_ERRORS are never entered.
        errCodes.put(JBaseJDBCErrors.SS_ID_DISCONECT_ERROR, SS_DISCONECT_ERROR);
        errCodes.put(JBaseJDBCErrors.SS_ID_NULL_VALUE_ELIM_IN_SET, SS_NULL_VALUE_ELIM_IN_SET);
        errCodes.put(JBaseJDBCErrors.SS_ID_STRING_DATA_RIGHT_TRUNC, SS_STRING_DATA_RIGHT_TRUNC);
        errCodes.put(JBaseJDBCErrors.SS_ID_INSUFFICIENT_ITEM_DESC_AREAS, SS_INSUFFICIENT_ITEM_DESC_AREAS);
        errCodes.put(JBaseJDBCErrors.SS_ID_PRIVILEGE_NOT_REVOKED, SS_PRIVILEGE_NOT_REVOKED);
        errCodes.put(JBaseJDBCErrors.SS_ID_PRIVILEGE_NOT_GRANTED, SS_PRIVILEGE_NOT_GRANTED);
        errCodes.put(JBaseJDBCErrors.SS_ID_IMPLICIT_ZERO_BIT_PADDING, SS_IMPLICIT_ZERO_BIT_PADDING);
        errCodes.put(JBaseJDBCErrors.SS_ID_SEARCH_CONDITION_TOO_LONG, SS_SEARCH_CONDITION_TOO_LONG);
        errCodes.put(JBaseJDBCErrors.SS_ID_QUERY_EXPRESSION_TOO_LONG, SS_QUERY_EXPRESSION_TOO_LONG);
        // The map stores references to the public arrays, so a lookup returns the same array
        // object as the constant. Writing into one changes what both the constant and later
        // lookups see.
        errCodes.put(JBaseJDBCErrors.SS_ID_NO_DATA, SS_NO_DATA);
        errCodes.put(JBaseJDBCErrors.SS_ID_DYNAMIC_SQL_ERROR, SS_DYNAMIC_SQL_ERROR);
        errCodes.put(JBaseJDBCErrors.SS_ID_USING_CLAUSE_MATCH_PARAM_SPEC_ERROR, SS_USING_CLAUSE_MATCH_PARAM_SPEC_ERROR);
        errCodes.put(JBaseJDBCErrors.SS_ID_USING_CLAUSE_MATCH_TARGET_SPEC_ERROR, SS_USING_CLAUSE_MATCH_TARGET_SPEC_ERROR);
        errCodes.put(JBaseJDBCErrors.SS_ID_CURSOR_SPEC_CANNOT_BE_EXECUTED, SS_CURSOR_SPEC_CANNOT_BE_EXECUTED);
        errCodes.put(JBaseJDBCErrors.SS_ID_USING_CLAUSE_REQ_FOR_DYN_PARAM, SS_USING_CLAUSE_REQ_FOR_DYN_PARAM);
        errCodes.put(JBaseJDBCErrors.SS_ID_PREPARED_STATE_NOT_A_CURSOR_SPEC, SS_PREPARED_STATE_NOT_A_CURSOR_SPEC);
        errCodes.put(JBaseJDBCErrors.SS_ID_RESTRICTED_DATATYPE_ATTR_VIOLATION, SS_RESTRICTED_DATATYPE_ATTR_VIOLATION);
        errCodes.put(JBaseJDBCErrors.SS_ID_USING_CLAUSE_REQ_FOR_RESULT_FIELDS, SS_USING_CLAUSE_REQ_FOR_RESULT_FIELDS);
        errCodes.put(JBaseJDBCErrors.SS_ID_INVALID_DESCRIPTOR_COUNT, SS_INVALID_DESCRIPTOR_COUNT);
        // Class-level arrays such as 07000, 08000 and 22000 are entered next to their subclasses.
        // An ID can therefore map to the general class state when no subclass is chosen.
        errCodes.put(JBaseJDBCErrors.SS_ID_INVALID_DESCRIPTOR_INDEX, SS_INVALID_DESCRIPTOR_INDEX);  
        errCodes.put(JBaseJDBCErrors.SS_ID_CONNECTION_EXCEPTION, SS_CONNECTION_EXCEPTION); 
        errCodes.put(JBaseJDBCErrors.SS_ID_SQL_CLIENT_UNABLE_TO_ESTABLISH_SQL_CONN, SS_SQL_CLIENT_UNABLE_TO_ESTABLISH_SQL_CONN);
        errCodes.put(JBaseJDBCErrors.SS_ID_CONN_NAME_IN_USE, SS_CONN_NAME_IN_USE);
        errCodes.put(JBaseJDBCErrors.SS_ID_CONN_DOES_NOT_EXIST, SS_CONN_DOES_NOT_EXIST);
        errCodes.put(JBaseJDBCErrors.SS_ID_SQL_SERVER_REJECTED_SQL_CONNECTION, SS_SQL_SERVER_REJECTED_SQL_CONNECTION);
        errCodes.put(JBaseJDBCErrors.SS_ID_CONNECTION_FAILURE, SS_CONNECTION_FAILURE);
        errCodes.put(JBaseJDBCErrors.SS_ID_TRANSACTION_RESOLUTION_UNKNOWN, SS_TRANSACTION_RESOLUTION_UNKNOWN);
        // The 0A entries come from the "feature not supported" class, and either one gives a state
        // starting with "0A".
        errCodes.put(JBaseJDBCErrors.SS_ID_FEATURE_NOT_SUPPORTED, SS_FEATURE_NOT_SUPPORTED);
        errCodes.put(JBaseJDBCErrors.SS_ID_MULTIPLE_SERVER_TRANSACTIONS, SS_MULTIPLE_SERVER_TRANSACTIONS);
        errCodes.put(JBaseJDBCErrors.SS_ID_CARDINALITY_VIOLATION, SS_CARDINALITY_VIOLATION);
        errCodes.put(JBaseJDBCErrors.SS_ID_DATA_EXCEPTION, SS_DATA_EXCEPTION);
        errCodes.put(JBaseJDBCErrors.SS_ID_NULL_VALUE_NO_INDICATOR_PARAM, SS_NULL_VALUE_NO_INDICATOR_PARAM);
        errCodes.put(JBaseJDBCErrors.SS_ID_NUMERIC_VALUE_OUT_OF_RANGE, SS_NUMERIC_VALUE_OUT_OF_RANGE);
        errCodes.put(JBaseJDBCErrors.SS_ID_ERROR_IN_ASSIGNMENT, SS_ERROR_IN_ASSIGNMENT);
        errCodes.put(JBaseJDBCErrors.SS_ID_INVALID_DATE_TIME_FORMAT, SS_INVALID_DATE_TIME_FORMAT);
        errCodes.put(JBaseJDBCErrors.SS_ID_DATE_TIME_FIELD_OVERFLOW, SS_DATE_TIME_FIELD_OVERFLOW);
        errCodes.put(JBaseJDBCErrors.SS_ID_INVALID_TIME_ZONE_DISPLACEMENT_VALUE, SS_INVALID_TIME_ZONE_DISPLACEMENT_VALUE);
        errCodes.put(JBaseJDBCErrors.SS_ID_SUBSTRING_ERROR, SS_SUBSTRING_ERROR);
        errCodes.put(JBaseJDBCErrors.SS_ID_DIVISION_BY_ZERO, SS_DIVISION_BY_ZERO);
        errCodes.put(JBaseJDBCErrors.SS_ID_INTERVAL_FIELD_OVERFLOW, SS_INTERVAL_FIELD_OVERFLOW);
        errCodes.put(JBaseJDBCErrors.SS_ID_INVALID_CHAR_VALUE_FOR_CAST, SS_INVALID_CHAR_VALUE_FOR_CAST);
        errCodes.put(JBaseJDBCErrors.SS_ID_INVALID_ESCAPE_CHAR, SS_INVALID_ESCAPE_CHAR);
        errCodes.put(JBaseJDBCErrors.SS_ID_CHARACTER_NOT_IN_REPERTOIRE, SS_CHARACTER_NOT_IN_REPERTOIRE);
        errCodes.put(JBaseJDBCErrors.SS_ID_INDICATOR_OVERFLOW, SS_INDICATOR_OVERFLOW);
        errCodes.put(JBaseJDBCErrors.SS_ID_INVALID_PARAMETER_VALUE, SS_INVALID_PARAMETER_VALUE);
        errCodes.put(JBaseJDBCErrors.SS_ID_UNTERMINATED_C_STRING, SS_UNTERMINATED_C_STRING);
        errCodes.put(JBaseJDBCErrors.SS_ID_INVALID_ESCAPE_SEQUENCE, SS_INVALID_ESCAPE_SEQUENCE);
        errCodes.put(JBaseJDBCErrors.SS_ID_STRING_DATA_LENGTH_MISMATCH, SS_STRING_DATA_LENGTH_MISMATCH);
        errCodes.put(JBaseJDBCErrors.SS_ID_TRIM_ERROR, SS_TRIM_ERROR);
        // From here to the end, each class contributes exactly one entry, the class-level array,
        // in the same order as the field declarations.
        errCodes.put(JBaseJDBCErrors.SS_ID_INTEGRITY_CONSTRAINT, SS_INTEGRITY_CONSTRAINT);
        errCodes.put(JBaseJDBCErrors.SS_ID_INVALID_CURSOR_STATE, SS_INVALID_CURSOR_STATE);
        errCodes.put(JBaseJDBCErrors.SS_ID_INVALID_TRANSACTION_STATE, SS_INVALID_TRANSACTION_STATE);
        errCodes.put(JBaseJDBCErrors.SS_ID_SQL_STATEMENT_NAME, SS_SQL_STATEMENT_NAME);
        errCodes.put(JBaseJDBCErrors.SS_ID_TRIGGERED_DATA_CHANGE_VIOLATION, SS_TRIGGERED_DATA_CHANGE_VIOLATION);
        errCodes.put(JBaseJDBCErrors.SS_ID_INVALID_AUTH_SPEC, SS_INVALID_AUTH_SPEC);
        // This is the final put. After this block finishes, errCodes receives no further writes.
        errCodes.put(JBaseJDBCErrors.SS_ID_SQL_SYNTAX_OR_ACCESS_VIOLATION, SS_SQL_SYNTAX_OR_ACCESS_VIOLATION);

    }

    
    /** Returns string description for given code */
    public static String[] getErrorString(String code) {
        // Returns the shared array itself, so a caller that writes into it changes the entry for
        // every later lookup.
        return errCodes.get(code);
    }
}
