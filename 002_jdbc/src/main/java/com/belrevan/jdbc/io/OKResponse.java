/*
 * Server reply that reads one string from the stream and expects it to be "OK"; writing it sends
 * no bytes.
 */
package com.belrevan.jdbc.io;

import java.io.IOException;
import java.util.logging.Logger;

public class OKResponse extends Response {
	private static final Logger log = Logger.getLogger(OKResponse.class.getName());
	private static String CN = OKResponse.class.getName();
	
	public void writeObject(JBaseObjectWriter objectWriter, int encoding) throws IOException {
	}

	public void readObject(JBaseObjectReader inputReader, int encoding) throws IOException, ClassNotFoundException {
		log.entering(CN, "readObject");
		log.fine("Reading OK response");
		String ok = inputReader.readString();
		// Any other string is only logged at fine level and nothing is thrown, so the read still
		// completes.
		if (!ok.equals("OK")) {
			log.fine("Read wrong message " + ok);
		}
		log.exiting(CN, "readObject");
	}

	public int getType() {
		return JBaseSerializable.TYPE.OKResponse;
	}

	public int getVersion() {
		return 0;
	}
}
