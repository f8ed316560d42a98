/*
 * Declares how a RequestHandler is created for a given listener service.
 */
package com.belrevan.framework.io.inflow;

public interface RequestProcessingAbstractFactory {
	public RequestHandler createRequestHandler(RequestListenerService svc);
}
