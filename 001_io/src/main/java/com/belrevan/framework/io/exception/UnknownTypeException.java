package com.belrevan.framework.io.exception;

import java.io.IOException;

/**
 * This exception carries the code of a type that is not known.
 */
public class UnknownTypeException extends IOException
{
    private static final long serialVersionUID = -234524523452418708L;
    /**
     * The code that matched no known type; public so the caller can read it.
     */
    public int code;
    public UnknownTypeException(int code)
    {
        this.code = code;
    }
}
