package com.belrevan.framework.io;

import java.io.IOException;

/**
 * The JBaseObjectReader interface specifies the methods publically exposed to a class reading using this framework.
 * 
 */
public interface JBaseObjectReader
{
    public Object readObject() throws IOException, ClassNotFoundException;
    public JBaseSerializable readObject(JBaseSerializable o) throws IOException, ClassNotFoundException;
    public IByteObject readObject(IByteObject o) throws IOException;
    public int readInt() throws IOException;
    public String readString() throws IOException;
    public byte[] readBytes() throws IOException;
    /**
     * Reads one length-prefixed frame holding '[' object ']'. It may return null when the peer
     * closed before a frame began.
     */
    public JBaseSerializable readRootObject() throws IOException, ClassNotFoundException;
    public void close() throws IOException;
}
