/*
 * Serves the base reader's primitive reads from a PrefixByteBuffer that is filled either from an
 * input stream or from a byte array given to the constructor. For stream input, bufferedRead reads
 * a four-byte big-endian length and then hands that many payload bytes to the buffer. A frame
 * marked "[GZIP" ... "]" is decompressed back into a bracketed frame before the buffer is flipped
 * for reading.
 */
package com.belrevan.framework.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * The IOJBaseObjectReader is a concrete implementation of the AbstractJBaseObjectReader class
 * reading its data either from an InputStream or from a supplied byte array.
 * 
 * 
 */
public class IOJBaseObjectReader extends AbstractJBaseObjectReader
{

  private ObjectFactory _objectFactory = null;
  private InputStream _is = null;
  private PrefixByteBuffer buffer = null;
  private byte[] rootLength = null;

  protected IOJBaseObjectReader()
  {
  }

  public IOJBaseObjectReader(ObjectFactory factory, InputStream is)
  {
      _objectFactory = factory;
      buffer = new PrefixByteBuffer();
      rootLength = new byte[ByteTools.SIZE_OF_AN_INT_IN_BYTES];
      _is = is;
  }

  public IOJBaseObjectReader(ObjectFactory factory, byte[] b)
  {
      _objectFactory = factory;
      buffer = new PrefixByteBuffer();
      buffer.putBytes(b);
      rootLength = new byte[ByteTools.SIZE_OF_AN_INT_IN_BYTES];
      _is = null;
  }

  public ObjectFactory getObjectFactory()
  {
    return _objectFactory;
  }

  public void close()
      throws IOException
  {
      if (null != _is)
      {
          _is.close();
      }
      buffer = null;
  }

  protected byte getByte() throws IOException
  {
      return buffer.getByte();
  }

  protected int getInt() throws IOException
  {
      return buffer.getInt();
  }

  protected int getBytes(byte[] buf) throws IOException
  {
      buffer.getBytes(buf);
      return buf.length;
  }

  protected int getBytes(ByteBuffer bBuf) throws IOException
  {
      buffer.getBytes(bBuf);
      return bBuf.position() -1;
  }

  protected String readUTF() throws IOException
  {
      return buffer.getUTF8();
  }

  protected int inBytes(int numberOfBytesToRead) throws IOException
  {
      return numberOfBytesToRead;
  }

  protected boolean isClosed()
  {
      return false;
  }

  @Override
  protected int bufferedRead()
      throws IOException
  {
      if (_is != null)
      {
          /**
           * read the length of serialized data
           */
          int bytesRead = 0;
          int thisRead=0;
          while (bytesRead < rootLength.length)
          {
              // A read may return fewer bytes than asked, so the loop repeats until all four
              // length bytes arrive. End of stream before that is reported as a disconnect.
              if (-1 == (thisRead = _is.read(rootLength, bytesRead, rootLength.length - bytesRead)))
              {
                  throw new IOException("Server disconnected");
              }
              bytesRead += thisRead;
          }

          int serializedDataLen = ByteTools.readInt(rootLength);
          if (serializedDataLen < 0)
          {
              throw new IOException("Invalid data length: " + serializedDataLen);
          }

          buffer.readFrom(_is, serializedDataLen);
      } else if (buffer == null) {
        throw new IOException("Buffer not initialised");
      }

      if (isUnpackRequired())
      {
          unpack();
      }

      // Taken before the flip. readRootObject stores it as the frame length that caps every item
      // length.
      int length = buffer.length();

      buffer.flip();

      return length;
  }

  public void unpack() throws IOException
  {
      Compressor sc = new GZipCompressor();
      // Compressed data starts after '[' and the letters GZIP, so the offset is +1+4. Its length
      // also drops the trailing ']', so a 30-byte frame yields 24 compressed bytes.
      byte[] unpacked = sc.uncompress(buffer.getBackingArray(),
              (buffer.getStartOffset()+1+4),
              (buffer.length()-1-4-1));

      buffer.clear();

      // Pack it up
      buffer.putByte('[');
      // The brackets are restored so readRootObject finds the '[' and ']' it expects.
      buffer.putBytes(unpacked);
      buffer.putByte(']');
  }

  public boolean isUnpackRequired()
      throws IOException
  {
      // Frames of 25 bytes or fewer are never unpacked, even if they carry the marker.
      if (buffer.length() > 25)
      {
          int offSet = buffer.getStartOffset();
          byte[] arr = buffer.getBackingArray();
          if ('[' == arr[offSet] && 'G' == arr[offSet+1] &&
                  'Z' == arr[offSet+2] && 'I' == arr[offSet+3] &&
                  'P' == arr[offSet+4] && ']' == arr[offSet+buffer.length()-1])  // Leading [GZIP ... trailing ]
          {
              return true;
          }
      }
      return false;
  }
}
