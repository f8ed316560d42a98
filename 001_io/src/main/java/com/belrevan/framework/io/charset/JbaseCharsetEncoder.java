package com.belrevan.framework.io.charset;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JbaseCharsetEncoder extends CharsetEncoder {

    /**
     * Logger factory
     */
    private static final Logger logger = Logger.getLogger(JbaseCharsetEncoder.class.getName());

    /**
     * Underlying UTF-8 charset.
     */
    private static final Charset baseCharset = Charset.forName("UTF-8");
    private static final CharsetEncoder baseEncoder = baseCharset.newEncoder();

    private CharsetEncoder _baseEncoder = null;

    /**
     * Creates the encoder
     *
     * @param jbaseCharset The global charset for Jbase.
     */
    protected JbaseCharsetEncoder(JbaseCharset jbaseCharset) {
        // The size estimates are taken from UTF-8, since every other character goes through the
        // UTF-8 encoder.
        super(jbaseCharset, baseEncoder.averageBytesPerChar(), baseEncoder
                .maxBytesPerChar());

        // Each encoder gets its own UTF-8 encoder, because CharsetEncoder keeps state and must not
        // be shared.
        _baseEncoder = baseCharset.newEncoder();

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

    @Override
    protected CoderResult encodeLoop(CharBuffer inBuffer, ByteBuffer outBuffer) {

        // Every call starts a fresh UTF-8 run; a high surrogate at the end of the input stays
        // there until its pair comes.
        _baseEncoder.reset();
        char[] characterBuffer = new char[BUFFER_INCREMENT];
        CharBuffer tmpCharBuffer = CharBuffer.wrap(characterBuffer, 0,
                characterBuffer.length);
        byte replacementByte;

        try {
            for (int pos = inBuffer.position(); pos < inBuffer.limit(); pos++) {

                if (!outBuffer.hasRemaining()) {
                    return CoderResult.OVERFLOW;
                }

                char c = inBuffer.get(pos);
                // Zero means there is no mark. Since the mark bytes are nonzero, a real mark is
                // never taken for zero.
                replacementByte = '\0';

                if (c == JbaseCharset.uAM) {
                    replacementByte = JbaseCharset.AM;
                } else if (c == JbaseCharset.uVM) {
                    replacementByte = JbaseCharset.VM;
                } else if (c == JbaseCharset.uSVM) {
                    replacementByte = JbaseCharset.SVM;
                } else {
                    // We have a different character so put it in our temporary
                    // buffer and pass it on to the UTF-8 encoder
                    tmpCharBuffer.put(c);
                }

                // Pending characters are flushed before a mark so the output order matches the
                // input, when the 64 character buffer fills (a surrogate pair is never split), and
                // at the end of the input.
                if (replacementByte != '\0'
                        || tmpCharBuffer.remaining() == 0
                        || tmpCharBuffer.remaining() == 1 && !Character.isHighSurrogate(c)
                        || pos + 1 == inBuffer.limit()) {

                    // A mark ends the characters before it; elsewhere a high surrogate waits for
                    // its pair. The input only advances past characters that have been written out.
                    CoderResult result = appendBuffer(tmpCharBuffer, outBuffer, replacementByte != '\0');
                    inBuffer.position(pos + (replacementByte != '\0' ? 0 : 1) - tmpCharBuffer.position());
                    if (!result.isUnderflow()) {
                        return result;
                    }

                    if (replacementByte != '\0') {
                        if (!outBuffer.hasRemaining()) {
                            return CoderResult.OVERFLOW;
                        }
                        outBuffer.put(replacementByte);
                        inBuffer.position(pos + 1);
                    }
                }
            }
        } catch (CharacterCodingException ex) {
            // Bad input comes back as the UTF-8 encoder's result, which is returned above, so
            // this is only logged.
            logger.log(Level.SEVERE, "Unable to encode", ex);
        }

        // The limit is cut to the written data, so the output buffer cannot take more bytes in
        // this pass.
        outBuffer.limit(outBuffer.position());
        return CoderResult.UNDERFLOW;
    }

    /**
     * Writes as much of the data as fits into a destination byte buffer.
     * Then compacts the buffer, keeping what was not encoded. Its backing
     * array will be re-used on the next iteration.
     *
     * @param buffer       Source character data.
     * @param outPutBuffer Destination of UTF-8 data.
     * @param endOfInput   Whether no more characters follow the data.
     * @return The result of the encoding.
     * @throws CharacterCodingException If an error occurred during encoding.
     */
    private CoderResult appendBuffer(CharBuffer buffer, ByteBuffer outPutBuffer, boolean endOfInput)
            throws CharacterCodingException {
        CoderResult toWrite;

        // Flip the source buffer for reading.
        buffer.flip();

        // Encode to UTF-8
        toWrite = _baseEncoder.reset().encode(buffer, outPutBuffer, endOfInput);

        // Keep what was not encoded
        buffer.compact();
        return toWrite;
    }

    /**
     * Size of the temporary character buffer.
     */
    private static final int BUFFER_INCREMENT = 64;
}
