/*
 * Management view of RequestListenerService: connection, transaction and activation counts,
 * turning statistics on and off, and the default socket buffer sizes.
 */
package com.belrevan.jdbc.io.inflow;

public interface RequestListenerServiceMBean {
	public int getActiveConnections();
	public int getActiveTransactions();
	public long getTotalActivations();
	public int getActivationsPerMinute();
	public void startStatistics();
	public void stopStatistics();
	public void setDefaultReceiveBufferSize(int size);
	public int getDefaultReceiveBufferSize();
	public void setDefaultSendBufferSize(int size);
	public int getDefaultSendBufferSize();
}
