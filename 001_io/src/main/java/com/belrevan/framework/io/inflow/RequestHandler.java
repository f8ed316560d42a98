package com.belrevan.framework.io.inflow;

/**
 * The request handler interface defines the callback methods that the
 * RequestListenerService invokes when appropriate.
 * 
 * 
 * @see com.belrevan.framework.io.inflow.RequestListenerService
 * @see com.belrevan.framework.io.inflow.ClientHandle
 * @see com.belrevan.framework.io.inflow.RequestHandlerException
 */
public interface RequestHandler
{
    /**
     * This is the callback which will be invoked by the listener whenever a
     * connection has been closed by the remote user.
     * 
     * @param handle
     *            The handle associated with the connection.
     */
    public void handleClose(ClientHandle handle);
    
    /**
     * This is the callback which will be invoked by the listener whenever a
     * connection has timed out.
     * 
     * @param handle
     *            The handle associated with the connection.
     */
    public void handleTimeout(ClientHandle handle);
    
    /**
     * This is the callback which will be invoked by the listener whenever a
     * request has been fully received and is ready to be processed. The handler
     * should return the response to the request.
     * 
     * @param request
     *            The received request data
     * @return The response to send back to the client
     * @throws RequestHandlerException
     *             If an error occurs while processing the request
     */
    public byte[] handleRequest(ClientHandle handle, byte[] request)
            throws RequestHandlerException;

    /**
     * This is the callback which will be invoked by the listener whenever a
     * response has been provided to a pending request.
     * 
     * @param response
     *            The response data
     * @throws RequestHandlerException
     *             If an error occurs while processing the response
     */
    public void handleResponse(ClientHandle handle, byte[] response)
            throws RequestHandlerException;
    
    /**
     * Retrieve an instance of the parent request listener service.
     * 
     * @return The parent request listener service
     */
    public RequestListenerService getListenerService();
}
