/*
 * Wraps one client connection, either a selector-mode SocketChannel or a blocking Socket, so
 * handlers get one type for both listener modes.
 */
package com.belrevan.jdbc.io.inflow;

import java.net.Socket;
import java.nio.channels.SocketChannel;

public class ClientHandle {

	public SocketChannel _channel = null;
	public Socket _socket = null;
	
	public ClientHandle(SocketChannel channel) {
		_channel = channel;
	}
	
	public ClientHandle(Socket socket) {
		_socket = socket;
		
	}
	
	/**
	 * The id comes from the hashCode of the wrapped object, so handles wrapping the same channel
	 * share an id; it is null when neither field is set.
	 */
	public String getSessionId() {
		String id = null;
		if (_channel != null)
			id = Integer.toString(_channel.hashCode());
		else if (_socket != null)
			id = Integer.toString(_socket.hashCode());
		
		return id;
	}
	
	public SocketChannel getChannel() {
		return _channel;
	}
	
	public Socket getSocket() {
		return _socket;
	}
}
