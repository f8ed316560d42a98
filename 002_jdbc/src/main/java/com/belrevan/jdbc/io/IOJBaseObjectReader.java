/*
 * Concrete reader whose primitive reads come from a PrefixByteBuffer, which is fed either a frame
 * at a time from an InputStream or all at once from a supplied byte array. bufferedRead, called by
 * the base readRootObject, loads one length-prefixed frame, gunzips it when it carries the GZIP
 * marker, and flips the buffer so getByte, getInt, getShort and getBytes can consume it. A
 * constructor can override the charset used for strings.
 */
package com.belrevan.jdbc.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class IOJBaseObjectReader extends AbstractJBaseObjectReader
{

	private ObjectFactory _objectFactory = null;
	private InputStream _is = null;

	private PrefixByteBuffer buffer = null;
	private byte[] rootLength = null;

	protected IOJBaseObjectReader() {
		
	}

	public IOJBaseObjectReader(ObjectFactory objectFactory, InputStream is) {
		_objectFactory = objectFactory;
		buffer = new PrefixByteBuffer();
		rootLength = new byte[ByteTools.SIZE_OF_AN_INT_IN_BYTES];
		_is = is;
	}

	public IOJBaseObjectReader(ObjectFactory objectFactory, InputStream is, String charset) {
		_objectFactory = objectFactory;
		buffer = new PrefixByteBuffer();
		rootLength = new byte[ByteTools.SIZE_OF_AN_INT_IN_BYTES];
		_is = is;
		this.charset = charset;
	}

	/**
	 * Here no stream is kept, so bufferedRead only checks that the buffer exists and unpacks it if
	 * needed.
	 */
	public IOJBaseObjectReader(ObjectFactory objectFactory, byte[] data) {
		_objectFactory = objectFactory;
		buffer = new PrefixByteBuffer();
		buffer.putBytes(data);
		rootLength = new byte[ByteTools.SIZE_OF_AN_INT_IN_BYTES];
		_is = null; 		
	}

	public ObjectFactory getObjectFactory() {
		return _objectFactory;
	}

	public void close() throws IOException {
		if(null != _is) {
			_is.close();
		}
		
		buffer = null;
	}

	@Override
	protected byte getByte() throws IOException {
		return buffer.getByte();
	}

	@Override
	protected int getInt() throws IOException {
		return buffer.getInt();
	}

	@Override
	protected short getShort() throws IOException {
		return buffer.getShort();
	}

	@Override
	protected int getBytes(byte[] bytes) throws IOException {
		buffer.getBytes(bytes);
		return bytes.length;
	}

	@Override
	protected int getBytes(ByteBuffer bb) throws IOException {
		buffer.getBytes(bb);
		return bb.position()-1;
	}

	@Override
	protected String readUTF() throws IOException {
		return buffer.getUTF8();
	}

	/**
	 * Returns the request unchanged; frames are loaded by this class's bufferedRead, which does
	 * not call inBytes.
	 */
	@Override
	protected int inBytes(int toFetch) throws IOException {
		return toFetch;
	}
	
	protected boolean isClosed() {
		return false;
	}

	@Override
	protected int bufferedRead() throws IOException {
		int dataLength=0;
		
		if(_is!=null){
			int check = 0;
			// The loop is needed because read may return fewer than the four length bytes; end of
			// stream before they all arrive throws.
			while(check<rootLength.length) {
				int read = _is.read(rootLength, check, rootLength.length-check);
				if(-1==read) {
					throw new IOException("Server disconnected");
				} else {
					check+=read;
				}
			}
			dataLength = ByteTools.readInt(rootLength);
			buffer.readFrom(_is, dataLength);
		} else {
			if(buffer == null) {
				throw new IOException("Buffer not initialised");
			}
		}
		
		
		if(isUnpackRequired()) {
			unpack();						
		}
		// The returned count is the length of the frame after any unpacking.
		int readBytes = buffer.length();
		buffer.flip();
		return readBytes;
	}
	
	public void unpack() throws IOException {
		byte[] rawData = buffer.getBackingArray();
		// Skip the leading '[' and the "GZIP" marker, and leave out the trailing ']'
		int compressedStart = buffer.getStartOffset() + 1 + 4;
		// Six bytes are excluded ('[', "GZIP" and ']'), so a 40-byte frame yields 34 compressed
		// bytes starting five past the start offset.
		int compressedRemaining = buffer.length() - 1 - 4 - 1;
		
		Compressor deCompressor = new GZipCompressor();
		byte[] uncompressedData = deCompressor.uncompress(rawData, compressedStart, compressedRemaining);
					
		// The buffer is refilled as '[' + plain data + ']', so parsing sees an ordinary root
		// frame.
		buffer.clear();
		buffer.putByte('[');
		buffer.putBytes(uncompressedData);
		buffer.putByte(']');		
	}

	public boolean isUnpackRequired() throws IOException {
				
		// A compressed frame must be longer than 25 bytes, begin with "[GZIP" and end with ']';
		// anything else is parsed as it is.
		if(buffer.length()>25) {
			
			byte[] bytes = buffer.getBackingArray();
			int startAt =buffer.getStartOffset();
			if (bytes[startAt]	   == '[' &&
				bytes[startAt+1]	   == 'G' &&
				bytes[startAt+2]	   == 'Z' &&
				bytes[startAt+3]	   == 'I' &&
				bytes[startAt+4]	   == 'P' &&
				bytes[startAt+buffer.length()-1] == ']' ) {		
				return true;
			}
		}
		return false;
	}
	
}
