package com.belrevan.framework.io;

import java.io.IOException;

/**
 * The JBaseObjectWriter interface specifies the methods publically exposed to a class writing a jbase object
 * compatible with the framework.
 */
public interface JBaseObjectWriter
{
	public void writeInt(int i) throws IOException;
	public void writeObject(JBaseSerializable o) throws IOException;
	public void writeObject(String o) throws IOException;
	public void writeObject(byte[] o) throws IOException;
	public void writeObject(IByteObject o) throws IOException;
	/**
	 * Writes '[' object ']' and flushes, so each call produces one length-prefixed frame for
	 * readRootObject.
	 */
	public void writeRootObject(JBaseSerializable o) throws IOException;
    public void close() throws IOException;
}
