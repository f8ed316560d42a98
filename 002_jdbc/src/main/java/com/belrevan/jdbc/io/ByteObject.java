/*
 * Holds bytes in a ByteBuffer kept in write mode: the position marks the end of the data, and
 * getBytes flips the buffer to read it.
 */
package com.belrevan.jdbc.io;

import java.io.IOException;
import java.nio.ByteBuffer;

public class ByteObject implements IByteObject {

	private ByteBuffer _byteBuffer = null;

	public ByteObject() {
		_byteBuffer = ByteBuffer.allocate(64);
	}

	public ByteObject(byte[] b) {
		_byteBuffer = ByteBuffer.wrap(b);
		// Moving the position to the limit makes the wrapped bytes count as already written.
		_byteBuffer.position(_byteBuffer.limit());
	}

	public ByteObject(int size) {
		_byteBuffer = ByteBuffer.allocate(size);
	}

	public byte[] getBytes() {
		_byteBuffer.flip();
		byte[] b = new byte[_byteBuffer.limit()];
		_byteBuffer.get(b);
		return b;
	}

	public ByteBuffer getByteBuffer() throws IOException {
		return _byteBuffer;
	}

	public void setByteBuffer(ByteBuffer bb) throws IOException {
		_byteBuffer = bb;
	}
}
