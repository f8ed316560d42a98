package com.belrevan.jdbc.io;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads serialized objects from a socket channel.
 */
public class NIOJBaseObjectReader extends AbstractJBaseObjectReader
{
    private static final Logger logger = Logger.getLogger(NIOJBaseObjectReader.class.getName());

    /**
     * Milliseconds, passed to Selector.select.
     */
    public static final long READ_TIMEOUT = 30000;
    private SocketChannel _socketChannel = null;
    private static final int BUFFER_INCREMENT = 128;
    private ByteBuffer _bBuf = ByteBuffer.allocate(BUFFER_INCREMENT);
    private boolean _closed = false;

    private ObjectFactory _objectFactory = null;

    public NIOJBaseObjectReader(ObjectFactory objectFactory, SocketChannel socketChannel)
    {
        super();
        _objectFactory = objectFactory;
        _socketChannel = socketChannel;
    }

    public ObjectFactory getObjectFactory()
    {
        return _objectFactory;
    }

    public void close() throws IOException
    {
        _socketChannel.close();
    }

    /**
     * Reads a byte from the buffer.
     *
     * @return a byte
     * @throws IOException
     */
    protected byte getByte() throws IOException
    {
        return _bBuf.get();
    }

    /**
     * Reads an integer from the buffer.
     *
     * @return an integer
     */
    protected int getInt() throws IOException
    {
        return _bBuf.getInt();
    }

    /**
     * Reads a short from the buffer.
     *
     * @return a short
     * @throws IOException
     */
    protected short getShort() throws IOException
    {
        return _bBuf.getShort();
    }

    /**
     * Fills the array from the buffer.
     *
     * @param a
     * @return the number of bytes read
     */
    protected int getBytes(byte[] a) throws IOException
    {
        int p = _bBuf.position();
        _bBuf.get(a);
        int read = _bBuf.position() - p;
        return read;
    }

    /**
     * Fills the remaining space of the given buffer from the buffer.
     *
     * @param b
     * @return the number of bytes read
     * @throws IOException
     */
    protected int getBytes(ByteBuffer b) throws IOException
    {
        int read = b.limit() - b.position();
        byte[] a = new byte[read];
        _bBuf.get(a);
        b.put(a);
        return read;
    }

    /**
     * Reads up to n bytes from the channel into the buffer.
     *
     * @param n
     * @return the number of bytes read, or a negative value if the channel is closed
     */
    protected int inBytes(int n) throws IOException
    {
        int read = doRead(n);
        if (read < 0)
        {
            _closed = true;
        }

        return read;
    }

    /**
     * Reads a length-prefixed UTF-8 string from the buffer.
     *
     * @return a String
     * @throws IOException
     */
    protected String readUTF() throws IOException
    {
        // The length is an unsigned short, as outUTF writes it
        byte[] c = new byte[_bBuf.getShort() & 0xFFFF];
        _bBuf.get(c);
        return new String(c, "UTF-8");
    }

    protected int doRead(int length) throws IOException
    {
        // A missing or disconnected channel reports -1, which inBytes treats as closed.
        if (_socketChannel == null || !_socketChannel.isConnected()) { return -1; }
        _bBuf.clear();
        checkBuffer(length);
        // The limit makes the read stop at length bytes even when the buffer is larger.
        _bBuf.limit(length);
        _bBuf.rewind();
        int totalRead = 0;
        int count = 1;
        Selector readSelector = null;
        SelectionKey key = null;

        try {
            // Reads until length bytes have come or the channel ends; -1 replaces the total so
            // end-of-stream is reported even after partial data.
            while (_bBuf.hasRemaining()) {
                count=_socketChannel.read(_bBuf);
                if (count>-1) totalRead+=count;
                else {
                    totalRead=count;
                    break;
                }
                if (count==0) {
                    // Nothing available yet, wait for the channel to become readable
                    if (readSelector==null) {
                        readSelector = SelectorProvider.provider().openSelector();
                        key = _socketChannel.register(readSelector,SelectionKey.OP_READ);
                    }
                    if (readSelector.select(NIOJBaseObjectReader.READ_TIMEOUT)==0) {
                        throw new SocketTimeoutException("Read timed out, received "+totalRead+" of "+length);
                    }
                    readSelector.selectedKeys().clear();
                }
            }
            logger.log(Level.FINEST, "Expected "+length+ ", received "+totalRead);
        }
        catch (IOException e)
        {
            _closed=true;
            throw e;
        }
        finally
        {
            if ( key !=null) key.cancel();
            if (readSelector!=null) {
                try {
                    // selectNow after cancel deregisters the key so the channel can be registered
                    // again later.
                    readSelector.selectNow();
                    readSelector.close();
                }
                catch (IOException e) {

                }
                readSelector = null;
            }

        }

        // Flips so the get methods read from the start of what arrived.
        _bBuf.flip();
        return totalRead;
    }

    protected void checkBuffer(int n)
    {
        if (n + _bBuf.position() > _bBuf.capacity())
        {
            ByteBuffer b = _bBuf.duplicate();
            b.rewind();
            // New capacity is n plus the old capacity plus 128, e.g. n = 300 with capacity 128
            // gives 556.
            _bBuf = ByteBuffer.allocate(n + (_bBuf.capacity() + BUFFER_INCREMENT));
            _bBuf.put(b);
        }
    }

    public boolean isClosed()
    {
        return _closed;
    }

    public void setSocketChannel(SocketChannel socketChannel)
    {
        // A new channel clears the closed flag set by a failed or ended read.
        _closed = false;
        _socketChannel = socketChannel;
    }
}
