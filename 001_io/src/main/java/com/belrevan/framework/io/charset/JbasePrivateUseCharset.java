/*
 * Builds a charset whose decoder and encoder wrap a base charset, UTF-8 from the no-argument
 * constructor or the one passed in, and map mark bytes to private use characters such as 0xFE to
 * U+F8FE. Each new decoder or encoder is set to replace malformed and unmappable input instead of
 * failing, using a question mark.
 */
package com.belrevan.framework.io.charset;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JbasePrivateUseCharset extends Charset {

    /**
     * Logger factory
     */
    private static final Logger logger = Logger.getLogger(JbasePrivateUseCharset.class.getName());

    // Character representation in private use area
    protected static final char uAM = 0xF8FE;
    protected static final char uVM = 0xF8FD;
    protected static final char uSVM = 0xF8FC;

    // Byte representation of the marks
    protected static final byte AM = (byte) 0xFE;
    protected static final byte VM = (byte) 0xFD;
    protected static final byte SVM = (byte) 0xFC;

    /**
     * Public constructor
     */
    public JbasePrivateUseCharset() {
        super("JBASE_PRIVATE_USE", new String[]{"JBASE_PRIVATE_USE"});
        _baseCharset = Charset.forName("UTF-8");
    }

    protected static final String DEFAULT_REPLACEMENT_STRING = "?";
    protected static final byte[] DEFAULT_REPLACEMENT_BYTES = {'a'};
    /**
     * Set by both constructors and read on every newDecoder and newEncoder call, so a null passed
     * in only fails there, with a NullPointerException.
     */
    private Charset _baseCharset = null;
    public JbasePrivateUseCharset(Charset baseCharset) {
        super("JBASE_PRIVATE_USE", new String[]{"JBASE_PRIVATE_USE"});
        _baseCharset = baseCharset;
    }

    @Override
    public boolean contains(Charset chars) {
        // Reports no other charset, this one included, as contained.
        return false;
    }

    @Override
    public CharsetDecoder newDecoder() {

        CharsetDecoder decoder = new JbasePrivateUseCharsetDecoder(this, _baseCharset.newDecoder());
        // These setters reach the base decoder through the implOn and implReplaceWith hooks, so
        // the wrapped decoder replaces bad input too.
        decoder.onMalformedInput(CodingErrorAction.REPLACE);
        decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
        decoder.replaceWith(DEFAULT_REPLACEMENT_STRING);
        return decoder;
    }

    @Override
    public CharsetEncoder newEncoder() {

        CharsetEncoder encoder = new JbasePrivateUseCharsetEncoder(this, _baseCharset.newEncoder());
        try {
            encoder.onMalformedInput(CodingErrorAction.REPLACE);
            encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
            // The replacement is the single ISO-8859-1 byte of "?"; if that lookup failed, the
            // catch only logs and the encoder keeps its earlier replacement.
            encoder.replaceWith(DEFAULT_REPLACEMENT_STRING.getBytes("ISO-8859-1"));
        } catch (UnsupportedEncodingException e) {
            logger.log(Level.SEVERE, "Unable to initialise default encoder");
        }
        return encoder;
    }
}
