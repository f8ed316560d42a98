package com.belrevan.framework.io;

import com.belrevan.framework.io.exception.UnexpectedCharacterException;
import com.belrevan.framework.io.exception.UnknownTypeException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 */
public abstract class AbstractJBaseObjectReader implements JBaseObjectReader {

  /**
   * Wire format read here: every value starts with a one-byte code ('s' string, 'b' byte array,
   * 'j' byte object, 'L' serializable object) and ends with ';'. Type and version ints carry an
   * 'I' prefix.
   */
  protected static final Logger log = Logger.getLogger(AbstractJBaseObjectReader.class.getName());
  private static String CN = AbstractJBaseObjectReader.class.getName();
  private static final int BUFFER_INCREMENT = 64;

  /** Length of the root object currently being read, or -1 when not known. */
  private int frameLength = -1;

  /**
   * Sub-classes are expected to provide the number of bytes available for reading
   *
   * @param numberOfBytesToRead
   * @return
   * @throws IOException
   */
  protected abstract int inBytes(int numberOfBytesToRead) throws IOException;
  protected abstract byte getByte() throws IOException;
  protected abstract int getInt() throws IOException;
  protected abstract int getBytes(byte[] buf) throws IOException;
  protected abstract int getBytes(ByteBuffer bBuf) throws IOException;
  protected abstract String readUTF() throws IOException;

  /**
   * Sub-classes are expected to clear up any allocated resources: close files or streams, release database transactions.
   *
   * @throws IOException Underlying implemented IOException thrown here
   */
  public abstract void close() throws IOException;

  protected abstract ObjectFactory getObjectFactory() throws UnknownTypeException;

  /**
   * Rejects negative lengths and, once a root frame is being read, any length larger than the
   * whole frame. For example, in a 100-byte frame a declared length of 5000 fails before any array
   * is allocated. Before the first root object only negatives are caught.
   */
  private int checkLength(int length) throws IOException
  {
    if (length < 0 || (frameLength >= 0 && length > frameLength))
    {
      throw new IOException("Invalid length: " + length);
    }
    return length;
  }

  /**
   * Every value ends with ';'. Any other byte means the reader is out of step with the writer, so
   * reading stops instead of interpreting the rest.
   */
  private void checkEndOfObjectMarker() throws IOException
  {
    char code = (char)getByte();
    if (code != ';')
    {// Invalid data detected
      log.warning("End of object marker ';' not found, instead got: '" + code + "'");
      log.info("Throwing UnexpectedCharacterException");
      throw new UnexpectedCharacterException(code);
    }
  }

  /**
   * Reader a single object - could be a string, a byte array or a JBaseSerializable.
   *
   * @return Single native Java object
   * @throws IOException Underlying implemented IOException thrown here
   * @throws ClassNotFoundException
   *           When JBaseSerializable sub-object is of an unknown type, class not found exception propogated up
   */
  public Object readObject() throws IOException, ClassNotFoundException {
    log.entering(CN, "readObject");
    byte b = this.getByte();
    char code = (char)b;
    log.finest("readObject() code => " + code);
    Object o = null;

    if(code == 's') {
      log.fine("Reading a string");
      o = this.readUTF();
      log.finest("read string: '" + o + "'");
    } else if(code == 'b') {
      log.fine("Reading a byte array");
      // Layout is 'b', a raw four-byte length with no 'I' prefix, the bytes, then ';'. A null
      // array is written with length 0 and so comes back as an empty array.
      int length = checkLength(this.getInt());
      byte bytes[] = new byte[length];
      int bytesRead = this.getBytes(bytes);
      if(length != bytesRead) {
        throw new IOException("Failed to read bytes");
      }
      o = bytes;
      log.finest("read byte[] length " + length);
    } else if (code == 'j')
    {
      // readByteObject checks the inner ';' itself; the outer one is checked below.
      o = readByteObject(code, null);
    } else {
      // Any code other than 'L' raises UnexpectedCharacterException there.
      o = readJBaseSerializableObject(code, null);
    }

    checkEndOfObjectMarker();

    return o;
  } // end readObject()

  /**
   * Read object from the input stream and populate it.
   *
   * @return JBaseSerializable Subclass of JBaseSerializable read directly from stream
   * @throws IOException Underlying implemented IOException thrown here
   * @throws ClassNotFoundException
   *           Object to be read is not of an expected class or subclass
   */
  public JBaseSerializable readObject(JBaseSerializable o) throws IOException, ClassNotFoundException
  {
    byte b = this.getByte();
    char code = (char)b;
    log.finest("readObject() code => " + code);

    // Passing the caller's instance means it is populated in place and the factory is not
    // consulted.
    o = readJBaseSerializableObject(code, o);

    // Check that something hasn't gone wrong
    checkEndOfObjectMarker();

    return o;
  } // end readObject(JBaseSerializable)

  /**
   * Read byte object from the input stream and populate it.
   *
   * @return IByteObject an object read directly from stream
   * @throws IOException Underlying implemented IOException thrown here
   */
  public IByteObject readObject(IByteObject o) throws IOException
  {
    byte b = this.getByte();
    char code = (char)b;
    log.finest("readObject() code => " + code);

    o = readByteObject(code, o);

    // Check that something hasn't gone wrong
    checkEndOfObjectMarker();

    return o;
  } // end readObject(IByteObject)

  /**
   * Read byte object from the input stream and populate it.
   *
   * @return IByteObject an object read directly from stream
   */
  protected IByteObject readByteObject(char code, IByteObject o) throws IOException
  {
    if (code == 'j')
    {// - read and populate
      // Byte objects are written as 'j', 'b', raw length, data and two ';' markers: the first is
      // checked here, the second by the caller.
      code = (char)getByte();
      if(code == 'b') {
        log.fine("Reading a ByteObject");
        if(o == null) {
          o = new ByteObject();
        }
        ByteBuffer bBuf = o.getByteBuffer();
        int length = checkLength(this.getInt());
        // New data goes after the buffer's current position, so an existing object keeps its
        // bytes. The limit leaves room for exactly length new bytes.
        bBuf = checkBuffer(bBuf, length);
        bBuf.limit(bBuf.position() + length);
        this.getBytes(bBuf);
        o.setByteBuffer(bBuf);
        // Check that something hasn't gone wrong
        checkEndOfObjectMarker();
        log.finest("read ByteObject length " + length);
      } else {
        log.warning("readObject: Unexpected character: '" + code + "'");
        throw new UnexpectedCharacterException(code);
      }
    } else if(code == 'L') {
      // 'L' is how the writer encodes a null byte object: 'L', an 'I'-prefixed TYPE.Null, then
      // ';'. Any other type is rejected, and the ';' is left for the caller.
      int objectType = (char)this.readInt();
      if(objectType != JBaseSerializable.TYPE.Null) {
        throw new IOException("Expected Null object, received " + objectType);
      } else {
        return null;
      }
    } else {
      log.warning("readObject: Unexpected character: '" + code + "'");
      throw new UnexpectedCharacterException(code);
    }

    return o;
  }

  /**
   * Grows the buffer when the new data would not fit. New capacity is the new length, plus the
   * bytes already written, plus the old capacity rounded down to a multiple of 64. For example,
   * capacity 64, position 60 and 100 new bytes give 100 + 60 + 64 = 224. Bytes are copied through
   * a duplicate so the old buffer's position and limit stay unchanged.
   */
  protected ByteBuffer checkBuffer(ByteBuffer bBuf, int newDataLength) {
    if (bBuf.position() + newDataLength > bBuf.capacity())   // Need a bigger buffer
    {
        ByteBuffer buf = bBuf.duplicate();
        buf.flip();
        int bufferIncrement = (bBuf.capacity() / BUFFER_INCREMENT) * BUFFER_INCREMENT;
        log.fine("AbstractJBaseObjectReader new buffer size [" + newDataLength + buf.limit() + bufferIncrement + "]");
        bBuf = ByteBuffer.allocate(newDataLength + buf.limit() + bufferIncrement);
        bBuf.put(buf);
    }
    return bBuf;
  }

  protected JBaseSerializable readJBaseSerializableObject(char code, JBaseSerializable o) throws IOException, ClassNotFoundException
  {
    if(code == 'L') {  // A decent object is up next

      // Get type and version of this parent object on the way
      int objectType = (char)this.readInt();
      log.fine("objectType: " + objectType);
      // A caller-supplied object skips the factory, so the type code read above does not choose
      // its class.
      if(o == null) {  // Expect o to be null mostly
        // ask the factory for a new object
        ObjectFactory factory = getObjectFactory();
        o = factory.createGenericObjects(objectType);
      }

      // A null object is written with no version or body, so nothing further is read when no
      // object results.
      if(o != null) {
        int classVersion = (char)this.readInt();
        log.fine("classVersion: " + classVersion);

        // Call the object's reader method
        log.fine("Calling o.readObject(this)");
        // The object reads its own fields and must consume exactly what its writeObject produced,
        // or the end marker check that follows fails.
        o.readObject(this, classVersion);
        log.fine("Finshed o.readObject(this)");
      }

    } else {  // Unexpected character
      log.warning("readObject: Unexpected character: '" + code + "'");
      UnexpectedCharacterException t = new UnexpectedCharacterException(code);
      log.throwing(CN, "readObject", t);
      throw t;
    }

    return o;
  }

  /**
   * Read a four byte integer from the input stream directly. It reads the next character from the stream and throws an exception on any character not equal to 'I'
   *
   * @return int a single integer from the data stream
   * @throws IOException Underlying implemented IOException thrown here
   */
  public int readInt() throws IOException
  {
    log.entering(CN, "readInt");

    byte b = this.getByte();
    char c = (char)b;
    log.finest("dis.readByte() => '" + c + "'");
    if(c != 'I') {
      log.warning("readObject: expected 'I', instead got: '" + c + "'");
      UnexpectedCharacterException uce = new UnexpectedCharacterException(c);
      log.throwing(CN, "readInt", uce);
      throw uce;
    }
    int i = this.getInt();
    log.finest("dis.readInt() => " + i);

    log.exiting(CN, "readInt");
    return i;
  } // end readInt()

  /**
   * Read an array of bytes from the input stream directly.
   *
   * @return byte an array of bytes read directly from data stream
   * @throws IOException Underlying implemented IOException thrown here
   */
  public byte[] readBytes() throws IOException
  {
    log.entering(CN, "readBytes");

    byte[] bytes = null;
    // Same layout as the 'b' form of readObject: 'b', raw length, bytes, ';'.
    char code = (char)this.getByte();
    log.finest("dis.readByte() => " + code);

    if(code != 'b') { // Invalid data detected
      log.warning("Expected 'b' (byte[] prefix) not found, instead got: '" + code + "'");
      log.info("Throwing UnexpectedCharacterException");
      throw new UnexpectedCharacterException(code);
    } else {
      log.fine("Reading an array of bytes");
      int length = checkLength(this.getInt());
      bytes = new byte[length];
      this.getBytes(bytes);
    }

    checkEndOfObjectMarker();

    log.exiting(CN, "readBytes");
    return bytes;
  } // end readBytes()

  /**
   * Read an object and return it as a string. A ByteObject is decoded as UTF-8.
   *
   * @return String Native java String object read from stream
   */
  public String readString() throws IOException {
    Object o = null;
    try {
      // A null result passes through; only String and ByteObject are accepted.
      o = this.readObject();
      if (o == null) {
        return (String)o;
      } else if (o instanceof String) {
        return (String)o;
      } else if (o instanceof ByteObject) {
        return new String(((ByteObject)o).getBytes(), "UTF-8");
      } else {
        throw new RuntimeException("Unable to read object");
      }
    } catch (ClassNotFoundException cnfe) {
      log.log(Level.SEVERE, "Unable to read object", cnfe);
      // Wrapped so the method keeps the IOException-only signature of the interface.
      throw new IOException("Unable to read object", cnfe);
    }
  }

  /**
   * readRootObject. Read a single root object from the input.
   *
   * @return Single object read from data stream, or null when the client closed the connection
   * @throws IOException Underlying implemented IOException thrown here
   */
  public JBaseSerializable readRootObject () throws IOException, ClassNotFoundException {

    JBaseSerializable o = null;

    try {
      // A negative length means the peer closed before a frame began. In that case null is
      // returned and frameLength is left as it was.
      int length = bufferedRead();
      if ( length < 0 ) {
        log.log(Level.FINE, "Client closed connection");
        return o;
      }
      // Bounds every nested length read from this frame; see checkLength.
      frameLength = length;

      byte b = this.getByte();
      if ( b != '[' ) {
        throw new IOException ( "Expected START OF ROOT OBJECT ([), got: " + (char) b );
      }

      // A root value that is a String or byte array makes this cast throw ClassCastException,
      // which the generic catch below turns into an IOException.
      o = (JBaseSerializable) this.readObject();

      b = this.getByte();
      if ( b != ']' ) {
        throw new IOException ( "Expected END OF ROOT OBJECT (]), got: " + (char) b );
      }
    } catch ( IOException | ClassNotFoundException e ) {
      // Passed through unchanged so the generic catch below does not rewrap them.
      throw e;
    } catch ( Exception e ) {
      log.log(Level.SEVERE, "Error in reading root object", e);
      // a payload that cannot be read is no closed connection
      throw new IOException("Error in reading root object", e);
    }

    return o;
  }

  /**
   * Default framing is a four-byte length prefix, then that many bytes. The result of inBytes is
   * returned as the frame length, and a negative first result means end of input.
   */
  protected int bufferedRead()
      throws IOException
  {
      int bytesRead = inBytes(4);
      if (bytesRead >= 0)
      {
          int serializedDataLen = getInt();
          if (serializedDataLen < 0)
          {
              throw new IOException("Invalid data length: " + serializedDataLen);
          }
          bytesRead = inBytes(serializedDataLen);
          assert bytesRead == serializedDataLen;
      }

      return bytesRead;
  }



}
