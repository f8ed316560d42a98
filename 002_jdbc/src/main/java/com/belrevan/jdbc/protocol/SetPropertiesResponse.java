/*
 * Acknowledgement of a properties request. readObject consumes one int and discards it;
 * writeObject sends nothing.
 */
package com.belrevan.jdbc.protocol;

import com.belrevan.jdbc.io.JBaseObjectReader;
import com.belrevan.jdbc.io.JBaseObjectWriter;
import com.belrevan.jdbc.io.JBaseSerializable;

import java.io.IOException;

public class SetPropertiesResponse extends SQLResponse {
	
	public SetPropertiesResponse() {
		
	}
	
	public void writeObject(JBaseObjectWriter s, int version) throws IOException {
		// none!
	}

	public void readObject(JBaseObjectReader s, int version) throws IOException, ClassNotFoundException {
		s.readInt();		
	}

	public int getType() {
		return JBaseSerializable.TYPE.SetPropertiesResponse;
	}
    public int getVersion(){
        return 0;
    }
}
