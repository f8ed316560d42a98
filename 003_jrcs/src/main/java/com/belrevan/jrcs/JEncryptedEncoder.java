package com.belrevan.jrcs;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// Base64-encodes encrypted data
//
final class JEncryptedEncoder extends JEncoder {
    private JBase64Encoder b64;
    private Cipher encrypt;
    private Cipher decrypt;
    private SecretKey key;
    private SecureRandom random;

    /**
     * Only the first 16 bytes of the argument become the AES-128 key, so it must hold at least 16
     * bytes or the copy throws.
     */
    public JEncryptedEncoder(byte[] keyBytes) throws Exception {
        // create and prepare the base64 encoder
        b64 = new JBase64Encoder();

        // create and prepare the encryptor and decryptor
        byte[] keyRes = new byte[16];
        System.arraycopy(keyBytes, 0, keyRes, 0, 16);
        key = new SecretKeySpec(keyRes,"AES");
        // Two separate ciphers let encode and decode run at once, each guarded by its own lock.
        encrypt = Cipher.getInstance("AES/CBC/PKCS5Padding");
        decrypt = Cipher.getInstance("AES/CBC/PKCS5Padding");

        // create a secure random for iv creation
        random = new SecureRandom();
    }


    /**
     * Expects base64 of the IV block followed by the ciphertext, as produced by encode; any
     * decryption failure yields an empty array.
     */
    public byte[] decode( String inputString ) {
        // decode the base64 string into a byte array
        byte[] encrypted = b64.decode( inputString );

        // if the base64-decoded data doesn't exist or is zero-length, return the zero-length value
        if ( (encrypted == null) || (encrypted.length == 0) )
            return encrypted;

        // if the base64-decoded data is smaller than the decryption block size, it will break the dycryptor
        if ( encrypted.length < decrypt.getBlockSize() )
            return new byte[0];

        // first block bytes define the iv parameter spec
        IvParameterSpec algPs = new IvParameterSpec( encrypted, 0, decrypt.getBlockSize() );

        // do the actual decryption
        try {
            // A Cipher holds state between init and doFinal, so concurrent callers must not
            // interleave on it.
            synchronized( decrypt ) {
                decrypt.init( Cipher.DECRYPT_MODE, key, algPs );
                // Skips the IV block; a 16-byte input gives a zero-length ciphertext, which fails
                // padding and returns empty.
                return decrypt.doFinal( encrypted, decrypt.getBlockSize(), encrypted.length - decrypt.getBlockSize());
            }
        } catch ( Exception ex ) {
            // return a zero-length if there is a decryption error
            return new byte[0];
        }
    }

    /**
     * Output is base64 of a random IV followed by the CBC ciphertext; a null array throws before
     * any check.
     */
    public String encode( byte[] data ) {
        // zero-length data does not need to be encrypted
        if (data.length == 0)
            return "";

        // create the result array
        byte[] encrypted = new byte[ (data.length / encrypt.getBlockSize() + 2) * encrypt.getBlockSize() ];

        // create the random iv parameter spec
        byte[] algIv = new byte[encrypt.getBlockSize()];
        // A fresh random IV per call makes equal inputs encrypt to different outputs.
        random.nextBytes(algIv);
        System.arraycopy(algIv, 0, encrypted, 0, algIv.length);
        IvParameterSpec algPs = new IvParameterSpec(algIv);

        // do the actual encryption
        try {
            synchronized( encrypt ) {
                encrypt.init( Cipher.ENCRYPT_MODE, key, algPs );
                // The buffer holds the IV block plus length/16+1 padded blocks, e.g. 20 bytes
                // gives 16 + 32 = 48 bytes, always exactly filled by PKCS5 padding.
                encrypt.doFinal( data, 0, data.length, encrypted, algIv.length );
            }

            // base64 encode the resulting buffer
            return b64.encode( encrypted );
        } catch(Exception e) {
            // Encryption errors are reported as an empty string, the same as empty input.
            return "";
        }
    }
}
