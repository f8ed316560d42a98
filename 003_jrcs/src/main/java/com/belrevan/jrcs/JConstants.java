package com.belrevan.jrcs;

/**
 * Publically available constant data
 * 
 * This class contains constants that are of use to applications. Each
 * object's documentation continues with more detailed explanations
 * where required.
 */
public final class JConstants {
	/**
	 * The default port used for RCS connections.
	 */
	public static final int JRCS_PORT = 8236;

	/**
	 * <P>The jBASE default attribute mark.</P>
	 * 
	 * <P>&quot;&#92;xFE&quot;, unicode representation U+00FE</P>
	 * 
	 */
	public static final char AM = 0xFE;
	/**
	 * <P>The jBASE default value mark.</P>
	 * 
	 * <P>&quot;&#92;xFD&quot;, unicode representation U+00FD</P>
	 */
	public static final char VM = 0xFD;

	/**
	 * <P>The jBASE default subvalue mark.</P>
	 * 
	 * <P>&quot;&#92;xFC&quot;, unicode representation U+00FC</P> 
	 */
	public static final char SVM = 0xFC;
}
