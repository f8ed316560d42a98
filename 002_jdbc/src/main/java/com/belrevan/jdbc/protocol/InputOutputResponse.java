/*
 * Carries a command code and a byte object in a response, written as an int and then the object
 * and read back in that order. The class has only getters, so its field values come from
 * readObject.
 */
package com.belrevan.jdbc.protocol;

import com.belrevan.jdbc.io.IByteObject;
import com.belrevan.jdbc.io.JBaseObjectReader;
import com.belrevan.jdbc.io.JBaseObjectWriter;
import com.belrevan.jdbc.io.JBaseSerializable;
import com.belrevan.jdbc.io.Response;

import java.io.IOException;

public class InputOutputResponse extends Response {
	
	/**
	 * These are the values that command is compared with. readObject stores whatever int arrives
	 * without checking it against them.
	 */
	public static final int OUTPUTCMD = 2;
    public static final int INPUTCMD = 1;
    
	private int command;
	private IByteObject output;

	/**
	 * @return the command
	 */
	public int getCommand() {
		return command;
	}

	/**
	 * @return the output
	 */
	public IByteObject getOutput() {
		return output;
	}


	/* (non-Javadoc)
	 * @see com.belrevan.jdbc.io.JBaseSerializable#writeObject(com.belrevan.jdbc.io.JBaseObjectWriter, int)
	 */
	@Override
	public void writeObject(JBaseObjectWriter objectWriter, int version)
			throws IOException {
		objectWriter.writeInt(this.command);
		objectWriter.writeObject(output);
	}

	/* (non-Javadoc)
	 * @see com.belrevan.jdbc.io.JBaseSerializable#readObject(com.belrevan.jdbc.io.JBaseObjectReader, int)
	 */
	@Override
	public void readObject(JBaseObjectReader objectReader, int version)
			throws IOException, ClassNotFoundException {
		this.command = objectReader.readInt();
		// The cast needs the next object to be an IByteObject or null; any other type throws
		// ClassCastException.
		this.output = (IByteObject)objectReader.readObject();
	}

	/* (non-Javadoc)
	 * @see com.belrevan.jdbc.io.JBaseSerializable#getType()
	 */
	@Override
	public int getType() {
		return JBaseSerializable.TYPE.InputOutputResponse;
	}

	@Override
	public int getVersion() {
		return 0;
	}

}
