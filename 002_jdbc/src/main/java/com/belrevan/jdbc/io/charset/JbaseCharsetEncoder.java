package com.belrevan.jdbc.io.charset;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Encoder for JbaseCharset: U+00FE, U+00FD and U+00FC become single bytes, everything else is
 * encoded as UTF-8.
 */
public class JbaseCharsetEncoder extends CharsetEncoder {
    
	private static final Logger logger = Logger.getLogger(JbaseCharsetEncoder.class.getName());
	
	private static final Charset baseCharset = Charset.forName("UTF-8");
	private static final CharsetEncoder baseEncoder = baseCharset.newEncoder();

	// Each encoder has its own UTF-8 encoder, as a CharsetEncoder keeps state between calls.
	private final CharsetEncoder _baseEncoder = baseCharset.newEncoder();
	
    protected JbaseCharsetEncoder(JbaseCharset cs) {
        super(cs,baseEncoder.averageBytesPerChar(),baseEncoder.maxBytesPerChar());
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
        // Called from the super constructor before the base encoder is set
        if (_baseEncoder != null)
            _baseEncoder.replaceWith(newReplacement);
    }

    /**
     * Flushes the 64-char buffer when a marker arrives, when it fills, or at the last input char;
     * position advances only after a flush.
     */
    protected CoderResult encodeLoop(CharBuffer in, ByteBuffer out) {

    	_baseEncoder.reset();
       
        
        CharBuffer buffer = CharBuffer.allocate(64);
        
        
        try {
	        for (int pos=in.position(); pos < in.limit(); pos++) {

	        	if (!out.hasRemaining())
	                return CoderResult.OVERFLOW;

	        	
	        	char workValue = in.get(pos);
	        	byte special = 0;

	        	if (workValue== JbaseCharset.uAM) {
	        		special = JbaseCharset.AM;
	        	} else if (workValue == JbaseCharset.uVM) {
	        		special = JbaseCharset.VM;
	        	} else if ( workValue == JbaseCharset.uSVM ) {
	        		special = JbaseCharset.SVM;
	        	} else {
	        		buffer.put(workValue);
	        	}
	        	
	        	// A full buffer forces a flush, because the fixed 64-char buffer is never
	        	// enlarged; a surrogate pair is never split.
	        	if (special != 0 || buffer.remaining() == 0 ||
	        			buffer.remaining() == 1 && !Character.isHighSurrogate(workValue) || 
	        			(pos+1) == in.limit() ) {
	        		// A marker ends the chars before it; elsewhere a high surrogate waits for its
	        		// pair. The position moves past what was encoded.
	        		CoderResult result = appendBuffer(buffer, out, special != 0);
	        		in.position(pos + (special != 0 ? 0 : 1) - buffer.position());
	        		if (!result.isUnderflow()) {
	                    return result;
	        		}

	        		if (special != 0 ) {
	        			if (!out.hasRemaining())
	        				return CoderResult.OVERFLOW;
	        			out.put(special);
	        			in.position(pos+1);
	        		}
	        	}

	        }
        } catch (CharacterCodingException e) {
        	JbaseCharsetEncoder.logger.log(Level.SEVERE,"Unable to encode",e);
        }

        // Limiting out to its position leaves no free space in it after this call.
        out.limit(out.position());

        return CoderResult.UNDERFLOW;
    }
    
    /**
     * Encodes as much of the gathered chars as fits in the output and keeps the rest in it.
     */
    private CoderResult appendBuffer(CharBuffer inBuffer, ByteBuffer outBuffer, boolean endOfInput) throws CharacterCodingException {
    	inBuffer.flip();
    	
    	CoderResult encodedBuffer = _baseEncoder.reset().encode(inBuffer, outBuffer, endOfInput);
    	
    	inBuffer.compact();
    	
    	return encodedBuffer;
    }
}
