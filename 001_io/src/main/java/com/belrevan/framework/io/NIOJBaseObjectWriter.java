package com.belrevan.framework.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;

/**
 * 
 * JBase object writer class
 *
 */
public class NIOJBaseObjectWriter extends AbstractJBaseObjectWriter {
    
    /** Write timeout time */
    public static final long WRITE_TIMEOUT = 30000L;

    // Socket channel to write to
    private SocketChannel _socketChannel = null;
    
    /** Buffer increase size */
    private static final int BUFFER_INCREMENT = 128;
    
    // Byte buffer bytes are read/written to/from 
    private ByteBuffer _bBuf = ByteBuffer.allocate(BUFFER_INCREMENT);
    
    /**
     * NIO object writer class constructor
     * 
     * @param socketChannel Socket channel to write to
     */
    public NIOJBaseObjectWriter(SocketChannel socketChannel) {
        _socketChannel = socketChannel;
    }
    
    /*
     * (non-Javadoc)
     * @see com.belrevan.framework.io.JBaseObjectWriter#close()
     */
    public void close() throws IOException {
        _socketChannel.close();
    }

    /*
     * (non-Javadoc)
     * @see com.belrevan.framework.io.AbstractJBaseObjectWriter#flush()
     */
    protected void flush() throws IOException {
        // Frames the message as a 4-byte big-endian length, ByteBuffer's default order, followed
        // by the accumulated bytes.
        byte[] intBytes = new byte[ByteTools.SIZE_OF_AN_INT_IN_BYTES];
        
        ByteBuffer intBuf = ByteBuffer.wrap(intBytes);
        intBuf.putInt(_bBuf.position());

        // Write the size then the buffer
        write(_socketChannel, intBuf);
        write(_socketChannel, _bBuf);
    }
    
    /**
     * Implementation of socket write operation
     * 
     * @param channel Socket channel to write to
     * @param buffer  ByteBuffer to be written 
     * @throws IOException
     */
    private static void write(SocketChannel channel, ByteBuffer buffer) throws IOException {
        // Non-blocking write; a zero-byte write waits on a selector for the channel to become
        // writable.
        Selector writeSelector = null;
        SelectionKey key = null;
        int max = 2;
        int attempts = 0;
        try {
            // Set the buffer limit to be its 'next fill' position
            buffer.limit(buffer.position());
            // Setting limit to position then flipping makes position 0 and limit the old fill
            // point, the bytes to send.
            buffer.flip();
            
            while (buffer.hasRemaining()) {
                // Write from buffer to channel
                int len = channel.write(buffer);
                
                // Counts consecutive writes without progress; a successful write resets it and a
                // ready selector undoes the increment.
                attempts++;
                
                if (len < 0) {
                    throw new EOFException(); // Channel closed
                } else if (len == 0) {
                    // Get new selector if necessary
                    if (writeSelector == null) {
                        writeSelector  = SelectorProvider.provider().openSelector();
                        if (writeSelector == null) {
                            continue;
                        }
                    }
                    // Register channel for the write event
                    key = channel.register(writeSelector, SelectionKey.OP_WRITE);
                    
                    // Wait for this key to be ready
                    int code = writeSelector.select(WRITE_TIMEOUT);
                    if (code != 0) {
                        attempts--;
                    } else {
                        // Check if we have done too many attempts to write
                        if (attempts > max) {
                            throw new IOException("Client disconnected");
                        }
                    }
                } else {
                    attempts = 0;
                }
            } // while
        } finally {
            // Cancel key
            if (key != null) {
                key.cancel();
                key = null;
            }
            // Close selector
            if (writeSelector != null) {
                try {
                    // Flushes the cancelled key out of the selector before closing it.
                    writeSelector.selectNow();
                } finally {
                    writeSelector.close();
                }
                writeSelector = null;
            }
            // Clear the buffer ready for next write
            buffer.clear();
        }
    }

    /* (non-Javadoc)
     * @see com.belrevan.framework.io.AbstractJBaseObjectWriter#outByte(byte[])
     */
    protected void outByte(byte[] b) {
        checkBuffer(b.length);
        _bBuf.put(b);
    }

    /* (non-Javadoc)
     * @see com.belrevan.framework.io.AbstractJBaseObjectWriter#outByte(int)
     */
    protected void outByte(int b) {
        checkBuffer(1);
        _bBuf.put((byte)b);
    }

    /* (non-Javadoc)
     * @see com.belrevan.framework.io.AbstractJBaseObjectWriter#outInt(int)
     */
    protected void outInt(int i) {
        checkBuffer(4);
        _bBuf.putInt(i);
    }

    /* (non-Javadoc)
     * @see com.belrevan.framework.io.AbstractJBaseObjectWriter#outUTF(java.lang.String)
     */
    protected void outUTF(String s) {
        try {
            byte[] b = s.getBytes("UTF-8");
            // Two extra bytes for the short length prefix; strings over 32767 encoded bytes wrap
            // when cast.
            checkBuffer(b.length + 2);

            _bBuf.putShort((short)b.length);
            _bBuf.put(b);
        } catch(UnsupportedEncodingException e) {
            // This should never happen!
            assert false;
        }
    }
    
    /**
     * Checks the current capacity of the buffer and reallocates if necessary
     * 
     * @param newDataLength  New data length
     */
    protected void checkBuffer(int newDataLength) {
        // Same growth rule as the reader's checkBuffer, preserving bytes written so far.
        if (newDataLength + _bBuf.position() > _bBuf.capacity()) {
            ByteBuffer buf = _bBuf.duplicate();
            buf.flip();
            // Increase the buffer
            int bufferIncrement = BUFFER_INCREMENT + _bBuf.capacity();
            _bBuf = ByteBuffer.allocate(newDataLength + bufferIncrement);
            _bBuf.put(buf);
        }
    }
    
    /**
     * @param socketChannel The socketChannel to set.
     */
    public void setSocketChannel(SocketChannel socketChannel) {
        _socketChannel = socketChannel;
    }
}
