// Stand-in for the remote record server: how the stand-in reads and writes JCML messages (the
// XML that 003_jrcs's JRequest writes and its JCMLReader reads): message framing, the esc and
// base64 data encodings, and the Diffie-Hellman key exchange and AES data encryption that the
// client's encryption asks for.
package com.belrevan.stubs.jcml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

final class JcmlCodec {

    private static final byte[] END_TAG = "</jcml>".getBytes(StandardCharsets.US_ASCII);
    private static final DocumentBuilderFactory XML = DocumentBuilderFactory.newInstance();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The client's Diffie-Hellman modulus and generator (512 bits). */
    static final BigInteger P = new BigInteger(
            "88A09A7F052C345AE1ECD54D62E8505691F6A6C81C7813DEF220F2DABCAD592366F5FB789BBB47778369E44169E75AE6724672EE8B14906E04EFBD4CF584D415", 16);
    static final BigInteger G = new BigInteger(
            "009003FD97BE8086112CF8641CA0756B83EA8489CBBDCC8C0EBD5D2EDC24AB2A8CF445F1ED326C009AC50A9362424779D53E32830BB0FCF8A6E17C06A3A26615", 16);

    private SecretKeySpec key;
    private boolean sealing;

    /** Reads the next message, up to its closing tag, and parses it; null at the end of the stream. */
    static Element read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int matched = 0;
        while (matched < END_TAG.length) {
            int b = in.read();
            if (b < 0) {
                return null;
            }
            if (buf.size() == 0 && Character.isWhitespace(b)) {
                continue;
            }
            buf.write(b);
            matched = b == END_TAG[matched] ? matched + 1 : (b == END_TAG[0] ? 1 : 0);
        }
        try {
            return XML.newDocumentBuilder().parse(new ByteArrayInputStream(buf.toByteArray())).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("Message does not parse: " + e.getMessage());
        }
    }

    static String escape(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            int c = b & 0xFF;
            if (c < 0x20 || c > 0x7F) {
                sb.append(String.format("\\x%02x", c));
            } else if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '&') {
                sb.append("&amp;");
            } else if (c == '<') {
                sb.append("&lt;");
            } else if (c == '>') {
                sb.append("&gt;");
            } else {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    static byte[] unescape(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length() && text.charAt(i + 1) == '\\') {
                i++;
            } else if (c == '\\' && i + 3 < text.length() && Character.toLowerCase(text.charAt(i + 1)) == 'x') {
                c = (char) Integer.parseInt(text.substring(i + 2, i + 4), 16);
                i += 3;
            }
            out.write(c);
        }
        return out.toByteArray();
    }

    /** Decodes a data element by its enc attribute. */
    byte[] decode(Element data) throws Exception {
        String enc = data.getAttribute("enc");
        String text = data.getTextContent();
        if (enc.equals("base64")) {
            return Base64.getDecoder().decode(text.trim());
        } else if (enc.equals("enc")) {
            byte[] sealed = Base64.getDecoder().decode(text.trim());
            if (sealed.length == 0) {
                return sealed;
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(sealed, 0, 16));
            return cipher.doFinal(sealed, 16, sealed.length - 16);
        }
        return unescape(text);
    }

    /** Encodes data as an enc element's text once data encryption is on, else as esc. */
    String encode(byte[] data) throws Exception {
        if (!sealing || data.length == 0) {
            return sealing ? "" : escape(data);
        }
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] sealed = cipher.doFinal(data);
        byte[] all = Arrays.copyOf(iv, 16 + sealed.length);
        System.arraycopy(sealed, 0, all, 16, sealed.length);
        return Base64.getEncoder().encodeToString(all);
    }

    /** Turns the encryption of reply data on or off; requests are decoded by their enc either way. */
    void seal(boolean on) {
        sealing = on;
    }

    boolean sealing() {
        return sealing;
    }

    /**
     * Answers the client's public value with this side's, and takes the AES key from the shared
     * secret: the first 16 bytes of SHA-256 over the secret left-padded to 64 bytes.
     */
    String agree(String clientPublicHex) throws Exception {
        BigInteger x = new BigInteger(P.bitLength() - 1, RANDOM);
        byte[] secret = new BigInteger(clientPublicHex, 16).modPow(x, P).toByteArray();
        byte[] padded = new byte[64];
        int n = Math.min(secret.length, 64);
        System.arraycopy(secret, secret.length - n, padded, 64 - n, n);
        key = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(padded), 16), "AES");
        return String.format("%0128x", G.modPow(x, P));
    }
}
