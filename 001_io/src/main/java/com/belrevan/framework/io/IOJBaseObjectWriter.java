package com.belrevan.framework.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The IOJBaseObjectWriter is a concrete implementation of the AbstractJBaseObjectWriter class for
 * writing JBaseSerializable objects to an OutputStream.
 * 
 * 
 */
public class IOJBaseObjectWriter extends AbstractJBaseObjectWriter
{
    private PrefixByteBuffer buffer;
    private OutputStream _os;
    private boolean _compressed = false;
    /**
     * With compression enabled, a threshold of 0 compresses every frame.
     */
    private int _compressionThreshold = 0;

    /**
     * IOJBaseObjectWriter Constructor, Create a new object writer for writing to an output stream.
     * 
     * @param os OutputStream to write object to
     */
    public IOJBaseObjectWriter(OutputStream os)
    {
        init(os);
    }

    /**
     * IOJBaseObjectWriter Constructor, Create a new object writer for writing to an output stream.
     *
     * @param os OutputStream to write object to
     * @param compressed Write the output in a compressed fashion
     * @param compressionThreshold Amount of bytes before compression enabled
     */
    public IOJBaseObjectWriter(OutputStream os, boolean compressed, int compressionThreshold)
    {
        _compressed = compressed;
        _compressionThreshold = compressionThreshold;
        init(os);
    }

    private void init(OutputStream os)
    {
        buffer = new PrefixByteBuffer();
        _os = os;
    }

    /**
     * close. Close the output stream. Remember to flush the stream first, otherwise data may be lost.
     *
     * @throws IOException Underlying implemented IOException thrown here
     */
    public void close() throws IOException
    {
        if (null != _os)
        {
            _os.close();
        }
        buffer = null;
    } // end close()

    /**
     * Flushes the write buffer to the output stream
     * @throws IOException
     */
    protected void flush()
        throws IOException
    {

        // The length compared is the whole buffered frame, including '[' and ']'.
        if (_compressed && buffer.length() >= _compressionThreshold)
        {  // Compress
            Compressor sc = new GZipCompressor();
            byte[] packed = sc.compress(buffer.getBackingArray(), buffer.getStartOffset()+1, (buffer.length()-1-1));  // Skip the leading [ and trailing ]
            buffer.clear();
            // Pack it up
            buffer.putBytes(packed);
            buffer.putByte(']');
            // pushByte prepends, so pushing P, I, Z, G, [ in that order yields a leading "[GZIP".
            buffer.pushByte('P');
            buffer.pushByte('I');
            buffer.pushByte('Z');
            buffer.pushByte('G');
            buffer.pushByte('[');
            // For example, 100 packed bytes give a prefix of 106. The prefix is pushed last so it
            // precedes everything else.
            buffer.pushInt(packed.length+1+4+1);  // Packed starts with [,then 4 bytes then it's packed data then ] at the end
        } else {
            // Uncompressed frames get a plain length prefix covering '[' object ']'.
            buffer.pushInt(buffer.length());
        }

        buffer.writeTo(_os);
    }

    protected void outByte(byte[] data)
        throws IOException
    {
        buffer.putBytes(data);
    }

    protected void outByte(int b)
        throws IOException
    {
        buffer.putByte(b);
    }

    protected void outInt(int i) throws IOException
    {
        buffer.putInt(i);
    }

    protected void outUTF(String s)
        throws IOException
    {
        buffer.putUTF8(s);
    }
}
