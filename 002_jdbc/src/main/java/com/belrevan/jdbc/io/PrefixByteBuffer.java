/*
 * Builds an outgoing packet forward from a reserved gap, then pushes headers such as the length
 * backwards into that gap, so the packet can be sent as one contiguous slice. It also reads an
 * incoming packet and decodes big-endian ints, shorts and length-prefixed UTF-8 strings from it.
 * put and get methods share one position. getStartOffset and length bound the bytes that writeTo
 * sends.
 */
package com.belrevan.jdbc.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/*
 * We have to send the length of the packet, which we can only determine after writing the packet, so to be efficient
 * we reserve space for the length of the packet.
 * 
 * This class implements that concept, the backing array is used to hold the packet, and we allocate room for the packet length.
 */
public class PrefixByteBuffer {
	ByteBuffer buffer;
	/**
	 * The first CHUNK_SIZE bytes are the prefix gap and the rest hold the body, so the initial
	 * 2048 bytes give 1024 of each.
	 */
	byte[] backingArray = new byte[PrefixByteBuffer.CHUNK_SIZE * 2];
	int _bufStart;
	int _prefixPosition;

	public static final int CHUNK_SIZE = 1024;

	public PrefixByteBuffer() {
		super();
		buffer = ByteBuffer.wrap(backingArray);
		_bufStart = PrefixByteBuffer.CHUNK_SIZE;
		clear();
	}

	/**
	 * After clear, the prefix index is 1023 and the position is 1024, so writing 10 bytes gives
	 * 1034 - 1023 - 1 = 10. Pushed prefix bytes lower the prefix index and are counted too.
	 */
	public int length() {
		// we have to take the prefix off the buffer length
		return buffer.position() - _prefixPosition - 1;
	}

	/**
	 * Skips the unused part of the prefix gap, so reads start at the first pushed or written byte.
	 */
	public void flip() {
		buffer.flip();
		buffer.position(getStartOffset());
	}

	/**
	 * Drops both body and prefix: the body restarts at _bufStart with an empty prefix just below
	 * it.
	 */
	public void clear() {
		buffer.clear();
		_prefixPosition = _bufStart - 1;
		buffer.position(_bufStart);
	}

	/**
	 * Make sure the underlying buffers are large enough
	 * 
	 * @param size
	 *            The minimum requested size of the buffer
	 */
	private void resize(int size) {
		// Do we have room
		if (size + _bufStart <= buffer.capacity()) {
			return;
		}
		// The array at least doubles. For a request of 1500 bytes, 1500 + 1024 exceeds 2048, so
		// newSize is 4096 and the new array holds 5120.
		int newSize = Math.max(buffer.capacity() << 1, size);
		byte[] newArray = new byte[newSize + _bufStart];
		int pos = buffer.position();
		buffer.flip();
		buffer.position(getStartOffset());
		// Copies the live bytes, prefix included, to the same offsets in the new array, so the
		// prefix index and the restored position stay valid.
		buffer.get(newArray, buffer.position(), buffer.remaining());
		backingArray = null;
		backingArray = newArray;
		buffer = ByteBuffer.wrap(backingArray);
		buffer.position(pos);
	}

	/**
	 * Sends prefix and body together, starting at the start offset.
	 */
	public void writeTo(OutputStream out) throws IOException {
		out.write(backingArray, getStartOffset(), length());
		out.flush();
		// reusing this buffer
		clear();
	}

	public void writeTo(ByteBuffer b) {
		b.put(backingArray, getStartOffset(), length());
		// reusing this buffer
		clear();
	}

	/**
	 * Loops because a single read may return fewer bytes than asked for. End of stream before
	 * length bytes have arrived becomes an IOException.
	 */
	public void readFrom(InputStream in, int length) throws IOException {
		int read = 0;
		int totalRead = 0;
		clear();
		resize(length);
		while (totalRead != length) {
			read = in.read(backingArray, buffer.position() + totalRead,
					length - totalRead);
			if (-1 == read) {
				throw new IOException("Server disconnected");
			}
			totalRead += read;
		}
		// NOTE: that the buffer was created on the backingArray
		buffer.position(buffer.position() + length);
	}

	public void readFrom(ByteBuffer buff) {
		clear();
		resize(buff.remaining());
		buffer.put(buff);
	}

	public byte[] getBackingArray() {
		return backingArray;
	}

	public int getStartOffset() {
		return _prefixPosition + 1;
	}

	/**
	 * Each put grows the array before writing past its end, so callers never see an overflow from
	 * put methods.
	 */
	public void putByte(int b) {
		if (buffer.position() >= backingArray.length) {
			resize(buffer.position() + 1);
		}
		buffer.put((byte) b);
	}

	public void putBytes(byte[] bytes) {
		if (buffer.position() + bytes.length >= backingArray.length) {
			resize(buffer.position() + bytes.length);
		}
		buffer.put(bytes);
	}

	/**
	 * The byte length goes first as two big-endian bytes, which is the form that getUTF8 reads
	 * back.
	 */
	public void putUTF8(String string) throws IOException {
		byte[] bytes = string.getBytes("UTF-8");
		putByte(bytes.length >>> 8 & 0xff);
		putByte((bytes.length >>> 0) & 0xff);
		putBytes(bytes);
	}

	public void putInt(int i) {
		if (buffer.position() + 4 >= backingArray.length) {
			resize(buffer.position() + 4);
		}
		buffer.put((byte) (i >>> 24 & 0xff));
		buffer.put((byte) (i >>> 16 & 0xff));
		buffer.put((byte) (i >>> 8 & 0xff));
		buffer.put((byte) ((i >>> 0) & 0xff));
	}

	public void putShort(short s) {
		if (buffer.position() + 2 >= backingArray.length) {
			resize(buffer.position() + 2);
		}
		buffer.put((byte) (s >>> 8 & 0xff));
		buffer.put((byte) ((s >>> 0) & 0xff));
	}

	/**
	 * Prefix bytes are written backwards from the body. Once the gap is used up, a
	 * BufferOverflowException is thrown instead of growing the array.
	 */
	public void pushByte(int b) throws BufferOverflowException {
		_prefixPosition--;
		if (_prefixPosition < 0) {
			throw new BufferOverflowException();
		}
		buffer.put(getStartOffset(), (byte) b);
	}

	public void pushBytes(byte[] bytes) throws BufferOverflowException {
		_prefixPosition -= bytes.length;
		if (_prefixPosition < 0) {
			throw new BufferOverflowException();
		}
		System.arraycopy(bytes, 0, getBackingArray(), getStartOffset(),
				bytes.length);
	}

	/**
	 * The prefix index drops by 4 and the int is stored big-endian from the new start offset, so
	 * from 1023 the bytes land at 1020 to 1023.
	 */
	public void pushInt(int i) {
		_prefixPosition -= 4;
		if (_prefixPosition < 0) {
			throw new BufferOverflowException();
		}
		buffer.put(getStartOffset(), (byte) (i >>> 24 & 0xff));
		buffer.put(getStartOffset() + 1, (byte) (i >>> 16 & 0xff));
		buffer.put(getStartOffset() + 2, (byte) (i >>> 8 & 0xff));
		buffer.put(getStartOffset() + 3, (byte) ((i >>> 0) & 0xff));
	}

	public void pushShort(short s) {
		_prefixPosition -= 2;
		if (_prefixPosition < 0) {
			throw new BufferOverflowException();
		}
		buffer.put(getStartOffset(), (byte) (s >>> 8 & 0xff));
		buffer.put(getStartOffset() + 1, (byte) ((s >>> 0) & 0xff));
	}

	public byte getByte() {
		return buffer.get();
	}

	public int getInt() {
		int ch1 = buffer.get() & 0xFF;
		int ch2 = buffer.get() & 0xFF;
		int ch3 = buffer.get() & 0xFF;
		int ch4 = buffer.get() & 0xFF;

		return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
	}

	public short getShort() {
		int ch1 = buffer.get() & 0xFF;
		int ch2 = buffer.get() & 0xFF;

		return (short) ((ch1 << 8) + (ch2 << 0));
	}

	public void getBytes(byte[] bytes) {
		buffer.get(bytes);
	}

	/**
	 * Fills exactly the remaining space of buff through its backing array, then marks buff full.
	 */
	public void getBytes(ByteBuffer buff) {
		buffer.get(buff.array(), buff.position(), buff.remaining());
		buff.position(buff.limit());
	}

	/**
	 * The declared length is checked against the bytes left, so a short packet throws
	 * BufferUnderflowException. The string is then decoded straight from the backing array.
	 */
	public String getUTF8() throws IOException {
		int ch1 = buffer.get() & 0xFF;
		int ch2 = buffer.get() & 0xFF;

		int length = (ch1 << 8) + (ch2 << 0);
		if (length > buffer.remaining()) {
			throw new BufferUnderflowException();
		}
		String r = new String(backingArray, buffer.position(), length, "UTF-8");
		buffer.position(buffer.position() + length);
		return r;
	}	
}
