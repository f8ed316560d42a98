package com.belrevan.jdbc.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Fixed header is 17 four-byte ints (68 bytes): magic, function, error slot, user0-user11, buffer
 * length and data length, then the buffer bytes.
 */
public abstract class JbaseMsg
{
    private static Logger logger = Logger.getLogger(JbaseMsg.class.getName());

    private int _dataLength;

    public abstract int getMagic();
    public abstract int getFunction();
    public abstract int getError();
    public abstract int getUser0();
    public abstract int getUser1();
    public abstract int getUser2();
    public abstract int getUser3();
    public abstract int getUser4();
    public abstract int getUser5();
    public abstract int getUser6();
    public abstract int getUser7();
    public abstract int getUser8();
    public abstract int getUser9();
    public abstract int getUser10();
    public abstract int getUser11();
    public abstract byte[] getBuffer();
    public abstract byte[] getData();

    public abstract void setMagic(int magic);
    public abstract void setFunction(int function);
    public abstract void setError(int error);
    public abstract void setUser0(int user0);
    public abstract void setUser1(int user1);
    public abstract void setUser2(int user2);
    public abstract void setUser3(int user3);
    public abstract void setUser4(int user4);
    public abstract void setUser5(int user5);
    public abstract void setUser6(int user6);
    public abstract void setUser7(int user7);
    public abstract void setUser8(int user8);
    public abstract void setUser9(int user9);
    public abstract void setUser10(int user10);
    public abstract void setUser11(int user11);
    public abstract void setBuffer(byte[] buffer);
    public abstract void setData(byte[] data);

    public void setDataLength(int dataLength)
    {
        _dataLength = dataLength;
    }


    public int getDataLength()
    {
        return _dataLength;
    }


    public JbaseMsg()
    {
    }

    public JbaseMsg(byte[] msgBytes)
    {
        construct(msgBytes);
    }

    /**
     * Shared and never written to; it is used for the error slot and for absent lengths.
     */
    private static byte[] ZERO = new byte[4];

    protected byte[] toBytes()
    {
        byte[] bA = new byte[4];
        // 68 is the header size, so the stream only grows when a buffer follows.
        ByteArrayOutputStream os = new ByteArrayOutputStream(68);
        try
        {
            byte[] buffer = getBuffer();
            byte[] data = getData();

            ByteTools.writeInt(bA, getMagic());
            os.write(bA);
            ByteTools.writeInt(bA, getFunction());
            os.write(bA);
            // The error slot is always sent as zero; getError() is never written.
            os.write(ZERO);
            ByteTools.writeInt(bA, getUser0());
            os.write(bA);
            ByteTools.writeInt(bA, getUser1());
            os.write(bA);
            ByteTools.writeInt(bA, getUser2());
            os.write(bA);
            ByteTools.writeInt(bA, getUser3());
            os.write(bA);
            ByteTools.writeInt(bA, getUser4());
            os.write(bA);
            ByteTools.writeInt(bA, getUser5());
            os.write(bA);
            ByteTools.writeInt(bA, getUser6());
            os.write(bA);
            ByteTools.writeInt(bA, getUser7());
            os.write(bA);
            ByteTools.writeInt(bA, getUser8());
            os.write(bA);
            ByteTools.writeInt(bA, getUser9());
            os.write(bA);
            ByteTools.writeInt(bA, getUser10());
            os.write(bA);
            ByteTools.writeInt(bA, getUser11());
            os.write(bA);

            if (buffer != null)
            {
                ByteTools.writeInt(bA, buffer.length);
                os.write(bA);
            }
            else
            {
                os.write(ZERO);
            }

            if (data != null)
            {
                ByteTools.writeInt(bA, data.length);
                os.write(bA);
            }
            else
            {
                os.write(ZERO);
            }

            // Data is not part of these bytes; JbaseSocketConnection sends it as a separate
            // packet.
            if (buffer != null) { os.write(buffer); }
        }
        catch (IOException e)
        {
            // On failure the partly built bytes are still returned.
            logger.log(Level.SEVERE, "Failed to build Jbase message", e);
        }

        return os.toByteArray();
    }


    protected void construct(byte[] msgBytes)
    {
        try
        {
            byte[] bA = new byte[4];
            ByteArrayInputStream is = new ByteArrayInputStream(msgBytes);

            // Single read() calls on a ByteArrayInputStream fill bA fully unless input runs out,
            // in which case bA keeps the previous value.
            is.read(bA);
            setMagic(ByteTools.readInt(bA));
            is.read(bA);
            setFunction(ByteTools.readInt(bA));
            is.read(bA);
            setError(ByteTools.readInt(bA));
            is.read(bA);
            setUser0(ByteTools.readInt(bA));
            is.read(bA);
            setUser1(ByteTools.readInt(bA));
            is.read(bA);
            setUser2(ByteTools.readInt(bA));
            is.read(bA);
            setUser3(ByteTools.readInt(bA));
            is.read(bA);
            setUser4(ByteTools.readInt(bA));
            is.read(bA);
            setUser5(ByteTools.readInt(bA));
            is.read(bA);
            setUser6(ByteTools.readInt(bA));
            is.read(bA);
            setUser7(ByteTools.readInt(bA));
            is.read(bA);
            setUser8(ByteTools.readInt(bA));
            is.read(bA);
            setUser9(ByteTools.readInt(bA));
            is.read(bA);
            setUser10(ByteTools.readInt(bA));
            is.read(bA);
            setUser11(ByteTools.readInt(bA));
            is.read(bA);

            // Buffer length comes before data length in the header, so it is held until the data
            // length is read.
            int len = ByteTools.readInt(bA);

            is.read(bA);
            setDataLength(ByteTools.readInt(bA));

            // Checked against the bytes left so a bad length cannot allocate more than the message
            // holds.
            if (len < 0 || len > is.available())
            {
                throw new IOException("Invalid buffer length [" + len + "]");
            }

            if (len > 0)
            {
                byte[] bufferBytes = new byte[len];
                is.read(bufferBytes);
                setBuffer(bufferBytes);
            }
        }
        catch (IOException e)
        {
            // Parse errors are logged and swallowed, leaving any fields set so far on the message.
            logger.log(Level.SEVERE, "Failed to parse message", e);
        }
    }
}
