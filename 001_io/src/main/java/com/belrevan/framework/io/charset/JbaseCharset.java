package com.belrevan.framework.io.charset;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

/**
 * This is the charset class to implement the Jbase Multi Value handling
 * (box character).
 */
public class JbaseCharset extends Charset {

    // Character representation of the marks
    protected static final char uAM = 0xFE;
    protected static final char uVM = 0xFD;
    protected static final char uSVM = 0xFC;

    // Byte representation of the marks
    protected static final byte AM = (byte) 0xFE;
    protected static final byte VM = (byte) 0xFD;
    protected static final byte SVM = (byte) 0xFC;

    /**
     * Public constructor
     */
    public JbaseCharset() {
        // The charset is registered under the name JBASE, which is also its only alias.
        super("JBASE", new String[]{"JBASE"});
    }

    @Override
    public boolean contains(Charset chars) {
        // Returns false for every charset, including itself.
        return false;
    }

    @Override
    public CharsetDecoder newDecoder() {
        return new JbaseCharsetDecoder(this);
    }

    @Override
    public CharsetEncoder newEncoder() {

        return new JbaseCharsetEncoder(this);
    }
}
