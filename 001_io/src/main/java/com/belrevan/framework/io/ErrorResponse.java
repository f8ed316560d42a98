/*
 * Holds an SQL error read from the stream. readObject fills err from the reader's next object, and
 * the getters report its message and a status computed from its class and subclass codes. Writing
 * emits nothing.
 */
package com.belrevan.framework.io;

import java.io.IOException;
import java.util.logging.Logger;

public class ErrorResponse extends Response {

  private static final Logger log = Logger.getLogger ( 
                                      ErrorResponse.class.getName() );

  private static String CN = ErrorResponse.class.getName();

  private SQLError err;

  public void writeObject ( JBaseObjectWriter writer, 
                            int version  ) throws IOException {
    // Intentionally empty: error responses are only read
  }

  public void readObject ( JBaseObjectReader reader, 
                           int version
                           ) throws IOException, ClassNotFoundException {
    log.entering( CN, "readObject" );

    log.fine ( "Reading SQL error" );
    // The cast throws ClassCastException if the next object is not an SQLError.
    err = (SQLError) reader.readObject();
    
    log.exiting(CN, "readObject");
  }

  public SQLError getSQLError() {
    return err;
  }

  /**
   * Both getMessage and getStatus dereference err, so readObject must run first.
   */
  public String getMessage() {
    return err.getMessage();
  }

  public int getStatus() {
    // Status is 0 only for class "00" with subclass "000". Any other pair, for example "42" with
    // "000", gives -1.
    if (   "00".equals(err.getSQLClass())
        && "000".equals(err.getSQLSubClass())) {
      return 0;
    }
    return -1;
  }

  public int getType() {
    return JBaseSerializable.TYPE.ErrorResponse;
  }
  public int getVersion() {
    return 0;
  }

}
