package com.belrevan.framework.io;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Interface IByteObject
 */

public interface IByteObject {

	/**
	 * Readers append to this buffer and store a grown replacement through setByteBuffer.
	 */
	public ByteBuffer getByteBuffer() throws IOException;  // The byte buffer held by the underlying object
	public void setByteBuffer(ByteBuffer buf) throws IOException;
        public byte[] getBytes();

}
