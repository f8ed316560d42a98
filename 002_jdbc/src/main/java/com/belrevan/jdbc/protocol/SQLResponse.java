/*
 * Base for replies tied to a statement. It holds the StatementID, 0 by default, that subclasses
 * fill or replace in readObject.
 */
package com.belrevan.jdbc.protocol;

import com.belrevan.jdbc.io.Response;

public abstract class SQLResponse extends Response {
	
    protected StatementID       statementId = new StatementID();

    public StatementID getStatementId() {
    	return statementId;
    }

}
