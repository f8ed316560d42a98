package com.belrevan.jdbc.io;

// A response from the server.
public abstract class Response implements JBaseSerializable {

}
