/*
 * Encodes chars to bytes by collecting runs of ordinary chars in a 64-char buffer and passing each
 * run to a wrapped base encoder. Each char from 0xF8F8 to 0xF8FF becomes one raw byte instead. A
 * run is flushed when a marker arrives, when the buffer is nearly full, or at the last input char.
 * After each flush the input position is set just past what was consumed, so an overflow return
 * lets the caller resume there.
 */
package com.belrevan.jdbc.io.charset;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JbasePrivateUseCharsetEncoder extends CharsetEncoder {
	private static final Logger logger = Logger.getLogger(JbasePrivateUseCharsetEncoder.class.getName());
	
	/**
	 * This stays null while the super constructor runs, and that constructor already calls
	 * implReplaceWith, which is why that method checks it.
	 */
	private CharsetEncoder _baseEncoder = null;
	
	protected JbasePrivateUseCharsetEncoder(JbasePrivateUseCharset cs, CharsetEncoder baseEncoder) {
		super(cs, baseEncoder.averageBytesPerChar(), baseEncoder.maxBytesPerChar());
		_baseEncoder = baseEncoder;
	}
	
	@Override
	protected void implOnMalformedInput(CodingErrorAction newAction) {
		_baseEncoder.onMalformedInput(newAction);
	}
	
	@Override
	protected void implOnUnmappableCharacter(CodingErrorAction newAction) {
		_baseEncoder.onUnmappableCharacter(newAction);
	}
	
	@Override
	protected void implReplaceWith(byte[] newReplacement) {
		if (_baseEncoder != null) {
			_baseEncoder.replaceWith(newReplacement);
		}
	}
	
	protected CoderResult encodeLoop(CharBuffer in, ByteBuffer out) {
		
		_baseEncoder.reset();
		
		char[] buf = new char[64];
		CharBuffer buffer = CharBuffer.wrap(buf, 0, buf.length);

        try {
	        for (int pos=in.position(); pos < in.limit(); pos++) {

	        	if (!out.hasRemaining())
	                return CoderResult.OVERFLOW;


	        	char workValue = in.get(pos);
	        	byte special = 0;

	        	// Only these eight chars count as markers, and their low byte is written
	        	// unchanged: 0xF8FE gives the byte 0xFE. Since none of those bytes is zero,
	        	// special != 0 marks a marker.
	        	if ( workValue >= 0x00f8f8
	        			&& workValue <= 0x00f8ff) {
	        		special = (byte)(workValue & 0xff);
	        	} else {
	        		buffer.put(workValue);
	        	}

	        	// a surrogate pair is never split
	        	if (special != 0 || buffer.remaining() == 0 ||
	        			buffer.remaining() == 1 && !Character.isHighSurrogate(workValue) || 
	        			(pos+1) == in.limit() ) {
	        		// A marker ends the chars before it; elsewhere a high surrogate waits for its
	        		// pair. The position moves past what was encoded.
	        		CoderResult result = appendBuffer(buffer, out, special != 0);
	        		// After compact, buffer.position() is the number of chars the base encoder
	        		// left unconsumed. For example, at pos 9 with no marker and a trailing high
	        		// surrogate kept back, the position becomes 9 + 1 - 1 = 9, so that surrogate
	        		// is read again.
	        		in.position(pos + (special != 0 ? 0 : 1) - buffer.position());
	        		if (!result.isUnderflow()) {
	                    return result;
	        		}

	        		if (special != 0 ) {
	        			if (!out.hasRemaining())
	        				return CoderResult.OVERFLOW;
	        			// The marker byte is written after the bytes of the chars before it. The
	        			// position then moves past the marker.
	        			out.put(special);
	        			in.position(pos+1);
	        		}
	        	}

	        }
        } catch (CharacterCodingException e) {
        	JbasePrivateUseCharsetEncoder.logger.log(Level.SEVERE,"Unable to encode",e);
        }

        out.limit(out.position());

        return CoderResult.UNDERFLOW;
    }

	/**
	 * Encodes as much of the gathered chars as fits in out and keeps the rest in it.
	 */
	private CoderResult appendBuffer(CharBuffer inBuffer, ByteBuffer outBuffer, boolean endOfInput) throws CharacterCodingException {
    	inBuffer.flip();

    	// endOfInput is true only before a marker, which makes the base encoder finish the run. At
    	// the last input char it is false, so a lone high surrogate can stay behind.
    	CoderResult encodedBuffer = _baseEncoder.reset().encode(inBuffer, outBuffer, endOfInput);

    	inBuffer.compact();

    	return encodedBuffer;
    }
}
