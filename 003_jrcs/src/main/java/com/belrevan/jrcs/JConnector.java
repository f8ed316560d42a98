/*
 * Owns the socket for a JConnection and runs each request/reply exchange: requests are written as
 * text through a UTF-8 writer, replies come from a JCMLReader, and output or input replies go to
 * the terminal IO handler until a final reply arrives. openConnection must succeed before any
 * request is sent or an encoder is set. A reply carrying a nonzero code is raised as a JException.
 */
package com.belrevan.jrcs;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

final class JConnector {
	private Socket sock;
	private JCMLReader reader;
	private OutputStreamWriter writer;
	private JIOHandler ioHandler;
	private JConnection conn;
	private JEncoder encoder = null;


	public void openConnection(String host, int port) throws JException {
		InetAddress addr = null;

		try {
			addr = InetAddress.getByName(host);
		} catch(UnknownHostException except) {
			JException.throwWithCode(JException.JE_CONN_FAILURE);
		}

		Socket socket = null;
		try {
			socket = new Socket(addr, port);
		} catch(IOException except) {
			JException.throwWithCode(JException.JE_CONN_FAILURE);
		}
		sock = socket;
		try {
			writer = new OutputStreamWriter(sock.getOutputStream(), "UTF-8");
			reader = new JCMLReader(sock.getInputStream(), conn);
		} catch(UnsupportedEncodingException except) {
			JException.throwWithCode(JException.JE_PARSE_INVALID_ENCODING);
		} catch(IOException except) {
			JException.throwWithCode(JException.JE_SOCKET_WRITE_FAILURE);
		}
	}

	public void closeConnection() {
		if (sock != null) {
			try {
				sock.close();
			} catch(IOException except) { 
				// close failures are ignored
			}
			sock = null;
		}
	}

	/**
	 * minParms is the number of reply parameters the caller will read with elementAt, so a short
	 * reply fails here instead of at access; for example, execute with capture and return-list
	 * flags expects 2.
	 */
	public JReply executeRequest(JRequest req, int minParms) throws JException {
		JReply reply = executeRequest(req);
		if(reply == null || reply.getParmCount() < minParms) {
			JException.throwWithCode(JException.JE_PARSE_INVALID_REPLY_FORMAT);
		}
		
		return reply;
	}

	/**
	 * Sends the request and services terminal I/O replies until a final reply arrives.
	 */
	public synchronized JReply executeRequest(JRequest req) throws JException {
		JReply reply = null;
		JRequest curReq = req;

		// An output reply yields a null request, so the next pass only reads; an input reply
		// yields an input request that is sent before reading again.
		for(;;) {
			reply = executeRequestRaw(curReq);

			if(reply == null || reply.getType() == JReply.RPT_REPLY) {
				return reply;
			}

			curReq = doIO(reply);
		}
	}

	private JRequest doIO(JReply reply) {
		switch(reply.getType()) {
		case JReply.RPT_OUTPUT:
			if (reply.getParmCount() > 0 && ioHandler != null) {
				ioHandler.output(reply.elementAt(0).getString());
			}
			return null;
		case JReply.RPT_INPUT:
			// -1 reaches the handler when the server gives no limit or one that cannot be read as
			// an int.
			int maxChars = -1;
			try {
				if(reply.getParmCount() > 0) {
					maxChars = reply.elementAt(0).getInt();
				}
			} catch(Exception except) {
				// silent fallback to default value
				maxChars = -1;
			}
			if(ioHandler != null) {
				String input = ioHandler.input(maxChars);
				JRequest req = new JRequest(JRequest.RQT_INPUT, "", 0);

				try {
					req.addParm(new JParm(input, conn.getHostCharacterEncoding()));
				} catch(Throwable e) {
				}

				return req;
			}
		// With no handler, an input reply falls through and returns null, so nothing is sent back.
		default:
		}

		return null;
	}

	private JReply executeRequestRaw(JRequest req) throws JException {
		JReply result = null;

		try {
			if(req != null) {
				// The encoder is attached to a request only while one is set.
				if (encoder != null) {
					req.setEncoder(encoder);
				}
				writer.write(req.toString());
				writer.flush();
			}
			result = reader.getNextReply();
		} catch(IOException except) {
			JException.throwWithCode(JException.JE_CONN_CLOSED_BY_HOST);
		}

		// A null reply is passed back as is; the minParms overload rejects it as a bad reply
		// format.
		if(result == null || result.getCode() == 0) {
			return result;
		} else {
			throw new JException(result.getCode(), result.getMessage());
		}
	}

	public JIOHandler getTermIOHandler() {
		return ioHandler;
	}

	public void setTermIOHandler(JIOHandler ioHandler) {
		this.ioHandler = ioHandler;
	}

	public JConnector(JIOHandler ioHandler, JConnection parent) {
		this.conn = parent;
		this.ioHandler = ioHandler;
	}

	public void setEncoder(JEncoder encoder) {
		this.encoder = encoder;
		// reader is created in openConnection, so this call must follow it; writes and reads share
		// one encoder.
		reader.setEncoder(encoder);
	}
}
