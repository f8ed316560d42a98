/*
 * Defines a fixed-header message whose subclasses store the field values behind the abstract
 * accessors, while this class converts them to bytes and back. toBytes lays out 17 ints (magic,
 * function, an error slot, twelve user values, the buffer length and the data length) followed by
 * the buffer bytes. The data array is left out, and JbaseSocketConnection sends it as a second
 * packet. construct parses the same layout, whether it is called from the byte-array constructor
 * or from the connection's read, and records the announced data length so the reader knows whether
 * a data packet follows.
 */
package com.belrevan.jdbc.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class JbaseMsg
{
    private static Logger logger = Logger.getLogger(JbaseMsg.class.getName());

    /**
     * The data length as parsed from a header. toBytes does not use it; it writes getData().length
     * instead.
     */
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

    /**
     * The abstract setters run inside this constructor before any subclass field initializers, so
     * those initializers overwrite any values parsed here into the same fields.
     */
    public JbaseMsg(byte[] msgBytes)
    {
        construct(msgBytes);
    }

    /**
     * Written wherever a zero int is needed. The array is shared by all instances and is only read
     * by the shown code.
     */
    private static byte[] ZERO = new byte[ByteTools.SIZE_OF_AN_INT_IN_BYTES];

    protected byte[] toBytes()
    {
        byte[] intBytes = new byte[ByteTools.SIZE_OF_AN_INT_IN_BYTES];
        // An initial capacity of 68 fits the 17 header ints at four bytes each; any buffer bytes
        // grow the stream past it.
        ByteArrayOutputStream os = new ByteArrayOutputStream(68);
        try
        {
            byte[] buffer = getBuffer();
            byte[] data = getData();

            ByteTools.writeInt(intBytes, getMagic());
            os.write(intBytes);
            ByteTools.writeInt(intBytes, getFunction());
            os.write(intBytes);
            // The error slot is written as zero, not from getError, although construct reads this
            // slot into setError.
            os.write(ZERO);
            ByteTools.writeInt(intBytes, getUser0());
            os.write(intBytes);
            ByteTools.writeInt(intBytes, getUser1());
            os.write(intBytes);
            ByteTools.writeInt(intBytes, getUser2());
            os.write(intBytes);
            ByteTools.writeInt(intBytes, getUser3());
            os.write(intBytes);
            ByteTools.writeInt(intBytes, getUser4());
            os.write(intBytes);
            ByteTools.writeInt(intBytes, getUser5());
            os.write(intBytes);
            ByteTools.writeInt(intBytes, getUser6());
            os.write(intBytes);
            ByteTools.writeInt(intBytes, getUser7());
            os.write(intBytes);
            ByteTools.writeInt(intBytes, getUser8());
            os.write(intBytes);
            ByteTools.writeInt(intBytes, getUser9());
            os.write(intBytes);
            ByteTools.writeInt(intBytes, getUser10());
            os.write(intBytes);
            ByteTools.writeInt(intBytes, getUser11());
            os.write(intBytes);

            // A null buffer or data array is announced as length 0, the same as an empty one, so
            // the receiver cannot tell the two apart.
            if (buffer != null)
            {
                ByteTools.writeInt(intBytes, buffer.length);
                os.write(intBytes);
            }
            else
            {
                os.write(ZERO);
            }

            if (data != null)
            {
                ByteTools.writeInt(intBytes, data.length);
                os.write(intBytes);
            }
            else
            {
                os.write(ZERO);
            }

            // Only the buffer follows the header; the data bytes stay out of this array.
            if (buffer != null) { os.write(buffer); }
        }
        catch (IOException e)
        {
            // ByteArrayOutputStream writes do not throw. If one did, the bytes written so far
            // would still be returned.
            logger.log(Level.SEVERE, "Failed to build Jbase message", e);
        }

        return os.toByteArray();
    }


    /**
     * Reads fields in the same order that toBytes writes them. Failures are logged, not thrown, so
     * a bad header leaves the message holding whatever fields were set before the failure.
     */
    protected void construct(byte[] msgBytes)
    {
        try
        {
            byte[] intBytes = new byte[ByteTools.SIZE_OF_AN_INT_IN_BYTES];
            ByteArrayInputStream is = new ByteArrayInputStream(msgBytes);

            // Single read() calls on a ByteArrayInputStream fill intBytes fully unless input runs out,
            // in which case intBytes keeps the previous value.
            is.read(intBytes);
            setMagic(ByteTools.readInt(intBytes));
            is.read(intBytes);
            setFunction(ByteTools.readInt(intBytes));
            is.read(intBytes);
            setError(ByteTools.readInt(intBytes));
            is.read(intBytes);
            setUser0(ByteTools.readInt(intBytes));
            is.read(intBytes);
            setUser1(ByteTools.readInt(intBytes));
            is.read(intBytes);
            setUser2(ByteTools.readInt(intBytes));
            is.read(intBytes);
            setUser3(ByteTools.readInt(intBytes));
            is.read(intBytes);
            setUser4(ByteTools.readInt(intBytes));
            is.read(intBytes);
            setUser5(ByteTools.readInt(intBytes));
            is.read(intBytes);
            setUser6(ByteTools.readInt(intBytes));
            is.read(intBytes);
            setUser7(ByteTools.readInt(intBytes));
            is.read(intBytes);
            setUser8(ByteTools.readInt(intBytes));
            is.read(intBytes);
            setUser9(ByteTools.readInt(intBytes));
            is.read(intBytes);
            setUser10(ByteTools.readInt(intBytes));
            is.read(intBytes);
            setUser11(ByteTools.readInt(intBytes));
            is.read(intBytes);

            // The buffer length is checked before use, while the data length below is stored as
            // given.
            int len = ByteTools.readInt(intBytes);

            is.read(intBytes);
            setDataLength(ByteTools.readInt(intBytes));

            // After the header, available() is the number of bytes left. For a 100-byte message, a
            // buffer length of 40 exceeds the 32 remaining bytes, so the message is rejected and
            // its buffer is left unset.
            if (len < 0 || len > is.available())
            {
                throw new IOException("Invalid buffer length [" + len + "]");
            }

            // A zero length skips setBuffer, so the buffer keeps whatever value the subclass
            // already held.
            if (len > 0)
            {
                byte[] bufferBytes = new byte[len];
                is.read(bufferBytes);
                setBuffer(bufferBytes);
            }
        }
        catch (IOException e)
        {
            logger.log(Level.SEVERE, "Failed to parse message", e);
        }
    }
}
