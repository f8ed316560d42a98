package com.belrevan.framework.io;

public class ByteTools {

	/**
	 * Number of bits in a byte
	 */
	public static final int NUMBER_OF_BITS_IN_A_BYTE = 8;

	/**
	 * Converts bits to bytes effectively.
	 */
	public static final short MASK_TO_BYTE = 0xff;

    /**
     * A static helper variable to represent the number of bytes in an int.
     */
    public static final int SIZE_OF_AN_INT_IN_BYTES = 4;

    /**
     * Serializes an int (32 bit / 4 byte primitive) to a byte array.
     * @param p_dest   the byte array to hold the int value
     * @param p_toWrite the int to write to the byte array.
     */
    public static void writeInt(byte p_dest[],int p_toWrite)   {
        // Big-endian, most significant byte first; for example, 0x01020304 becomes {1, 2, 3, 4}.
        // The top byte needs no mask because the byte cast keeps only the low eight bits.
        assert p_dest.length >= SIZE_OF_AN_INT_IN_BYTES : "Programming error: p_dest is too short to hold an int";
        // get bottom 8 bits then shift by 8 and mask again to get segment 2 etc.
        p_dest[0] = (byte)( p_toWrite >> 24 );
        p_dest[1] = (byte) ( ( p_toWrite >> 16 ) & MASK_TO_BYTE );
        p_dest[2] = (byte) ( ( p_toWrite >> 8 ) & MASK_TO_BYTE );
        p_dest[3] = (byte) ( p_toWrite & MASK_TO_BYTE );
    }

    /**
     * Convert an arbitrary int to a byte array
     * 
     * @param value
     *            Integer value to represent as a byte array
     * @return Byte array representation of the returned array
     */
    public static final byte[] intToByteArray(int value) {
        byte[] buf = new byte[SIZE_OF_AN_INT_IN_BYTES];
        ByteTools.writeInt(buf, value);
        return buf;
    }

    /**
     * Deserializes an int (32 bit / 4 byte primitive) from a byte array.
     * @param p_src   the byte array that holds the int.
     * @return         the int read from the byte array.
     */
    public static int readInt(byte p_src[])   {
        int result;
        assert p_src.length >= SIZE_OF_AN_INT_IN_BYTES : "Programming error: p_src is too short to hold an int";
        // Masking stops sign extension, so byte 0xFF contributes 255, not -1, before shifting.
        result = p_src[3] & MASK_TO_BYTE;
        result |= (p_src[2] & MASK_TO_BYTE) << 8;
        result |= (p_src[1] & MASK_TO_BYTE) << 16;
        result |= (p_src[0] & MASK_TO_BYTE) << 24;
        return result;
    }

    /**
     * Two lowercase hex digits per byte with no separators. Adding 0x100 forces three digits, so
     * 0x0A gives "10a" and then "0a".
     */
    public static String dumpBytes(byte[] bs)
    {
        StringBuffer ret = new StringBuffer(bs.length);
        for ( int i = 0; i < bs.length; i++ )
        {
            // substring from position 1 strips away the leading 1 of the 0x100 offset
            String hex = Integer.toHexString(0x0100 + (bs[i] & 0x00FF)).substring(1);
            ret.append((hex.length() < 2 ?   "0" : "") + hex);
        }
        return ret.toString();
    }
}
