package com.belrevan.framework.io.inflow;

/**
 * This exception must be thrown by RequestHandler implementations if a critical
 * error occurs while processing a request or providing a response.
 * 
 * 
 * @see com.belrevan.framework.io.inflow.RequestHandler
 * @see com.belrevan.framework.io.inflow.RequestListenerService
 */
public class RequestHandlerException extends Exception 
{
    private static final long serialVersionUID = 1L;
    private Exception _nested = null;
    
    /**
     * Wraps a cause without a message, so getMessage() returns null. The cause is read through
     * getNestedException(), not getCause().
     */
    public RequestHandlerException(Exception e)
    {
        _nested = e;
    }
    
    /**
     * Message-only form; getNestedException() then returns null.
     */
    public RequestHandlerException(String error)
    {
        super(error);
    }
    
    public Exception getNestedException()
    {
        return _nested;
    }
}
