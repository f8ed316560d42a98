package com.belrevan.framework.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Byte buffer with a reserved prefix area in front of the data, so headers can be pushed after the
 * body is written. Data starts at the prefix position plus one and runs to the buffer position.
 */
public class PrefixByteBuffer {

    byte backingArray[];

    ByteBuffer buffer;

    int _bufStart;

    int _prefixPosition;

    public static final int CHUNK_SIZE = 1024;

    public PrefixByteBuffer() {
        backingArray = new byte[CHUNK_SIZE * 2];
        buffer = ByteBuffer.wrap(backingArray);
        // The first CHUNK_SIZE bytes are reserved for the prefix, so at most 1024 header bytes can
        // be pushed before an overflow.
        _bufStart = CHUNK_SIZE;
        clear();
    }


    /**
     * Calculates the length of the data in this buffer
     *
     * @return the length of the data contained in this buffer
     */
    public int length() {
        // Example: after clear the prefix position is 1023 and the position is 1024, giving length
        // 0; pushing a 4 byte int moves the prefix position to 1019 and the length becomes 4.
        return buffer.position() - _prefixPosition - 1;
    }

    /**
     * prepares this buffer from writing to reading.
     * sets the limit to the current position and position to start
     */
    public void flip() {
        buffer.flip();
        // Reading starts at the first pushed prefix byte, not at the start of the array.
        buffer.position(getStartOffset());
    }

    /**
     * Clears this buffer. The prefix area is reset, the position is set to
     * the start of the data area and the limit is set to the capacity.
     */
    public void clear() {
        buffer.clear();
        // The prefix position points one byte before the first data byte, so an empty prefix
        // leaves it at 1023.
        _prefixPosition = _bufStart - 1;
        buffer.position(_bufStart);
    }


    /**
     * Dynamically resize the the backing array for this ByteBuffer
     *
     * @param newCapacity new capacity of this buffer
     */
    private void resize(int newCapacity) {
        // The needed size is counted from the start of the data area, so the prefix area is added
        // on top.
        if ((newCapacity + _bufStart) <= buffer.capacity())
            //new capacity fits in current capacity
            return;

        //use new capacity that is double the current capacity or capacity required
        newCapacity = Math.max((buffer.capacity() << 1), newCapacity)
                + _bufStart;

        byte[] newAr = new byte[newCapacity];

        int oldPos = buffer.position();

        // Only the bytes from the start offset up to the old position are copied, to the same
        // offsets in the new array, so the prefix and data stay where they were.
        buffer.flip();
        buffer.position(getStartOffset());
        buffer.get(newAr, buffer.position(), buffer.remaining());

        backingArray = null;
        backingArray = newAr;
        buffer = ByteBuffer.wrap(backingArray);
        // Restoring the old position keeps appends going after the copied data; the limit becomes
        // the new capacity.
        buffer.position(oldPos);
    }

    /**
     * @param os OutputStream to write to
     * @throws IOException If an I/O error occurs
     */
    public void writeTo(OutputStream os) throws IOException {

        // The whole prefix and data are written, and clear then resets both.
        os.write(backingArray, getStartOffset(), length());
        os.flush();
        this.clear();
    }

    /**
     * @param buf write to
     */
    public void writeTo(ByteBuffer buf) {
        buf.put(backingArray, getStartOffset(), length());
        this.clear();
    }

    /**
     * Read length bytes into this Buffer from the given InputStream
     *
     * @param is     InputStream to read from
     * @param length number of bytes to read
     * @throws IOException If an I/O error occurs
     */
    public void readFrom(InputStream is, int length) throws IOException {
        int bytesRead = 0;
        int thisRead = 0;

        //clear this buffer and update write position
        this.clear();

        //modify capacity of backingArray as per data to read
        this.resize(length);

        // InputStream.read may return fewer bytes than asked, so the loop runs until exactly
        // length bytes are in the array.
        while (bytesRead != length) {
            if (-1 == (thisRead = is.read(backingArray,
                    buffer.position() + bytesRead, length - bytesRead))) {
                // End of stream before length bytes arrive is reported as a disconnect.
                throw new IOException("Server disconnected");
            }
            bytesRead += thisRead;
        }
        // The bytes were copied straight into the backing array, so the position is moved past
        // them by hand.
        buffer.position(buffer.position() + length);
    }

    public void readFrom(ByteBuffer buf) {
        this.clear();
        this.resize(buf.remaining());
        buffer.put(buf);
    }

    public byte[] getBackingArray() {
        return backingArray;
    }

    public int getStartOffset() {
        return _prefixPosition + 1;
    }

    public void putByte(int b) {
        if (buffer.position() >= backingArray.length)
            resize(buffer.position() + 1);
        buffer.put((byte) b);
    }

    public void putBytes(byte[] b) {
        if (buffer.position() + b.length >= backingArray.length)
            resize(buffer.position() + b.length);
        buffer.put(b);
    }

    public void putUTF8(String s) throws IOException {

        byte[] utf8 = s.getBytes("UTF-8");

        // Two byte big-endian length prefix; strings whose UTF-8 form is longer than 65535 bytes
        // keep only the low 16 bits of the length.
        putByte((utf8.length >>> 8) & 0xFF);
        putByte(utf8.length & 0xFF);
        putBytes(utf8);
    }

    public void putInt(int v) {
        if (buffer.position() + 4 >= backingArray.length)
            resize(buffer.position() + 4);
        buffer.put((byte) ((v >>> 24) & 0xFF));
        buffer.put((byte) ((v >>> 16) & 0xFF));
        buffer.put((byte) ((v >>> 8) & 0xFF));
        buffer.put((byte) ((v >>> 0) & 0xFF));
    }

    public void pushByte(int b) throws BufferOverflowException {
        // The prefix grows backwards, so the byte pushed last ends up first in the output.
        _prefixPosition--;
        if (_prefixPosition < 0)
            throw new BufferOverflowException();

        buffer.put(getStartOffset(), (byte) b);
    }

    public void pushBytes(byte[] b) throws BufferOverflowException {
        _prefixPosition -= b.length;
        if (_prefixPosition < 0)
            throw new BufferOverflowException();

        System.arraycopy(b, 0, this.getBackingArray(), this.getStartOffset(),
                b.length);
    }

    public void pushInt(int v) {
        _prefixPosition -= 4;
        if (_prefixPosition < 0)
            throw new BufferOverflowException();

        // The int is stored big-endian at the new start offset.
        buffer.put(getStartOffset(), (byte) ((v >>> 24) & 0xFF));
        buffer.put(getStartOffset() + 1, (byte) ((v >>> 16) & 0xFF));
        buffer.put(getStartOffset() + 2, (byte) ((v >>> 8) & 0xFF));
        buffer.put(getStartOffset() + 3, (byte) ((v >>> 0) & 0xFF));
    }

    public byte getByte() {
        return buffer.get();
    }

    public int getInt() {

        int ch1, ch2, ch3, ch4;

        ch1 = (buffer.get() & 0xFF);
        ch2 = (buffer.get() & 0xFF);
        ch3 = (buffer.get() & 0xFF);
        ch4 = (buffer.get() & 0xFF);

        // Rebuilds the big-endian int that putInt or pushInt wrote.
        return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4));
    }

    public void getBytes(byte[] buf) {

        buffer.get(buf);
    }

    public void getBytes(ByteBuffer bBuf) {
        buffer.get(bBuf.array(), bBuf.position(), bBuf.remaining());
        bBuf.position(bBuf.limit());
    }

    public String getUTF8() throws IOException {

        int utflen;

        utflen = (buffer.get() & 0xFF) << 8;
        utflen += (buffer.get() & 0xFF);

        // The length is checked before decoding so a short buffer fails before the string is
        // built.
        if (utflen > buffer.remaining())
            throw new BufferUnderflowException();

        String str = new String(backingArray, buffer.position(), utflen,
                "UTF-8");
        buffer.position(buffer.position() + utflen);
        return str;
    }
}
