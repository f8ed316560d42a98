package com.belrevan.jdbc.io.charset;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Bytes 0xF8 to 0xFF decode to private-use chars U+F8F8 to U+F8FF; the rest is decoded by the base
 * decoder.
 */
public class JbasePrivateUseCharsetDecoder extends CharsetDecoder {
	private static final Logger logger = Logger.getLogger(JbasePrivateUseCharsetDecoder.class.getName());

	private static final int BUFFER_INCREMENT = 64;
	
	private CharsetDecoder _baseDecoder = null;
	
	protected JbasePrivateUseCharsetDecoder(JbasePrivateUseCharset cs, CharsetDecoder baseDecoder) {
		super(cs, baseDecoder.averageCharsPerByte(), baseDecoder.maxCharsPerByte());
		_baseDecoder = baseDecoder;
	}
	
	@Override
	protected void implOnMalformedInput(CodingErrorAction newAction) {
		_baseDecoder.onMalformedInput(newAction);
	}
	
	@Override
	protected void implOnUnmappableCharacter(CodingErrorAction newAction) {
		_baseDecoder.onUnmappableCharacter(newAction);
	}
	
	/**
	 * The superclass constructor calls this before _baseDecoder is assigned, hence the null check.
	 */
	@Override
	protected void implReplaceWith(String newReplacement) {
		if (_baseDecoder != null) {
			_baseDecoder.replaceWith(newReplacement);
		}
	}
	
	/**
	 * Flushes gathered bytes at each marker byte and at the last byte; an incomplete sequence at
	 * the last byte stays in the input for the next call.
	 */
	protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
		
		_baseDecoder.reset();
		
		ByteBuffer buffer = ByteBuffer.allocate(BUFFER_INCREMENT);

        try {
	        for (int pos=in.position(); pos < in.limit(); pos++) {

	        	if (!out.hasRemaining())
	                return CoderResult.OVERFLOW;

	        	byte workValue = in.get(pos);

	        	char special = 0;

	        	// Masking gives 0 to 255, so the 0xF8 comparison is not upset by sign.
	        	short unsignedByte = (short)(workValue & 0xff);

	        	if (unsignedByte >= 0x0000f8 ) {
	        		// marker byte maps to a private-use character
	        		special = (char)(0xfffff800 | unsignedByte);     	
	        	} else {
	        		// Buffer grows as needed, so ordinary bytes between markers are never split.
	        		buffer = checkBuffer(buffer, 1);

	        		buffer.put(workValue);
	        	}

	        	if (special > 0 || 
	        			(pos+1) == in.limit()) {

	        		// A marker ends the bytes before it; at the last input byte an incomplete
	        		// sequence waits for the next bytes. The position moves past what was decoded.
	        		CoderResult result = appendBuffer(buffer, out, special > 0);
	        		in.position(pos + (special > 0 ? 0 : 1) - buffer.position());
	        		if (!result.isUnderflow()) {
	        			return result;
	        		}

	        		if (special > 0) {
	        			if (!out.hasRemaining())
	        				return CoderResult.OVERFLOW;
	        			out.put(special);
	        			in.position(pos+1);
	        		}
	        	}

	        }
        } catch (CharacterCodingException e) {
        	JbasePrivateUseCharsetDecoder.logger.log(Level.SEVERE,"Unable to decode",e);
        }

        return CoderResult.UNDERFLOW;
    }

	/**
	 * Returns a larger copy when the byte does not fit. Example: capacity 64, position 64 gives
	 * 129.
	 */
	protected ByteBuffer checkBuffer(ByteBuffer in, int additional) {
    	if (additional + in.position() > in.capacity()) {
    		
    		ByteBuffer workBuffer = in.duplicate();
    		workBuffer.flip();
    		
    		int newLimit = (in.capacity()/JbasePrivateUseCharsetDecoder.BUFFER_INCREMENT)*JbasePrivateUseCharsetDecoder.BUFFER_INCREMENT;
    		in = ByteBuffer.allocate(additional + in.position() + newLimit);
    		in.put(workBuffer);
    	}
    	
    	return in;
    }

	/**
	 * Decodes as much of the chunk as fits in outBuffer and keeps the rest in it.
	 */
	private CoderResult appendBuffer(ByteBuffer inBuffer, CharBuffer outBuffer, boolean endOfInput) throws CharacterCodingException {

    	inBuffer.flip();
    	CoderResult decodedBuffer = _baseDecoder.reset().decode(inBuffer, outBuffer, endOfInput);

    	inBuffer.compact();

    	return decodedBuffer;
    }
}
