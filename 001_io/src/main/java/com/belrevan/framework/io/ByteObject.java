package com.belrevan.framework.io;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Responsible for wrapping some bytes to be transferred via an ObjectWriter /
 * ObjectReader.
 * 
 * 
 */
public class ByteObject implements IByteObject
{
    private ByteBuffer _byteBuffer = null;

    /**
     * Default constructor
     */
    public ByteObject()
    {
        // Starts empty with room for 64 bytes; readers replace it with a larger buffer when
        // needed.
        _byteBuffer = ByteBuffer.allocate(64);
    }

    /**
     * Constructor
     */
    public ByteObject(byte[] buf)
    {
        _byteBuffer = ByteBuffer.wrap(buf);
        // Position at the end marks the wrapped bytes as content, the same state a reader leaves
        // after filling the buffer.
        _byteBuffer.position(_byteBuffer.limit());
    }

    /**
     * Constructor
     */
    public ByteObject(int length)
    {
        _byteBuffer = ByteBuffer.allocate(length);
    }

    /**
     * Returns an byte array representing the enclosed bytes
     * 
     * @return byte[] bytes
     */
    public byte[] getBytes()
    {
        // After the copy, position is back at limit, so repeated calls return the same bytes.
        _byteBuffer.flip();
        byte[] buf = new byte[_byteBuffer.limit()];
        _byteBuffer.get(buf);  // This changes position to limit!!!!
        return buf;
    }

    public ByteBuffer getByteBuffer() throws IOException
    {
        return _byteBuffer;
    }

    public void setByteBuffer(ByteBuffer byteBuffer) throws IOException
    {
        _byteBuffer = byteBuffer;
    }

}
