/*
 * Models one Jbase protocol message as an abstract set of int header fields plus an optional
 * buffer and optional data, which subclasses store behind the abstract getters and setters.
 * toBytes lays the header and buffer out as one byte array, and construct parses such an array
 * back through the setters in the same field order. The data bytes are never part of that array,
 * only their length, so JbaseSocketConnection sends and receives them as a second packet and calls
 * setData itself. construct keeps the parsed data length in _dataLength, and the connection uses
 * it to decide whether a data packet follows.
 */
package com.belrevan.framework.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * Representation of generic Jbase message 
 * 
 */
public abstract class JbaseMsg {
    /**
     * Shared by toBytes and construct, which both log failures here at SEVERE instead of throwing
     * them to the caller.
     */
    private static Logger logger = Logger.getLogger(JbaseMsg.class.getName());

    /**
     * Int-sized array whose bytes are all zero, written wherever the header carries a zero int; it
     * is shared by every instance, so nothing may write into it.
     */
    private static byte[] ZERO = new byte[ByteTools.SIZE_OF_AN_INT_IN_BYTES];
    
    /**
     * Length of the data packet as declared in the last parsed header; it is only meaningful after
     * construct, since toBytes takes the length from getData instead.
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

    /**
     * The buffer travels inside the header packet built by toBytes, while the data is sent as its
     * own packet after it.
     */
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
    
    /**
     * toBytes ignores this value and writes getData().length, so the two can disagree if callers
     * set one without the other.
     */
    public void setDataLength(int length) { _dataLength = length; }
    
    public int  getDataLength() { return _dataLength; }
    
    public JbaseMsg() {
    }
    
    /**
     * construct runs inside the superclass constructor, so it calls the subclass setters before
     * the subclass's own field initialisers run; any such initialiser would overwrite the values
     * just parsed.
     */
    public JbaseMsg(byte[] message) {
        construct(message);
    }
    
    /**
     * 
     * Converts the object to a byte array
     * 
     * @return Object in byte array format
     */
    protected byte[] toBytes() {
        // Header layout is 17 big-endian ints as ByteTools writes them: magic, function,
        // error slot, user0..user11, buffer length, data length, then the buffer bytes. Without a
        // buffer that is 17 * 4 = 68 bytes, the initial stream size.
        byte[] intByteBuf = new byte[ByteTools.SIZE_OF_AN_INT_IN_BYTES];
        // Capacity only; the stream grows when a buffer is appended after the 68 header bytes.
        ByteArrayOutputStream bout = new ByteArrayOutputStream(68);
        try {
            // Fetched once so that each length prefix and the bytes written after it come from the
            // same array.
            byte[] buffer = getBuffer();
            byte[] data = getData();
            
            ByteTools.writeInt(intByteBuf, getMagic());
            bout.write(intByteBuf);
            ByteTools.writeInt(intByteBuf, getFunction());
            bout.write(intByteBuf);
            bout.write(ZERO);

            ByteTools.writeInt(intByteBuf, getUser0());
            bout.write(intByteBuf);
            ByteTools.writeInt(intByteBuf, getUser1());
            bout.write(intByteBuf);
            ByteTools.writeInt(intByteBuf, getUser2());
            bout.write(intByteBuf);
            ByteTools.writeInt(intByteBuf, getUser3());
            bout.write(intByteBuf);
            ByteTools.writeInt(intByteBuf, getUser4());
            bout.write(intByteBuf);
            ByteTools.writeInt(intByteBuf, getUser5());
            bout.write(intByteBuf);
            ByteTools.writeInt(intByteBuf, getUser6());
            bout.write(intByteBuf);
            ByteTools.writeInt(intByteBuf, getUser7());
            bout.write(intByteBuf);
            ByteTools.writeInt(intByteBuf, getUser8());
            bout.write(intByteBuf);
            ByteTools.writeInt(intByteBuf, getUser9());
            bout.write(intByteBuf);
            ByteTools.writeInt(intByteBuf, getUser10());
            bout.write(intByteBuf);
            ByteTools.writeInt(intByteBuf, getUser11());
            bout.write(intByteBuf);
            
            // A null buffer is encoded as length 0, which construct reads back as no buffer, so
            // null and empty buffers both end with setBuffer never being called.
            if (buffer != null) {
                ByteTools.writeInt(intByteBuf, buffer.length);
                bout.write(intByteBuf);
            } 
            else {
                bout.write(ZERO);
            }
            
            if (data != null) {
                ByteTools.writeInt(intByteBuf, data.length);
                bout.write(intByteBuf);
            } 
            else {
                bout.write(ZERO);
            }
            
            // Write buffer - if present
            if (buffer != null) {
                // Data is not appended here; with a 10-byte buffer and 5 bytes of data the result
                // is 68 + 10 = 78 bytes, with 5 in the data-length slot and the data left for the
                // caller to send.
                bout.write(buffer);
            }
        } 
        catch (IOException e) {
            // ByteArrayOutputStream does not fail on write; the catch is there because
            // OutputStream.write(byte[]) declares IOException, and on failure the partial bytes
            // are returned.
            logger.log(Level.SEVERE, "Failed to build Jbase message", e);
        }

        return bout.toByteArray();
    }

    /**
     * 
     * Constructs a new Jbase object based on a set 
     * of bytes representing the object
     * 
     * @param message Jbase object in byte array format
     */
    protected void construct(byte[] message) {
        try {
            byte[] intByteBuf = new byte[ByteTools.SIZE_OF_AN_INT_IN_BYTES];
            
            // Fields are read in exactly the order toBytes writes them, four bytes per int, each
            // value decoded by ByteTools.readInt.
            ByteArrayInputStream bin = new ByteArrayInputStream(message);
            bin.read(intByteBuf);
            setMagic(ByteTools.readInt(intByteBuf));

            bin.read(intByteBuf);
            setFunction(ByteTools.readInt(intByteBuf));

            bin.read(intByteBuf);
            setError(ByteTools.readInt(intByteBuf));

            bin.read(intByteBuf);
            setUser0(ByteTools.readInt(intByteBuf));
            bin.read(intByteBuf);
            setUser1(ByteTools.readInt(intByteBuf));
            bin.read(intByteBuf);
            setUser2(ByteTools.readInt(intByteBuf));
            bin.read(intByteBuf);
            setUser3(ByteTools.readInt(intByteBuf));
            bin.read(intByteBuf);
            setUser4(ByteTools.readInt(intByteBuf));
            bin.read(intByteBuf);
            setUser5(ByteTools.readInt(intByteBuf));
            bin.read(intByteBuf);
            setUser6(ByteTools.readInt(intByteBuf));
            bin.read(intByteBuf);
            setUser7(ByteTools.readInt(intByteBuf));
            bin.read(intByteBuf);
            setUser8(ByteTools.readInt(intByteBuf));
            bin.read(intByteBuf);
            setUser9(ByteTools.readInt(intByteBuf));
            bin.read(intByteBuf);
            setUser10(ByteTools.readInt(intByteBuf));
            bin.read(intByteBuf);
            setUser11(ByteTools.readInt(intByteBuf));
            // This read fetches the buffer length, which is kept local rather than handed to a
            // setter.
            bin.read(intByteBuf);

            int bufferLength = ByteTools.readInt(intByteBuf);
            bin.read(intByteBuf);
            // Only the data length is stored; the data bytes themselves are read from a separate
            // packet by the connection.
            setDataLength(ByteTools.readInt(intByteBuf));

            // Anything in the buffer?
            if (bufferLength > 0) {
                // For example, a header claiming 100 buffer bytes when only 40 remain after the 68
                // header bytes throws here; the header fields already set stay set and setBuffer
                // is not called.
                if (bufferLength > bin.available()) {
                    throw new IOException("Invalid buffer length [" + bufferLength + "]");
                }
                byte[] buffer = new byte[bufferLength]; 
                bin.read(buffer);
                setBuffer(buffer);
            }
            
        } 
        catch (IOException e) {
            // Parse failures are logged, not rethrown, so the caller receives a partly filled
            // message and cannot tell it failed.
            logger.log(Level.SEVERE, "Failed to parse message", e);
        }
    }
    
}
