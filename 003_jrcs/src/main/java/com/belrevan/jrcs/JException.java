/*
 * Defines the checked exception for this package, which carries an integer error code together
 * with a text message. Codes fall into numeric bands of a hundred (server from 1, communication
 * from 100, OS from 200, parsing from 300, parameter from 400, encryption from 500) plus a
 * licensing band from 1000, and each band has a matching static string table. throwWithCode links
 * them: it picks the table by band, indexes it by the code's offset within that band, and throws a
 * new exception holding both the code and that text. The constant values and the table order must
 * therefore stay in step.
 */
package com.belrevan.jrcs;

// Defines the exception thrown by the jRCS framework.
// This class defines all the possible error codes, divided into several categories.
//
public final class JException extends Exception {

    /**
     * Exception is Serializable, so a fixed version id keeps serialized instances, with their code
     * and message fields, readable as long as the field layout does not change.
     */
    private static final long serialVersionUID = 1L;

    // object members
    private String message;
    /**
     * Holds one of the JE_ constants below; callers read it through getCode to tell failures apart
     * without parsing the message text.
     */
    private int code;

    // use these codes to specify the error type
    // multiple entries can be used to specify the precise location of the error
    // (e.g. password error as opposed to userid error)
    public static final int JE_INVALID_HANDLE = 1;
    /**
     * Server codes run from 1 upward with no gaps, because throwWithCode uses the code directly as
     * the index into errServer; a new server code needs the next number and a string appended at
     * the same position.
     */
    public static final int JE_INVALID_NUMBER_OF_PARMS = 2;
    public static final int JE_INVALID_FUNCTION_CALL = 3;
    public static final int JE_OUT_OF_MEMORY = 4;
    public static final int JE_INVALID_PARM_FORMAT = 5;
    public static final int JE_LIST_NOT_FOUND = 6;
    public static final int JE_TRANSACTION_NOT_FINISHED = 7;
    public static final int JE_TRANSACTION_NOT_ABORTED = 8;
    public static final int JE_FILE_NOT_OPENED = 9;
    public static final int JE_CLEAR_FILE_FAILED = 10;
    public static final int JE_RECORD_NOT_FOUND = 11;
    public static final int JE_RECORD_NOT_LOCKED = 12;
    public static final int JE_RECORD_ALREADY_LOCKED = 13;
    public static final int JE_READ_FAILURE = 14;
    public static final int JE_INVALID_ATTRIBUTE_NUMBER = 15;
    public static final int JE_WRITE_FAILURE = 16;
    public static final int JE_SELECT_FAILED = 17;
    public static final int JE_LIST_EXHAUSTED = 18;
    public static final int JE_LIST_SAVE_FAILURE = 19;
    public static final int JE_INDEX_NOT_OPENED = 20;
    public static final int JE_FILE_OR_INDEX_INACCESSIBLE = 21;
    public static final int JE_NOT_IMPLEMENTED = 22;
    public static final int JE_SUB_NOT_FOUND = 23;
    public static final int JE_REQUEST_INVALID = 24;
    public static final int JE_INVALID_FIELD_NUMBER = 25;
    public static final int JE_CONN_ALREADY_ACTIVE = 26;
    public static final int JE_CONN_NOT_ACTIVE = 27;
    public static final int JE_INVALID_TIMEOUT = 28;
    public static final int JE_REQUEST_TIMED_OUT = 29;
    public static final int JE_CONN_CLOSED_BY_HOST = 30;
    public static final int JE_CONN_FAILURE = 31;
    public static final int JE_OBJECT_ALREADY_RELEASED = 32;
    public static final int JE_VALUE_UNAVAILABLE = 33;
    public static final int JE_BAD_USERNAME_OR_PASSWORD = 34;
    public static final int JE_AUTHENTICATION_FAILURE = 35;
    public static final int JE_INVALID_PARM = 36;
    public static final int JE_SERVER_INIT_FAILURE = 37;
    public static final int JE_CAPTURE_EXHAUSTED = 38;
    public static final int JE_CAPTURE_STORE_FAILURE = 39;
    public static final int JE_COMMON_VAR_TYPE_MISMATCH = 40;
    public static final int JE_COMMON_ATTACH_FAILURE = 41;

    // communication errors
    public static final int JE_SOCKET_CREATE_FAILURE = 100;
    /**
     * Each band's later codes are written as the first code plus an offset, and that offset is
     * exactly the message's position in the band's table; JE_SOCKET_NONBLOCK_FAILURE is 100 + 1 =
     * 101, so it reads errComm[1].
     */
    public static final int JE_SOCKET_NONBLOCK_FAILURE = JE_SOCKET_CREATE_FAILURE + 1;
    public static final int JE_SOCKET_ACCEPT_FAILURE = JE_SOCKET_CREATE_FAILURE + 2;
    public static final int JE_SOCKET_DUP_FAILURE = JE_SOCKET_CREATE_FAILURE + 3;
    public static final int JE_SOCKET_LISTEN_FAILURE = JE_SOCKET_CREATE_FAILURE + 4;
    public static final int JE_SOCKET_WAIT_FAILURE = JE_SOCKET_CREATE_FAILURE + 5;
    public static final int JE_SOCKET_READ_FAILURE = JE_SOCKET_CREATE_FAILURE + 6;
    public static final int JE_SOCKET_WRITE_FAILURE = JE_SOCKET_CREATE_FAILURE + 7;

    // OS errors
    public static final int JE_OS_SHMEM_NOT_ATTACHED = 200;
    /**
     * Same scheme: JE_OS_FORK_FAILURE is 200 + 3 = 203 and maps to errOS[3], "Failed to fork a
     * handler process".
     */
    public static final int JE_OS_SHMEM_CREATE_FAILURE = JE_OS_SHMEM_NOT_ATTACHED + 1;
    public static final int JE_OS_SHMEM_ATTACH_FAILURE = JE_OS_SHMEM_NOT_ATTACHED + 2;
    public static final int JE_OS_FORK_FAILURE = JE_OS_SHMEM_NOT_ATTACHED + 3;
    public static final int JE_OS_THREAD_CREATE_FAILURE = JE_OS_SHMEM_NOT_ATTACHED + 4;

    // XML/parsing errors
    public static final int JE_PARSE_INVALID_REQUEST_TYPE = 300;
    public static final int JE_PARSE_INVALID_REQUEST_FORMAT = JE_PARSE_INVALID_REQUEST_TYPE + 1;
    public static final int JE_PARSE_MISSING_REQUEST_TYPE = JE_PARSE_INVALID_REQUEST_TYPE + 2;
    public static final int JE_PARSE_INVALID_ENCODING = JE_PARSE_INVALID_REQUEST_TYPE + 3;
    public static final int JE_PARSE_INIT_FAILURE = JE_PARSE_INVALID_REQUEST_TYPE + 4;
    public static final int JE_PARSE_INVALID_BYTE_ORDER = JE_PARSE_INVALID_REQUEST_TYPE + 5;
    public static final int JE_PARSE_INVALID_REPLY_FORMAT = JE_PARSE_INVALID_REQUEST_TYPE + 6;

    // parameter errors
    public static final int JE_ERROR_PARSING_CONFIG = 400;
    public static final int JE_REQUEST_DENIED = JE_ERROR_PARSING_CONFIG + 1;
    public static final int JE_PARM_TOO_LONG = JE_ERROR_PARSING_CONFIG + 2;

    // encryption errors
    public static final int JE_INVALID_KEY_LENGTH = 500;
    public static final int JE_KEY_AGREEMENT_FAILED = JE_INVALID_KEY_LENGTH + 1;
    public static final int JE_INVALID_DATA_BLOCK_LENGTH = JE_INVALID_KEY_LENGTH + 2;
    public static final int JE_INVALID_ENC_OPTION_COMBINATION = JE_INVALID_KEY_LENGTH + 3;
    public static final int JE_SERVER_PASSWORD_ENC_REQUIRED = JE_INVALID_KEY_LENGTH + 4;
    public static final int JE_SERVER_DATA_ENC_REQUIRED = JE_INVALID_KEY_LENGTH + 5;
    public static final int JE_AUTH_OPEN_TIMEOUT = JE_INVALID_KEY_LENGTH + 6;
    public static final int JE_PARM_ENC_REQUIRED = JE_INVALID_KEY_LENGTH + 7;
    public static final int JE_SERVER_ENC_NOT_SUPPORTED = JE_INVALID_KEY_LENGTH + 8;

    // licensing errors
    public static final int JE_LIC_LIMIT_EXCEEDED = 1000;
    public static final int JE_LIC_EXPIRED = JE_LIC_LIMIT_EXCEEDED + 1;

    /**
     * The index equals the server code, so entry 0 fills the slot that no JE_ constant uses and
     * entry 1 lines up with JE_INVALID_HANDLE; the last index, 41, matches
     * JE_COMMON_ATTACH_FAILURE.
     */
    protected static String [] errServer = { "No error",
                                            "Invalid object handle",
                                            "Invalid number of parameters",
                                            "Invalid function call",
                                            "There is not enough memory to perform this operation",
                                            "Parameter format error",
                                            "List cannot be found",
                                            "Failed to finish transaction",
                                            "Cannot abort transaction",
                                            "File cannot be opened",
                                            "Cannot clear file data",
                                            "Record not found",
                                            "Record is not locked",
                                            "Record is locked by another port",
                                            "Read failed",
                                            "Invalid attribute number",
                                            "Write failed",
                                            "Cannot generate a select list",
                                            "Select list exhausted",
                                            "List cannot be saved",
                                            "Index cannot be opened",
                                            "Cannot access file or index",
                                            "Function is not implemented",
                                            "Subroutine not found or number of arguments is invalid",
                                            "Request invalid in this state",
                                            "Invalid field number",
                                            "Connection is already active",
                                            "Connection is not active",
                                            "Invalid timeout value",
                                            "Request timed out",
                                            "Connection closed by host",
                                            "Connection cannot be established",
                                            "Object has already been released",
                                            "Value not available until next element is read",
                                            "The username or password is incorrect",
                                            "Authentication failure",
                                            "Invalid parameter value",
                                            "JRCS server initialization failure",
                                            "Captured text exhausted",
                                            "Captured text could not be stored",
                                            "Common variable type mismatch",
                                            "Cannot attach common block"
                                            };

    /**
     * Indexed by code minus 100, in the same order as the eight socket constants from
     * JE_SOCKET_CREATE_FAILURE to JE_SOCKET_WRITE_FAILURE.
     */
    protected static String [] errComm = { "Cannot create a socket",
                                            "Cannot change the blocking mode of the socket",
                                            "Cannot accept incoming connection",
                                            "Cannot duplicate socket handle",
                                            "Cannot force the socket into listening mode",
                                            "Socket wait failed",
                                            "Socket read error",
                                            "Socket write error"
                                            };

    /**
     * Indexed by code minus 200; five entries for codes 200 to 204.
     */
    protected static String [] errOS = { "Memory segment is not attached",
                                        "Cannot create a shared memory segment",
                                        "Cannot attach a shared memory segment",
                                        "Failed to fork a handler process",
                                        "Failed to create thread"
                                        };

    /**
     * Indexed by code minus 300; seven entries for codes 300 to 306, so
     * JE_PARSE_INVALID_REPLY_FORMAT (306) reads the last one.
     */
    protected static String [] errXML = { "Invalid request type",
                                        "Request format is invalid",
                                        "Request type attribute required",
                                        "Invalid encoding type",
                                        "XML parser failed to initialize",
                                        "Invalid byte order specification",
                                        "Invalid reply received from the host"
                                        };

    /**
     * Indexed by code minus 400; three entries for codes 400 to 402.
     */
    protected static String [] errParm = { "Error parsing configuration settings",
                                        "Request denied",
                                        "Parameter is too long"
    };

    /**
     * Indexed by code minus 500; nine entries for codes 500 to 508, with
     * JE_SERVER_ENC_NOT_SUPPORTED (508) as the last.
     */
    protected static String [] errEncryption = { "Invalid key length",
                                "Key agreement failed",
                                "Invalid data block length",
                                "Invalid combination of encryption options",
                                "This server requires password encryption",
                                "This server requires data encryption",
                                "Timeout waiting for open request after security parameter initialization",
                                "Parameter encryption required",
                                "Server does not support encryption"
    };

    /**
     * Indexed by code minus 1000; JE_LIC_EXPIRED is 1001 and reads "License has expired".
     */
    protected static String [] errLicensing = { "Licensing limit exceeded for specified client type",
                                "License has expired"
    };


    /**
     * Protected on a final class, so only code in this package, such as throwWithCode, can create
     * one; nothing here checks that the message belongs to the code, and the message is passed to
     * Exception as well as kept in the field.
     */
    protected JException(int code, String message) {
        super(message);

        // remember message
        this.code = code;
        // Kept in its own field so that getMessage can return it directly.
        this.message = message;
    }

    /**
     * Returns the band-encoded number given at construction; compare it with the JE_ constants
     * rather than with the message text.
     */
    public int getCode() {
        return code;
    }

    /**
     * Overrides Throwable's getMessage; since Throwable's toString and getLocalizedMessage go
     * through getMessage, they report this stored text too.
     */
    public String getMessage() {
        return message;
    }

    /**
     * Ends by throwing in every path, so callers can raise an error from its code alone; the
     * message starts empty and stays empty for codes outside every band handled below, such as 600
     * to 999, while the code itself is still kept.
     */
    protected static void throwWithCode(int code) throws JException {
        String msg = "";

        // The bounds are 100, 200, 300, 400, 500, 600, 1000 and 1100 written in hex; each branch
        // tests only its upper bound because the earlier branches have already taken every smaller
        // code. For example, 106 fails the first test, passes code < 200 and reads errComm[106 -
        // 100], "Socket read error".
        if ( code < 0x64 ) {
            // in low error range, server error
            msg = errServer[code];
        } else if ( code < 0xc8 ) {
            // in communication error range
            msg = errComm[code - 0x64];
        } else if ( code < 0x12c ) {
            // in os error range
            msg = errOS[code - 0xc8];
        } else if ( code < 0x190 ) {
            // in xml/parsing error range
            msg = errXML[code - 0x12c];
        } else if ( code < 0x1f4 ) {
            // in parametric error range
            msg = errParm[code - 0x190];
        } else if ( code < 0x258 ) {
            // in encryption error range
            msg = errEncryption[code - 0x1f4];
        } else if ( (code >= 0x3e8) && (code < 0x44c) ) {
            // in licensing error range
            msg = errLicensing[code - 0x3e8];
        }

        // The looked-up text and the original code travel together in the new exception, so
        // getCode still returns the exact number, for example 1001 for JE_LIC_EXPIRED.
        throw new JException(code, msg);
    }

}
