package com.belrevan.framework.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Encodes values with the same codes and ';' terminators that AbstractJBaseObjectReader expects.
 * Subclasses decide where bytes go and when flush sends them.
 */
public abstract class AbstractJBaseObjectWriter implements JBaseObjectWriter {
	private static final Logger log = Logger.getLogger(AbstractJBaseObjectWriter.class.getName());

	protected abstract void outByte(byte[] data) throws IOException;
	protected abstract void outByte(int b) throws IOException;
    protected abstract void outInt(int i) throws IOException;
    protected abstract void outUTF(String s) throws IOException;

    protected abstract void flush() throws IOException;

    /**
     * Type and version ints carry an 'I' prefix that readInt checks. Byte array and byte object
     * lengths are written raw with outInt instead.
     */
    public void writeInt(int i) throws IOException {  // Public so it can be used by objects being written
        log.finest("out.writeByte: 'I'");
        outByte('I');
        log.finest("out.writeInt: " + i);
        outInt(i);
    } // end writeInt(int)

    /**
     * writeObject. Write a string to the output.
     *
     * @param o
     *          String to write
     * @throws IOException Underlying implemented IOException thrown here
     */
    public void writeObject(String o) throws IOException {
        log.fine("writing String");
        log.finest("out.writeByte: 's'");
        outByte('s');
        // Null and "" are written identically, as two zero bytes in place of encoded text.
        if("".equals(o) || o == null) {
            log.finest("writing empty string");
            outByte(0);
            outByte(0);
        } else {
            log.finest("out.writeUTF: " + o);
            outUTF(o);
        }
        log.finest("out.writeByte: ';'");
        outByte(';');
    } // end writeObject(String)

    /**
     * writeObject. Write a byte array to the output.
     *
     * @param data
     *          Bytes to write
     * @throws IOException Underlying implemented IOException thrown here
     */

    public void writeObject(byte[] data) throws IOException {
        outByte('b');
        if(data == null) {
            log.fine("writing byte[] null");
            // A null array is written as length 0 and reads back as an empty array.
            outInt(0);
        } else {
            log.fine("writing byte[]");
            outInt(data.length);
            outByte(data);
        }
        log.finest("out.writeByte: ';'");
        outByte(';');
    } // end writeObject(byte[])

    /**
     * writeObject. Write a byte object to the output.
     *
     * @param o
     *          Byte object to write
     * @throws IOException Underlying implemented IOException thrown here
     */

    public void writeObject(IByteObject o) throws IOException {
        log.fine("writing IByteObject");
        if(o == null) {
            // A null byte object is encoded as a null serializable object ('L', TYPE.Null, ';'),
            // which readByteObject accepts.
            writeJBaseSerializableObject(null);
        } else {
            log.finest("out.writeByte: 'j'");
            outByte('j');
            outByte('b');

            ByteBuffer bBuf = o.getByteBuffer();
            if(bBuf == null) {
                log.fine("writing byte[] null");
                outInt(0);
            } else {
                log.fine("writing byte[]");
                // Flipping makes the content readable from index 0. After the loop, position
                // equals limit again, so a repeat write sends the same bytes.
                bBuf.flip();
                outInt(bBuf.limit());
                for ( int b = 0; b < bBuf.limit(); b++ )
                {
                    outByte(bBuf.get());
                }
            }
            // Two markers: the first closes the 'j' payload and the second the object, matching
            // the two checks made when reading.
            log.finest("out.writeByte: ';'");
            outByte(';');
            log.finest("out.writeByte: ';'");
            outByte(';');
        }
    } // end writeObject(IByteObject)

    /**
     * writeObject. Write a jbase serializable object to the output.
     *
     * @param o
     *          Object to write
     * @throws IOException Underlying implemented IOException thrown here
     */
    public void writeObject(JBaseSerializable o) throws IOException {
        writeJBaseSerializableObject(o);
    } // end writeObject(JBaseSerializable)

    protected void writeJBaseSerializableObject(JBaseSerializable o) throws IOException {

        try {

        // write that this object follows
        log.finest("out.writeByte: 'L'");
        outByte('L');

        // write the object type


        if(o == null) {  // null Object
            log.fine("writing null object:");
            // No version or body follows a null object.
            writeInt(JBaseSerializable.TYPE.Null);
            // Finish the output
            log.finest("out.writeByte: ';'");
            outByte(';');
        } else {  // Actual object - not null

            log.fine("writing object: " + o.getClass().getName());
            // write the type of the object
            int type = o.getType();
            log.finest("writing type of object: " + type);
            writeInt(type);
            // write the version
            int classVersion = o.getVersion();
            log.finest("writing version of class: " + classVersion);
            writeInt(classVersion);
            // Call the write
            log.fine("calling: " + o.getClass().getName() + ".writeObject(this)");
            // The version written just above is passed on, so the object writes the layout the
            // reader will request with the same number.
            o.writeObject(this, classVersion);
            log.fine("finshed: " + o.getClass().getName() + ".writeObject(this)");

            // Write finished with this object
            log.finest("out.writeByte: ';'");
            outByte(';');
        }

      } catch ( Exception e ) {
          e.printStackTrace();
        // Every failure, IOExceptions included, is rethrown as a new IOException built from the
        // message alone.
        IOException ioe = new IOException ( e.getMessage() );
        log.log(Level.SEVERE, "writeObject:", ioe);
        throw ioe;  // error
      }

    } // writeJBaseSerializableObject

    /**
     * Write a root object to the client
     *
     * @param o Object to write to client
     *
     * @throws IOException
     */
    public void writeRootObject(JBaseSerializable o) throws IOException {


       // One root object per frame; flush adds the length prefix and sends it.
       outByte('[');

       writeObject(o);

       outByte(']');

       flush();
    }

}
