package com.belrevan.jdbc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * Blob held in a growable ByteBuffer whose position marks the end of written data, so writes
 * append and reads flip before use.
 */
public class JBaseJDBCBlob implements Blob
{
	private static final int BUFFER_INCREMENT = 64;
	private ByteBuffer _buffer = ByteBuffer.allocate(BUFFER_INCREMENT);
	
	private ByteArrayInputStream _bin = null;
	private ByteArrayOutputStream _os = null;
	
	protected JBaseJDBCBlob()
	{
		
	}
	
	protected JBaseJDBCBlob(byte[] obj)
	{
		_buffer.clear();
		_buffer = checkBuffer(_buffer,obj.length);
		_buffer.put(obj);
	}
	
	@Override
	public void free() throws SQLException {
		
		
	}

	@Override
	public InputStream getBinaryStream() throws SQLException {
		// Reads from the first byte, position 1, for the whole length.
		_bin = new ByteArrayInputStream(this.getBytes(1L, (int)this.length()));
		return _bin;
	}

	@Override
	public InputStream getBinaryStream(long pos, long length) throws SQLException {
		
		return null;
	}

	@Override
	public byte[] getBytes(long pos, int length) throws SQLException {
		// Flip makes the written end the limit and moves position to 0, so reading starts from the
		// stored data.
		_buffer.flip();
		// Positions count from 1. A pos just past the end passes this check; the get below then
		// needs length bytes from there.
		if(pos - 1 > _buffer.limit())
			throw new SQLException("Position greater than available length");
		byte[] bytes = new byte[length];
		_buffer.position((int) pos - 1);
		_buffer.get(bytes);
		// Position goes back to the limit so later writes append after the existing bytes.
		_buffer.position(_buffer.limit());
		return bytes;
	}

	@Override
	public long length() throws SQLException {
		// Flip sets limit to the written end; position then returns to it, so calling this twice
		// gives the same answer.
		_buffer.flip();
		_buffer.position(_buffer.limit()); // Leave in a state that writes get appended
		return _buffer.limit();
	}

	@Override
	public long position(byte[] pattern, long start) throws SQLException 
	{
		// The search ends at the end of the data, not at the buffer's capacity
		int off = index(_buffer,pattern,1,(int)start - 1,(int)this.length());
		return off < 0 ? off : off + 1;
	}

	/**
	 * Returns the index of the given occurrence of pattern in buffer between start and limit, or
	 * -1; an occurrence of 0 returns start unchanged.
	 */
	private int index(ByteBuffer buffer, byte[] pattern, int occurance, int start, int limit)
	{
        if (occurance == 0) return start;
        int off = -1;
        int plen = pattern.length;
        // An empty pattern is found where the search starts
        if (plen == 0) return start;
        // A range shorter than the pattern cannot match, including an empty buffer with a
        // non-empty pattern.
        if ((limit - start) < plen) return -1;
        int j, prefixCount = 0;
        j = 0;
        int i = start;
        int tlen = (limit - plen + 1);
        while (i < tlen && off == -1) 
        {
           while((j < plen) && (i < (limit - plen + 1)))
           {
              for(j = 0; j < plen ;j++)
              {
                 if(buffer.get(i + j) != pattern[j])
                    break;
              }
              if ( j < plen)
              {
                 i++;
              }
              else if (j == plen)    //index found at i
              {
                  prefixCount++;
                  // A negative occurrence stops at the first match, the same as 1.
                  if(occurance >= 0 && prefixCount < occurance)
                  {
                     i++;
                     j=0;
                  }
                  else // requested occurrence reached
                  {
                     off = i;
                  }
              }
           }
        }
        return off;
	}
	
	@Override
	public long position(Blob pattern, long start) throws SQLException {

		return this.position(pattern.getBytes(1L, (int) pattern.length()), start);
	}

	@Override
	public int setBytes(long pos, byte[] bytes) throws SQLException {
		return setBytes(pos, bytes, 0, bytes.length);
	}

	@Override
	public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
		if(offset + len > bytes.length)
			throw new SQLException("Invalid offset and length");
		
		// Saved so that writing inside existing data does not move the end of the blob backwards.
		int position = _buffer.position();
		// A read leaves the limit at the end of the data; writes may go up to the capacity.
		_buffer.limit(_buffer.capacity());
		_buffer.position((int) pos - 1);
		// Room is needed for the len bytes written, not the whole array.
		_buffer = checkBuffer(_buffer, len );
		
		ByteBuffer source = ByteBuffer.wrap(bytes);
		source.position(offset);
		source.limit(offset + len);
		_buffer.put(source);
		if(position > _buffer.position())
			_buffer.position(position);
		
		return len;
	}

	@Override
	public OutputStream setBinaryStream(long pos) throws SQLException {
		_os = new ByteArrayOutputStream() 
		{
			@Override
			public void flush() throws IOException {
				super.flush();
				// Each flush writes everything written to the stream so far, starting at pos.
				try {
					setBytes(pos, toByteArray());
				} catch (SQLException e) {
					throw new IOException(e);
				}
			}

			@Override
			public void close() throws IOException {
				flush();
			}
		};
		return _os;
	}

	@Override
	public void truncate(long length) throws SQLException {
		
		// Only shrinking is allowed; a length equal to the current size is rejected as well.
		if (length < _buffer.position() )
		{
			_buffer.position((int)length);
		}
		else
			throw new SQLException("Length supplied greater than current length");					
	}
	
	// Grows the buffer when the appended bytes would not fit, keeping its current contents
	protected static ByteBuffer checkBuffer( ByteBuffer buffer, int append_size)
	{
		ByteBuffer newBuffer;
		if(append_size + buffer.position() > buffer.capacity() )
	    {
			// A duplicate is flipped so the original keeps its position; the copy covers bytes 0
			// up to the current position.
			ByteBuffer contents =  buffer.duplicate();
			contents.flip();
			// Growth margin is capacity rounded down to a multiple of 64, e.g. capacity 130 gives
			// 128 extra on top of the needed size.
			int increment = (buffer.capacity() / BUFFER_INCREMENT) * BUFFER_INCREMENT;
	    	newBuffer = ByteBuffer.allocate(append_size + buffer.position() + increment);
	    	newBuffer.put(contents);
	    	return newBuffer;
	    }
	    return buffer;
	}	
}
