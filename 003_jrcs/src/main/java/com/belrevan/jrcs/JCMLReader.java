package com.belrevan.jrcs;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the JCML messages the server sends one after another on the connection, each up to its
 * closing jcml tag, and builds a JReply from each.
 */
final class JCMLReader {
	// *********************************************************************
	// Static constants
	// *********************************************************************
	private static final byte[] END_TAG = { '<', '/', 'j', 'c', 'm', 'l', '>' };
	// Index is the reply type
	private static final List<String> replyTypes = Arrays.asList("reply", "termout", "termin");
	// Index is the JParm encoding type
	private static final List<String> encTypes = Arrays.asList("esc", "base64", "enc");
	private static final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

	// *********************************************************************
	// Data members
	// *********************************************************************
	private InputStream in;
	private JConnection conn;
	private JEncoder encoder = null;

	// *********************************************************************
	// Construction
	// *********************************************************************
	public JCMLReader(InputStream in, JConnection conn) {
		// Buffered because readMessage takes one byte at a time.
		this.in = new BufferedInputStream(in);
		this.conn = conn;
	}

	// *********************************************************************
	// Public methods
	// *********************************************************************
	/**
	 * Sets the encoder for data sent encrypted; null when there is none.
	 */
	public void setEncoder(JEncoder encoder) {
		this.encoder = encoder;
	}

	/**
	 * Reads the next message from the stream.
	 * 
	 * @return The reply built from it.
	 * @throws IOException The stream ended or failed.
	 * @throws JException The message is not a valid reply (306).
	 */
	public JReply getNextReply() throws IOException, JException {
		byte[] message = readMessage();
		try {
			// Only the bytes of this one message are parsed, so the next message stays in the
			// stream.
			Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(message)).getDocumentElement();
			// indexOf gives -1 for a missing or unknown type. Otherwise the index matches JReply's
			// RPT_ values: reply 0, termout 1, termin 2.
			int type = replyTypes.indexOf(root.getAttribute("type"));
			if (!"jcml".equals(root.getTagName()) || type < 0) {
				JException.throwWithCode(JException.JE_PARSE_INVALID_REPLY_FORMAT);
			}
			int code = 0;
			String msg = "";
			JMessage parms = new JMessage();
			// Only element children count. Whitespace text between tags is skipped, and unknown
			// tags are ignored.
			for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				Element elem = (Element) node;
				String text = elem.getTextContent();
				if ("code".equals(elem.getTagName())) {
					// Text that is not a number throws NumberFormatException, which the catch
					// below turns into 306.
					code = Integer.parseInt(text.trim());
				} else if ("msg".equals(elem.getTagName())) {
					msg = text;
				} else if ("data".equals(elem.getTagName())) {
					// A missing or unknown enc attribute gives -1. So does encrypted data when no
					// encoder was set: no decoder is found and the reply is refused with 306.
					int enc = encTypes.indexOf(elem.getAttribute("enc"));
					JEncoder decoder = (enc == JParm.ET_ESCAPED) ? JEscapedEncoder.getEncoder()
							: (enc == JParm.ET_BASE64) ? JBase64Encoder.getEncoder()
							: (enc == JParm.ET_ENCRYPTED) ? encoder : null;
					if (decoder == null) {
						JException.throwWithCode(JException.JE_PARSE_INVALID_REPLY_FORMAT);
					}
					parms.addParm(new JParm(decoder.decode(text), enc, conn.getHostCharacterEncoding()));
				}
			}
			// The reply is built after the loop because code and msg may come after the data
			// elements.
			JReply reply = new JReply(type, code, msg);
			for (int idx = 0; idx < parms.getParmCount(); idx++) {
				reply.addParm(parms.elementAt(idx));
			}
			return reply;
		} catch (JException jExcept) {
			// Rethrown as is, so the catch below does not replace its code.
			throw jExcept;
		} catch (Exception except) {
			// The XML does not parse, or the code is not a number
			JException.throwWithCode(JException.JE_PARSE_INVALID_REPLY_FORMAT);
			return null;
		}
	}

	// *********************************************************************
	// Private methods
	// *********************************************************************
	/**
	 * Reads the bytes of one message, skipping the whitespace before it, up to and including its
	 * closing jcml tag.
	 */
	private byte[] readMessage() throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int matched = 0;
		while (matched < END_TAG.length) {
			int b = in.read();
			if (b < 0) {
				throw new EOFException("Connection closed by host");
			}
			// Whitespace is skipped only before a message's first byte, such as the spaces or
			// newline after the previous closing tag.
			if (buf.size() == 0 && Character.isWhitespace(b)) {
				continue;
			}
			buf.write(b);
			// On a mismatch, a '<' restarts the match at 1, because it may begin the tag. In
			// "<</jcml>", the second '<' starts the match. This works because '<' appears only at
			// the start of END_TAG.
			matched = (b == END_TAG[matched]) ? matched + 1 : (b == END_TAG[0] ? 1 : 0);
		}
		return buf.toByteArray();
	}
}
