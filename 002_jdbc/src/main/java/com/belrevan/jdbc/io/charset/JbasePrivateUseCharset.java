/*
 * Defines a charset that maps three private-use chars to single marker bytes and sends all other
 * text through a base charset, which is UTF-8 unless another is given. Each new decoder or encoder
 * wraps a fresh coder from that base charset. Each one is also set to replace malformed and
 * unmappable input with a question mark rather than report an error.
 */
package com.belrevan.jdbc.io.charset;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This charset supports the use of unicode private-use characters to represent the jBASE marker characters and then encodes to a 
 * suitable destination character set (by default, UTF-8).
 *
 */
public class JbasePrivateUseCharset extends Charset {
	private final static Logger logger = Logger.getLogger(JbasePrivateUseCharset.class.getName());
	
	protected final static char uAM = 0xF8FE;
	protected final static char uVM = 0xF8FD;
	protected final static char uSVM = 0xF8FC;
	
	/**
	 * The cast keeps the low byte, so 0xF8FE gives 0xFE. That matches the byte the encoder writes
	 * for each private-use marker char.
	 */
	protected final static byte AM = (byte)uAM;
	protected final static byte VM = (byte)uVM;
	protected final static byte SVM = (byte)uSVM;
	
	protected final static String DEFAULT_REPLACEMENT_STRING = "?";
	protected final static byte[] DEFAULT_REPLACEMENT_BYTES = {'a'};
	
	/**
	 * This is set by either constructor. Both factory methods ask it for a new coder on each call,
	 * so wrapped coders are never shared.
	 */
	private Charset _baseCharset = null;
	
	public JbasePrivateUseCharset() {
        super("JBASE_PRIVATE_USE",new String[] {"JBASE_PRIVATE_USE"});  
        _baseCharset = Charset.forName("UTF-8");
	}
	
	public JbasePrivateUseCharset(Charset base) {
	        super("JBASE_PRIVATE_USE",new String[] {"JBASE_PRIVATE_USE"});
	        _baseCharset = base;
	}
	
	public boolean contains(Charset cs) {
        return false;
    }
	
    public CharsetDecoder newDecoder() {
    	CharsetDecoder decoder = new JbasePrivateUseCharsetDecoder(this, _baseCharset.newDecoder());
    	// Calling REPLACE here goes through implOnMalformedInput, so the wrapped decoder gets the
    	// same action.
    	decoder.onMalformedInput(CodingErrorAction.REPLACE);
    	decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
    	decoder.replaceWith(DEFAULT_REPLACEMENT_STRING);
        return decoder;
    }
    
    public CharsetEncoder newEncoder() {
    	CharsetEncoder encoder = new JbasePrivateUseCharsetEncoder(this, _baseCharset.newEncoder());
    	
    	try {
	    	encoder.onMalformedInput(CodingErrorAction.REPLACE);
	    	encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
	    	// The encoder's replacement is bytes, here the single ISO-8859-1 byte for '?'.
	    	// ISO-8859-1 is a standard charset on every Java platform, so the catch is not
	    	// expected to run.
	    	encoder.replaceWith(DEFAULT_REPLACEMENT_STRING.getBytes("ISO-8859-1"));
    	} catch (UnsupportedEncodingException e) {
    		logger.log(Level.SEVERE,"Unable to initialise default encoder");
    	}
    	
        return encoder;
    }
}
