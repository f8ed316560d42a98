package com.belrevan.jdbc.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;

/**
 * Frames each packet as a 4-byte length followed by the bytes gathered in _bBuf since the last
 * flush.
 */
public class NIOJBaseObjectWriter extends AbstractJBaseObjectWriter {
    public static final long WRITE_TIMEOUT = 30000L;
    private SocketChannel _socketChannel = null;
    private static final int BUFFER_INCREMENT = 128;
    // The outgoing packet, built up in memory before it is sent
    private ByteBuffer _bBuf = ByteBuffer.allocate(BUFFER_INCREMENT);

    public NIOJBaseObjectWriter(SocketChannel socketChannel) {
        super();
        _socketChannel = socketChannel;
    }

    public void close() throws IOException {
        _socketChannel.close();
    }

    /**
     * Write out the contents of the buffers
     */
    protected void flush() throws IOException {
        // Write outgoing packet length
        ByteBuffer lenBuffer = ByteBuffer.wrap(new byte[ByteTools.SIZE_OF_AN_INT_IN_BYTES]);
        // The position is the byte count written so far, since outByte, outInt and friends only
        // append from 0.
        lenBuffer.putInt(_bBuf.position());
        // write() limits the buffer at its position and flips it, so the 4 bytes just put are
        // exactly what gets sent.
        write(_socketChannel, lenBuffer);
        // write the packet we have in memory, in one go.
        write(_socketChannel, _bBuf);
    }

    /**
     * Some SocketChannel's are buffered so we write as many bytes as it will
     * accept then select() until the channel is writable again, giving up
     * after three writes in a row that made no progress.
     * 
     * @param channel
     *            The SocketChannel to write to
     * @param buffer
     *            The buffer of bytes to send to the channel
     * @throws IOException
     */
    private static void write(SocketChannel channel, ByteBuffer buffer)
            throws IOException {
        Selector selector = null;
        SelectionKey key = null;
        int writeAttemptCount = 0;
        try {
            // Setting the limit to the position before flip() is what sends only the filled bytes;
            // without it the send would still stop at position, but this keeps the contract
            // explicit.
            buffer.limit(buffer.position());
            buffer.flip();
            while (buffer.hasRemaining()) {
                int written = channel.write(buffer);
                writeAttemptCount++;
                if (written < 0) {
                    // A negative count means the channel has reached end of stream, so no later
                    // write can succeed.
                    throw new EOFException();
                } else if (written == 0) {
                    if (selector == null) {
                        selector = SelectorProvider.provider().openSelector();
                        if (selector == null) {
                            // Without a selector, loop straight back and retry the write.
                            continue;
                        }
                    }
                    // Registering for OP_WRITE each zero-byte round lets select() wake once the
                    // socket can take more bytes.
                    key = channel.register(selector, SelectionKey.OP_WRITE);
                    int readyChannels = selector.select(WRITE_TIMEOUT);
                    // wait for the channel to become writable, but
                    // limit the amount of time we wait.
                    if (readyChannels == 0) {
                        // Three rounds in a row with no bytes sent and the select timing out each
                        // time are taken as a lost peer, so the wait is at most about 90 seconds.
                        if (writeAttemptCount > 2) {
                            throw new IOException("Client disconnected");
                        }
                    } else {
                        // A ready channel does not count against the limit, so only timed-out
                        // rounds add up.
                        writeAttemptCount--;
                    }
                } else {
                    // Any progress resets the run of failed attempts.
                    writeAttemptCount = 0;
                }
            }
        } finally {
            if (key != null) {
                key.cancel();
                key = null;
            }
            if (selector != null) {
                // selectNow() completes deregistration of the cancelled key so the channel can be
                // registered again later.
                try {
                    selector.selectNow();
                } finally {
                    selector.close();
                }
                selector = null;
            }
            // Clearing lets the next packet be built from position 0; this runs even if sending
            // failed, dropping the partial packet.
            buffer.clear();
        }
    }

    protected void outByte(byte[] value) {
        checkBuffer(value.length);
        _bBuf.put(value);
    }

    protected void outByte(int value) {
        checkBuffer(1);
        _bBuf.put((byte) value);
    }

    protected void outInt(int value) {
        checkBuffer(4);
        _bBuf.putInt(value);
    }

    protected void outShort(short value) {
        checkBuffer(2);
        _bBuf.putShort(value);
    }

    protected void outUTF(String value) {

        try {
            byte[] bytes = value.getBytes("UTF-8");
            // make sure we have enough room
            checkBuffer(bytes.length + 2);
            // Put the string length in first
            _bBuf.putShort((short) bytes.length);
            // put the string in
            _bBuf.put(bytes);
        } catch (UnsupportedEncodingException e) {
            // This should not be possible!
            assert false;
        }
    }

    /**
     * Check that we have at least 'size' bytes available for adding to, if not
     * increase the size of the buffer.
     * 
     * @param size
     */
    protected void checkBuffer(int size) {
        // Growth keeps the capacity ahead of the request plus a 128-byte slack, e.g. 128 capacity,
        // 120 used, 20 needed gives a new buffer of 276.
        if ((size + _bBuf.position()) > _bBuf.capacity()) {
            // need to increase buffer size
            ByteBuffer bb = _bBuf.duplicate();
            // only the bytes written so far, from 0
            bb.flip();
            _bBuf = ByteBuffer.allocate(size + _bBuf.capacity()
                    + BUFFER_INCREMENT);
            _bBuf.put(bb);
        }
    }

    public void setSocketChannel(SocketChannel socketChannel) {
        _socketChannel = socketChannel;
    }
}
