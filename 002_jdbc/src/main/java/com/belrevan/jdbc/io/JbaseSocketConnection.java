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

    private Socket _s = null;
    private BufferedOutputStream _bo;
    private BufferedInputStream _bin;

    public JbaseSocketConnection(String servername, int port)
        throws IOException
    {
        try
        {
            connect(servername, port);
        }
        catch (UnknownHostException e)
        {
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
        // Blocking socket with no connect or read timeout set here.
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
            byte[] bmsg = msg.toBytes();
            int l = writePacket(bmsg);

            byte[] data = msg.getData();
            // Data is present exactly when the declared data length is non-zero; only checked with
            // assertions on.
            assert ((msg.getDataLength() != 0 && data != null)
                || (msg.getDataLength() == 0 && data == null));

            if (data != null)
            {
                writePacket(data);
            }

            // The buffered stream holds both packets until this flush, so they go out together.
            _bo.flush();

            logger.log(Level.FINEST,
                       new StringBuilder()
                           .append("Message sent to host ")
                           .append(_s.getRemoteSocketAddress().toString())
                           .append(", packet length [")
                           .append(l)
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
    private int writePacket(byte[] s) throws IOException
    {
        byte[] length = new byte[4];
        ByteTools.writeInt(length, s.length);
        this._bo.write(length);
        this._bo.write(s);
        return s.length;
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
            byte[] length = new byte[4];

            // Every packet starts with a 4-byte length read in full before the body.
            readPacket(length);

            int l = ByteTools.readInt(length);

            logger.log(Level.FINEST, "Reading message, packet length [" + l
                + "]");

            byte[] newB = readPacket(l);

            msg.construct(newB);

            logger.log(Level.FINEST, "Received message from host "
                + _s.getRemoteSocketAddress().toString() + ", length read ["
                + l + "]");

            byte[] data = null;

            // The data packet is only read when the header declares it; otherwise data is reset to
            // null.
            if (msg.getDataLength() > 0)
            {
                readPacket(length);
                int dl = ByteTools.readInt(length);

                // Only checked with assertions on; otherwise the length from the data packet is
                // used.
                assert (dl == msg.getDataLength());

                data = readPacket(dl);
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
    private byte[] readPacket(int l) throws IOException
    {
        if (l < 0)
        {
            throw new IOException("Invalid packet length [" + l + "]");
        }

        // Starts at most 8192 bytes and doubles as data arrives, so a bogus large length does not
        // allocate it all up front; e.g. l = 20000 grows 8192 -> 16384 -> 20000.
        byte[] b = new byte[Math.min(l, 8192)];
        int cnt = 0;

        while (cnt < l)
        {
            if (cnt == b.length)
            {
                // The long arithmetic keeps the doubled size from overflowing int before being
                // capped at l.
                b = Arrays.copyOf(b, (int) Math.min((long) l, 2L * b.length));
            }
            int n = _bin.read(b, cnt, b.length - cnt);
            if (n < 0)
            {
                throw new EOFException("Connection closed after [" + cnt
                    + "] of [" + l + "]");
            }
            cnt += n;
        }

        return b;
    }


    private void readPacket(byte[] b) throws IOException
    {
        int cnt = 0;
        int l = b.length;

        while (cnt < l)
        {
            int n = _bin.read(b, cnt, l - cnt);
            if (n < 0)
            {
                throw new EOFException("Connection closed after [" + cnt
                    + "] of [" + l + "]");
            }
            cnt += n;
            if (cnt != l)
            {
                // l - cnt will return the bytes left to read.
                logger.log(Level.FINEST, "Partial read [" + cnt + "] of [" + l
                    + "]");
            }
        }

        assert (cnt == l);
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
