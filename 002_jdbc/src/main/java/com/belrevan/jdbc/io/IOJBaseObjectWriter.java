/*
 * Collects one serialized frame in a PrefixByteBuffer through the out* methods that the abstract
 * writer calls. On flush, it prepends the frame length and writes the frame to the stream. When
 * compression is on and the frame has reached the threshold, the payload is gzip-compressed and
 * wrapped as "[GZIP" payload "]" before the length is added. The buffer is reused across frames,
 * and close drops it, so flush and the out* methods need the writer open.
 */
package com.belrevan.jdbc.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes serialized objects to an output stream, optionally compressing
 * the buffered frame once it reaches a threshold size.
 */
public class IOJBaseObjectWriter extends AbstractJBaseObjectWriter
{
    private OutputStream _os;
    /**
     * Holds the current frame: put* calls append at the end, and push* calls add at the front,
     * which is how the header lands before a body that was built first.
     */
    private PrefixByteBuffer buffer;
    private boolean _compressed = false;

    /**
     * The minimum buffer length at which flush compresses. It is only consulted when _compressed
     * is true.
     */
    private int _compressionThreshold = 0;

    public IOJBaseObjectWriter(final OutputStream os)
    {
        super();
        init(os);
    }

    public IOJBaseObjectWriter(final OutputStream os, final String charset)
    {
        super();
        init(os);
        this.charset = charset;
    }

    public IOJBaseObjectWriter(final OutputStream os, final boolean compressed, final int compressionThreshold)
    {
        super();
        _compressed = compressed;

        _compressionThreshold = compressionThreshold;
        init(os);
    }

    public IOJBaseObjectWriter(final OutputStream os, final boolean compressed,
                               final int compressionThreshold, final String charset)
    {
        super();
        _compressed = compressed;

        _compressionThreshold = compressionThreshold;
        init(os);
        this.charset = charset;
    }

    private void init(final OutputStream os)
    {
        buffer = new PrefixByteBuffer();
        _os = os;
    }

    public void close() throws IOException
    {
        if (null != _os) { _os.close(); }
        buffer = null;
    }

    @Override
    protected void flush() throws IOException
    {
        // Example: with a threshold of 1024, a 500-byte frame takes the else branch and goes out
        // behind the length 500, while a 2000-byte frame is compressed.
        if (_compressed && buffer.length() >= _compressionThreshold)
        {
            final GZipCompressor compressor = new GZipCompressor();

            // The compressor reads the backing array from one byte past the frame start, for the
            // frame length minus two bytes.
            final byte[] compressedArray = compressor.compress(buffer.getBackingArray(), buffer.getStartOffset() + 1, buffer.length() - 1 - 1);

            // Wrap the compressed payload in a "[GZIP" ... "]" marker
            buffer.clear();
            buffer.putBytes(compressedArray);
            buffer.putByte(']');
            // pushByte prepends, so pushing P, I, Z, G and [ in this order leaves "[GZIP" at the
            // front.
            buffer.pushByte('P');
            buffer.pushByte('I');
            buffer.pushByte('Z');
            buffer.pushByte('G');
            buffer.pushByte('[');

            // The length covers the compressed bytes plus six marker bytes, five in "[GZIP" and
            // one in "]". For 300 compressed bytes the prefix is 306.
            buffer.pushInt(compressedArray.length + 1 + 4 + 1);
        }
        else
        {
            // The length is taken before the push, so it excludes the prefix itself.
            buffer.pushInt(buffer.length());
        }

        // writeTo clears the buffer for the next frame.
        buffer.writeTo(_os);
    }

    @Override
    protected void outByte(final byte[] bytes) throws IOException
    {
        buffer.putBytes(bytes);
    }

    @Override
    protected void outByte(final int b) throws IOException
    {
        buffer.putByte(b);
    }

    @Override
    protected void outInt(final int i) throws IOException
    {
        buffer.putInt(i);
    }

    @Override
    protected void outShort(final short s) throws IOException
    {
        buffer.putShort(s);
    }

    @Override
    protected void outUTF(final String s) throws IOException
    {
        buffer.putUTF8(s);
    }
}
