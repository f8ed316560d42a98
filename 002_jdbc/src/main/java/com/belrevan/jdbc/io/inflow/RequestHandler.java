/*
 * Callbacks the listener invokes for each connection; in selector mode a null result from
 * handleRequest makes the listener close the connection.
 */
package com.belrevan.jdbc.io.inflow;

public interface RequestHandler {
	public void handleClose(ClientHandle channel);
	public void handleTimeout(ClientHandle channel);
	public byte[] handleRequest(ClientHandle channel,byte[] data) throws RequestHandlerException;
	public void handleResponse(ClientHandle channel,byte[] data) throws RequestHandlerException;
	public RequestListenerService getListenerService();
}
