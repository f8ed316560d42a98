/*
 * Converts ints to and from four big-endian bytes and renders byte arrays as hex text.
 */
package com.belrevan.jdbc.io;

public class ByteTools {

	public static final int NUMBER_OF_BITS_IN_A_BYTE = 8;

	public static final short MASK_TO_BYTE = 0x00FF;

	public static final int SIZE_OF_AN_INT_IN_BYTES = Integer.SIZE / ByteTools.NUMBER_OF_BITS_IN_A_BYTE;

	public static void writeInt(byte[] p_dest, int p_int) {

		assert p_dest.length >= ByteTools.SIZE_OF_AN_INT_IN_BYTES : "Programming error: p_dest is too short to hold an int";

		// The most significant byte comes first, so 0x01020304 becomes {1, 2, 3, 4}.
		p_dest[0] = (byte) (p_int >> (ByteTools.NUMBER_OF_BITS_IN_A_BYTE * 3));
		p_dest[1] = (byte) (((p_int >> (ByteTools.NUMBER_OF_BITS_IN_A_BYTE * 2)) & ByteTools.MASK_TO_BYTE));
		p_dest[2] = (byte) (((p_int >> ByteTools.NUMBER_OF_BITS_IN_A_BYTE) & ByteTools.MASK_TO_BYTE));
		p_dest[3] = (byte) (((p_int >> 0) & ByteTools.MASK_TO_BYTE));
	}


    /**
     * Allocates four bytes and fills them through writeInt.
     */
    public static final byte[] intToByteArray(int value) {
    	byte[] bytes = new byte[ByteTools.SIZE_OF_AN_INT_IN_BYTES];
    	
        writeInt(bytes, value);
        
        return bytes;
    }

	public static int readInt(byte[] p_src) {

		assert p_src.length >= ByteTools.SIZE_OF_AN_INT_IN_BYTES : "Programming error: p_src is too short to hold an int";

		// Masking each byte with 0xFF stops sign extension, so {0xFF, 0xFF, 0xFF, 0xFE} reads back
		// as -2.
		return (p_src[3] & ByteTools.MASK_TO_BYTE)
				| ((p_src[2] & ByteTools.MASK_TO_BYTE) << ByteTools.NUMBER_OF_BITS_IN_A_BYTE)
				| ((p_src[1] & ByteTools.MASK_TO_BYTE) << (2 * ByteTools.NUMBER_OF_BITS_IN_A_BYTE))
				| ((p_src[0] & ByteTools.MASK_TO_BYTE) << (3 * ByteTools.NUMBER_OF_BITS_IN_A_BYTE));

	}

    public static String dumpBytes(byte[] bs) {
        StringBuffer result = new StringBuffer(bs.length);
        for (int i = 0; i < bs.length; i++) {
            // Adding 0x100 forces three hex digits and substring(1) keeps the last two, so byte
            // 0x0A gives "10a" and then "0a".
            String hexVal = Integer.toHexString(0x100 + (bs[i] & 0x000000ff)).substring(1);
            result.append((hexVal.length() < 2? "0" : "") + hexVal);
        }
        return result.toString();
    }


}
