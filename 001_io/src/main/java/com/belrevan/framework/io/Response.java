package com.belrevan.framework.io;

/**
 * Superclass of all response messages received from server
 */
public abstract class Response implements JBaseSerializable {

    /**
     * Default Constructor
     */
    public Response() {
        // Response types are told apart by their JBaseSerializable type code.
        super();
    }
}
