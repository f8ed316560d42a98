package com.belrevan.jrcs;

import java.util.Base64;

// encodes data in standard base64
//
final class JBase64Encoder extends JEncoder {

    public String encode( byte[] data ) {
        return Base64.getEncoder().encodeToString( data );
    }

    public byte[] decode( String data ) {
        try {
            // Whitespace around the text, such as newlines inside a data element, is trimmed off
            // before decoding.
            return Base64.getDecoder().decode( data.trim() );
        } catch ( IllegalArgumentException ex ) {
            // data that is not base64 gives a zero-length value
            return new byte[0];
        }
    }

    private static JBase64Encoder enc = new JBase64Encoder();

    public static JBase64Encoder getEncoder() {
        return enc;
    }
}
