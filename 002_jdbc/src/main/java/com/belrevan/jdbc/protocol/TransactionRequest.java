/*
 * Base transaction request with an empty body. Both serialization methods do nothing, so only the
 * type code carries meaning, and this class itself reports 0 until a subclass overrides getType.
 */
package com.belrevan.jdbc.protocol;

import com.belrevan.jdbc.io.JBaseObjectReader;
import com.belrevan.jdbc.io.JBaseObjectWriter;
import com.belrevan.jdbc.io.JBaseSerializable;

import java.io.IOException;

public class TransactionRequest implements JBaseSerializable{
	
	public TransactionRequest() {
		
	}
	
	public int getType(){
		return 0;
	}
	
    public int getVersion(){
        return 0;
    }

	public void readObject(JBaseObjectReader reader, int version) throws IOException,
			ClassNotFoundException {
	}

	public void writeObject(JBaseObjectWriter writer, int version) throws IOException {
	}
	
}
