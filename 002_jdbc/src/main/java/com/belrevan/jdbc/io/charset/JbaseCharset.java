/*
 * Defines a charset named JBASE whose decoders and encoders come new from each factory call. Three
 * marker values pass between chars and bytes as single bytes.
 */
package com.belrevan.jdbc.io.charset;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

public class JbaseCharset extends Charset {

	protected final static char uAM = 0xFE;
	protected final static char uVM = 0xFD;
	protected final static char uSVM = 0xFC;
	
	/**
	 * The byte cast keeps only the low byte, so each marker byte has the same value as its char,
	 * for example 0xFE for uAM.
	 */
	protected final static byte AM = (byte)uAM;
	protected final static byte VM = (byte)uVM;
	protected final static byte SVM = (byte)uSVM;
	
    public JbaseCharset() {
        super("JBASE",new String[] {"JBASE"});
    }
    public boolean contains(Charset c) {
        return false;
    }
    public CharsetDecoder newDecoder() {
        return new JbaseCharsetDecoder(this);
    }
    public CharsetEncoder newEncoder() {
        return new JbaseCharsetEncoder(this);
    }
}
