/*
 * A JDBC Statement that sends SQL through a JBaseJDBCSocketConnection and keeps the outcome in
 * fields that the connection can reach through package-private setters (setWasAnUpdate,
 * setUpdateCount, setId). This class never calls those setters itself. Execute methods delegate to
 * connection.execute, then read the update flag to choose between an update count and a result
 * set. Result sets are built around this statement and pull rows and metadata back through
 * fetchRows and getMetaData. Batched SQL is queued as request objects and sent one at a time by
 * executeBatch.
 */
package com.belrevan.jdbc;

import com.belrevan.jdbc.io.JBaseJDBCObjectFactory;
import com.belrevan.jdbc.protocol.CompileAndExecuteRequest;
import com.belrevan.jdbc.protocol.CompileRequest;
import com.belrevan.jdbc.protocol.Row;
import com.belrevan.jdbc.protocol.SQLResponse;
import com.belrevan.jdbc.protocol.SQLResultResponse;
import com.belrevan.jdbc.protocol.SQLStartRequest;
import com.belrevan.jdbc.protocol.SQLUpdateResponse;
import com.belrevan.jdbc.protocol.StatementID;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;

/**
 * <p>
 * JBASE-JAVA-API
 * </p>
 */
public class JBaseJDBCSocketStatement implements Statement {
    /**
     * Cache for getMetaData; setId clears it so a new statement id reads its columns again.
     */
    ResultSetMetaData resultSetMetaData;
    /**
     * Set only by executeQuery; getResultSet builds a fresh object without storing it.
     */
    ResultSet resultSet;
    JBaseJDBCSocketConnection connection;
    /**
     * Starts true but the constructor sets it false, so a new statement is open.
     */
    private boolean closed = true;
    private int fetchSize;
    private int updateCount;
    /**
     * Drives getUpdateCount, getResultSet, execute and executeUpdate; changed only through
     * setWasAnUpdate.
     */
    private boolean _wasAnUpdate;
    private int maxRows;
    private int maxFieldSize;
    /**
     * Begins as id 0 with sIDInUse false, so freeId does nothing until setId has been called.
     */
    private StatementID statementId;
    private boolean sIDInUse;
    /**
     * Null means no batch is pending; addBatch creates the list and clearBatch or a successful
     * executeBatch drops it.
     */
    protected List<SQLStartRequest> batchRequestsList = null;

    /**
     * Constructor
     */
    public JBaseJDBCSocketStatement(JBaseJDBCSocketConnection connection) {
        resultSetMetaData = null;
        resultSet = null;
        this.connection = connection;
        this.closed = false;
        fetchSize = 1000;
        statementId = new StatementID(0);
        sIDInUse = false;
        maxRows = 0;
        maxFieldSize = 0;
    }

    public int getFetchDirection() throws SQLException {
        return ResultSet.FETCH_FORWARD;
    }

    public int getFetchSize() throws SQLException {
        return fetchSize;
    }

    public int getMaxFieldSize() throws SQLException {
        return maxFieldSize;
    }

    public int getMaxRows() throws SQLException {
        return maxRows;
    }

    public int getQueryTimeout() throws SQLException {
        return 0;// unlimited
    }

    public int getResultSetConcurrency() throws SQLException {
        return ResultSet.CONCUR_READ_ONLY;
    }

    public int getResultSetHoldability() throws SQLException {
        return ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    public int getResultSetType() throws SQLException {
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    public int getUpdateCount() throws SQLException {
        // Returns -1 when the last execution did not count as an update.
        return wasAnUpdate() ? updateCount : -1;
    }

    public void cancel() throws SQLException {
        throw new SQLException("Not yet supported");
    }

    public void clearBatch() throws SQLException {
        batchRequestsList = null;
    }

    public void clearWarnings() throws SQLException {
    }

    public void close() throws SQLException {
        // Releases at the connection even when no id is in use, unlike freeId, which checks
        // sIDInUse first.
        connection.releaseStatement(this);
        closed = true;
        sIDInUse = false;
    }

    public boolean getMoreResults() throws SQLException {
        return false;
    }

    public int[] executeBatch() throws SQLException {
        if (batchRequestsList == null) {
            // A null list means no addBatch since the last clear or successful run.
            return new int[0]; // trivial case, no rows updated
        }
        // check if statements are not selecting something
        // a SELECT is not permited by BatchUpdate!
        for (SQLStartRequest sqlStartRequest : batchRequestsList) {
            // This check runs before anything is sent, and it only inspects requests that are
            // CompileRequest instances. Text is trimmed and upper-cased, so "  select 1" is
            // rejected as well.
            if (sqlStartRequest instanceof CompileRequest) {
                CompileRequest request = (CompileRequest) sqlStartRequest;
                if (request.getStatement().trim().toUpperCase().startsWith("SELECT"))
                    throw new BatchUpdateException("executeBatch must not execute statements returning ResultSet", new int[0]);
            }
        }
        // One slot per queued request; a slot stays 0 when the response is not an update response.
        int[] updateCounts = new int[batchRequestsList.size()];
        int i = 0;
        for (SQLStartRequest request : batchRequestsList) {
            try {
                connection.sendRequest(request, this);
                SQLResponse response = connection.getLastResponse();
                if (response.getType() == JBaseJDBCObjectFactory.TYPE.SQLUpdateResponse) {
                    updateCounts[i] = ((SQLUpdateResponse) response).getUpdateCount();
                }
                else if (((SQLResultResponse) response).getPResultSet() != null) {
                    throw new BatchUpdateException("Not allowed to execute SELECT in batch.", updateCounts);
                }
                // every request has its slot, whatever the answer
                i++;
            }
            catch (SQLException sqle) {
                // Any send failure is wrapped with the counts filled in so far; the queued list is
                // kept, because the reset below runs only on success.
                throw new BatchUpdateException(sqle.getMessage(), updateCounts);
            }
        }
        batchRequestsList = null;
        return updateCounts;
    }

    public void setFetchDirection(int direction) throws SQLException {
        if (direction != ResultSet.FETCH_FORWARD)
            throw new SQLException("Only FETCH_FORWARD supported.");
    }

    public void setFetchSize(int rows) throws SQLException {
        if (rows < 0)
            throw new SQLException("Invalid value");

        // With a row limit set, the fetch size may not exceed it: maxRows 500 with rows 1000
        // throws, while maxRows 0 means no bound. setMaxRows does not recheck an existing fetch
        // size.
        if (maxRows > 0 && rows > maxRows)
            throw new SQLException("Invalid value (maxRows == " + maxRows + ")");

        fetchSize = rows;
    }

    public void setMaxFieldSize(int max) throws SQLException {
        if (max < 0)
            throw new SQLException("maxFieldSize must not be negative!");
        maxFieldSize = max;
    }

    public void setMaxRows(int max) throws SQLException {
        if (max < 0) {
            throw new SQLException("Invalid value");
        }
        maxRows = max;
    }

    public void setQueryTimeout(int seconds) throws SQLException {
        // Every value throws; only the message differs between non-positive and positive values.
        if (seconds <= 0)
            throw new SQLException("Wrong timeout value: " + seconds);
        else
            throw new SQLException("Not supported");
    }

    public boolean getMoreResults(int current) throws SQLException {
        return false;
    }

    public void setEscapeProcessing(boolean enable) throws SQLException {
    }

    public int executeUpdate(String sql) throws SQLException {
        // Rejects only text whose trimmed, upper-cased form starts with SELECT; other statements
        // that return rows pass this check.
        if (sql.trim().toUpperCase().startsWith("SELECT"))
            throw new SQLException("Not an UPDATE");
        connection.execute(sql, this);
        // Returns 0 when the connection did not flag the execution as an update.
        return wasAnUpdate() ? getUpdateCount() : 0;
    }

    public void addBatch(String sql) throws SQLException {
        if (batchRequestsList == null) {
            batchRequestsList = new LinkedList<SQLStartRequest>();
        }
        // Nothing is sent here; each SQL string is wrapped in a CompileAndExecuteRequest and waits
        // for executeBatch.
        batchRequestsList.add(new CompileAndExecuteRequest(sql));
    }

    public void setCursorName(String cursor) throws SQLException {
    }

    public StatementID getId() {
        return statementId;
    }

    public void setId(StatementID statementId) throws SQLException {
        // The previous id is released at the connection before being replaced.
        if (sIDInUse) {
            freeId();
        }
        // The new query's columns are read again
        resultSetMetaData = null;
        this.statementId = statementId;
        // Marks the new id as in use so a later freeId or setId releases it.
        sIDInUse = true;
    }

    /**
     * releases the statement at the connection if its id is in use
     */
    public void freeId() throws SQLException {
        if (sIDInUse) {
            // The flag is cleared whether or not a release happened.
            connection.releaseStatement(this);
        }
        sIDInUse = false;
    }

    public boolean execute(String sql) throws SQLException {
        connection.execute(sql, this);
        // True means a result set is available, following the JDBC execute contract.
        return wasAnUpdate() ? false : true;
    }

    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        // The key-generation argument is ignored, as are the column indexes and names in the other
        // overloads below.
        return executeUpdate(sql);
    }

    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        return execute(sql);
    }

    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        return executeUpdate(sql);
    }

    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        return execute(sql);
    }

    public Connection getConnection() throws SQLException {
        return connection;
    }

    public ResultSet getGeneratedKeys() throws SQLException {
        // Always an empty result set with no statement behind it: next returns false at once.
        return new JBaseJDBCSocketResultSet(null) {
            @Override
            public boolean isLast() {
                return true;
            }

            @Override
            public boolean next() {
                return false;
            }
        };
    }

    public ResultSet getResultSet() throws SQLException {
        // Each call builds a new result set over this statement, so two calls give two separate
        // objects reading the same statement.
        return wasAnUpdate() ? null : new JBaseJDBCSocketResultSet(this);
    }

    public SQLWarning getWarnings() throws SQLException {
        return null;
    }

    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        return executeUpdate(sql);
    }

    public boolean execute(String sql, String[] columnNames) throws SQLException {
        return execute(sql);
    }

    public ResultSet executeQuery(String sql) throws SQLException {
        // The SELECT check comes before the closed check, so a closed statement given non-SELECT
        // text reports "Not a query!".
        if (!sql.trim().toUpperCase().startsWith("SELECT"))
            throw new SQLException("Not a query!");
        if (closed)
            throw new SQLException();
        connection.execute(sql, this);
        return resultSet = new JBaseJDBCSocketResultSet(this);
    }

    ResultSetMetaData getMetaData() throws SQLException {
        // Metadata is fetched from the connection once per statement id and cached; setId drops it
        // when the statement gets a new query.
        return resultSetMetaData != null ? resultSetMetaData : (resultSetMetaData = connection.readResultSetMetaData(this));
    }

    Row[] fetchRows(int numOfRows) throws SQLException {
        // The number of rows per call is chosen by the caller; the connection does the work for
        // this statement.
        return connection.fetchRows(numOfRows, this);
    }

    void setUpdateCount(int updateCount) {
        this.updateCount = updateCount;
    }

    boolean wasAnUpdate() {
        return _wasAnUpdate;
    }

    void setWasAnUpdate(boolean wasAnUpdate) {
        _wasAnUpdate = wasAnUpdate;
    }

    public boolean isClosed() throws SQLException {
        return closed;
    }

    public boolean isPoolable() throws SQLException {
        return false;
    }

    public void setPoolable(boolean poolable) throws SQLException {
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return false;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        return null;
    }

    public void closeOnCompletion() throws SQLException {
    }

    public boolean isCloseOnCompletion() throws SQLException {
        return false;
    }
}
