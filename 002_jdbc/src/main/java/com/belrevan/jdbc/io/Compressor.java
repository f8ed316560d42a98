package com.belrevan.jdbc.io;

import java.io.IOException;

/**
 * Package-private contract. The offset forms let IOJBaseObjectReader.unpack work on a slice of the
 * frame's backing array without copying it first. Each method returns a new array, and callers
 * must not assume anything about the input array's reuse beyond that.
 */
interface Compressor {

	/**
	 * This compress the supplied byte array and return the result in a new byte
	 * array
	 * 
	 * @param toCompress
	 *            the byte array to be compressed
	 * @return a new byte array with the compressed value of toCompress
	 * @throws IOException
	 */
	public byte[] compress(byte[] toCompress) throws IOException;

	/**
	 * This compress the supplied byte array and return the result in a new byte
	 * array
	 * 
	 * @param toCompress
	 *            the byte array to be compressed
	 * @param fromIdx
	 *            the index where to start from
	 * @param length
	 *            the len amount of bytes to compress
	 * @return a new byte array with the compressed value of toCompress
	 * @throws IOException
	 */
	public byte[] compress(byte[] toCompress, int fromIdx, int length)
			throws IOException;

	/**
	 * This uncompress the supplied byte array and return the result in a new
	 * byte array
	 * 
	 * @param toUncompress
	 *            the byte array to be uncompressed
	 * @return a new byte array with the uncompressed value of toUncompress
	 * @throws IOException
	 */
	public byte[] uncompress(byte[] toUncompress) throws IOException;

	/**
	 * This uncompress the supplied byte array and return the result in a new
	 * byte array
	 * 
	 * @param toUncompress
	 *            the byte array to be uncompressed
	 * @param fromIdx
	 *            the index where to start from
	 * @param length
	 *            the len amount of bytes to uncompress
	 * @return a new byte array with the uncompressed value of toUncompress
	 * @throws IOException
	 */
	public byte[] uncompress(byte[] toUncompress, int fromIdx, int length)
			throws IOException;
}
