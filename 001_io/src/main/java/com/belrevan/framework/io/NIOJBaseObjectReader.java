package com.belrevan.framework.io;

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
 * 
 * JBase object NIO reader class
 * 
 */
public class NIOJBaseObjectReader extends AbstractJBaseObjectReader {
    
    // Class/method trace logger
    private static final Logger logger = Logger.getLogger(NIOJBaseObjectReader.class.getName());
    
    /** Read timeout time */
    public static final long READ_TIMEOUT = 30000L;

    // Socket channel to read from
    private SocketChannel _socketChannel = null;
    
    /** Buffer increase size */
    private static final int BUFFER_INCREMENT = 128;
    
    // Byte buffer bytes are read/written to/from 
    private ByteBuffer _bBuf = ByteBuffer.allocate(BUFFER_INCREMENT);
    
    // Stream closed flag
    private boolean _closed = false;
    
    // Object factory
    private ObjectFactory _objectFactory = null;

    /**
     * NIO object reader class constructor
     * 
     * @param objectFactory Object factory
     * @param socketChannel Socket channel to read from
     */
    public NIOJBaseObjectReader(ObjectFactory objectFactory, SocketChannel socketChannel) {
        _objectFactory = objectFactory;
        _socketChannel = socketChannel;
    }
    
    /*
     * (non-Javadoc)
     * @see com.belrevan.framework.io.JBaseObjectReader#getObjectFactory()
     */
    public ObjectFactory getObjectFactory() {
        return _objectFactory;
    }
    
    /*
     * (non-Javadoc)
     * @see com.belrevan.framework.io.JBaseObjectReader#close()
     */
    public void close() throws IOException {
        // Closing the reader closes the shared channel, so the writer on it stops working too.
        _socketChannel.close();
    }

    /*
     * (non-Javadoc)
     * @see com.belrevan.framework.io.AbstractJBaseObjectReader#getByte()
     */
    protected byte getByte() throws IOException {
        // Getters read from the bytes filled by the last doRead; they throw
        // BufferUnderflowException past the limit.
        return _bBuf.get();
    }

    /*
     * (non-Javadoc)
     * @see com.belrevan.framework.io.AbstractJBaseObjectReader#getInt()
     */
    protected int getInt() throws IOException {
        return _bBuf.getInt();
    }

    /*
     * (non-Javadoc)
     * @see com.belrevan.framework.io.AbstractJBaseObjectReader#getBytes(byte[])
     */
    protected int getBytes(byte[] buf) throws IOException {
        int startPosition = _bBuf.position();
        _bBuf.get(buf);
        return _bBuf.position() - startPosition;
    }

    /*
     * (non-Javadoc)
     * @see com.belrevan.framework.io.AbstractJBaseObjectReader#getBytes(java.nio.ByteBuffer)
     */
    protected int getBytes(ByteBuffer bBuf) throws IOException {
        // Copies exactly the space left in the target, so the source must hold at least that many
        // bytes.
        int size = bBuf.limit() - bBuf.position();
        byte[] tmpBuf = new byte[size];
        _bBuf.get(tmpBuf);
        bBuf.put(tmpBuf);
        return size;
    }
    
    /*
     * (non-Javadoc)
     * @see com.belrevan.framework.io.AbstractJBaseObjectReader#inBytes(int)
     */
    protected int inBytes(int numberOfBytesToRead) throws IOException {
        // A negative count marks the stream closed so isClosed reports end of stream.
        int bytesRead = doRead(numberOfBytesToRead);
        if (bytesRead < 0) {
            _closed = true;
        }
        return bytesRead;
    }
    
    /*
     * (non-Javadoc)
     * @see com.belrevan.framework.io.AbstractJBaseObjectReader#readUTF()
     */
    protected String readUTF() throws IOException {
        // Length prefix is an unsigned short, as PrefixByteBuffer.putUTF8 writes it.
        int length = _bBuf.getShort() & 0xFFFF;
        byte[] strBytes = new byte[length];
        _bBuf.get(strBytes);

        return new String(strBytes, "UTF-8");
    }

    /**
     * Performs the read operation
     * 
     * @param numberOfBytes  Number of bytes to read
     * @return  The actual number of bytes read
     * @exception IOException
     */
    protected int doRead(int numberOfBytes) throws IOException {
        // Validate socket channel
        if (_socketChannel != null && _socketChannel.isConnected()) {
            // Clear the buffer
            _bBuf.clear();
            
            //  Check that we have a large enough buffer
            checkBuffer(numberOfBytes);
            
            // Set the buffer limit to the number of bytes to read
            _bBuf.limit(numberOfBytes);
            // Position is already zero after clear, so reading starts at the buffer's start up to
            // numberOfBytes.
            _bBuf.rewind();
            
            int count = 1;
            int byteRead = 0;
            Selector readSelector = null;
            
            // Selection key for read operations
            SelectionKey tmpKey = null;
            try {
                
                // Reads until numberOfBytes have come or the channel ends; -1 replaces the running
                // total so the caller sees end of stream.
                while (_bBuf.hasRemaining()) {
                    count = _socketChannel.read(_bBuf);
                    if (count > -1) {
                        byteRead += count;
                    } else {
                        byteRead = count;
                        break;
                    }
                    
                    // Nothing was available, so wait up to READ_TIMEOUT for data before reading again.
                    if (count == 0) {
                        if (readSelector == null) {
                            // Get a new selector and register the socket channel for the read operation
                            readSelector = SelectorProvider.provider().openSelector();
                            tmpKey = _socketChannel.register(readSelector, SelectionKey.OP_READ);
                        }
                        if (readSelector.select(READ_TIMEOUT) == 0) {
                            throw new SocketTimeoutException("Read timed out, received " + byteRead + " of " + numberOfBytes);
                        }
                        readSelector.selectedKeys().clear();
                    }
                }
                
                logger.log(Level.FINEST, "Expected " + numberOfBytes + ", received " + byteRead);
                
            } catch(IOException e) {
                _closed = true;
                throw e;
            } finally {
                // Cancel read key
                if (tmpKey != null) {
                    tmpKey.cancel();
                }
                // Close the selector
                if (readSelector != null) {
                    try {
                        // The cancelled key is only removed on the next select, so selectNow runs
                        // before close.
                        readSelector.selectNow();                
                        readSelector.close();
                    } catch(IOException ignored) { }
                    readSelector = null;
                }
            }    
            
            // Flip the buffer
            _bBuf.flip();
            
            return byteRead;
        } else {
            return -1;
        }
    }

    /**
     * Checks the current capacity of the buffer and reallocates if necessary
     * 
     * @param newDataLength  New data length
     */
    protected void checkBuffer(int newDataLength) {
        // Grows when the request would pass capacity, copying old contents, e.g. capacity 128 and
        // a need of 300 gives 300 + 128 + 128 = 556.
        if (newDataLength + _bBuf.position() > _bBuf.capacity()) {
            ByteBuffer buf = _bBuf.duplicate();
            
            buf.rewind();
            
            // Increase the buffer
            int bufferIncrement = BUFFER_INCREMENT + _bBuf.capacity();
            _bBuf = ByteBuffer.allocate(newDataLength + bufferIncrement);
            _bBuf.put(buf);
        }
    }
    
    public boolean isClosed() {
        return _closed;
    }

    /**
     * @param socketChannel The socketChannel to set.
     */
    public void setSocketChannel(SocketChannel socketChannel) {
        _closed = false;
        _socketChannel = socketChannel;
    }
    
}
