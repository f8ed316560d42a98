package com.belrevan.jrcs;

// encodes some special characters using xml-compatible escape sequences,
// the rest are encoded using a \x hex numeric format,
// backslashes are doubled
//
final class JEscapedEncoder extends JEncoder {
    private static final char hexChar[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                                              'a', 'b', 'c', 'd', 'e', 'f' };

    /**
     * Bytes below 0x20 or negative as signed bytes (0x80 and up) become \xNN, so the output stays
     * printable ASCII.
     */
    public String encode( byte[] data ) {
        int srcLen = data.length;
        StringBuffer buf;
        char curChar;

        buf = new StringBuffer();
        buf.ensureCapacity( srcLen );

        for( int idx = 0; idx < srcLen; idx++ ) {
            // Java bytes are signed, so data[idx] > 0x7f is never true; bytes 0x80 and up are
            // caught by the < 0x20 test because they are negative.
            if ( (data[idx] < 0x20) || (data[idx] > 0x7f) ) {
                buf.append( "\\x" );
                // put in a numeric escape
                buf.append( hexChar[ (data[idx] >>> 4) & 0x0f ] );
                // E.g. byte 0xE9 gives "\xe9"; the mask takes the low nibble regardless of sign.
                buf.append( hexChar[ (data[idx] & 0x0f) ] );

                continue;
            }

            curChar = (char)data[idx];

            switch( curChar ) {
            case '\\':
                // put in a double backslash
                buf.append( "\\\\" );
                break;

            case '&':
                // put in an escaped ampersand
                buf.append( "&amp;" );
                break;

            case '<':
                buf.append( "&lt;" );
                break;

            case '>':
                buf.append( "&gt;" );
                break;

            default:
                buf.append( curChar );
                break;
            }
        }

        return buf.toString();
    }

    /**
     * Reverses encode for backslash and \x escapes only; the &amp;, &lt; and &gt; entities are
     * left as written, so those are not decoded here.
     */
    public byte[] decode( String src ) {
        final int EPS_INITIAL = 0;
        final int EPS_SLASH = 0x001;
        final int EPS_X = 0x002;
        final int EPS_HEX = 0x003;

        final byte SLASH = (byte)'\\';

        int state = EPS_INITIAL;
        char curChar;
        int hexVal;
        int srcLen = src.length();
        // Every input char yields at most one output byte, so the source length is an upper bound
        // on the result.
        byte[] result = new byte[ srcLen ]; // gotta be equal or shorter than the source
        int destIdx = 0;
        byte[] context = new byte[3];
        hexVal = 0;

        // allocate scope scratch variables
        int tempHex;

        for( int idx = 0; idx < srcLen; idx++ ) {
            curChar = src.charAt( idx );

            switch( state ) {
            case EPS_INITIAL:
                if ( curChar == '\\' ) {
                    // slash received
                    state = EPS_SLASH;
                    break;
                }

                // just put the character in and continue
                result[destIdx++] = (byte)curChar;
                break;

            case EPS_SLASH:
                if ( curChar == '\\' ) {
                    // another slash, so put one slash and... do nothing
                    state = EPS_INITIAL;
                    result[destIdx++] = SLASH;
                    break;
                }

                // check for the start of a hex escape
                if ( Character.toLowerCase( curChar ) == 'x' ) {
                    // x received
                    state = EPS_X;
                    // Keeps the x as written, upper or lower case, so an invalid escape can be
                    // echoed unchanged.
                    context[0] = (byte)curChar;
                    break;
                }

                // slash followed by a wrong char, so put them both
                state = EPS_INITIAL;
                result[destIdx++] = SLASH;
                result[destIdx++] = (byte)curChar;
                break;

            case EPS_X:
                // put the first char in
                hexVal = getHex( Character.toLowerCase( curChar ) );

                // E.g. "\xg" is emitted as the three chars backslash, x, g.
                if ( hexVal < 0 ) {
                    // invalid hex digit, use the slash, x and data char
                    state = EPS_INITIAL;
                    result[destIdx++] = SLASH;
                    result[destIdx++] = context[0];
                    result[destIdx++] = (byte)curChar;
                    break;
                }

                state = EPS_HEX; // put the digit into the hex buffer
                context[1] = (byte)curChar;
                break;

            case EPS_HEX:
                tempHex = getHex( Character.toLowerCase( curChar ) );

                if ( tempHex < 0 ) {
                    // invalid hex digit, use the slash, x, first digit and data char
                    result[destIdx++] = SLASH;
                    // Echoes context[0] and context[1], the x and the first hex digit; context[2]
                    // is never written or copied.
                    for( int charIdx = 0; charIdx < context.length - 1; charIdx++ )
                        result[destIdx++] = context[charIdx];
                    result[destIdx++] = (byte)curChar;
                }
                else {
                    // hex digit is valid
                    hexVal <<= 4;
                    hexVal |= (tempHex);
                    // E.g. "\x4f" gives 4 << 4 | 15 = 0x4f.
                    result[destIdx++] = (byte)hexVal;
                }

                state = EPS_INITIAL;
                break;
            }
        }

        // resize the array
        if ( result.length > destIdx ) {
            byte[] tmpRes = new byte[destIdx];
            System.arraycopy( result, 0, tmpRes, 0, destIdx );
            result = tmpRes;
        }

        return result;
    }

    /**
     * Accepts lowercase only, so callers lowercase first; returns -1 for a non-hex char.
     */
    private int getHex( char hexChar ) {
        if ( ( hexChar >= '0' ) && ( hexChar <= '9' ) )
            // 0-9
            return (hexChar - '0');

        if ( ( hexChar >= 'a' ) && ( hexChar <= 'f' ) )
            // a-f
            return (0x0a + (hexChar - 'a'));

        return -1;
    }

    /**
     * Holds no per-call state, so one shared instance serves all callers.
     */
    private static JEscapedEncoder enc = new JEscapedEncoder();

    public static JEscapedEncoder getEncoder() {
        return enc;
    }
}
