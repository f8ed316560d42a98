/*
 * Declares byte-array compression and decompression, each over a whole array or over a slice given
 * by offset and length.
 */
package com.belrevan.framework.io;

import java.io.IOException;

interface Compressor
{
	public byte[] compress(byte[] data) throws IOException;

	public byte[] compress(byte[] data, int offSet, int length) throws IOException;

	public byte[] uncompress(byte[] data) throws IOException;

	public byte[] uncompress(byte[] data, int offSet, int length) throws IOException;
}
