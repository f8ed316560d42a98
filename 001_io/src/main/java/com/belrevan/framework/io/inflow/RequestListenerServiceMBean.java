package com.belrevan.framework.io.inflow;

/**
 * Used to obtain statistics for a request listener service that is based on a
 * non-blocking IO reactor and selection loop.
 * 
 * 
 * @see com.belrevan.framework.io.inflow.RequestListenerService
 * @see com.belrevan.framework.io.inflow.RequestHandler
 */
public interface RequestListenerServiceMBean
{    
    /**
     * Obtain the number of active connections.
     * 
     * @return The number of currently open client connections
     */
    public int getActiveConnections();
    
    /**
     * Obtain the number of open transactions on service.
     * 
     * @return The number of open transactions on this listener service
     */
    public int getActiveTransactions();
    
    /**
     * Obtain the current count of total activations.
     * 
     * @return long The total number of requests that have been processed by the
     *         registered endpoint since startup.
     */
    public long getTotalActivations();

    /**
     * Obtain the average number of activations received per minute.
     * 
     * @return int Average number of activations per minute
     */
    public int getActivationsPerMinute();
    
    /**
     * Start the collection of statistics for the number of requests received.
     */
    public void startStatistics();
    
    /**
     * Stop the collection of statistics for the number of requests received.
     *
     */
    public void stopStatistics();
    
    /**
     * Set tcp socket so_receivebuffer size, default is 1 MiB (1048576 bytes)
     * Applied to newly accepted sockets only; existing sockets are not changed
     * @param bytes
     *            The receive buffer size in bytes
     */
    public void setDefaultReceiveBufferSize(int bytes);
    
    /**
     * Retrieve size of default tcp socket so_receivebuffer, default is 1 MiB (1048576 bytes)
     * @see #setDefaultReceiveBufferSize(int)
     * @return The receive buffer size in bytes
     */
    public int getDefaultReceiveBufferSize();

    /**
     * Set tcp socket so_sendbuffer size, default is 1 MiB (1048576 bytes)
     * Applied to newly accepted sockets only; existing sockets are not changed
     * @param bytes
     *            The send buffer size in bytes
     */
    public void setDefaultSendBufferSize(int bytes);
    
    /**
     * Retrieve size of default tcp socket so_sendbuffer, default is 1 MiB (1048576 bytes)
     * @see #setDefaultSendBufferSize(int)
     * @return The send buffer size in bytes
     */
    public int getDefaultSendBufferSize();

}
