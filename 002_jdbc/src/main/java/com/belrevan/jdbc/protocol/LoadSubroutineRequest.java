/*
 * Names a subroutine to load and writes that name as one object. Reading casts the next object
 * back to String.
 */
package com.belrevan.jdbc.protocol;

import com.belrevan.jdbc.io.JBaseJDBCObjectFactory;
import com.belrevan.jdbc.io.JBaseObjectReader;
import com.belrevan.jdbc.io.JBaseObjectWriter;

import java.io.IOException;

public class LoadSubroutineRequest extends SQLStartRequest{

	private String subroutineName;

	public String getSubroutineName() {
		return subroutineName;
	}

	/**
	 * This overload takes an argument and assigns subroutineName. It is the only way to change the
	 * name after construction.
	 */
	public void getSubroutineName(String subroutineName) {
		this.subroutineName = subroutineName;
	}

	public LoadSubroutineRequest(){
		super();
	}	
	
	public LoadSubroutineRequest(String subroutineName){
		super();
		this.subroutineName = subroutineName;
	}
		
	/* (non-Javadoc)
	 * @see com.belrevan.jdbc.io.JBaseSerializable#writeObject(com.belrevan.jdbc.io.JBaseObjectWriter, int)
	 */
	public void writeObject(JBaseObjectWriter objectWriter, int version)
	throws IOException {
		objectWriter.writeObject(this.subroutineName);
	}

	/* (non-Javadoc)
	 * @see com.belrevan.jdbc.io.JBaseSerializable#readObject(com.belrevan.jdbc.io.JBaseObjectReader, int)
	 */
	public void readObject(JBaseObjectReader objectReader, int version)
	throws IOException, ClassNotFoundException {
		// The name is read through readObject with a String cast, not through readString, so a
		// non-String object throws ClassCastException.
		this.subroutineName = (String)objectReader.readObject();
	}
	
	public int getType() { return JBaseJDBCObjectFactory.TYPE.LoadSubroutineRequest; }

}
