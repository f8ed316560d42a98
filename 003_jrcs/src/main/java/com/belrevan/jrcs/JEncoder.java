package com.belrevan.jrcs;

// abstract base class that all encoders must implement
//
abstract class JEncoder {
    /**
     * Implementations turn raw bytes into a string that the matching decode turns back into the
     * same bytes.
     */
    public abstract String encode( byte [] data );
    public abstract byte[] decode( String data );
}
