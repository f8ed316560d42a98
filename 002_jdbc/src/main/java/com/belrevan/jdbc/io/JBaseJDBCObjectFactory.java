/*
 * Maps numeric type codes read from the stream to new, empty protocol objects, which the caller
 * then fills. In createObject, each recognised code builds one instance and logs it at FINEST. Any
 * other code, including every request code in TYPE, logs a warning and raises
 * UnknownTypeException. The codes come from two constant sets, JBaseSerializable.TYPE and the
 * nested TYPE, which share one numeric space on the stream.
 */
package com.belrevan.jdbc.io;

import com.belrevan.jdbc.io.exception.UnknownTypeException;
import com.belrevan.jdbc.protocol.InputOutputResponse;
import com.belrevan.jdbc.protocol.PColumnMetaData;
import com.belrevan.jdbc.protocol.PResultSet;
import com.belrevan.jdbc.protocol.PResultSetMetaData;
import com.belrevan.jdbc.protocol.ParameterList;
import com.belrevan.jdbc.protocol.Row;
import com.belrevan.jdbc.protocol.SQLErrorResponse;
import com.belrevan.jdbc.protocol.SQLOKResponse;
import com.belrevan.jdbc.protocol.SQLParamsResponse;
import com.belrevan.jdbc.protocol.SQLRSMDResponse;
import com.belrevan.jdbc.protocol.SQLResultResponse;
import com.belrevan.jdbc.protocol.SQLUpdateResponse;
import com.belrevan.jdbc.protocol.SetPropertiesResponse;

import java.util.logging.Logger;

/**
 * Creates the JDBC protocol objects for the type codes read from the stream.
 */
public class JBaseJDBCObjectFactory extends ObjectFactory
{
    /**
     * A static logger shared by all factory instances. The per-type messages use FINEST, so they
     * appear only when that level is enabled.
     */
    private static final Logger log = Logger.getLogger(JBaseJDBCObjectFactory.class.getName());

    /**
     * Creates an empty object for the given type code.
     *
     * @param type the type code
     * @return a new object
     * @throws UnknownTypeException if the type code is not known
     */
    @Override
    protected JBaseSerializable createObject(int type) throws UnknownTypeException
    {
        // Every path that reaches the return has assigned an object, because the default case
        // throws instead.
        JBaseSerializable o = null;
        // Unqualified TYPE names resolve to the nested interface below, so ResultSetMetaData here
        // is 104. Case labels must be distinct constants, so adding a case whose value equals one
        // already in this switch fails compilation.
        switch (type)
        {
            case JBaseSerializable.TYPE.ParameterList:
                log.finest("readObject: ParameterList");
                o = new ParameterList();
                break;
            case TYPE.ResultSetMetaData:
                log.finest("readObject: ResultSetMetaData");
                o = new PResultSetMetaData();
                break;
            case TYPE.ColumnMetaData:
                log.finest("readObject: ColumnMetaData");
                o = new PColumnMetaData();
                break;
            case TYPE.ResultSet:
                log.finest("readObject: ResultSet");
                o = new PResultSet();
                break;
            case TYPE.Row:
                log.finest("readObject: Row");
                o = new Row();
                break;
            case TYPE.SQLOKResponse:
                log.finest("readObject: SQLOKResponse");
                o = new SQLOKResponse();
                break;
            case TYPE.SQLUpdateResponse:
                log.finest("readObject: SQLUpdateResponse");
                o = new SQLUpdateResponse();
                break;
            case TYPE.SQLResultResponse:
                log.finest("readObject: SQLResultResponse");
                o = new SQLResultResponse();
                break;
            case TYPE.SQLRSMDResponse:
                log.finest("readObject: SQLRSMDResponse");
                o = new SQLRSMDResponse();
                break;
            case TYPE.SQLParamsResponse:
                log.finest("readObject: SQLParamsResponse");
                o = new SQLParamsResponse();
                break;
            case TYPE.SQLErrorResponse:
                log.finest("readObject: SQLErrorResponse");
                o = new SQLErrorResponse();
                break;
            case JBaseSerializable.TYPE.InputOutputResponse:
                log.finest("readObject: InputOutputResponse");
                o = new InputOutputResponse();
                break;
            case JBaseSerializable.TYPE.SetPropertiesResponse:
                log.finest("readObject: SetPropertiesResponse");
                o = new SetPropertiesResponse();
                break;
            // Reached for unlisted codes such as SQLResponse (113) or the request codes 2 to 16,
            // and no object is created for them.
            default:
                log.warning("readObject: Unknown type: " + type);
                log.info("Throwing UnexpectedCharacterException");
                throw new UnknownTypeException(type);
        }

        return o;
    }

    /**
     * Protocol codes kept apart from JBaseSerializable.TYPE. A value reused from that set would be
     * read back as whichever type the switch maps it to.
     */
    public interface TYPE
    {
        /**
         * Has no case in createObject.
         */
        static final int LastElement = 108;

        static final int ResultSetMetaData = 104;
        static final int ColumnMetaData = 105;
        static final int ResultSet = 106;
        static final int Row = 107;

        /**
         * SQLResponse itself has no case, so reading it raises UnknownTypeException; only the
         * specific response codes 114 to 119 produce objects.
         */
        static final int SQLResponse = 113;
        static final int SQLOKResponse = 114;
        static final int SQLUpdateResponse = 115;
        static final int SQLResultResponse = 116;
        static final int SQLRSMDResponse = 117;
        static final int SQLParamsResponse = 118;
        static final int SQLErrorResponse = 119;

        /**
         * createObject has no case for any of these request codes, so this factory builds only the
         * data and response objects that are read back.
         */
        static final int CompileRequest = 2;
        static final int PrecompileRequest = 3;
        static final int ExecuteRequest = 4;
        static final int BindRequest = 5;
        static final int FetchRequest = 6;
        static final int MetaDataRequest = 7;
        static final int ReleaseStatementRequest = 8;
        static final int LoadSubroutineRequest = 9;
        static final int CallSubroutineRequest = 10;
        static final int TransactionStartRequest = 11;
        static final int TransactionCommitRequest = 12;
        static final int TransactionRollbackRequest = 13;
        static final int CompileAndExecuteRequest = 14;

        /**
         * 15 is absent from this list; it is AuthenticationRequest in JBaseSerializable.TYPE.
         */
        static final int DatabaseMetaDataRequest = 16;
    }
}
