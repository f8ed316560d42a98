package com.belrevan.framework.io;

import com.belrevan.framework.io.exception.UnknownTypeException;

import java.util.logging.Logger;

/**
 * 
 * Class for creating JBase objects
 * 
 */
public abstract class ObjectFactory {
    
    // Class/method trace logger
    private static final Logger log = Logger.getLogger(ObjectFactory.class.getName());

    /** Default constructor */
    public ObjectFactory() { }
    
    /**
     * 
     * Creates a JBase object based on the object type.
     * 
     * @param objectType    JBase object type
     * @return Inherited implementation of JbaseSerializable object
     */
    protected abstract JBaseSerializable createObject(int objectType) throws UnknownTypeException;

    /**
     * 
     * Creates JBase specific objects
     * 
     * @param objectType   Object type
     * @return JBaseSerializable object
     * @throws UnknownTypeException
     */
    protected JBaseSerializable createGenericObjects(int objectType) throws UnknownTypeException {
        JBaseSerializable obj = null;
        // Framework types are handled here; every other id goes to the subclass's createObject,
        // which may throw UnknownTypeException.
        switch (objectType) {
            case JBaseSerializable.TYPE.Null:
                log.finest("readObject: null");
                // Null type yields a null object, so callers must allow a null result.
                obj = null;
                break;
            case JBaseSerializable.TYPE.ErrorResponse:
                log.finest("readObject: ErrorResponse");
                obj = new ErrorResponse();
                break;
            case JBaseSerializable.TYPE.OKResponse:
                log.finest("readObject: OKResponse");
                obj = new OKResponse();
                break;
            case JBaseSerializable.TYPE.SQLError:
                log.finest("readObject: SQLError");
                obj = new SQLError();
                break;
            default:
                obj = createObject(objectType);
                break;
        }
        return obj;
    }

}
