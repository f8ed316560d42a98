package com.belrevan.jdbc.io.charset;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JbaseCharsetDecoder extends CharsetDecoder {
    
	private static final Logger logger = Logger.getLogger(JbaseCharsetDecoder.class.getName());
	
	private static final Charset baseCharset = Charset.forName("UTF-8");
	private static final CharsetDecoder baseDecoder = baseCharset.newDecoder();

	// Each decoder has its own UTF-8 decoder, as a CharsetDecoder keeps state between calls.
	private final CharsetDecoder _baseDecoder = baseCharset.newDecoder();
	
	private static final int BUFFER_INCREMENT = 64;
	
	protected JbaseCharsetDecoder(JbaseCharset cs) {
        super(cs,baseDecoder.averageCharsPerByte(),baseDecoder.maxCharsPerByte());
       
    }

    @Override
    protected void implOnMalformedInput(CodingErrorAction newAction) {
        _baseDecoder.onMalformedInput(newAction);
    }

    @Override
    protected void implOnUnmappableCharacter(CodingErrorAction newAction) {
        _baseDecoder.onUnmappableCharacter(newAction);
    }

    @Override
    protected void implReplaceWith(String newReplacement) {
        // Called from the super constructor before the base decoder is set
        if (_baseDecoder != null)
            _baseDecoder.replaceWith(newReplacement);
    }

    /**
     * Collects ordinary bytes and decodes them as UTF-8 whenever a marker byte or the last input
     * byte is reached; input position advances only after such a flush.
     */
    protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
    
        // Reset here because every flush decodes a complete chunk.
        _baseDecoder.reset();
        
        ByteBuffer buffer = ByteBuffer.allocate( JbaseCharsetDecoder.BUFFER_INCREMENT );
        
        try {
	        for (int pos=in.position(); pos < in.limit(); pos++) {
	        	
	        	if (!out.hasRemaining())
	                return CoderResult.OVERFLOW;
	        	
	        	byte workValue = in.get(pos);

	        	int special = 0;
	        	
	        	if (workValue == JbaseCharset.AM) {
	        		special = JbaseCharset.uAM;
	        	} else if (workValue == JbaseCharset.VM) {
	        		special = JbaseCharset.uVM;
	        	} else if (workValue == JbaseCharset.SVM) {
	        		special = JbaseCharset.uSVM;
	        	} else {
	        		buffer = checkBuffer(buffer, 1);
	        		
	        		buffer.put(workValue);
	        	}

	        	// Flushing before writing the marker keeps the order of text and markers.
	        	if (special > 0 || 
	   	 			(pos+1) == in.limit()) {
		        	
		        	// A marker ends the bytes before it; at the last input byte an incomplete
		        	// sequence waits for the next bytes. The position moves past what was decoded,
		        	// so on overflow the caller retries from the first byte not yet written.
		        	CoderResult result = appendBuffer(buffer, out, special > 0);
		        	in.position(pos + (special > 0 ? 0 : 1) - buffer.position());
		        	if (!result.isUnderflow()) {
		                return result;
		        	}
		        	
		        	if (special > 0) {
		        		if (!out.hasRemaining())
		        			return CoderResult.OVERFLOW;
		        		out.put((char)special);
		        		in.position(pos+1);
		        	}
	        	}

	        }
        } catch (CharacterCodingException e) {
        	JbaseCharsetDecoder.logger.log(Level.SEVERE,"Unable to decode",e);
        }
        
        return CoderResult.UNDERFLOW;
    }
    
    /**
     * Returns the same buffer when the byte fits; otherwise a larger copy holding the bytes
     * written so far. Example: capacity 64, position 64, additional 1 gives a new capacity of 129.
     */
    protected ByteBuffer checkBuffer(ByteBuffer in, int additional) {
    	if (additional + in.position() > in.capacity()) {
    		
    		ByteBuffer workBuffer = in.duplicate();
    		workBuffer.flip();
    		
    		int newLimit = (in.capacity()/JbaseCharsetDecoder.BUFFER_INCREMENT)*JbaseCharsetDecoder.BUFFER_INCREMENT;
    		in = ByteBuffer.allocate(additional + in.position() + newLimit);
    		in.put(workBuffer);
    	}
    	
    	return in;
    }
    
    /**
     * Decodes as much of the gathered chunk as fits in the output and keeps the rest in it.
     */
    private CoderResult appendBuffer(ByteBuffer inBuffer, CharBuffer outBuffer, boolean endOfInput) throws CharacterCodingException {
    	
    	inBuffer.flip();
    	CoderResult decodedBuffer = _baseDecoder.reset().decode(inBuffer, outBuffer, endOfInput);
    	
    	inBuffer.compact();
    	
    	return decodedBuffer;
    }
}
