package com.belrevan.jdbc.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Produces the format read by AbstractJBaseObjectReader. Each value is written as a tag byte, a
 * payload, and a closing ';'.
 */
public abstract class AbstractJBaseObjectWriter implements JBaseObjectWriter {

	private static final Logger log = Logger
			.getLogger(AbstractJBaseObjectWriter.class.getName());

	protected String charset = "UTF-8";

	protected abstract void outByte(byte[] bytes) throws IOException;

	protected abstract void outByte(int b) throws IOException;

	protected abstract void outInt(int i) throws IOException;

	protected abstract void outShort(short s) throws IOException;

	protected abstract void outUTF(String s) throws IOException;

	protected abstract void flush() throws IOException;

	/**
	 * The 'I' tag must come before the value, because readInt rejects anything else.
	 */
	public void writeInt(int data) throws IOException {

		log.finest("out.writeByte: 'I'");
		outByte('I');

		log.finest("out.writeInt: " + data);
		outInt(data);

	}

	public void writeObject(String s) throws IOException {

		log.fine("writing String");

		byte[] bytes = null;
		short len = 0;
		// Both null and "" go out as 's' with length 0, so they read back as "" and never as null.
		if ("".equals(s) || s == null) {
			// Case of empty or null string, write out length of zero only
			log.finest("out.writeByte: 's'");
			outByte('s');
			log.finest("writing empty string");
			outShort(len);
		} else {

			bytes = s.getBytes(charset); // Get the bytes for the string in the configured charset
			long byteslen = bytes.length;
			if (byteslen > Integer.MAX_VALUE) {
				// TODO multiple strings?
				// Can't have 2,147,483,648 bytes - what would we say??
				log.finest("out.writeByte: too big");
				outByte('s');
				log.finest("writing empty string");
				outShort(len);
			} else {
				// Lengths up to 32,767 fit the signed short of 's'. Longer strings switch to 'x'
				// with a 4-byte length. For example, 40,000 bytes are written as 'x'.
				if (byteslen > Short.MAX_VALUE) { // Bigger than 32,767 (can't
													// cast to short)
					log.finest("out.writeByte: 'x'");
					outByte('x');
					log.finest("writing String: " + s);
					outInt(bytes.length);
					outByte(bytes);
				} else {
					log.finest("out.writeByte: 's'");
					outByte('s');
					log.finest("writing String: " + s);
					outShort((short) bytes.length);
					outByte(bytes);
				}
			}
		}

		log.finest("out.writeByte: ';'");
		outByte(';'); // finish off with semicolon

	}

	public void writeObject(byte[] objects) throws IOException {

		// First write code for bytes
		outByte('b');

		// A null array is written with length 0, so it reads back as an empty array and not as
		// null.
		if (objects == null) {
			log.fine("writing byte[] null");
			outInt(0);
		} else {
			log.fine("writing byte[]");
			outInt(objects.length);
			outByte(objects);
		}

		log.finest("out.writeByte: ';'");
		outByte(';');
	}

	public void writeObject(IByteObject o) throws IOException {

		log.fine("writing IByteObject");

		// Written as an 'L' record with the Null type code, which readByteObject returns as null.
		if (o == null) {
			writeJBaseSerializableObject(null);
		} else {

			log.finest("out.writeByte: 'j'");
			outByte('j');

			outByte('b');

			ByteBuffer buf = o.getByteBuffer();
			if (buf == null) {
				log.fine("writing byte[] null");
				outInt(0);
			} else {
				log.fine("writing byte[]");

				// flip sets the limit to the bytes written and the position to 0. The loop then
				// moves the position back to the limit.
				buf.flip();

				outInt(buf.limit());
				for (int i = 0; i < buf.limit(); i++)
					outByte(buf.get());
			}

			// Two ';' are written: one ends the 'b' payload and one ends the 'j' object. The
			// reader checks each of them.
			log.finest("out.writeByte: ';'");
			outByte(';');

			log.finest("out.writeByte: ';'");
			outByte(';');
		}
	}

	public void writeObject(JBaseSerializable o) throws IOException {
		writeJBaseSerializableObject(o);
	}

	protected void writeJBaseSerializableObject(JBaseSerializable o)
			throws IOException {

		try {
			log.finest("out.writeByte: 'L'");
			outByte('L'); // First we write a capital 'L' to indicate that a
							// JBaseSerializable object is following
			if (o == null) {
				// First write indicator that this is a JBaseSerializable
				// object.
				log.fine("writing null object:");
				// No version follows the Null type code, which matches readByteObject reading
				// none.
				writeInt(JBaseSerializable.TYPE.Null); // JBase treats a null JBaseSerializable object as a JBaseSerializable object of type 1
				log.finest("out.writeByte: ';'");
				outByte(';');
			} else {

				log.fine("writing object: " + o.getClass().getName());

				int objType = o.getType();

				log.finest("writing type of object: " + objType);
				// The order here is type, version, body, ';', and it must match
				// readJBaseSerializableObject.
				writeInt(objType); // First write a JBase int holding the object
									// type code

				int classVersion = o.getVersion();
				log.finest("writing version of class: " + classVersion);
				writeInt(classVersion);

				log.fine("calling: " + o.getClass().getName()
						+ ".writeObject(this)");
				o.writeObject(this, classVersion);
				log.fine("finshed: " + o.getClass().getName()
						+ ".writeObject(this)");

				log.finest("out.writeByte: ';'");
				outByte(';');
			}
		} catch (Exception e) {
			e.printStackTrace();
			IOException ex = new IOException(e.getMessage());
			log.log(Level.SEVERE, "writeObject:", ex);
			throw ex;
		}
	}

	public void writeRootObject(JBaseSerializable o) throws IOException {
		// readRootObject requires these brackets around the root object.
		outByte('[');
		writeObject(o);
		outByte(']');

		flush();
	}

}
