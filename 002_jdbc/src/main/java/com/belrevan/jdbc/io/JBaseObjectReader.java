package com.belrevan.jdbc.io;

import java.io.IOException;

/**
 * Reads serialized objects and values from a stream.
 */
public interface JBaseObjectReader
{
    /**
     * Reads the next object from the stream.
     *
     * @return a new object
     * @throws IOException
     * @throws ClassNotFoundException
     */
    Object readObject() throws IOException, ClassNotFoundException;

    /**
     * Reads the next object from the stream into the given object.
     *
     * @param base
     * @return the object read
     * @throws IOException
     * @throws ClassNotFoundException
     */
    JBaseSerializable readObject(JBaseSerializable base) throws IOException, ClassNotFoundException;

    /**
     * Reads the next byte object from the stream into the given object.
     *
     * @param base
     * @return the object read
     * @throws IOException
     */
    IByteObject readObject(IByteObject base) throws IOException;

    /**
     * Reads an integer.
     *
     * @return an integer
     * @throws IOException
     */
    int readInt() throws IOException;

    /**
     * Reads a string.
     *
     * @return a string
     * @throws IOException
     */
    String readString() throws IOException;

    /**
     * Reads a byte array.
     *
     * @return a byte array
     * @throws IOException
     */
    byte[] readBytes() throws IOException;

    /**
     * Reads the root object of a message.
     *
     * @return the root object
     * @throws IOException
     * @throws ClassNotFoundException
     */
    JBaseSerializable readRootObject() throws IOException, ClassNotFoundException;

    /**
     * Closes the reader.
     *
     * @throws IOException
     */
    void close() throws IOException;
}
