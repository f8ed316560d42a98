/*
 * Holds string identifiers for SQL error conditions, one public static final String per condition,
 * each named SS_ID_ followed by the condition. The values are decimal numbers rising in steps of 5
 * from 5 to 290 after a leading 1, with 195 and 275 left out, so the codes are not contiguous. The
 * class has no methods and only the implicit no-argument constructor, and nothing here maps an
 * identifier to a message or a SQLSTATE.
 */
package com.belrevan.jdbc;

public class JBaseJDBCErrors 
{

	/**
	 * The identifiers are strings, not ints, so they must be compared with equals, and as text
	 * "10" sorts before "5".
	 */
	public static final String SS_ID_DISCONECT_ERROR = "1";
	public static final String SS_ID_NULL_VALUE_ELIM_IN_SET = "5";
	public static final String SS_ID_STRING_DATA_RIGHT_TRUNC = "10";
	public static final String SS_ID_INSUFFICIENT_ITEM_DESC_AREAS = "15";
	public static final String SS_ID_PRIVILEGE_NOT_REVOKED = "20";
	public static final String SS_ID_PRIVILEGE_NOT_GRANTED = "25";
	public static final String SS_ID_IMPLICIT_ZERO_BIT_PADDING = "30";
	public static final String SS_ID_SEARCH_CONDITION_TOO_LONG = "35";
	public static final String SS_ID_QUERY_EXPRESSION_TOO_LONG = "40";
	public static final String SS_ID_NO_DATA = "45";
	public static final String SS_ID_DYNAMIC_SQL_ERROR = "50";
	public static final String SS_ID_USING_CLAUSE_MATCH_PARAM_SPEC_ERROR = "55";
	public static final String SS_ID_USING_CLAUSE_MATCH_TARGET_SPEC_ERROR = "60";
	public static final String SS_ID_CURSOR_SPEC_CANNOT_BE_EXECUTED = "65";
	public static final String SS_ID_USING_CLAUSE_REQ_FOR_DYN_PARAM = "70";
	public static final String SS_ID_PREPARED_STATE_NOT_A_CURSOR_SPEC = "75";
	public static final String SS_ID_RESTRICTED_DATATYPE_ATTR_VIOLATION = "80";
	public static final String SS_ID_USING_CLAUSE_REQ_FOR_RESULT_FIELDS = "85";
	public static final String SS_ID_INVALID_DESCRIPTOR_COUNT = "90";
	public static final String SS_ID_INVALID_DESCRIPTOR_INDEX = "95";
	/**
	 * From 100 to 130 the identifiers cover setting up, using and losing a connection.
	 */
	public static final String SS_ID_CONNECTION_EXCEPTION = "100";
	public static final String SS_ID_SQL_CLIENT_UNABLE_TO_ESTABLISH_SQL_CONN = "105";
	public static final String SS_ID_CONN_NAME_IN_USE = "110";
	public static final String SS_ID_CONN_DOES_NOT_EXIST = "115";
	public static final String SS_ID_SQL_SERVER_REJECTED_SQL_CONNECTION = "120";
	public static final String SS_ID_CONNECTION_FAILURE = "125";
	public static final String SS_ID_TRANSACTION_RESOLUTION_UNKNOWN = "130";
	public static final String SS_ID_FEATURE_NOT_SUPPORTED = "135";
	public static final String SS_ID_MULTIPLE_SERVER_TRANSACTIONS = "140";
	public static final String SS_ID_CARDINALITY_VIOLATION = "145";
	/**
	 * Identifiers 150 through 245 are data errors: null handling, range, assignment, date and
	 * time, casts, escapes, string length and trimming.
	 */
	public static final String SS_ID_DATA_EXCEPTION = "150";
	public static final String SS_ID_NULL_VALUE_NO_INDICATOR_PARAM = "155";
	public static final String SS_ID_NUMERIC_VALUE_OUT_OF_RANGE = "160";
	public static final String SS_ID_ERROR_IN_ASSIGNMENT = "165";
	public static final String SS_ID_INVALID_DATE_TIME_FORMAT = "170";
	public static final String SS_ID_DATE_TIME_FIELD_OVERFLOW = "175";
	public static final String SS_ID_INVALID_TIME_ZONE_DISPLACEMENT_VALUE = "180";
	public static final String SS_ID_SUBSTRING_ERROR = "185";
	public static final String SS_ID_DIVISION_BY_ZERO = "190";
	public static final String SS_ID_INTERVAL_FIELD_OVERFLOW = "200";
	public static final String SS_ID_INVALID_CHAR_VALUE_FOR_CAST = "205";
	public static final String SS_ID_INVALID_ESCAPE_CHAR = "210";
	public static final String SS_ID_CHARACTER_NOT_IN_REPERTOIRE = "215";
	public static final String SS_ID_INDICATOR_OVERFLOW = "220";
	public static final String SS_ID_INVALID_PARAMETER_VALUE = "225";
	public static final String SS_ID_UNTERMINATED_C_STRING = "230";
	public static final String SS_ID_INVALID_ESCAPE_SEQUENCE = "235";
	public static final String SS_ID_STRING_DATA_LENGTH_MISMATCH = "240";
	public static final String SS_ID_TRIM_ERROR = "245";
	/**
	 * Constraint, cursor, transaction, statement-name and triggered-change conditions run from 250
	 * to 270; authorization, syntax or access, and general system errors close the list at 290.
	 */
	public static final String SS_ID_INTEGRITY_CONSTRAINT = "250";
	public static final String SS_ID_INVALID_CURSOR_STATE = "255";
	public static final String SS_ID_INVALID_TRANSACTION_STATE = "260";
	public static final String SS_ID_SQL_STATEMENT_NAME = "265";
	public static final String SS_ID_TRIGGERED_DATA_CHANGE_VIOLATION = "270";
	public static final String SS_ID_INVALID_AUTH_SPEC = "280";
	public static final String SS_ID_SQL_SYNTAX_OR_ACCESS_VIOLATION = "285";
	public static final String SS_ID_SYSTEM_ERRORS = "290";
	
}
