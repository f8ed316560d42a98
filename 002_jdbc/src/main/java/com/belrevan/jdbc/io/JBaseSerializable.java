package com.belrevan.jdbc.io;

import java.io.IOException;

/**
 * Implemented by objects that can be written to and read from the
 * JBase object streams.
 */
public interface JBaseSerializable
{

    /**
     * Writes the object to a stream
     * @param out The output stream
     * @param version The version
     * @throws IOException
     */
    void writeObject(JBaseObjectWriter out, int version) throws IOException;

    /**
     * Reads the object's state from a stream
     * @param in The input stream
     * @param version The version
     * @throws IOException
     * @throws ClassNotFoundException
     */
    void readObject(JBaseObjectReader in, int version) throws IOException, ClassNotFoundException;


    /**
     * Returns the type code of the object
     * @return the type code
     */
    int getType();

    /**
     * Written alongside the object so readObject can be called with the same version.
     */
    int getVersion();


    public interface TYPE
    {
        /**
         * Zero is reserved so that an uninitialized or all-zero type field is never read as a real
         * type.
         */
        static final int INVALID_TYPE = 0;

        static final int Null = 1;

        static final int AuthenticationRequest = 15;
        static final int AuthenticationResponse = 50;

        static final int ErrorResponse = 102;
        static final int ParameterList = 103;
        static final int UserCredentials = 111;
        static final int AccountUserCredentials = 112;
        static final int RemoteInputRequest = 210;
        static final int SetPropertiesRequest = 229;
        static final int InputOutputResponse = 305;
        static final int SetPropertiesResponse = 312;

        static final int SQLError = 403;

        static final int LoggingRequest = 502;
        static final int OKResponse = 503;

        static final int EchoRequest = 504;
        static final int EchoResponse = 505;

        static final int TestType = 1000;

    }
}
