/*
 * Declares a factory that builds a RequestHandler for a given RequestListenerService.
 */
package com.belrevan.jdbc.io.inflow;

public interface RequestProcessingAbstractFactory {
	
	public com.belrevan.jdbc.io.inflow.RequestHandler createRequestHandler(RequestListenerService requestListenerService);

}
