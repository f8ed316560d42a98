package com.belrevan.framework.io.inflow;

import java.net.Socket;
import java.nio.channels.SocketChannel;

/**
 * The client handle is handed to the application to provide a means of
 * identifying the client connection with which a request or response is
 * being associated.
 * 
 */
public class ClientHandle
{
    /**
     * Exactly one of these is set, by whichever constructor built the handle; the other stays
     * null.
     */
    public SocketChannel _channel = null;
    public Socket _socket = null;

    /**
     * Create a new client handle
     * 
     * @param channel
     *            The channel with which this request and response are
     *            associated
     */
    public ClientHandle(SocketChannel channel)
    {
        _channel = channel;
    }
    
    /**
     * Create a new client handle
     * 
     * @param socket
     *            The socket with which this request and response are
     *            associated
     */
    public ClientHandle(Socket socket)
    {
        _socket = socket;
    }

    /**
     * Retrieve a unique session identifier.
     * 
     * @return A unique identifier, identifying the association between this
     *         handle and a socket channel
     */
    public String getSessionId()
    {
        // Taken from the hash code of the channel or socket, so two handles built on the same
        // channel object give the same id. Null when neither is set.
        String sessionId = null;
        if (_channel != null)
        {
            sessionId = Integer.toString(_channel.hashCode());
        }
        else if (_socket != null)
        {
            sessionId = Integer.toString(_socket.hashCode());
        }
        return sessionId;
    }

    /**
     * Retrieve the socket channel from the handle.
     * 
     * @return The channel with which this instance is associated
     */
    public SocketChannel getChannel()
    {
        return _channel;
    }

    /**
     * Retrieve the socket from the handle.
     * 
     * @return The socket with which this instance is associated
     */
    public Socket getSocket()
    {
        return _socket;
    }
}
