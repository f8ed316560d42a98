/*
 * Represents the server's empty success reply, built by ObjectFactory.createGenericObjects for
 * type OKResponse. writeObject sends nothing, while readObject consumes a single string and only
 * logs if it is not "OK".
 */
package com.belrevan.framework.io;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * 
 * Empty response object
 * 
 */
public class OKResponse extends Response {
    /**
     * Used only for FINE and entry/exit tracing in readObject.
     */
    private static final Logger log = Logger.getLogger(OKResponse.class.getName());
    
    // Class name
    private static String CN = OKResponse.class.getName();

    /*
     * (non-Javadoc)
     * @see com.belrevan.framework.io.JBaseSerializable#writeObject(com.belrevan.framework.io.JBaseObjectWriter, int)
     */
    public void writeObject(JBaseObjectWriter out, int version) throws IOException {
        // Nothing to write
    }

    /*
     * (non-Javadoc)
     * @see com.belrevan.framework.io.JBaseSerializable#readObject(com.belrevan.framework.io.JBaseObjectReader, int)
     */
    public void readObject(JBaseObjectReader in, int version) throws IOException, ClassNotFoundException {
        log.entering(CN, "readObject");
        
        log.fine("Reading OK response");
        
        // One string is consumed whatever its value, so the stream stays aligned for the next
        // object.
        String message = in.readString();
        if (!message.equals("OK")) {
            // A different text is logged at FINE and otherwise ignored; no exception reaches the
            // caller.
            log.fine("Read wrong message " + message);
        }
        
        log.exiting(CN, "readObject");
    }

    /*
     * (non-Javadoc)
     * @see com.belrevan.framework.io.JBaseSerializable#getType()
     */
    public int getType() {
        // The same constant ObjectFactory switches on to create an OKResponse.
        return JBaseSerializable.TYPE.OKResponse;
    }

    /*
     * (non-Javadoc)
     * @see com.belrevan.framework.io.JBaseSerializable#getVersion()
     */
    public int getVersion() {
        return 0;
    }

}
