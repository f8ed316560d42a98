package com.belrevan.framework.io.charset;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Encodes U+F8F8 to U+F8FF as the single bytes 0xF8 to 0xFF, and every other character through the
 * base charset encoder.
 */
public class JbasePrivateUseCharsetEncoder extends CharsetEncoder {

    /**
     * Logger factory
     */
    private static final Logger logger = Logger.getLogger(JbasePrivateUseCharsetEncoder.class.getName());

    private CharsetEncoder _baseEncoder = null;

    /**
     * Creates the encoder
     *
     * @param jbaseCharset The global charset for Jbase.
     * @param baseEncoder  Encoder of the base charset.
     */
    protected JbasePrivateUseCharsetEncoder(JbasePrivateUseCharset jbaseCharset, CharsetEncoder baseEncoder) {
        // The size estimates come from the base encoder, which handles all characters except the
        // marks.
        super(jbaseCharset, baseEncoder.averageBytesPerChar(), baseEncoder
                .maxBytesPerChar());

        _baseEncoder = baseEncoder;
    }

    @Override
    protected void implOnMalformedInput(CodingErrorAction newAction) {
        // The coding error settings are handed on, because the base encoder does the real
        // encoding.
        _baseEncoder.onMalformedInput(newAction);
    }

    @Override
    protected void implOnUnmappableCharacter(CodingErrorAction newAction) {
        _baseEncoder.onUnmappableCharacter(newAction);
    }

    /**
     * The superclass constructor sets the replacement before this field is assigned, so the field
     * is still null during that first call.
     */
    @Override
    protected void implReplaceWith(byte[] newReplacement) {

        // Called from the super constructor before the base encoder is set
        if (_baseEncoder != null)
            _baseEncoder.replaceWith(newReplacement);
    }


    @Override
    protected CoderResult encodeLoop(CharBuffer inBuffer, ByteBuffer outBuffer) {

        // Every call resets the base encoder, so no state is carried from one call to the next.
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
                replacementByte = '\0';

                // Characters U+F8F8..U+F8FF map to single bytes 0xF8..0xFF
                if (c >= 0xf8f8 && c <= 0xf8ff) {
                    // Example: U+F8FE keeps its low byte and becomes 0xFE. None of the mapped
                    // values is zero, so the check below holds.
                    replacementByte = (byte) (c & 0xFF);
                } else {
                    // We have a different character so put it in our temporary
                    // buffer and pass it on to the default encoding
                    tmpCharBuffer.put(c);
                }

                // Pending text is flushed before a mark byte, when the 64 character buffer is
                // full (a surrogate pair is never split), and at the last input character.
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
     * @param outPutBuffer Destination of encoded data.
     * @param endOfInput   Whether no more characters follow the data.
     * @return The result of the encoding.
     * @throws CharacterCodingException If an error occurred during encoding.
     */
    private CoderResult appendBuffer(CharBuffer buffer, ByteBuffer outPutBuffer, boolean endOfInput)
            throws CharacterCodingException {
        CoderResult toWrite;

        // Flip the source buffer for reading.
        buffer.flip();

        // Encode with the base charset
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
