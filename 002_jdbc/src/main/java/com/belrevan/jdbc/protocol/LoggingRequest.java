package com.belrevan.jdbc.protocol;

import com.belrevan.jdbc.io.JBaseObjectReader;
import com.belrevan.jdbc.io.JBaseObjectWriter;
import com.belrevan.jdbc.io.JBaseSerializable;

import java.io.IOException;

/**
 * Logging request
 *
 */
public class LoggingRequest implements JBaseSerializable {
	
	/**
	 * Carried as a plain int with no range check; the single-argument constructor uses 4.
	 */
	private int level;
	private String info;

	/**
	 * Constructor. Error level is set to 4, which is <i>Warning</i>
	 * @param info
	 */
	public LoggingRequest(String info) {
		this.info = info;
		this.level = 4; // Warning
	}
	
	/**
	 * Constructor.
	 * @param info
	 * @param level
	 */
	public LoggingRequest(String info, int level) {
		this.info = info;
		this.level = level;
	}	

	/* (non-Javadoc)
	 * @see com.belrevan.jdbc.io.JBaseSerializable#getType()
	 */
	@Override
	public int getType() {
		return JBaseSerializable.TYPE.LoggingRequest;
	}

	/* (non-Javadoc)
	 * @see com.belrevan.jdbc.io.JBaseSerializable#getVersion()
	 */
	@Override
	public int getVersion() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.belrevan.jdbc.io.JBaseSerializable#readObject(com.belrevan.jdbc.io.JBaseObjectReader, int)
	 */
	@Override
	public void readObject(JBaseObjectReader objectReader, int version)
			throws IOException, ClassNotFoundException {
		// info then level, the same order writeObject uses.
		this.info = objectReader.readString();
		this.level = objectReader.readInt();
	}

	/* (non-Javadoc)
	 * @see com.belrevan.jdbc.io.JBaseSerializable#writeObject(com.belrevan.jdbc.io.JBaseObjectWriter, int)
	 */
	@Override
	public void writeObject(JBaseObjectWriter objectWriter, int version)
			throws IOException {
		objectWriter.writeObject(this.info);
		objectWriter.writeInt(this.level);		
	}

}
