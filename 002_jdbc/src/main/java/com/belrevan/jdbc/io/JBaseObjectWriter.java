package com.belrevan.jdbc.io;

import java.io.IOException;

/**
 * Writes serialized objects and values to a stream.
 */
public interface JBaseObjectWriter
{
    /**
     * Writes an integer.
     *
     * @param number
     * @throws IOException
     */
    void writeInt(int number) throws IOException;

    /**
     * Writes a serializable object.
     *
     * @param object
     * @throws IOException
     */
    void writeObject(JBaseSerializable object) throws IOException;

    /**
     * Writes a string.
     *
     * @param string
     * @throws IOException
     */
    void writeObject(String string) throws IOException;

    /**
     * Writes a byte array.
     *
     * @param bytes
     * @throws IOException
     */
    void writeObject(byte[] bytes) throws IOException;

    /**
     * Writes a byte object.
     *
     * @param byteObject
     * @throws IOException
     */
    void writeObject(IByteObject byteObject) throws IOException;

    /**
     * Writes the root object of a message.
     *
     * @param o
     * @throws IOException
     */
    void writeRootObject(JBaseSerializable o) throws IOException;

    /**
     * Closes the writer.
     *
     * @throws IOException
     */
    void close() throws IOException;
}
