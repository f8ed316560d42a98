package com.belrevan.framework.io;

import java.io.IOException;

/**
 * Contract for objects that serialise themselves field by field through the framework's object
 * reader and writer, tagged with a numeric type id and a version.
 */
public interface JBaseSerializable {
    
    /**
     * 
     * Manually serialises an object using a stream object writer
     * 
     * @param out     Output stream
     * @param version Object version ( currently zero )
     * @throws IOException
     */
    void writeObject(JBaseObjectWriter out, int version) throws IOException;
    
    /**
     * 
     * Manually de-serialises an object using a stream object reader
     * 
     * @param in  Input stream
     * @param version Object version ( currently zero )
     * @throws IOException
     * @throws ClassNotFoundException
     */
    void readObject(JBaseObjectReader in, int version) throws IOException, ClassNotFoundException;
    
    /**
     * 
     * JBaseSerializable object type id
     * 
     * @return Object type id
     */
    int getType();
    
    /**
     * 
     * JBaseSerializable object version
     * 
     * @return Object version
     */
    int getVersion();
    
    /**
     * Wire type ids; an id is written to the stream and mapped back to a class by ObjectFactory,
     * so an existing value must never be renumbered or reused.
     */
    interface TYPE {
        int INVALID_TYPE          = 0;
        /**
         * Null has its own id so a null reference can be written; ObjectFactory returns null for
         * it.
         */
        int Null                  = 1;
        
        int AuthenticationRequest = 15;
        
        int ErrorResponse         = 102;
        int ParameterList         = 103;
        
        int UserCredentials       = 111;
        int AccountUserCredentials = 112;
        
        int RemoteInputRequest    = 210;
        
        int SetPropertiesRequest  = 229;
        
        int InputOutputResponse   = 305;
        int SetPropertiesResponse = 312;
        
        int SQLError              = 403;
        
        int LoggingRequest        = 502;
        int OKResponse            = 503;
        
        int EchoRequest           = 504;
        int EchoResponse          = 505;
        
        int TestType              = 1000;
    }
}
