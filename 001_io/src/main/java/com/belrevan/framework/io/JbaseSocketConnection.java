/*
 * Client-side TCP connection that frames JbaseMsg objects on a socket: every packet on the wire is
 * a big-endian int length followed by that many bytes. write sends the header packet from toBytes
 * and then, if data is present, a second packet holding the data, and flushes once at the end.
 * read mirrors this, reading the header packet, passing it to construct, and reading a data packet
 * only when the parsed data length is positive. The socket is opened in the constructor, so an
 * instance is connected from creation until close.
 */
package com.belrevan.framework.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JbaseSocketConnection {

    private static Logger logger = Logger.getLogger(JbaseSocketConnection.class.getName());

    /**
     * Socket and its buffered streams, all set by connect; writes sit in _bo until flushed.
     */
    private Socket _s = null;
    private BufferedOutputStream  _bo;
    private BufferedInputStream   _bin;
    
    /**
     * Socket connection to the JBase server
     * 
     * @param host    Host name/ip address of the server
     * @param port    Port number of the server
     * @throws IOException
     */
    public JbaseSocketConnection(String host, int port) throws IOException {
        // UnknownHostException is a subclass of IOException, so it has to be caught first; it is
        // rethrown as a plain IOException carrying only its message.
        try {
            connect(host, port);
        } 
        catch (UnknownHostException e) {
            logger.log(Level.FINE, "Failed to connect to host [" + host + "], port [" + port + "]", e);
            throw new IOException(e.getMessage());
        } 
        catch (IOException e) {
            logger.log(Level.FINE, "Failed to connect to host [" + host + "], port [" + port + "]", e);
            throw e;
        }
    }
    
    /**
     * 
     * Actual implementation of connect() method
     * 
     * @param host   Host name/ip address of the server on which
     *               the JBase server is running
     * @param port   JBase server port number
     * @throws UnknownHostException
     * @throws IOException
     */
    protected void connect(String host, int port) throws UnknownHostException, IOException {
        // Blocks until connected or failed, with no connect or read timeout set on the socket.
        _s = new Socket(host, port);
        OutputStream out = _s.getOutputStream();
        _bo = new BufferedOutputStream(out);

        InputStream in = _s.getInputStream();
        _bin = new BufferedInputStream(in);
    }

    /**
     * 
     * Writes a JBase message to a socket
     * 
     * @param msg  JBase message to be written
     * @throws IOException
     */
    public void write(JbaseMsg msg) throws IOException {
        try {
            byte[] packet = msg.toBytes();
            writePacket(packet);
            
            byte[] data = msg.getData();

            // Ensure non-null data is only sent if data_length is not 0, conversely if 
            // data is null, data_length must be 0.
            boolean dataWithLength = data != null && msg.getDataLength() != 0;
            boolean noDataNoLength = data == null && msg.getDataLength() == 0;
            
            // Assertions only run with -ea; without it a mismatch passes and the data is still
            // sent whenever it is non-null.
            assert dataWithLength || noDataNoLength;
            
            if (data != null) {
                writePacket(data);
            }
            
            // Both packets wait in the buffered stream, so without this flush neither may reach
            // the socket.
            _bo.flush();
            logger.log(Level.FINEST, "Message sent to host " + _s.getRemoteSocketAddress().toString() + ", packet length [" + packet.length + "], data length [" + (data != null ? data.length : 0) + "]");
        } 
        catch (IOException e) {
            logger.log(Level.WARNING, "An error occurred whilst sending message to host " + _s.getRemoteSocketAddress().toString(), e);
            throw e;
        }
    }

    /**
     * Prefixes the bytes with their length; a 78-byte header packet goes out as 4 + 78 = 82 bytes.
     * The returned length is not used by write.
     */
    private int writePacket(byte[] packet) throws IOException {
        byte[] intByteBuf = new byte[ByteTools.SIZE_OF_AN_INT_IN_BYTES];
        
        ByteTools.writeInt(intByteBuf, packet.length);
        _bo.write(intByteBuf);

        _bo.write(packet);

        return packet.length;
    }

    /**
     * 
     * Closes the stream and socket connections
     * 
     * @throws IOException
     */
    public void close() throws IOException {
        try {
            // Closing the buffered stream closes the socket's output stream, which closes the
            // socket, so the later _s.close() has no further effect.
            if (_bo != null) {
                _bo.close();
            }
            
            if (_s != null) {
                _s.close();
            }
        } 
        catch (IOException e) {
            // Logged without the exception, which is then rethrown.
            logger.log(Level.WARNING, "An error occurred whilst closing the connection");
            throw e;
        }
    }

    /**
     * 
     * Reads a JBase message from the input stream
     * 
     * @param msg  Message buffer
     * @throws IOException
     */
    public void read(JbaseMsg msg) throws IOException {
        assert msg != null;
        try  {
            byte[] intByteBuf = new byte[ByteTools.SIZE_OF_AN_INT_IN_BYTES];
            
            readPacket(intByteBuf);

            int msgLength = ByteTools.readInt(intByteBuf);

            logger.log(Level.FINEST, "Reading message, packet length [" + msgLength + "]");

            byte[] messageBuffer = readPacket(msgLength);

            // construct logs and swallows parse errors, so reading continues with whatever header
            // fields were set.
            msg.construct(messageBuffer);

            logger.log(Level.FINEST, "Received message from host " + _s.getRemoteSocketAddress().toString() + ", length read [" + msgLength + "]");
            
            byte[] data = null;
            // A zero or negative data length means no data packet is expected and data stays null,
            // so setData(null) clears any earlier data on a reused message.
            if (msg.getDataLength() > 0) {
                readPacket(intByteBuf);
                
                int dataLength = ByteTools.readInt(intByteBuf);
                // Might have malformed data...
                assert dataLength == msg.getDataLength();

                data = readPacket(dataLength);
            }
            
            msg.setData(data);
        } 
        catch (IOException e) {
            logger.log(Level.WARNING, "Failed to receive message", e);
            throw e;
        }
    }

    /**
     * Fills the whole array; a single read may return fewer bytes, so it loops, and end of stream
     * throws EOFException instead of returning a short result.
     */
    private void readPacket(byte[] packetBuffer) throws IOException {
        int expected = packetBuffer.length;
        int actuallyRead = 0;
        while (true) {
            int count = _bin.read(packetBuffer, actuallyRead, expected - actuallyRead);
            // Stream closed before the whole packet arrived
            if (count < 0) {
                throw new EOFException("Connection closed after [" + actuallyRead + "] of [" + expected + "]");
            }
            actuallyRead += count;
            if (actuallyRead == expected) {
                break;
            }
            logger.log(Level.FINEST, "Partial read [" + actuallyRead + "] of [" + expected + "]");
        }
        assert actuallyRead == expected;
    }

    /**
     * Reads in chunks of at most 8192 bytes so a large declared length does not allocate its full
     * size up front; 20000 is read as 8192, 8192 and 3616 (or smaller pieces), and 0 returns an
     * empty array without reading.
     */
    private byte[] readPacket(int length) throws IOException {
        if (length < 0) {
            throw new IOException("Invalid packet length [" + length + "]");
        }
        byte[] chunk = new byte[Math.min(length, 8192)];
        ByteArrayOutputStream bout = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        while (remaining > 0) {
            int count = _bin.read(chunk, 0, Math.min(remaining, chunk.length));
            // Stream closed before the whole packet arrived
            if (count < 0) {
                throw new EOFException("Connection closed after [" + (length - remaining) + "] of [" + length + "]");
            }
            bout.write(chunk, 0, count);
            remaining -= count;
        }
        return bout.toByteArray();
    }
    
    public SocketAddress getRemoteSocketAddress() {
        return _s.getRemoteSocketAddress();
    }

}
