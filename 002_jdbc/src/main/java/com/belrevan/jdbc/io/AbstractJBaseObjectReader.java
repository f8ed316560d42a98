/*
 * Decodes a tagged byte stream into Java objects: each value starts with a one-character tag ('s'
 * short string, 'x' long string, 'b' byte array, 'j' byte object, 'L' serializable object, 'I'
 * int), and objects end with ';'. Subclasses supply the primitive reads (getByte, getInt,
 * getShort, getBytes) and the object factory. readRootObject first calls bufferedRead to load one
 * length-prefixed frame, then expects '[' object ']'. Serializable objects recurse:
 * readJBaseSerializableObject passes this reader to the object's own readObject, which pulls its
 * fields through readInt, readString and the other public methods in the order they were written.
 */
package com.belrevan.jdbc.io;

import com.belrevan.jdbc.io.exception.UnexpectedCharacterException;
import com.belrevan.jdbc.io.exception.UnknownTypeException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractJBaseObjectReader implements JBaseObjectReader {

	protected static final Logger log = Logger
			.getLogger(AbstractJBaseObjectReader.class.getName());
	private static String CN = AbstractJBaseObjectReader.class.getName();

	/**
	 * Rounding unit for the spare capacity checkBuffer adds when it grows a buffer.
	 */
	private static final int BUFFER_INCREMENT = 64;

	/**
	 * Charset used to decode 's' and 'x' strings; subclasses may replace it.
	 */
	protected String charset = "UTF-8";

	protected abstract int inBytes(int count) throws IOException;

	protected abstract byte getByte() throws IOException;

	protected abstract int getInt() throws IOException;

	protected abstract short getShort() throws IOException;

	protected abstract int getBytes(byte[] bytes) throws IOException;

	protected abstract int getBytes(ByteBuffer buffer) throws IOException;

	protected abstract String readUTF() throws IOException;

	public abstract void close() throws IOException;

	/**
	 * Rejects negative lengths before they reach an array allocation. An 's' length with its high
	 * bit set reads as a negative short and fails here, so 's' strings hold 0 to 32767 bytes and
	 * longer ones come as 'x' with an int length.
	 */
	private static int checkLength(int size) throws IOException {
		if (size < 0) {
			throw new IOException("Invalid length: " + size);
		}
		return size;
	}

	/**
	 * Every object must be followed by one ';' byte, so a stream that is out of step fails at the
	 * first object boundary.
	 */
	private void checkEndOfObjectMarker() throws IOException {

		// Make sure object we have just read is flanked by ';'s
		char tail = (char) getByte();
		if (tail != ';') {
			log.warning("End of object marker ';' not found, instead got: '"
					+ tail + "'");
			log.info("Throwing UnexpectedCharacterException");
			throw new UnexpectedCharacterException(tail);
		}

	}

	/**
	 * 
	 * Read the dmt stream and instantiate objects of the appropriate class
	 * 
	 * The dmt stream should have the following format:<br>
	 * <br>
	 * 
	 * 
	 * 'L' [ int:code ] [ int:version ] <serialised object> ';'<br>
	 * <br>
	 * 
	 * where [ serialised object ] is specific to the class.
	 * 
	 * 
	 * 
	 */
	public Object readObject() throws IOException, ClassNotFoundException {
		log.entering(CN, "readObject");

		Object result = null;
		// The tag picks the decoder: 's', 'x' and 'b' are read inline, 'j' goes to readByteObject,
		// and every other tag goes to readJBaseSerializableObject, which accepts only 'L'.
		char objType = (char) getByte();

		log.finest("readObject() code => " + objType);

		// First check for String
		if (objType == 's') {
			log.fine("Reading a string");
			short size = getShort();
			byte[] value = new byte[checkLength(size)];
			int read = getBytes(value);
			if (size != read) {
				throw new IOException("Failed to read bytes");
			}

			result = new String(value, charset);
			log.finest("read string: '" + result.toString() + "'");
		} else if (objType == 'x') {
			log.fine("Reading a long string");
			int size = checkLength(getInt());
			byte[] value = new byte[size];
			int read = getBytes(value);
			if (size != read) {
				throw new IOException("Failed to read bytes");
			}

			result = new String(value, charset);
			log.finest("read long string: '" + result.toString() + "'");
		} else if (objType == 'b') {
			log.fine("Reading a byte array");
			int size = checkLength(getInt());
			byte[] value = new byte[size];
			int read = getBytes(value);
			if (size != read) {
				throw new IOException("Failed to read bytes");
			}

			result = value;
			log.finest("read byte[] length " + size);
		} else if (objType == 'j') {
			// Two ';' bytes are consumed for 'j': readByteObject checks the inner one and the
			// check below checks the outer one, matching the pair the writer emits after a byte
			// object.
			result = readByteObject(objType, null);
		} else {
			result = readJBaseSerializableObject(objType, null);
		}

		this.checkEndOfObjectMarker();
		return result;
	}

	public JBaseSerializable readObject(JBaseSerializable o)
			throws IOException, ClassNotFoundException {

		JBaseSerializable retObject = null;
		char objType = (char) getByte();

		log.finest("readObject() code => " + objType);

		retObject = readJBaseSerializableObject(objType, o);

		this.checkEndOfObjectMarker();
		return retObject;
	}

	/**
	 * Reads into o, or into a new ByteObject when o is null; an 'L' tag here yields null only when
	 * it carries the null type code.
	 */
	public IByteObject readObject(IByteObject o) throws IOException {

		IByteObject retObject = null;
		char objType = (char) getByte();

		log.finest("readObject() code => " + objType);

		retObject = readByteObject(objType, o);

		this.checkEndOfObjectMarker();
		return retObject;
	}

	@SuppressWarnings("unused")
	protected IByteObject readByteObject(char objType, IByteObject o)
			throws IOException {

		if (objType == 'j') {

			char objectType = (char) getByte();

			if (objectType == 'b') {
				log.fine("Reading a ByteObject");
				IByteObject object = o;

				if (object == null)
					object = new ByteObject();

				ByteBuffer buf = object.getByteBuffer();

				int size = checkLength(getInt());

				// Setting the limit to position + size makes getBytes stop after exactly size
				// bytes, appended after any data already held; for example, position 0 and size 20
				// give limit 20.
				buf = checkBuffer(buf, size);
				buf.limit(buf.position() + size);
				getBytes(buf);

				object.setByteBuffer(buf);

				this.checkEndOfObjectMarker();
				log.finest("read ByteObject length " + size);

				return object;
			} else {
				log.warning("readObject: Unexpected character: '" + objectType + "'");
				throw new UnexpectedCharacterException(objectType);
			}

		} else if (objType == 'L') {

			// The 'L' tag is already consumed; only an 'I' int equal to the null type code is
			// accepted, and any other code throws.
			char objectType = (char) this.readInt();
			if (objectType == JBaseSerializable.TYPE.Null) // Special case where object code indicates a
									// null object
									// // JBase does this for a null serializable
									// object
				return null;
			else
				throw new IOException("Expected Null object, received " + (int)objectType);
		} else {
			log.warning("readObject: Unexpected character: '" + objType + "'");
			throw new UnexpectedCharacterException(objType);
		}
	}

	/**
	 * Grows only when position + size exceeds capacity. The copy keeps bytes 0 to position-1, and
	 * the new capacity is size + position + capacity rounded down to a multiple of 64. For
	 * example, capacity 64, position 10 and size 100 give 174, with position 10 after the copy.
	 */
	protected ByteBuffer checkBuffer(ByteBuffer buffer, int size) {
		if (buffer.position() + size > buffer.capacity()) {
			ByteBuffer tmp = buffer.duplicate();
			tmp.flip();
			int newcapacity = (buffer.capacity() / BUFFER_INCREMENT)
					* BUFFER_INCREMENT;
			log.fine("AbstractJBaseObjectReader new buffer size [" + size + tmp.limit() + newcapacity + "]");
			buffer = ByteBuffer.allocate(size + tmp.limit() + newcapacity);
			buffer.put(tmp);
		}
		return buffer;
	}

	protected JBaseSerializable readJBaseSerializableObject(
			char objType, JBaseSerializable o) throws IOException,
			ClassNotFoundException {

		JBaseSerializable retObject = o;

		// Next check for 'L' (indicating a serialised JBaseSerializable object follows)
		if (objType == 'L') {

			char objectType = (char) readInt();
			log.fine("objectType: " + (int) objectType);
			// With no object supplied, the factory picks the class from the type code; if it
			// returns null, no version is read and null is returned.
			if (retObject == null) {
				retObject = this.getObjectFactory().createGenericObjects(
						objectType);
			}
			if (retObject != null) {
				char version = (char) this.readInt();
				log.fine("classVersion: " + (int) version);
				log.fine("Calling o.readObject(this)");
				// The object reads its own fields back through this reader's public methods, given
				// the class version read just before.
				retObject.readObject(this, version);
				log.fine("Finshed o.readObject(this)");
			}

		} else {
			log.warning("readObject: Unexpected character: '" + objType + "'");
			UnexpectedCharacterException ex = new UnexpectedCharacterException(
					objType);
			log.throwing(CN, "readObject", ex);
			throw ex;
		}

		return retObject;
	}

	protected abstract ObjectFactory getObjectFactory()
			throws UnknownTypeException;

	/**
	 * Read 4-byte integer
	 */
	public int readInt() throws IOException {
		log.entering(CN, "readInt");

		// Ints are tagged as an 'I' byte plus four bytes from getInt; no ';' follows them, unlike
		// objects.
		char objType = (char) getByte();

		log.finest("dis.readByte() => '" + objType + "'");

		// It has to be an int code
		if (objType != 'I') {
			log.warning("readObject: expected 'I', instead got: '" + objType + "'");
			UnexpectedCharacterException ex = new UnexpectedCharacterException(
					objType);
			log.throwing(CN, "readInt", ex);
			throw ex;
		}

		int result = getInt();

		log.finest("dis.readInt() => " + result);

		log.exiting(CN, "readInt");

		return result;
	}

	/**
	 * Read bytes (byte array)
	 */
	public byte[] readBytes() throws IOException {
		log.entering(CN, "readBytes");

		byte[] result = null;
		char objType = (char) getByte();

		// Make sure object is a byte array
		log.finest("dis.readByte() => " + objType);
		if (objType != 'b') {
			// Throw an error, indicating this is an unexpected object
			log.warning("Expected 'b' (byte[] prefix) not found, instead got: '"
					+ objType + "'");
			log.info("Throwing UnexpectedCharacterException");
			throw new UnexpectedCharacterException(objType);
		}

		// Next step is reading the byte array

		log.fine("Reading an array of bytes");

		// Accepts only the 'b' layout (int length, bytes, ';') and returns the array typed, unlike
		// the generic readObject.
		int size = checkLength(getInt());
		result = new byte[size];
		getBytes(result);

		this.checkEndOfObjectMarker();
		log.exiting(CN, "readBytes");
		return result;
	}

	/**
	 * Read a JBase string
	 */
	public String readString() throws IOException {
		String result = null;

		try {
			// Strings are returned as they are, and a null result returns null. A 'j' byte object
			// is decoded as UTF-8 whatever charset holds, and any other type throws
			// RuntimeException.
			Object o = readObject();

			if (o == null)
				return result;

			// Return object as string
			if (o instanceof String) {
				result = (String) o;
			} else if (o instanceof ByteObject) {
				ByteObject bo = (ByteObject) o;
				result = new String(bo.getBytes(), "UTF-8");

			} else {
				throw new RuntimeException("Unable to read object");
			}
		} catch (ClassNotFoundException e) {
			log.log(Level.SEVERE, "Unable to read object", e);
			throw new IOException("Unable to read object", e);
		}

		return result;
	}

	public JBaseSerializable readRootObject() throws IOException,
			ClassNotFoundException {
		JBaseSerializable result = null;
		try {
			// A negative count from bufferedRead is treated as the peer closing the connection and
			// yields null instead of an exception.
			if (bufferedRead() < 0) {
				log.log(Level.FINE, "Client closed connection");
				return result;
			}
			byte startTag = getByte();
			if (startTag != (byte) '[') {
				throw new IOException(
						"Expected START OF ROOT OBJECT ([), got: "
								+ (char) startTag);
			}

			// A string or byte array at the root fails this cast, and the generic catch below
			// turns the ClassCastException into an IOException.
			result = (JBaseSerializable) readObject();

			byte endTag = getByte();
			if (endTag != (byte) ']') {
				throw new IOException(
						"Expected END OF ROOT OBJECT (]), got: "
								+ (char) endTag);
			}
		} catch (IOException | ClassNotFoundException e) {
			throw e;
		} catch (Exception e) {
			log.log(Level.SEVERE, "Error in reading root object", e);
			// a payload that cannot be read is no closed connection
			throw new IOException("Error in reading root object", e);
		}
		return result;
	}

	protected int bufferedRead() throws IOException {
		// Default framing is a 4-byte root length followed by that many bytes, both requested
		// through inBytes; a negative first result skips the body and is returned.
		int readBytes = inBytes(4); // Read 4 bytes for the root length
		if (readBytes >= 0) {
			int rootLength = getInt();
			readBytes = inBytes(rootLength); // Read the rest of the object
			assert readBytes == rootLength;
		}
		return readBytes;
	}

}
