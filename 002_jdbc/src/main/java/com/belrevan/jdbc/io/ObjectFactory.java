/*
 * Turns a numeric type code read from the stream into an empty object of the matching class, ready
 * for its readObject call. Codes handled here map to ErrorResponse, SQLError and OKResponse. Every
 * other code goes to the subclass's createObject, which may throw UnknownTypeException.
 */
package com.belrevan.jdbc.io;

import com.belrevan.jdbc.io.exception.UnknownTypeException;

import java.util.logging.Logger;

public abstract class ObjectFactory {
    private static final Logger log = Logger.getLogger(ObjectFactory.class.getName());

    /*
     * Implemented by the sub classes to create objects of the types other
     * than the ones in this package.
     */
    protected abstract JBaseSerializable createObject(int type) throws UnknownTypeException;
    
    protected JBaseSerializable createGenericObjects(int type) throws UnknownTypeException {
    	JBaseSerializable object = null;
		switch (type) {
		// Code 1 yields null rather than an object, so callers must accept a null result.
		case 1: 
			log.finest("readObject: null");
			object = null;
			break;
		case 102 :
			log.finest("readObject: ErrorResponse");
			object = new ErrorResponse();
			break;
		case 403:
			log.finest("readObject: SQLError");
			object = new SQLError();
			break;
		case 503:
			log.finest("readObject: OKResponse");
			object = new OKResponse();
			break;
		default:
			object = createObject(type);
		}
		return object;
	}
	
}
