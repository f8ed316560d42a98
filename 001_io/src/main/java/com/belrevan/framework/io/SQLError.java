/*
 * Holds an SQL error received from the server: readObject fills the class, subclass and message
 * strings from the reader, and the getters return them, which stay null until readObject has run.
 * writeObject writes nothing, getType reports the SQLError type code and getVersion is 0.
 */
package com.belrevan.framework.io;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * Jbase extensions carries a special error class for sql errors.
 */
public class SQLError implements JBaseSerializable {

    private static final Logger log = Logger.getLogger(SQLError.class.getName());
    private static String CN = SQLError.class.getName();

    private String SQLClass;
    private String SQLSubClass;
    private String message;

    public SQLError() {
    }

    public String getMessage() {
        return message;
    }

    public String getSQLClass() {
        return SQLClass;
    }

    public String getSQLSubClass() {
        return SQLSubClass;
    }

    @Override
    public void writeObject(JBaseObjectWriter writer, int version) throws IOException {
        // Do nothing, we never write an SQLError
    }

    @Override
    public void readObject(JBaseObjectReader reader, int version) throws IOException, ClassNotFoundException {

        log.entering(CN, "readObject");
        log.fine("Reading SQL error");

        // read actual error message
        SQLClass = reader.readString();
        SQLSubClass = reader.readString();
        message = reader.readString();

        log.exiting(CN, "readObject");
    }

    @Override
    public int getType() {
        return JBaseSerializable.TYPE.SQLError;
    }

    @Override
    public int getVersion() {
        return 0;
    }
}
