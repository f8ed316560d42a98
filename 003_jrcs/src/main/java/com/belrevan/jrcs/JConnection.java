package com.belrevan.jrcs;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * <P>Represents a connection to a remote jBASE database.</P>
 * 
 * <P>Invoking methods on this object is functionally similar to
 * executing jBASE query language statements on a remote jBASE
 * database.</P>
 */
public final class JConnection {
	private JConnector connector;
	private int port = 0;
	private JIOHandler ioHandler = new JDefaultIOHandler();
	private Charset charEnc = Charset.forName("windows-1252");

	private int passwordEncryptionLevel = ENC_SUPPORTED;
	private int dataEncryptionLevel = ENC_SUPPORTED;

	private static final int ENC_BLOCK_LEN = 64;

	/**
	 * <P>Large prime number to assist in encrypted connection key exchange.</P>
	 */
	private static final byte[] encModulus = {
			(byte)0x88, (byte)0xA0, (byte)0x9A, 0x7F, 0x05, 0x2C, 0x34, 0x5A, (byte)0xE1, (byte)0xEC, (byte)0xD5, 0x4D, 0x62, (byte)0xE8, 0x50, 0x56,
			(byte)0x91, (byte)0xF6, (byte)0xA6, (byte)0xC8, 0x1C, 0x78, 0x13, (byte)0xDE, (byte)0xF2, 0x20, (byte)0xF2, (byte)0xDA, (byte)0xBC, (byte)0xAD, 0x59, 0x23,
			0x66, (byte)0xF5, (byte)0xFB, 0x78, (byte)0x9B, (byte)0xBB, 0x47, 0x77, (byte)0x83, 0x69, (byte)0xE4, 0x41, 0x69, (byte)0xE7, 0x5A, (byte)0xE6,
			0x72, 0x46, 0x72, (byte)0xEE, (byte)0x8B, 0x14, (byte)0x90, 0x6E, 0x04, (byte)0xEF, (byte)0xBD, 0x4C, (byte)0xF5, (byte)0x84, (byte)0xD4, 0x15
			};
	
	/**
	 * <P>Generator number to assist in encrypted connection key exchange.</P>
	 */
	private static final byte[] encGenerator = {
			0x00, (byte)0x90, 0x03, (byte)0xFD, (byte)0x97, (byte)0xBE, (byte)0x80, (byte)0x86, 0x11, 0x2C, (byte)0xF8, 0x64, 0x1C, (byte)0xA0, 0x75, 0x6B,
			(byte)0x83, (byte)0xEA, (byte)0x84, (byte)0x89, (byte)0xCB, (byte)0xBD, (byte)0xCC, (byte)0x8C, 0x0E, (byte)0xBD, 0x5D, 0x2E, (byte)0xDC, 0x24, (byte)0xAB, 0x2A,
			(byte)0x8C, (byte)0xF4, 0x45, (byte)0xF1, (byte)0xED, 0x32, 0x6C, 0x00, (byte)0x9A, (byte)0xC5, 0x0A, (byte)0x93, 0x62, 0x42, 0x47, 0x79,
			(byte)0xD5, 0x3E, 0x32, (byte)0x83, 0x0B, (byte)0xB0, (byte)0xFC, (byte)0xF8, (byte)0xA6, (byte)0xE1, 0x7C, 0x06, (byte)0xA3, (byte)0xA2, 0x66, 0x15
			};

	/**
	 * <p>Capture output from a call to {@link #execute(String, int)}</p>
	 * <P>This flag needs to be supplied to the <I>flags</I> parameter
	 * of the {@link #execute(String, int)} method to capture the
	 * execute command's output.</P>
	 * 
	 * @see #execute(String, int)
	 */
	public static final int EXEC_GET_CAPTURE = 1;

	/**
	 * <P>Capture return string from a call to
	 * {@link #execute(String, int)} or a related method.</P>
	 * 
	 * <P>This flag needs to be supplied to the <I>flags</I> parameter
	 * of the {@link #execute(String, int)} or
	 * {@link #executeAndStore(String, int)} method to capture the
	 * execute command's return value.</P>
	 * 
	 * @see #execute(String, int)
	 */
	public static final int EXEC_GET_RETURNSTRING = 2;

	/**
	 * <p>Capture returned select list from a call to
	 * {@link #execute(String, int)} or a related method.</p>
	 * 
	 * <P>This flag needs to be supplied to the <I>flags</I> parameter
	 * of the {@link #execute(String, int)} or
	 * {@link #executeAndStore(String, int)} method to capture the
	 * execute command's output select list.</P>
	 * 
	 * @see #execute(String, int)
	 */
	public static final int EXEC_GET_RETURNLIST = 4;

	/**
	 * <P>All connection services that can be encrypted must be encrypted, or the client will receive a jBASE exception.</P>
	 */
	public static final int ENC_REQUIRED = 0;

	/**
	 * <P>The server will attempt to enable all encryption services that are enabled by the client.</P>
	 */
	public static final int ENC_SUPPORTED = 1;

	/**
	 * <P>The server must not attempt any encryption services that are enabled by the client or the client will receive a jBASE exception.</P>
	 */
	public static final int ENC_OFF = 2;

	/**
	 * Abort a remote transaction
	 * 
	 * This method aborts a transaction.
	 * 
	 * @param transText The transaction identification string
	 * @throws JException If the server returned an exception, or if a
	 * network error occurred
	 */
	public void abortTransaction(String transText) throws JException {
		try {
			JRequest req = new JRequest(JRequest.RQT_REQUEST, "abort_transaction", 0);
			req.addParm(new JParm(transText, getHostCharacterEncoding()));
			getConnector().executeRequest(req, 0);
		} catch(JException jExcept) {
			throw jExcept;
		} catch(Exception except) {
			JException.throwWithCode(JException.JE_OUT_OF_MEMORY);
		}
	}

	/**
	 * Obtain the attribute mark character
	 * 
	 * Returns the character used as the attribute mark for a remote dynamic
	 * array.
	 * 
	 * @return The attribute mark character used by the server
	 */
	public char getAM() { return JConstants.AM; }

	/**
	 * Obtain the value mark character
	 * 
	 * Returns the character used as the value mark for a remote dynamic
	 * array.
	 *
	 * @return The value mark character used by the server
	 */
	public char getVM() { return JConstants.VM; }

	/**
	 * Obtain the subvalue mark character
	 * 
	 * Returns the character used as the subvalue mark for a remote dynamic
	 * array.
	 *
	 * @return The subvalue mark character used by the server
	 */
	public char getSVM() { return JConstants.SVM; }	

	/**
	 * Calls an attach_common remote procedure.
	 * 
	 * Sends an attach_common RPC call to the server, sends the returned token
	 * to construct the JCommon object.
	 * 
	 * @param numVars The number of variables to send.
	 * @param name An optional name for the variables.
	 * @throws JException If the server returned an exception, or if a
	 * network error occurred
	 * @return The new JCommon object
	 */
	public JCommon attachCommon(int numVars, String name) throws JException {
		try {
			JRequest req = new JRequest(JRequest.RQT_REQUEST, "attach_common", 0);
			req.addParm(new JParm(numVars, getHostCharacterEncoding()));
			// The name is sent only when it is non-empty, so the request carries one or two
			// parameters.
			if(name != null && name.length() > 0) {
				req.addParm(new JParm(name, getHostCharacterEncoding()));
			}
			JReply reply = getConnector().executeRequest(req, 1);
			int handle = reply.elementAt(0).getInt();
			return new JCommon(handle, numVars, this);
		} catch(JException jExcept) {
			throw jExcept;
		} catch(Exception except) {
			JException.throwWithCode(JException.JE_OUT_OF_MEMORY);
			return null;
		}
	}

	/**
	 * Call a remote subroutine
	 * 
	 * Calls the BASIC subroutine {@code subName}, passing the strings
	 * in the array {@code parms}. On return each element of the array
	 * is replaced with the value passed back by the subroutine.
	 * 
	 * @param subName The name of the subroutine to call
	 * @param parms One or more parameters to be sent to the subroutine
	 * @throws JException If the server returned an exception, or if a
	 * network error occurred
	 */
	public void call(String subName, String[] parms) throws JException {
		try {
			JRequest req = new JRequest(JRequest.RQT_REQUEST, "call", 0);
			req.addParm(new JParm(subName, getHostCharacterEncoding()));
			for(int idx = 0; idx < parms.length; idx++) {
				req.addParm(new JParm(parms[idx], getHostCharacterEncoding()));
			}
			// The reply must hold at least one value per parameter. The values are written back
			// into the caller's array in the same order, so its contents change. An empty array
			// sends only the name.
			JReply reply = getConnector().executeRequest(req, parms.length);
			for(int idx = 0; idx < parms.length; idx++) {
				parms[idx] = reply.elementAt(idx).getString(); 
			}
		} catch(JException jExcept) {
			throw jExcept;
		} catch(NullPointerException nullExcept) {
			JException.throwWithCode(JException.JE_INVALID_PARM);
		} catch(Exception except) {
			JException.throwWithCode(JException.JE_OUT_OF_MEMORY);
		}
	}

	/**
	 * Call a remote subroutine
	 * 
	 * Calls the BASIC subroutine {@code subName} without passing any
	 * parameters.
	 * 
	 * @param subName The name of the subroutine to call
	 * @throws JException If the server returned an exception, or if a
	 * network error occurred
	 */
	public void call(String subName) throws JException {
		try {
			JRequest req = new JRequest(JRequest.RQT_REQUEST, "call", 0);
			req.addParm(new JParm(subName, getHostCharacterEncoding()));
			getConnector().executeRequest(req, 0);
		} catch(JException jExcept) {
			throw jExcept;
		} catch(Exception except) {
			JException.throwWithCode(JException.JE_OUT_OF_MEMORY);
		}
	}

	/**
	 * Call a remote subroutine
	 * 
	 * Calls the BASIC subroutine {@code subName}, passing the contents of
	 * the {@link JDynArray} objects in the array {@code parms}. On return
	 * each dynamic array is assigned the value passed back by the
	 * subroutine.
	 * 
	 * @param subName The name of the subroutine to call
	 * @param parms One or more parameters to be sent to the subroutine
	 * @throws JException If the server returned an exception, or if a
	 * network error occurred
	 */
	public void call(String subName, JDynArray[] parms) throws JException {
		try {
			JRequest req = new JRequest(JRequest.RQT_REQUEST, "call", 0);
			req.addParm(new JParm(subName, getHostCharacterEncoding()));
			for(int idx = 0; idx < parms.length; idx++) {
				// A null element fails here and is reported as JE_INVALID_PARM. Each JDynArray is
				// reassigned in place after the reply.
				req.addParm(new JParm(parms[idx].getString(), getHostCharacterEncoding()));
			}
			JReply reply = getConnector().executeRequest(req, parms.length);
			for(int idx = 0; idx < parms.length; idx++) {
				parms[idx].assign(reply.elementAt(idx).getString());
			}
		} catch(JException jExcept) {
			throw jExcept;
		} catch(NullPointerException nullExcept) {
			JException.throwWithCode(JException.JE_INVALID_PARM);
		} catch(Exception except) {
			JException.throwWithCode(JException.JE_OUT_OF_MEMORY);
		}
	}

	/**
	 * Disconnect from the remote jBASE server
	 * 
	 * Closing a connection will shut down the current network connection
	 * to the remote server and terminate communications with that
	 * server.
	 * 
	 * @throws JException If the server returned an exception, or if a
	 * network error occurred
	 */
	public void close() throws JException {
		try {
			JRequest req = new JRequest(JRequest.RQT_REQUEST, "close", 0);
			// The server is told to close before the socket goes. If that request fails, the
			// connector and socket are kept.
			getConnector().executeRequest(req, 0);

			connector.closeConnection();
			connector = null;
		} catch(JException jExcept) {
			throw jExcept;
		} catch(Exception except) {
			JException.throwWithCode(JException.JE_OUT_OF_MEMORY);
		}
	}

	/**
	 * Returns the code page name for the server.
	 * @return The code page name on the server
	 */
	public String getCodePage() {
		return "";
	}

	/**
	 * Obtains the remote system's current date.
	 *
	 * This method returns the remote system's current date.
	 * 
	 * @return The remote system's current date, in integer format (as
	 * used by {@code ICONV(date, "D")}
	 * @throws JException If the server returned an exception, or if a
	 * network error occurred
	 */
	public int getDate() throws JException {
		try {
			JRequest req = new JRequest(JRequest.RQT_REQUEST, "get_date", 0);
			JReply reply = getConnector().executeRequest(req, 1);
			return reply.elementAt(0).getInt();
		} catch (JException jExcept) {
			throw jExcept;
		} catch (Exception except) {
			JException.throwWithCode(JException.JE_OUT_OF_MEMORY);
			return 0;
		}
	}

	/**
	 * Delete a remote select list
	 * 
	 * This method deletes a select list on the remote jBASE server.
	 * 
	 * @param name The system name of the {@code SELECT} list to be
	 * deleted
	 * @throws JException If the server returned an exception, or if a
	 * network error occurred
	 */
	public void deleteList(String name) throws JException {
		try {
			JRequest req = new JRequest(JRequest.RQT_REQUEST, "delete_list", 0);
			req.addParm(new JParm(name, getHostCharacterEncoding()));

			getConnector().executeRequest(req, 0);
		} catch(JException jExcept) {
			throw jExcept;
		} catch(Exception except) {
			JException.throwWithCode(JException.JE_OUT_OF_MEMORY);
		}
	}

	/**
	 * End a remote transaction
	 * 
	 * Ends a running transaction. The transaction must first be started
	 * with a call to {@link JConnection#startTransaction}.
	 * 
	 * @param transName The name the transaction should be identified by
	 * @throws JException If the server returned an exception, or if a
	 * network error occurred
	 */
	public void endTransaction(String transName) throws JException {
		try {
			JRequest req = new JRequest(JRequest.RQT_REQUEST, "end_transaction", 0);
			req.addParm(new JParm(transName, getHostCharacterEncoding()));
			getConnector().executeRequest(req, 0);
		} catch(JException jExcept) {
			throw jExcept;
		} catch(Exception except) {
			JException.throwWithCode(JException.JE_OUT_OF_MEMORY);
		}
	}

	/**
	 * Obtain a previously constructed select list
	 * 
	 * Obtains a reference to a select list previously built on the
	 * server, for example by calling the {@link #execute(String, int)}
	 * method with {@link JConnection#EXEC_GET_RETURNLIST} set in the
	 * {@code flags} parameter.
	 * 
	 * @param name The name of the select list to obtain
	 * @throws JException If the server returned an exception, or if a
	 * network error occurred
	 * @return The desired {@code SELECT} list
	 */
	public JSelectList getList(String name) throws JException {
		try {
			JRequest req = new JRequest(JRequest.RQT_REQUEST, "get_list", 0);
			req.addParm(new JParm(name, getHostCharacterEncoding()));
			JReply reply = getConnector().executeRequest(req, 1);
			int handle = reply.elementAt(0).getInt();
			return new JSelectList(handle, false, this);
		} catch (JException jExcept) {
			throw jExcept;
		} catch(Exception except) {
			JException.throwWithCode(JException.JE_OUT_OF_MEMORY);
			return null;
		}
	}

	/**
	 * Call the remote server's ICONV function
	 * 
	 * Invokes the {@code ICONV} function in the remote server process,
	 * passing in parameters given by the caller and returning the result
	 * as a string
	 * 
	 * @param source A {@code String} containing the source string
	 * {@code ICONV} should convert
	 * @param code A {@code String} containing the {@code ICONV}
	 * conversion code
	 * @throws JException If the server returned an exception, or if a
	 * network error occurred
	 * @return The result of the call to {@code ICONV}
	 */
	public String iConv(String source, String code) throws JException {
		return conv("iconv", source, code);
	}

	/**
	 * Obtains the server's jBASE version.
	 * 
	 * Returns a {@code JDynArray} object containing the version
	 * information for the jBASE server process.
	 * 
	 * @throws JException If the server returned an exception, or if a
	 * network error occurred
	 * @return A {@code JDynArray} containing the server's version
	 * information
	 */
	public JDynArray getjBaseVersion() throws JException {
		try {
			JRequest req = new JRequest(JRequest.RQT_REQUEST, "get_version", 0);
			JReply reply = getConnector().executeRequest(req, 1);
			String version = reply.elementAt(0).getString();
			return new JDynArray(version);
		} catch (JException jExcept) {
			throw jExcept;
		} catch (Exception except) {
			JException.throwWithCode(JException.JE_OUT_OF_MEMORY);
			return null;
		}
	}

	/**
	 * Returns the locale for the server.
	 * @return The locale name on the server
	 * @throws JException Declared for callers; not thrown by this implementation
	 */
	public String getLocale() throws JException {
		return "";
	}

	/**
	 * Call the remote server's OCONV function
	 * 
	 * Invokes the {@code OCONV} function in the remote server process,
	 * passing in parameters given by the caller and returning the result
	 * as a string.
	 * 
	 * @param source A {@code String} containing the source string
	 * {@code OCONV} should convert
	 * @param code A {@code String} containing the {@code OCONV}
	 * conversion code
	 * @throws JException If the server returned an exception, or if a
	 * network error occurred
	 * @return The result of the call to {@code OCONV}
	 */
	public String oConv(String source, String code) throws JException {
		return conv("oconv", source, code);
	}
	
	/**
	 * Writes two lowercase hex digits per byte, high nibble first; for example 0x0A gives "0a" and
	 * (byte)0xF3 gives "f3". The & 0xF masks undo the sign extension of negative bytes.
	 */
	private static String byteArrayToHex(byte[] input) {
		StringBuffer buf = new StringBuffer(input.length * 2);
		for(int idx = 0; idx < input.length; idx++) {
			String lowNibble = Integer.toHexString(input[idx] & 0xF);
			String highNibble = Integer.toHexString((input[idx] >> 4) & 0xF);
			buf.append(highNibble);
			buf.append(lowNibble);
		}
		return buf.toString();
	}

	/**
	 * Left-pads with zeros, or keeps the trailing {@code size} bytes, so the result is exactly {@code size} long.
	 */
	private static byte[] padArray(byte[] array, int size) {
		// An array that already has the right length is returned as is, not copied.
		if(array.length == size) {
			return array;
		}

		byte[] newArray = new byte[size];

		// With size 64, a 65-byte array loses its first byte. A 62-byte array is placed at offset
		// 2, behind two zero bytes.
		System.arraycopy(array, Math.max(0, array.length - size), newArray, Math.max(0, size - array.length), Math.min(array.length, size));

		return newArray;
	}

	/**
	 * Connect to the specified remote host
	 * 
	 * Establishes a connection to the remote jBASE database pointed to
	 * by the {@code hostName} parameter. The {@code userName},
	 * {@code password}, and {@code accountName} parameters are used to
	 * pass database authentication information to the remote server
	 * process.
	 * 
	 * @param hostName A {@code String} containing the remote host of the
	 * system to connect to
	 * @param port The TCP/IP port number of the service to connect to
	 * @param userName The account username to connect with
	 * @param password The password for the nominated username
	 * @param accountName Indentifies the application the user wishes to
	 * login to
	 * @throws JException If the server returned an exception, or if a
	 * network error occurred
	 */
	public void open(String hostName, int port, String userName, String password, String accountName) throws JException {
		// A connection that is already open has to be closed before open is called again.
		if(this.connector != null) {
			JException.throwWithCode(JException.JE_CONN_ALREADY_ACTIVE);
		}

		try {
			boolean usePasswordEnc = false;
			boolean useDataEnc = false;
			// The login exchange always uses windows-1252, whatever setHostCharacterEncoding has
			// set. Later requests use the host encoding.
			Charset stdCharSet = Charset.forName("windows-1252");

			connector = new JConnector(ioHandler, this);
			connector.openConnection(hostName, port);

			// With password encryption ENC_OFF no key exchange happens at all. The setters make
			// sure data encryption is then ENC_OFF too.
			if(passwordEncryptionLevel != ENC_OFF) {
				// Both byte tables are read as unsigned (signum 1), so a set top bit never makes
				// them negative. The last argument, 512, is the bit length of the private
				// exponent.
				DHParameterSpec parmSpec = new DHParameterSpec(new BigInteger(1, encModulus), new BigInteger(1, encGenerator), 512);
				KeyPairGenerator keyGen = KeyPairGenerator.getInstance("DH");
				keyGen.initialize(parmSpec);

				KeyPair keyPair = keyGen.generateKeyPair();
				DHPublicKey publicKey = (DHPublicKey)keyPair.getPublic();

				// BigInteger.toByteArray can return 65 bytes (with a leading sign byte) or fewer
				// than 64. Padding gives the fixed 64 bytes that become 128 hex characters.
				byte[] keyBytes = padArray(publicKey.getY().toByteArray(), ENC_BLOCK_LEN);

				JRequest authReq = new JRequest(JRequest.RQT_REQUEST, "auth_init", 0);
				authReq.addParm(new JParm(byteArrayToHex(keyBytes), JParm.ET_ESCAPED, stdCharSet));
				// The low byte carries the password level and the second byte the data level. For
				// example, data ENC_SUPPORTED (1) with password ENC_REQUIRED (0) sends 0x100 =
				// 256. The server's settings at reply element 1 are read with the same layout.
				authReq.addParm(new JParm((dataEncryptionLevel << 8) | passwordEncryptionLevel, stdCharSet));

				JReply authReply = null;
				try {
					authReply = connector.executeRequest(authReq, 2);
				} catch(JException ex) {
					// A server that does not know auth_init answers with one of these two codes.
					// That is treated as no encryption, and the login goes on unencoded unless
					// either level is ENC_REQUIRED. Any other error aborts the open.
					if((ex.getCode() != JException.JE_REQUEST_INVALID) && (ex.getCode() != JException.JE_INVALID_FUNCTION_CALL)) {
						throw ex;
					}

					if((passwordEncryptionLevel == ENC_REQUIRED) || (dataEncryptionLevel == ENC_REQUIRED)) {
						JException.throwWithCode(JException.JE_SERVER_ENC_NOT_SUPPORTED);
					}
				}

				// authReply stays null only when the server rejected auth_init with one of the
				// codes above.
				if(authReply != null) {
					int encSettings = authReply.elementAt(1).getInt();

					// Any nonzero bit in a byte turns that service on, so the server's answer
					// decides what is used, not what was offered.
					usePasswordEnc = (encSettings & 0xFF) > 0;
					useDataEnc = (encSettings & 0xFF00) > 0;

					if(usePasswordEnc || useDataEnc) {
						String strForeignPubKey = authReply.elementAt(0).getString();

						// The peer key must be exactly 128 hex characters, the same 64-byte width
						// this side sends. Any other length fails before parsing.
						if(strForeignPubKey.length() != ENC_BLOCK_LEN * 2) {
							JException.throwWithCode(JException.JE_INVALID_KEY_LENGTH);
						}

						// Non-hex characters throw NumberFormatException, which reaches the outer
						// catch and closes the connection.
						BigInteger foreignPubKeyInt = new BigInteger(strForeignPubKey, 16);
						// A string with a leading minus sign still passes the length check, so
						// zero and negative values are refused here.
						if(foreignPubKeyInt.compareTo(BigInteger.ZERO) <= 0) {
							JException.throwWithCode(JException.JE_PARSE_INVALID_REPLY_FORMAT);
						}

						// The peer key is built on the same modulus and generator as the local key
						// pair, so both sides must use these parameters.
						DHPublicKeySpec pubKeySpec = new DHPublicKeySpec(foreignPubKeyInt, parmSpec.getP(), parmSpec.getG());

						KeyFactory foreignKeyFactory = KeyFactory.getInstance("DH");
						PublicKey foreignPubKey = foreignKeyFactory.generatePublic(pubKeySpec);

						KeyAgreement agree = KeyAgreement.getInstance("DH");
						agree.init(keyPair.getPrivate(), parmSpec);
						agree.doPhase(foreignPubKey, true);

						// The shared secret is forced to exactly 64 bytes, dropping a leading sign
						// byte or adding leading zeros, so the digest input always has the same
						// width.
						byte[] secret = padArray(agree.generateSecret(), ENC_BLOCK_LEN);

						MessageDigest digest = MessageDigest.getInstance("SHA-256");
						digest.reset();
						digest.update(secret);

						// SHA-256 yields 32 bytes, and these become the encoder key.
						byte[] aesKey = digest.digest();

						JEncryptedEncoder encoder = new JEncryptedEncoder(aesKey);
						// The encoder is installed before the "open" request below, so the user
						// name and password already go out encoded. The connector also hands it to
						// the reply reader.
						connector.setEncoder(encoder);
					}
				}
			}

			// getTermIOHandler yields null for the default handler, and setTermIOHandler turns
			// that into a fresh JDefaultIOHandler. Afterwards the connector and this object hold
			// the same handler.
			setTermIOHandler(this.getTermIOHandler());
			JRequest req = new JRequest(JRequest.RQT_REQUEST, "open", 0);
			req.addParm(new JParm(userName, JParm.ET_ESCAPED, stdCharSet));
			req.addParm(new JParm(password, JParm.ET_ESCAPED, stdCharSet));
			req.addParm(new JParm(accountName, JParm.ET_ESCAPED, stdCharSet));
			req.addParm(new JParm("", JParm.ET_ESCAPED, stdCharSet));
			req.addParm(new JParm(ioHandler.getTermType(), JParm.ET_ESCAPED, stdCharSet));
			req.addParm(new JParm(2, stdCharSet));
			JReply reply = connector.executeRequest(req, 1);

			// The port reported by the server replaces the one passed in, and getPort returns it.
			this.port = reply.elementAt(0).getInt();

			// If data encryption was not agreed, the encoder only covered the login exchange.
			// Clearing it here sends every later request and reply unencoded. This must stay after
			// the "open" request, or the password would not be encoded.
			if(!useDataEnc) {
				connector.setEncoder(null);
			}
		} catch (Exception except) {
			// Any failure drops the socket and clears connector, so the object is back in the
			// closed state and open can be called again. Close errors are ignored so that the
			// original exception is the one thrown.
			try {
				connector.closeConnection();
			} catch(Exception ex) {

			}
			connector = null;

			if(except instanceof JException) {
				throw (JException)except;
			} else {
				JException.throwWithCode(JException.JE_OUT_OF_MEMORY);	
			}
		}
	}

	/**
	 * Connect to the specified remote host via default service
	 * 
	 * Establishes a connection to the remote jBASE database pointed to
	 * by the {@code hostName} parameter. The {@code userName} and {@code password}
	 * parameters are used to pass authentication information to the
	 * remote server process.
	 * 
	 * @param hostName A {@code String} containing the remote host of the
	 * system to connect to
	 * @param userName The account username to connect with
	 * @param password The password for the nominated username
	 * @throws JException If the server returned an exception, or if a
	 * network error occurred
	 */
	public void open(String hostName, String userName, String password) throws JException {
		open(hostName, JConstants.JRCS_PORT, userName, password, "");
	}

	/**
	 * Obtain an instance of JFile
	 * 
	 * Accesses a BASIC file (for example, an MD) and returns a
	 * {@link JFile} object which can be used to access the contents.
	 * 
	 * @param fileName The name of the file to be accessed
	 * @throws JException If the server returned an exception, or if a
	 * network error occurred
	 * @return A {@link JFile} instance corresponding to the file
	 * identified by {@code fileName}
	 * @see JFile
	 */
	public JFile openFile(String fileName) throws JException {
		try {
			JRequest req = new JRequest(JRequest.RQT_REQUEST, "open_file", 0);
			req.addParm(new JParm(fileName, JParm.ET_ESCAPED, getHostCharacterEncoding()));
			JReply reply = getConnector().executeRequest(req, 1);
			int handle = reply.elementAt(0).getInt();
			return new JFile(handle, fileName, this);
		} catch(JException jExcept) {
			throw jExcept;
		} catch(Exception except) {
			JException.throwWithCode(JException.JE_OUT_OF_MEMORY);
			return null;
		}
	}

	/**
	 * Obtain the port number used for the remote connection
	 * 
	 * Returns the TCP/IP port number reported by the remote server
	 * when the connection was opened.
	 * 
	 * @return The port number
	 * @throws JException If the connection is not open
	 */
	public int getPort() throws JException {
		// Called only for its check, which throws JE_CONN_NOT_ACTIVE when no connection is open.
		this.getConnector();
		return port;
	}

	/**
	 * Starts a remote transaction.
	 * @param sync Determine whether this is a synchronous transaction.
	 * @param transText The transaction identifier
	 * @throws JException If the server returned an exception, or if a
	 * network error occurred
	 */
	public void startTransaction(boolean sync, String transText) throws JException {
		try {
			JRequest req = new JRequest(JRequest.RQT_REQUEST, "start_transaction", 0);
			req.addParm(new JParm(sync ? 1 : 0, getHostCharacterEncoding()));
			req.addParm(new JParm(transText, getHostCharacterEncoding()));
			getConnector().executeRequest(req, 0);
		} catch(JException jExcept) {
			throw jExcept;
		} catch(Exception except) {
			JException.throwWithCode(JException.JE_OUT_OF_MEMORY);
		}
	}

	/**
	 * Obtains the remote system's current time.
	 * 
	 * This method returns the remote system's current time.
	 * 
	 * @return The remote system's current time, in integer format (as
	 * used by {@code ICONV(time, "MT")}, for example)
	 * @throws JException If the server returned an exception, or if a
	 * network error occurred
	 */
	public int getTime() throws JException {
		try {
			JRequest req = new JRequest(JRequest.RQT_REQUEST, "get_time", 0);
			JReply reply = getConnector().executeRequest(req, 1);
			return reply.elementAt(0).getInt();
		} catch(JException jExcept) {
			throw jExcept;
		} catch(Exception except) {
			JException.throwWithCode(JException.JE_OUT_OF_MEMORY);
			return 0;
		}
	}


	/**
	 * Shared by iConv and oConv; func is the remote function name, "iconv" or "oconv".
	 */
	private String conv(String func, String source, String code) throws JException {
		try {
			JRequest req = new JRequest(JRequest.RQT_REQUEST, func, 0);
			req.addParm(new JParm(source, getHostCharacterEncoding()));
			req.addParm(new JParm(code, getHostCharacterEncoding()));
			JReply reply = getConnector().executeRequest(req, 1);
			return reply.elementAt(0).getString();
		} catch(JException jExcept) {
			throw jExcept;
		} catch(Exception except) {
			JException.throwWithCode(JException.JE_OUT_OF_MEMORY);
			return "";
		}
	}

	/**
	 * Every remote call goes through here, so any request on a closed connection fails with
	 * JE_CONN_NOT_ACTIVE.
	 */
	protected JConnector getConnector() throws JException {
		if (this.connector == null) {
			JException.throwWithCode(JException.JE_CONN_NOT_ACTIVE);
		}
		return this.connector;
	}

	/**
	 * Execute a TCL command
	 * 
	 * Calling this command sends a TCL command to the remote jBASE
	 * server for execution.
	 * 
	 * The {@code command} parameter specifies the command to be
	 * executed. The {@code flags} parameter specifies the flags which
	 * indicate the output parameters were returned from the executed
	 * command.
	 * 
	 * @param command The command to be executed
	 * @param flags Flags indicating whether optional data was returned
	 * from the command execution.
	 * @param passList A select list to pass in to the server, for
	 * queries which need to process select lists.
	 * @throws JException If the server returned an exception, or if a
	 * network error occurred
	 * @return A {@link JExecuteResults} object containing the data
	 * returned from the server
	 */
	public JExecuteResults execute(String command, int flags, JSelectList passList) throws JException {
		int newHandle;

		try {
			JRequest req = new JRequest(JRequest.RQT_REQUEST, "execute", 0);

			// Only the three EXEC_ bits are sent; any other bits in flags are dropped.
			req.addParm(new JParm(flags & 7, getHostCharacterEncoding()));
			req.addParm(new JParm(command, getHostCharacterEncoding()));

			if(passList != null) {
				req.addParm(new JParm(passList.getHandle(), getHostCharacterEncoding()));
			}

			// one reply parameter per requested output flag
			int expectCount = 0;
			int testFlag = EXEC_GET_CAPTURE;

			// Counts the set bits among 1, 2 and 4. For example, flags 5 expects two reply values:
			// the capture text, then the list handle.
			for(int idx = 0; idx < 3; idx++) {
				if ((flags & testFlag) != 0) {
					expectCount++;
				}
				testFlag = testFlag << 1;
			}

			JReply reply = this.getConnector().executeRequest(req, expectCount);

			String capturing = null;
			String returning = null;
			JSelectList returnList = null;
			int parmCount = 0;

			// Reply values come in a fixed order: capture, return string, list handle. parmCount
			// must advance only for flags that are set.
			if((flags & EXEC_GET_CAPTURE) != 0) {
				capturing = reply.elementAt(parmCount++).getString();
			}

			if((flags & EXEC_GET_RETURNSTRING) != 0) {
				returning = reply.elementAt(parmCount++).getString();
			}

			if((flags & EXEC_GET_RETURNLIST) != 0) {
				newHandle = reply.elementAt(parmCount++).getInt();
				returnList = new JSelectList(newHandle, false, this);
			}

			// The stored-capture slot is null here; executeAndStore fills that slot instead.
			return new JExecuteResults(capturing, null, returning, returnList);
		} catch(JException jExcept) {
			throw jExcept;
		} catch(Exception except) {
			JException.throwWithCode(JException.JE_OUT_OF_MEMORY);
			return null;
		}
	}

	/**
	 * Execute a TCL command
	 * 
	 * Calling this command sends a TCL command to the remote jBASE
	 * server for execution.
	 * 
	 * The {@code command} parameter specifies the command to be
	 * executed. The {@code flags} parameter specifies the flags which
	 * indicate the output parameters that will be returned to the
	 * caller.
	 * 
	 * @param command The command to be executed
	 * @param flags Flags indicating what optional data was returned
	 * from the server.
	 * @throws JException If the server returned an exception, or if a
	 * network error occurred
	 * @return A {@link JExecuteResults} object containing the data
	 * returned from the server
	 */
	public JExecuteResults execute(String command, int flags) throws JException {
		return execute(command, flags, null);
	}

	/**
	 * Execute a TCL command.
	 * 
	 * Calling this command sends a TCL command to the remote jBASE
	 * server for execution.
	 * 
	 * The {@code command} parameter specifies the command to be
	 * executed.
	 * 
	 * No values are returned from the server.
	 * 
	 * @param command The command to be executed.
	 * @throws JException If the server returned an exception, or if a
	 * network error occurred
	 */
	public void execute(String command) throws JException {
		execute(command, 0, null);
	}

	/**
	 * Execute a TCL command, storing the result data remotely
	 * 
	 * Calling this command sends a TCL command to the remote jBASE
	 * server for execution. Unlike the {@link JConnection#execute(String, int)}
	 * method, the captured output is stored remotely and a {@link
	 * JCapture} object is returned, along with a {@link JSelectList}
	 * if requested, which can be used to read the data from the server
	 * at the caller's preference.
	 * 
	 * The {@code command} parameter specifies the command to be
	 * executed. The {@code flags} parameter specifies the flags which
	 * indicate the output parameters that will be returned to the
	 * caller.
	 * 
	 * @param command The command to be executed
	 * @param flags Flags indicating what optional data was returned
	 * from the server.
	 * @param passList A select list to pass in to the server, for
	 * queries which need to process select lists.
	 * @param chunkSize The requested block size
	 * @throws JException If the server returned an exception, or if a
	 * network error occurred
	 * @return A {@link JExecuteResults} object containing the data
	 * returned from the server
	 */
	public JExecuteResults executeAndStore(String command, int flags, JSelectList passList, int chunkSize) throws JException {
		int newHandle;

		try {
			JRequest req = new JRequest(JRequest.RQT_REQUEST, "execute_and_store", 0);
			// Capture is always requested here, because the capture handle is the first reply
			// value. For example, flags 4 sends 5 and expects two values: the capture handle, then
			// the list handle.
			req.addParm(new JParm((flags & 7) | EXEC_GET_CAPTURE, getHostCharacterEncoding()));
			req.addParm(new JParm(command, getHostCharacterEncoding()));

			if(passList != null) {
				req.addParm(new JParm(passList.getHandle(), getHostCharacterEncoding()));
			}

			// capture is always requested, plus one per other output flag
			int expectCount = 1;
			int testFlag = EXEC_GET_RETURNSTRING;

			// Starts at the second flag because capture is already counted in expectCount.
			for(int idx = 1; idx < 3; idx++) {
				if ((flags & testFlag) != 0) {
					expectCount++;
				}
				testFlag = testFlag << 1;
			}

			JReply reply = this.getConnector().executeRequest(req, expectCount);

			JCapture capturing = null;
			String returning = null;
			JSelectList returnList = null;
			int parmCount = 0;

			newHandle = reply.elementAt(parmCount++).getInt();
			capturing = new JCapture(newHandle, this);

			if((flags & EXEC_GET_RETURNSTRING) != 0) {
				returning = reply.elementAt(parmCount++).getString();
			}

			if((flags & EXEC_GET_RETURNLIST) != 0) {
				newHandle = reply.elementAt(parmCount++).getInt();
				returnList = new JSelectList(newHandle, false, this);
			}

			return new JExecuteResults(null, capturing, returning, returnList);
		} catch(JException jExcept) {
			throw jExcept;
		} catch(Exception except) {
			JException.throwWithCode(JException.JE_OUT_OF_MEMORY);
			return null;
		}
	}

	/**
	 * Execute a TCL command storing the result data remotely
	 * 
	 * Calling this command sends a TCL command to the remote jBASE
	 * server for execution. Unlike the {@link JConnection#execute(String, int)}
	 * method, the captured output is stored remotely and a {@link
	 * JCapture} object is returned, along with a {@link JSelectList}
	 * if requested, which can be used to read the data from the server
	 * at the caller's preference.
	 * 
	 * The {@code command} parameter specifies the command to be
	 * executed. The {@code flags} parameter specifies the flags which
	 * indicate the output parameters that will be returned to the
	 * caller.
	 * 
	 * @param command The command to be executed
	 * @param flags Flags indicating what optional data was returned
	 * from the server.
	 * @param passList A select list to pass in to the server, for
	 * queries which need to process select lists.
	 * @throws JException If the server returned an exception, or if a
	 * network error occurred
	 * @return A {@link JExecuteResults} object containing the data
	 * returned from the server
	 */
	public JExecuteResults executeAndStore(String command, int flags, JSelectList passList) throws JException {
		return executeAndStore(command, flags, passList, 2048);
	}

	/**
	 * Execute a TCL command storing the result data remotely
	 * 
	 * Calling this command sends a TCL command to the remote jBASE
	 * server for execution. Unlike the {@link JConnection#execute(String, int)}
	 * method, the captured output is stored remotely and a {@link
	 * JCapture} object is returned, along with a {@link JSelectList}
	 * if requested, which can be used to read the data from the server
	 * at the caller's preference.
	 * 
	 * The {@code command} parameter specifies the command to be
	 * executed. The {@code flags} parameter specifies the flags which
	 * indicate the output parameters that will be returned to the
	 * caller.
	 * 
	 * @param command The command to be executed
	 * @param flags Flags indicating what optional data was returned
	 * from the server.
	 * @throws JException If the server returned an exception, or if a
	 * network error occurred
	 * @return A {@link JExecuteResults} object containing the data
	 * returned from the server
	 */
	public JExecuteResults executeAndStore(String command, int flags) throws JException {
		return executeAndStore(command, flags, null);
	}

	/**
	 * Obtain the input and output handler for terminal IO
	 * 
	 * This method returns the {@link JIOHandler} object used to handle
	 * remote output and input transactions.
	 * 
	 * Unless a call to {@link JConnection#setTermIOHandler} has been
	 * made, this method returns {@code null}, in which case the default
	 * system terminal will be used for IO.
	 * 
	 * @return A {@link JIOHandler} used for terminal I/O, or {@code
	 * null} to use the system standard terminal
	 */
	public JIOHandler getTermIOHandler() {
		// The default handler is reported as null, which matches how setTermIOHandler treats null.
		return (ioHandler instanceof JDefaultIOHandler ? null : ioHandler);
	}

	/**
	 * Set an object to handle remote I/O
	 * 
	 * This method sets the object that will be used to handle input and
	 * output to the local display.
	 * 
	 * The default setting is for no {@link JIOHandler} object to be
	 * present. A user supplied object should implement the {@link JIOHandler}
	 * interface, and then be supplied as the sole parameter to this method.
	 * If a connection is open, the new handler is applied to it as well.
	 * 
	 * @param ioHandler An object implementing {@link JIOHandler}, or null
	 * if you wish to revert to the standard system terminal handler
	 */
	public void setTermIOHandler(JIOHandler ioHandler) {
		// Null reverts to a new default handler. An open connector gets the new handler as well,
		// so a change takes effect mid-connection.
		if(ioHandler == null) {
			ioHandler = new JDefaultIOHandler();
		}
		if (connector != null) {
			connector.setTermIOHandler(ioHandler);	
		}
		this.ioHandler = ioHandler;
	}

	/**
	 * Get the host's reported character encoding.
	 * 
	 * This method returns the {@link Charset} in use for the current connection.
	 * The default is windows-1252, but it can be changed through a call to
	 * {@link JConnection#setHostCharacterEncoding}.
	 * 
	 * @return The {@link Charset} to apply to server output
	 */
	public Charset getHostCharacterEncoding() {
		return charEnc;
	}

	/**
	 * Set the host's character encoding.
	 * 
	 * This method sets the {@link Charset} to be used for the current connection.
	 * Passing {@code null} restores the default, windows-1252.
	 * 
	 * @param charEnc The {@link Charset} to apply to server output.
	 */
	public void setHostCharacterEncoding(Charset charEnc) {
		// Null restores windows-1252 rather than being stored, so getHostCharacterEncoding never
		// returns null.
		if (charEnc == null) {
			this.charEnc = Charset.forName("windows-1252");
		} else {
			this.charEnc = charEnc;
		}
	}

	/**
	 * Return the encryption state for data sent over the connection.
	 * 
	 * @return The encryption state, indicated by the ENC constants in this class.
	 */
	public int getDataEncryptionLevel() {
		return dataEncryptionLevel;
	}

	/**
	 * Set the encryption state for data sent over the connection.
	 * 
	 * @param dataEncryptionLevel The desired level of encryption, indicated by the ENC constants in this class.
	 */
	public void setDataEncryptionLevel(int dataEncryptionLevel) throws JException {
		// Encryption levels can only be changed while no connection is open.
		if(connector != null) {
			JException.throwWithCode(JException.JE_REQUEST_INVALID);
		}

		// Only 0 to 2 (ENC_REQUIRED, ENC_SUPPORTED, ENC_OFF) are accepted.
		if((dataEncryptionLevel < ENC_REQUIRED) || (dataEncryptionLevel > ENC_OFF)) {
			JException.throwWithCode(JException.JE_INVALID_PARM);
		}

		// Data encryption needs password encryption, so with password ENC_OFF only data ENC_OFF is
		// allowed. To switch both off, set data first; to switch them back on, set password first.
		if((passwordEncryptionLevel == ENC_OFF) && (dataEncryptionLevel != ENC_OFF)) {
			JException.throwWithCode(JException.JE_INVALID_ENC_OPTION_COMBINATION);
		}

		this.dataEncryptionLevel = dataEncryptionLevel;
	}

	/**
	 * Return the encryption state for password sent over the connection.
	 * 
	 * @return The encryption state, indicated by the ENC constants in this class.
	 */
	public int getPasswordEncryptionLevel() {
		return passwordEncryptionLevel;
	}

	/**
	 * Set the encryption state for password sent over the connection.
	 * 
	 * @param passwordEncryptionLevel The desired level of encryption, indicated by the ENC constants in this class.
	 */
	public void setPasswordEncryptionLevel(int passwordEncryptionLevel) throws JException {
		if(connector != null) {
			JException.throwWithCode(JException.JE_REQUEST_INVALID);
		}

		if((passwordEncryptionLevel < ENC_REQUIRED) || (passwordEncryptionLevel > ENC_OFF)) {
			JException.throwWithCode(JException.JE_INVALID_PARM);
		}

		// This is the same rule from the other side: password cannot become ENC_OFF while data is
		// at any other level.
		if((dataEncryptionLevel != ENC_OFF) && (passwordEncryptionLevel == ENC_OFF)) {
			JException.throwWithCode(JException.JE_INVALID_ENC_OPTION_COMBINATION);
		}

		this.passwordEncryptionLevel = passwordEncryptionLevel;
	}

}
