package com.belrevan.framework.io.charset;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of the Jbase specific character.
 * Takes a byte stream in the base charset and converts bytes 0xF8 to 0xFF
 * into characters of the private use area.
 */
public class JbasePrivateUseCharsetDecoder extends CharsetDecoder {

    /**
     * Logger factory
     */
    private static final Logger logger = Logger.getLogger(JbasePrivateUseCharsetDecoder.class.getName());

    /**
     * Incremental buffer size of the temporary byte buffer.
     */
    private static final int BUFFER_INCREMENT = 64;

    private CharsetDecoder _baseDecoder = null;

    /**
     * Creates the decoder
     *
     * @param jbasePrivateCharset
     *            The global charset for Jbase.
     * @param baseDecoder
     *            Decoder of the base charset.
     */
    protected JbasePrivateUseCharsetDecoder(JbasePrivateUseCharset jbasePrivateCharset, CharsetDecoder baseDecoder) {
        super(jbasePrivateCharset, baseDecoder.averageCharsPerByte(),
                baseDecoder.maxCharsPerByte());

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

    @Override
    protected void implReplaceWith(String newReplacement) {

        // Called from the super constructor before the base decoder is set
        if (_baseDecoder != null)
            _baseDecoder.replaceWith(newReplacement);
    }

    @Override
    protected CoderResult decodeLoop(ByteBuffer inBuffer, CharBuffer outBuffer) {

        _baseDecoder.reset();
        char replacementCharacter;
        ByteBuffer tmpByteBuffer = ByteBuffer.allocate(BUFFER_INCREMENT);

        try {
            for (int pos = inBuffer.position(); pos < inBuffer.limit(); pos++) {

                if (!outBuffer.hasRemaining()) {
                    return CoderResult.OVERFLOW;
                }

                byte b = inBuffer.get(pos);

                // Mark bytes are mapped here instead of by the underlying
                // character set decoder.
                replacementCharacter = '\u0000';

                short unsignedByte = (short) (0xFF & b);

                if (unsignedByte >= 0xF8) {
                    // Bytes 0xF8..0xFF map to U+F8F8..U+F8FF
                    replacementCharacter = (char) (0xFFFFF800 | unsignedByte);
                } else {
                    // We have a different character so append it to our buffer
                    // and pass it on to the base decoder
                    tmpByteBuffer = checkBuffer(tmpByteBuffer, 1);
                    tmpByteBuffer.put(b);
                }

                // Append what we've got.
                if (replacementCharacter > '\u0000'
                        || pos + 1 == inBuffer.limit()) {
                    // A mark ends the bytes before it; at the end of the input an incomplete
                    // sequence waits for the next bytes. The input is consumed as far as decoded.
                    CoderResult result = appendBuffer(tmpByteBuffer, outBuffer, replacementCharacter > '\u0000');
                    inBuffer.position(pos + (replacementCharacter > '\u0000' ? 0 : 1) - tmpByteBuffer.position());
                    if (!result.isUnderflow()) {
                        return result;
                    }

                    if (replacementCharacter > '\u0000') {
                        if (!outBuffer.hasRemaining()) {
                            return CoderResult.OVERFLOW;
                        }
                        outBuffer.put(replacementCharacter);
                        inBuffer.position(pos + 1);
                    }
                }
            }
        } catch (CharacterCodingException ex) {
            logger.log(Level.SEVERE, "Unable to decode", ex);
        }

        return CoderResult.UNDERFLOW;
    }

    /**
     * Check the buffer for space to add data. If necessary resize it.
     *
     * @param buffer
     *            Buffer that is being checked for available space.
     * @param newDataLength
     *            Length of new data to append to buffer.
     * @return The buffer.
     */
    protected ByteBuffer checkBuffer(ByteBuffer buffer, int newDataLength) {

        if (newDataLength + buffer.position() > buffer.capacity()) {
            final ByteBuffer buf = buffer.duplicate();
            buf.flip();

            final int bufferIncrement = ((buffer.capacity() / BUFFER_INCREMENT) * BUFFER_INCREMENT);

            buffer = ByteBuffer
                    .allocate(newDataLength + buffer.position() + bufferIncrement);
            buffer.put(buf);
        }
        return buffer;
    }

    /**
     * Writes as much of the data as fits into a destination character buffer.
     * Then compacts the buffer, keeping what was not decoded. Its backing
     * array will be re-used on the next iteration.
     *
     * @param buffer      Source data in the base charset.
     * @param charBuffer Destination of data.
     * @param endOfInput Whether no more bytes follow the data.
     * @return The result of the decoding.
     * @throws CharacterCodingException If an error occurred during decoding.
     */
    private CoderResult appendBuffer(ByteBuffer buffer, CharBuffer charBuffer, boolean endOfInput)
            throws CharacterCodingException {
        CoderResult toWrite;

        // Flip the source buffer for reading.
        buffer.flip();

        // Decode to characters
        toWrite = _baseDecoder.reset().decode(buffer, charBuffer, endOfInput);

        // Keep what was not decoded
        buffer.compact();
        return toWrite;
    }
}
