package com.belrevan.framework.io.exception;

import java.io.IOException;

/**
 * This exception is thrown while parsing when a <code>char</code> is valid
 * but has an inappropriate format in the current context.
 */
public class UnexpectedCharacterException extends IOException
{
    private static final long serialVersionUID = -4772234523456718708L;
    /**
     * The character that was rejected; public so the caller can report it.
     */
    public char theChar;
    public UnexpectedCharacterException(char theChar)
    {
        this.theChar = theChar;
    }
}
