/*
 * Contract for objects whose content is a ByteBuffer that can also be read as a byte array.
 */
package com.belrevan.jdbc.io;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface IByteObject {
	public ByteBuffer getByteBuffer() throws IOException;

	public void setByteBuffer(ByteBuffer bb) throws IOException;

	public byte[] getBytes();
}
