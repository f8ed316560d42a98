/*
 * Serves one client connection: it reads requests that each start with a length, passes each
 * request to a RequestHandler, and writes the returned bytes back. The loop ends when the handler
 * returns null, the stream ends, the socket fails, or release sets the closed flag. On end of
 * stream or a socket failure, the handler is told the connection closed unless release already
 * told it. Every exit path closes the socket and lowers the service's active-connection count.
 */
package com.belrevan.framework.io.inflow;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.resource.spi.work.Work;

public class RequestListenerThread extends Thread implements Work {
	private static final Logger logger = Logger
			.getLogger(RequestListenerThread.class.getName());
	private ClientHandle _clientHandle = null;
	private int _socketTimeout = 0;
	private RequestHandler _requestHandler = null;
	private RequestListenerService _requestListenerService = null;
	private boolean _closed = false;

	public RequestListenerThread(RequestListenerService rls, RequestHandler h,
			Socket s) {
		this(rls, h, s, 0);
	}

	public RequestListenerThread(RequestListenerService rls, RequestHandler h,
			Socket s, int socketTimeout) {
		_requestListenerService = rls;
		_requestHandler = h;
		_clientHandle = new ClientHandle(s);
		_socketTimeout = socketTimeout;
	}

	public void run() {
		Socket socketHandle = _clientHandle.getSocket();
		try {
			try {
				// A timeout of 0 makes reads block with no time limit, which is the default from
				// the three-argument constructor.
				socketHandle.setSoTimeout(_socketTimeout);
				DataInputStream rdis = new DataInputStream(
						new BufferedInputStream(socketHandle.getInputStream()));
				DataOutputStream rdos = new DataOutputStream(
						new BufferedOutputStream(socketHandle.getOutputStream()));
				while (!_closed) {
					// each request is preceded by its length as a 4-byte big-endian int
					byte[] rootLengthBuf = new byte[4];
					rdis.readFully(rootLengthBuf);
					// For example, header bytes 00 00 01 00 give a request length of 256.
					int serializedDataLen = ByteBuffer.wrap(rootLengthBuf).getInt();
					byte[] request = readRequest(rdis, serializedDataLen);
					byte[] response = _requestHandler.handleRequest(
							_clientHandle, request);
					// No response closes the connection
					if (response == null) {
						break;
					}
					rdos.write(response);
					rdos.flush();
				}
			} catch (EOFException e) {
				logger.log(Level.FINEST,
						"Connection closed or timeout, client read loop stopped", e);
				if (!_closed) {
					_requestHandler.handleClose(_clientHandle);
				}
			} catch (SocketException e) {
				logger.log(Level.FINEST,
						"Connection reset, client read loop stopped", e);
				if (!_closed) {
					_requestHandler.handleClose(_clientHandle);
				}
			} catch (RequestHandlerException rhe) {
				logger.log(Level.SEVERE,
						"Fatal error occurred, client read loop stopped", rhe);
			} catch (IOException e) {
				logger.log(Level.SEVERE,
						"Fatal error occurred, client read loop stopped", e);
			}
		} finally {
			try {
				socketHandle.close();
			} catch (IOException e) {
			}
			// This runs on every exit, including handler errors, so the service's count stays
			// matched to live connections.
			_requestListenerService.decrementActiveConnections();
		}
	}

	private static byte[] readRequest(DataInputStream in, int length)
			throws IOException {
		if (length < 0) {
			throw new IOException("Invalid request length: " + length);
		}
		// The buffer is capped at 8192 bytes, so a large declared length is not allocated all at
		// once. For example, length 20000 reads chunks of 8192, 8192 and 3616. A length of 0
		// returns an empty array.
		int chunkSize = Math.min(length, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = length;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			in.readFully(chunk, 0, n);
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	public void release() {
		logger.fine("release called");
		try {
			// The flag is set before the socket is closed so that run sees it and does not call
			// handleClose again.
			_closed = true;
			_requestHandler.handleClose(_clientHandle);
			_clientHandle.getSocket().close();
		} catch (IOException e) {
			logger.log(Level.WARNING, "An error occurred during release", e);
		}
	}

	public boolean isClosed() {
		return _closed;
	}
}
