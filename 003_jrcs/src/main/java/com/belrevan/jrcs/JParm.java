package com.belrevan.jrcs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

/**
 * <p>
 * A class for storing a JCML parameter. This can take 3 forms, and this has an
 * "enc" type to identify it.
 * </p>
 */
final class JParm {
	// *********************************************************************
	// Static constants
	// *********************************************************************
	/**
	 * Encoding type escaped. The string has been encoded by escaping non
	 * printable characters.
	 */
	public static final int ET_ESCAPED = 0;

	/**
	 * Encoding type base64.
	 */
	public static final int ET_BASE64 = 1;

	/**
	 * Encoding type encrypted.
	 */
	public static final int ET_ENCRYPTED = 2;

	// *********************************************************************
	// Data members
	// *********************************************************************
	/**
	 * The raw contents of the parameter.
	 */
	private byte[] parmBytes;

	/**
	 * The encoding of the parameter.
	 */
	private int enc;

	/**
	 * The character encoding used to convert between strings and bytes.
	 */
	private Charset byteEnc;

	/**
	 * The encoder being used to send the parms if any. Set by a calling
	 * JRequest.
	 */
	private JEncoder encoder = null;

	// *********************************************************************
	// Construction
	// *********************************************************************
	/**
	 * Constructs an empty <code>JParm</code> with no data.
	 * 
	 * @param byteEnc
	 *            A Charset that needs to be used specifically in cases where we
	 *            are required to convert defaultCharset String to a byte array
	 *            or vice-versa.
	 */
	public JParm(Charset byteEnc) {
		// With no bytes, getString and toString both give the empty string.
		parmBytes = null;
		this.byteEnc = byteEnc;
		initEncoder();
	}

	/**
	 * Constructs a <code>JParm</code> from a string.
	 * 
	 * @param src
	 *            The source string.
	 * @param byteEnc
	 *            A Charset that needs to be used specifically in cases where we
	 *            are required to convert defaultCharset String to a byte array
	 *            or vice-versa.
	 * @throws JException
	 */
	public JParm(String src, Charset byteEnc) throws JException {
		this.byteEnc = byteEnc;
		setString(src);
		initEncoder();
	}

	/**
	 * Constructs a <code>JParm</code> from a string.
	 * 
	 * @param src
	 *            The source string.
	 * @param encoding
	 *            The encoding type of the string.
	 * @param byteEnc
	 *            A Charset that needs to be used specifically in cases where we
	 *            are required to convert defaultCharset String to a byte array
	 *            or vice-versa.
	 * @throws JException
	 */
	public JParm(String src, int encoding, Charset byteEnc) throws JException {
		this.byteEnc = byteEnc;
		setString(src, encoding);
		initEncoder();
	}

	/**
	 * Constructs a <code>JParm</code> from an integer.
	 * 
	 * @param src
	 *            The source integer.
	 * @param byteEnc
	 *            A Charset that needs to be used specifically in cases where we
	 *            are required to convert defaultCharset String to a byte array
	 *            or vice-versa.
	 */
	public JParm(int src, Charset byteEnc) {
		this.byteEnc = byteEnc;
		setInt(src);
		initEncoder();
	}

	/**
	 * Constructs a <code>JParm</code> from an integer.
	 * 
	 * @param src
	 *            The source integer.
	 * @param encoding
	 *            The encoding type to store.
	 * @param byteEnc
	 *            A Charset that needs to be used specifically in cases where we
	 *            are required to convert defaultCharset String to a byte array
	 *            or vice-versa.
	 */
	public JParm(int src, int encoding, Charset byteEnc) {
		this.byteEnc = byteEnc;
		setInt(src, encoding);
		initEncoder();
	}

	/**
	 * Constructs a <code>JParm</code> from a byte array.
	 * 
	 * @param src
	 *            The source byte array.
	 * @param byteEnc
	 *            A Charset that needs to be used specifically in cases where we
	 *            are required to convert defaultCharset String to a byte array
	 *            or vice-versa.
	 * @throws JException
	 */
	public JParm(byte[] src, Charset byteEnc) throws JException {
		this.byteEnc = byteEnc;
		setBytes(src);
		initEncoder();
	}

	/**
	 * Constructs a <code>JParm</code> from a byte array.
	 * 
	 * @param src
	 *            The source byte array.
	 * @param encoding
	 *            The encoding type to store.
	 * @param byteEnc
	 *            A Charset that needs to be used specifically in cases where we
	 *            are required to convert defaultCharset String to a byte array
	 *            or vice-versa.
	 * @throws JException
	 */
	public JParm(byte[] src, int encoding, Charset byteEnc) throws JException {
		this.byteEnc = byteEnc;
		setBytes(src, encoding);
		initEncoder();
	}

	// *********************************************************************
	// Public methods
	// *********************************************************************
	/**
	 * Initialises the encoder used by this parameter based on the encoding type
	 * set in the constructor.
	 */
	private void initEncoder() {
		// ET_ENCRYPTED gets no encoder here, so such a parameter serialises as empty unless
		// JRequest supplies one.
		if (enc == ET_ESCAPED) {
			encoder = JEscapedEncoder.getEncoder();
		} else if (enc == ET_BASE64) {
			encoder = JBase64Encoder.getEncoder();
		}
	}

	/**
	 * Sets the encoder used for displaying this parameter as a string. The
	 * default for JParms is <code>JEscapedEncoder</code> or
	 * <code>JBase64Encoder</code>, depending on the encoding type passed in
	 * using {@link #setString(String, int)} or from the
	 * {@link JParm#JParm(String, int, Charset)} constructor.
	 * 
	 * @param encoder
	 *            The encoder for this parameter
	 */
	public void setEncoder(JEncoder encoder) {
		this.encoder = encoder;
	}

	/**
	 * Returns the encoding type of this <code>JParm</code>.
	 * 
	 * @return The encoding type of this <code>JParm</code>.
	 */
	public int getEnc() {
		return enc;
	}

	/**
	 * Returns the value of this <code>JParm</code>.
	 * 
	 * @return The value of this <code>JParm</code> represented as a string.
	 */
	public String getString() {
		if (parmBytes == null) {
			return "";
		} else {
			return getRawString();
		}
	}

	/**
	 * Sets the value of this <code>JParm</code> from a string with a certain
	 * encoding type.
	 * 
	 * @param parm
	 *            The data to set this <code>JParm</code> to.
	 * @param encoding
	 *            The encoding type to store.
	 */
	public void setString(String parm, int encoding) throws JException {
		setRawString(parm);
		enc = encoding;
	}

	/**
	 * Sets the value of this <code>JParm</code> from a string.
	 * 
	 * @param parm
	 *            The data to set this <code>JParm</code> to.
	 */
	public void setString(String parm) throws JException {
		setString(parm, ET_ESCAPED);
	}

	/**
	 * Returns the value of this <code>JParm</code> as an integer.
	 * 
	 * @return The value of this <code>JParm</code> represented as an integer.
	 * @throws JException
	 *             If the conversion fails.
	 */
	public int getInt() throws JException {
		String tempStr = null;

		try {
			// A null parmBytes fails here and is reported as code 5, the same as non-numeric text.
			tempStr = new String(parmBytes, byteEnc.name());
		} catch (Exception except) {
			JException.throwWithCode(JException.JE_INVALID_PARM_FORMAT);
		}

		// Convert the string to an int.
		try {
			return Integer.parseInt(tempStr);
		} catch (NumberFormatException except) {
			JException.throwWithCode(JException.JE_INVALID_PARM_FORMAT);
			return 0;
		}
	}

	/**
	 * Sets the value of this <code>JParm</code> from an integer with the
	 * specified encoding.
	 * 
	 * @param parm
	 *            The integer used to set this <code>JParm</code>.
	 * @param encoding
	 *            The encoding type of the int the parm is set to.
	 */
	public void setInt(int parm, int encoding) {
		// The decimal text is stored; for example 42 becomes the two bytes of "42" in the host
		// charset.
		try {
			// If the charset name is not supported, parmBytes keeps its old value but enc is still
			// updated.
			parmBytes = Integer.toString(parm).getBytes(byteEnc.name());
		} catch (Exception e) {
			// An unsupported encoding leaves the bytes unchanged.
		}

		enc = encoding;
	}

	/**
	 * Sets the value of this <code>JParm</code> from an integer.
	 * 
	 * @param parm
	 *            The integer used to set this <code>JParm</code>.
	 */
	public void setInt(int parm) {
		setInt(parm, ET_ESCAPED);
	}

	/**
	 * Returns a copy of the data in this <code>JParm</code> as a byte array.
	 * 
	 * @return The data in this <code>JParm</code> as a byte array.
	 */
	public byte[] getBytes() {
		if (parmBytes == null) {
			return null;
		} else {
			// Make a temporary buffer and clone parmBytes.
			byte[] copy = new byte[parmBytes.length];
			System.arraycopy(parmBytes, 0, copy, 0, parmBytes.length);

			return copy;
		}
	}

	/**
	 * Sets the data value of this <code>JParm</code> from a byte array.
	 * 
	 * @param parm
	 *            The byte array used to set this <code>JParm</code>.
	 * @param encoding
	 *            The encoding type to store.
	 * @throws JException
	 */
	public void setBytes(byte[] parm, int encoding) throws JException {
		// For a null array enc is left unchanged, unlike the non-null branch.
		if (parm == null) {
			parmBytes = null;
		} else {
			// Make a copy of the byte array.
			byte[] temp = null;

			try {
				temp = new byte[parm.length];
			} catch (OutOfMemoryError except) {
				// A copy that cannot be allocated becomes code 4 instead of an Error.
				JException.throwWithCode(JException.JE_OUT_OF_MEMORY);
			}

			System.arraycopy(parm, 0, temp, 0, parm.length);
			parmBytes = temp;
			enc = encoding;
		}
	}

	/**
	 * Sets the data value of this <code>JParm</code> from a byte array. The
	 * encoding type will be set to escaped.
	 * 
	 * @param parm
	 *            The byte array used to set this <code>JParm</code>.
	 * @throws JException
	 */
	public void setBytes(byte[] parm) throws JException {
		setBytes(parm, ET_ESCAPED);
	}

	/**
	 * Returns a string representation of this <code>JParm</code>.
	 * 
	 * @return This object as a string, encoded by the current encoder, or an
	 *         empty string if there is no data or no encoder.
	 */
	@Override
	public String toString() {
		if (parmBytes == null) {
			return "";
		} else {
			// No encoder is set for encrypted parameters.
			if (encoder == null) {
				return "";
			} else {
				return encoder.encode(parmBytes);
			}
		}
	}

	// *********************************************************************
	// Private methods
	// *********************************************************************
	/**
	 * Gets the raw string contents of the JParm.
	 * 
	 * @return The raw string
	 */
	private String getRawString() {
		if (parmBytes == null || parmBytes.length == 0) {
			return "";
		}

		StringBuffer buf = new StringBuffer();

		buf.ensureCapacity(parmBytes.length);

		int idx;
		int oldIdx = 0;

		for (idx = 0; idx < parmBytes.length; idx++) {
			byte bt = parmBytes[idx];

			// Bytes 0xFC to 0xFE (signed -4 to -2) are taken one to one as chars 0xFC to 0xFE
			// rather than decoded, so multi-byte charsets do not mangle these marks.
			if (bt >= -4 && bt <= -2) {
				int len = idx - oldIdx;

				if (len > 0) {
					try {
						buf.append(new String(parmBytes, oldIdx, len, byteEnc
								.name()));
					} catch (Exception except) {
						// Should never happen.
						return "";
					}
				}

				// The mask undoes sign extension: byte -2 becomes 0xFE, not 0xFFFE.
				int charVal = 0xFF & bt;
				buf.append((char) charVal);
				oldIdx = idx + 1;
			}
		}

		// The text after the last mark is flushed; with no marks at all this decodes the whole
		// array in one go.
		if (oldIdx < idx) {
			int len = idx - oldIdx;

			try {
				buf.append(new String(parmBytes, oldIdx, len, byteEnc.name()));
			} catch (Exception except) {
				// Should never happen.
				return "";
			}
		}

		return buf.toString();
	}

	/**
	 * Sets the raw string contents of the JParm.
	 * 
	 * @param src
	 *            The string to set this parm to.
	 * @throws JException
	 */
	private void setRawString(String src) throws JException {
		// An empty or null string is stored as null bytes, which getString returns as "".
		if (src == null || src.length() < 1) {
			parmBytes = null;
			return;
		}

		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		CharBuffer charBuf = CharBuffer.wrap(src.toCharArray());

		int idx;
		int oldIdx = 0;

		for (idx = 0; idx < src.length(); idx++) {
			char ch = charBuf.get();

			// Chars 0xFC to 0xFE are written as single raw bytes, the inverse of getRawString, so
			// they round trip whatever the charset.
			if (ch >= JConstants.SVM && ch <= JConstants.AM) {
				int len = idx - oldIdx;

				if (len > 0) {
					// Only the run between marks is encoded, so the marks never pass through the
					// charset encoder.
					CharBuffer subBuf = CharBuffer.wrap(charBuf.array(),
							oldIdx, len);
					try {
						// Only the encoded bytes, not the whole backing array.
						ByteBuffer encoded = byteEnc.encode(subBuf);
						byte[] bytes = new byte[encoded.remaining()];
						encoded.get(bytes);
						outStream.write(bytes);
					} catch (IOException except) {
						JException.throwWithCode(JException.JE_OUT_OF_MEMORY);
					}
				}

				// The cast keeps the low 8 bits, so 0xFE is written as byte 0xFE.
				outStream.write((byte) ch);
				oldIdx = idx + 1;
			}
		}

		if (oldIdx < idx) {
			int len = idx - oldIdx;
			CharBuffer subBuf = CharBuffer.wrap(charBuf.array(), oldIdx, len);
			
			try {
				ByteBuffer encoded = byteEnc.encode(subBuf);
				byte[] bytes = new byte[encoded.remaining()];
				encoded.get(bytes);
				outStream.write(bytes);
			} catch (IOException except) {
				JException.throwWithCode(JException.JE_OUT_OF_MEMORY);
			}
		}

		parmBytes = outStream.toByteArray();
	}
}
