/*
 * Holds one result row as an array of encoded field values. On the wire, an int field count is
 * followed by each field written as an object. readObject rejects a negative count and rebuilds
 * the array from what it read, so getNumberOfFields equals the count received.
 */
package com.belrevan.jdbc.protocol;

import com.belrevan.jdbc.io.IByteObject;
import com.belrevan.jdbc.io.JBaseJDBCObjectFactory;
import com.belrevan.jdbc.io.JBaseObjectReader;
import com.belrevan.jdbc.io.JBaseObjectWriter;
import com.belrevan.jdbc.io.JBaseSerializable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Row implements JBaseSerializable {
	
    private IByteObject[] data;

	/**
	 * Returns the internal array itself, so changes to its elements change the row.
	 */
	public IByteObject[] getData() {
		return data;
	}

	public int getNumberOfFields() {
		return data.length;
	}
	
	
    public void writeObject(JBaseObjectWriter writer, int version) throws IOException{
		writer.writeInt(data.length);
		for (int i = 0; i<data.length; i++) {
			writer.writeObject(data[i]);
		}
	}
    
    public void readObject(JBaseObjectReader reader, int version) throws IOException, ClassNotFoundException {
	    int count = reader.readInt();
	    if (count < 0) {
	    	throw new IOException("Invalid field count: " + count);
	    }
	    // Fields are collected in a list, so no array is sized from the count before the fields
	    // actually arrive.
	    List<IByteObject> fields = new ArrayList<IByteObject>();
    
	    for (int i = 0; i < count; i++) {
	    	fields.add((IByteObject) reader.readObject());
	    }
	    data = fields.toArray(new IByteObject[fields.size()]);
	}	

    public int getType(){
    	return JBaseJDBCObjectFactory.TYPE.Row;
    }    
    public int getVersion(){
        return 0;
    }

}
