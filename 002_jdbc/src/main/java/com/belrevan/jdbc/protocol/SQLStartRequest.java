/*
 * Root of the request types. It reports type 0 and version 0 until a subclass overrides getType,
 * and leaves serialization to subclasses.
 */
package com.belrevan.jdbc.protocol;

import com.belrevan.jdbc.io.JBaseSerializable;

import java.util.logging.Logger;

public abstract class SQLStartRequest implements JBaseSerializable {
	
	// Debugging variables
	protected static final Logger log = Logger.getLogger(SQLStartRequest.class.getName());


	public int getType() {
		return 0;
	}

    public int getVersion(){
        return 0;
    }
}
