/*
 * Sends connection properties as an int count followed by a key string and a value string for each
 * key. A null Properties object is sent as count 0. readObject reads nothing.
 */
package com.belrevan.jdbc.protocol;

import com.belrevan.jdbc.io.JBaseObjectReader;
import com.belrevan.jdbc.io.JBaseObjectWriter;
import com.belrevan.jdbc.io.JBaseSerializable;

import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;

public class SetPropertiesRequest extends SQLRequest {
	
	private Properties _props;
	
	public SetPropertiesRequest(Properties props) {
		_props = props;
	}
	
    public int getType(){
        return JBaseSerializable.TYPE.SetPropertiesRequest;
    }
    
	
	/**
	 * Overrides the parent's writeObject, so no statement id is sent, only the properties.
	 */
	public void writeObject(JBaseObjectWriter s, int version)
			throws IOException {
		s.writeInt(_props == null ? 0 : _props.size());
		if (_props != null) {
			// Keys come in hash-table order, not insertion order. A key that is not a String fails
			// the cast below.
			Iterator itr =  _props.keySet().iterator();
			String key;
			while (itr.hasNext()) {
				key = (String)itr.next();
				s.writeObject(key);
				s.writeObject(_props.getProperty(key));
			}
		}
	}

	public void readObject(JBaseObjectReader r, int version) throws IOException,
			ClassNotFoundException {
	}
}
