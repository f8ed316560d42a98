/*
 * Carries JbaseMsg objects over a blocking TCP socket that the constructor opens. Every transfer
 * is a packet: an int-sized length prefix written by ByteTools, then that many bytes. write sends
 * the header and buffer from toBytes as one packet and any data as a second packet, then flushes.
 * read takes the first packet, lets the message parse it, and reads a second packet only when the
 * parsed header announces a positive data length, so both sides must agree on that field to stay
 * in step.
 */
package com.belrevan.jdbc.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JbaseSocketConnection
{
    private static Logger logger = Logger
        .getLogger(JbaseSocketConnection.class.getName());

    /**
     * Set by connect. It is used for its streams and for the remote address in log messages.
     */
    private Socket _s = null;
    /**
     * Buffered, so nothing reaches the socket until write calls flush.
     */
    private BufferedOutputStream _bo;
    private BufferedInputStream _bin;

    public JbaseSocketConnection(String servername, int port)
        throws IOException
    {
        try
        {
            // connect is protected and runs inside the constructor, so an overriding subclass runs
            // before its own fields are initialised.
            connect(servername, port);
        }
        catch (UnknownHostException e)
        {
            // UnknownHostException must be caught before IOException because it is a subclass. It
            // is rethrown as a plain IOException that carries only the message, without the
            // original cause.
            logger.log(Level.FINE,
                       "Failed to connect to host [" + servername + "], port ["
                           + port + "]",
                       e);
            throw new IOException(e.getMessage());
        }
        catch (IOException e)
        {
            logger.log(Level.FINE,
                       "Failed to connect to host [" + servername + "], port ["
                           + port + "]",
                       e);
            throw e;
        }
    }


    protected void connect(String servername, int port)
        throws UnknownHostException, IOException
    {
        _s = new Socket(servername, port);

        OutputStream o = _s.getOutputStream();
        _bo = new BufferedOutputStream(o);

        InputStream in = _s.getInputStream();
        _bin = new BufferedInputStream(in);
    }


    /**
     * Write a message across this connection
     * @param msg
     * @throws IOException
     */
    public void write(JbaseMsg msg) throws IOException
    {
        try
        {
            byte[] packet = msg.toBytes();
            int packetLength = writePacket(packet);

            byte[] data = msg.getData();
            // Checked only when assertions are enabled. A non-null data array must come with a
            // non-zero data length field, and a null array with zero.
            assert ((msg.getDataLength() != 0 && data != null)
                || (msg.getDataLength() == 0 && data == null));

            // The data packet goes out only when data exists, matching read, which expects one
            // only when the header's data length is positive.
            if (data != null)
            {
                writePacket(data);
            }

            // One flush after both packets sends the whole message together.
            _bo.flush();

            logger.log(Level.FINEST,
                       new StringBuilder()
                           .append("Message sent to host ")
                           .append(_s.getRemoteSocketAddress().toString())
                           .append(", packet length [")
                           .append(packetLength)
                           .append("]")
                           .append(", data length [")
                           .append(data != null ? data.length : 0)
                           .append("]")
                           .toString());
        }
        catch (IOException e)
        {
            logger
                .log(Level.WARNING,
                     "An error occurred whilst sending message to host "
                         + _s.getRemoteSocketAddress().toString(),
                     e);
            throw e;
        }
    }


    /**
     * Write a packet of data - ie an array of bytes, prefixed by its length
     * @param s
     * @return the number of bytes in the packet
     * @throws IOException
     */
    private int writePacket(byte[] packet) throws IOException
    {
        // Example: a 70-byte packet goes out as the int 70 followed by those 70 bytes.
        byte[] length = new byte[ByteTools.SIZE_OF_AN_INT_IN_BYTES];
        ByteTools.writeInt(length, packet.length);
        this._bo.write(length);
        this._bo.write(packet);
        return packet.length;
    }


    /**
     * Close the connection
     * @throws IOException
     */
    public void close() throws IOException
    {
        try
        {
            if (_bo != null)
            {
                _bo.close();
            }
            // Closing the socket also closes its input stream, so _bin needs no separate close.
            if (_s != null)
            {
                _s.close();
            }
        }
        catch (IOException e)
        {
            logger.log(Level.WARNING,
                       "An error occurred whilst closing the connection");
            throw e;
        }
    }


    /**
     * Read a message from this connection
     * @param msg
     * @throws IOException
     */
    public void read(JbaseMsg msg) throws IOException
    {
        assert (msg != null);
        try
        {
            byte[] intBytes = new byte[ByteTools.SIZE_OF_AN_INT_IN_BYTES];

            // Blocks until all the length bytes arrive, or throws EOFException if the stream ends
            // first.
            readPacket(intBytes);

            int msgLength = ByteTools.readInt(intBytes);

            logger.log(Level.FINEST, "Reading message, packet length [" + msgLength
                + "]");

            byte[] messageBuffer = readPacket(msgLength);

            msg.construct(messageBuffer);

            logger.log(Level.FINEST, "Received message from host "
                + _s.getRemoteSocketAddress().toString() + ", length read ["
                + msgLength + "]");

            byte[] data = null;

            // A zero or negative announced length means no data packet follows, and data is set to
            // null.
            if (msg.getDataLength() > 0)
            {
                readPacket(intBytes);
                int dataLength = ByteTools.readInt(intBytes);

                // Under assertions, the data packet's own prefix must match the length given in
                // the header.
                assert (dataLength == msg.getDataLength());

                data = readPacket(dataLength);
            }
            msg.setData(data);
        }
        catch (IOException e)
        {
            logger.log(Level.WARNING, "Failed to receive message", e);
            throw e;
        }
    }


    /**
     * Read a packet of the given length, growing the buffer as data arrives
     * @param l
     * @return the bytes of the packet
     * @throws IOException
     */
    private byte[] readPacket(int packetLength) throws IOException
    {
        // Rejects a negative length before anything is allocated.
        if (packetLength < 0)
        {
            throw new IOException("Invalid packet length [" + packetLength + "]");
        }

        // Allocation starts at no more than 8192 bytes and grows only as bytes arrive, so a huge
        // announced length reserves memory only as the peer actually sends it. For 20000 bytes,
        // the array grows from 8192 to 16384 and then to 20000.
        byte[] buffer = new byte[Math.min(packetLength, 8192)];
        int bytesRead = 0;

        while (bytesRead < packetLength)
        {
            if (bytesRead == buffer.length)
            {
                // The long arithmetic keeps the doubling from overflowing int. The cap makes the
                // final array exactly packetLength long, so callers can rely on its length.
                buffer = Arrays.copyOf(buffer, (int) Math.min((long) packetLength, 2L * buffer.length));
            }
            int n = _bin.read(buffer, bytesRead, buffer.length - bytesRead);
            // read returns -1 at end of stream, which becomes an EOFException instead of a short
            // array.
            if (n < 0)
            {
                throw new EOFException("Connection closed after [" + bytesRead
                    + "] of [" + packetLength + "]");
            }
            bytesRead += n;
        }

        return buffer;
    }


    /**
     * Fills the whole given array, as used for length prefixes. Unlike the other overload, it
     * never reallocates.
     */
    private void readPacket(byte[] buffer) throws IOException
    {
        int bytesRead = 0;
        int expected = buffer.length;

        while (bytesRead < expected)
        {
            int n = _bin.read(buffer, bytesRead, expected - bytesRead);
            if (n < 0)
            {
                throw new EOFException("Connection closed after [" + bytesRead
                    + "] of [" + expected + "]");
            }
            bytesRead += n;
            if (bytesRead != expected)
            {
                // l - cnt will return the bytes left to read.
                logger.log(Level.FINEST, "Partial read [" + bytesRead + "] of [" + expected
                    + "]");
            }
        }

        assert (bytesRead == expected);
    }


    /**
     * Get the address of the remote host
     * @return the remote socket address
     */
    public SocketAddress getRemoteSocketAddress()
    {
        return _s.getRemoteSocketAddress();
    }
}
