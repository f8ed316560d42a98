package com.belrevan.jdbc.io.inflow;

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

/**
 * The RequestListenerThread handles the connection to a client. 
 * It loops waiting for incoming requests. Each request is passed to
 * the RequestHandler, which deals with it and returns
 * the response. This response is written to the client.<p>
 * The ClientHandle class pertains to that specific connection to the client process. It contains
 * a reference to the socket.  
 * 
 */
public class RequestListenerThread extends Thread implements Work {

	private static final Logger logger = Logger.getLogger(RequestListenerThread.class.getName());
	private ClientHandle _clientHandle = null;
	private int _socketTimeout = 0;
	private RequestHandler _requestHandler = null;
	private RequestListenerService _requestListenerService = null;
	private boolean _closed = false;	

	public RequestListenerThread(RequestListenerService requestListenerService, RequestHandler requestHandler, Socket socket) {
		this(requestListenerService, requestHandler, socket, 0);
	}

	public RequestListenerThread(RequestListenerService requestListenerService, RequestHandler requestHandler, Socket socket, int socketTimeout) {
		_requestListenerService = requestListenerService;		
		_requestHandler = requestHandler;		
		_clientHandle = new ClientHandle(socket);
		_socketTimeout = socketTimeout;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		Socket mySocket = _clientHandle.getSocket();
		try {

			// A timeout of 0 lets reads block with no limit; a positive timeout raises
			// SocketTimeoutException, which lands in the general IOException branch.
			mySocket.setSoTimeout(_socketTimeout);
			DataInputStream in = new DataInputStream(new BufferedInputStream(mySocket.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(mySocket.getOutputStream()));

			// Each pass handles one request framed as a 4-byte length followed by that many bytes;
			// the loop ends when release sets _closed or the handler returns no response.
			while (!_closed){

				// Read the length of the bytes to follow
				byte[] bytes = new byte[4];
				// Blocks until all four bytes arrive; if the stream ends first, EOFException ends
				// the loop through the close path below.
				in.readFully(bytes);
				ByteBuffer inBuffer = ByteBuffer.wrap(bytes);
				// ByteBuffer reads big-endian by default, so bytes 00 00 01 00 give a size of 256.
				int size = inBuffer.getInt();

				// Read the actual bytes
				byte[] request = readRequest(in, size);

				// Write the response on the output stream
				byte[] response = _requestHandler.handleRequest(_clientHandle, request);
				// No response closes the connection
				if (response == null) {
					break;
				}
				out.write(response);
				out.flush();
			}

		} catch ( EOFException e ) {
			logger.log(Level.FINEST, "Connection closed or timeout, client read loop stopped", e);
			// release sets _closed and calls handleClose itself, so this check keeps handleClose
			// from running twice for one connection.
			if (!_closed) {
				_requestHandler.handleClose(_clientHandle);
			}
		} catch ( SocketException e ) {
			logger.log(Level.FINEST, "Connection reset, client read loop stopped",e);
			if (!_closed) {
				_requestHandler.handleClose(_clientHandle);
			}
		} catch ( RequestHandlerException e ) {
			logger.log(Level.SEVERE, "Fatal error occurred, client read loop stopped",e);
		} catch ( IOException e ) {
			logger.log(Level.SEVERE, "Fatal error occurred, client read loop stopped",e);
		} finally {
			try {
				mySocket.close();
			} catch (IOException e) {
				// Ignored
			}
			// Runs on every exit path, so each listener decrements the active connection count
			// exactly once.
			_requestListenerService.decrementActiveConnections();
		}
	}

	/**
	 * Reads exactly size bytes in chunks of at most 8192, so the buffer grows with data actually
	 * received rather than being sized from the header. For example, a size of 20000 takes at
	 * least three reads (8192, 8192, 3616). A size of 0 returns an empty array, and a negative
	 * size is rejected.
	 */
	private static byte[] readRequest(DataInputStream in, int size) throws IOException {
		if (size < 0) {
			throw new IOException("Invalid request length: " + size);
		}
		int chunkSize = Math.min(size, 8192);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = size;
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
			// The stream ended inside the payload; EOFException routes this through the same close
			// handling as a missing header.
			if (n < 0) {
				throw new EOFException();
			}
			buffer.write(chunk, 0, n);
			remaining -= n;
		}
		return buffer.toByteArray();
	}

	/* (non-Javadoc)
	 * @see javax.resource.spi.work.Work#release()
	 */
	@Override
	public void release() {
		logger.fine("release called");
		try {
			// Set before closing the socket so the read loop's exception handlers see it and skip
			// their own handleClose.
			_closed = true;
			_requestHandler.handleClose(_clientHandle);
			_clientHandle.getSocket().close();
		} catch (IOException e) {
			logger.log(Level.WARNING, "An error occurred during release",e);
		} 
	}

	public boolean isClosed() {
		return _closed;
	}
}
