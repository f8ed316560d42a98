/*
 * Wraps a user name and password in a nested credentials object that also carries a seed and a
 * failed-login count, and the request writes only that object. The credentials write three strings
 * and then an int, and read them back in the same order.
 */
package com.belrevan.jdbc.protocol;

import com.belrevan.jdbc.io.JBaseObjectReader;
import com.belrevan.jdbc.io.JBaseObjectWriter;
import com.belrevan.jdbc.io.JBaseSerializable;

import java.io.IOException;

public class AuthenticationRequest implements JBaseSerializable {

	/**
	 * This class is not static, so each instance belongs to an enclosing AuthenticationRequest;
	 * the constructor below creates it with this.new.
	 */
	public class UserCredentials  implements JBaseSerializable {
		public String userName;
		public String password;
		public String seed;
		public int failedLoginAttempts;

		public UserCredentials(String user, String password)
		{
			this.userName = user;
			this.password = password;
			// The seed starts null and failedLoginAttempts starts at 0, and both are still
			// written, so a new request sends a null seed and a count of 0.
			this.seed = null;
		}

		public int getType() { return JBaseSerializable.TYPE.UserCredentials; }

		public void readObject(JBaseObjectReader objectReader, int version)
		throws IOException, ClassNotFoundException
		{
			this.userName = objectReader.readString();
			this.password = objectReader.readString();
			this.seed = objectReader.readString();
			this.failedLoginAttempts = objectReader.readInt();
		}

		public void writeObject(JBaseObjectWriter objectWriter, int version )
		throws IOException
		{
			// The field order must match readObject: userName, password, seed, then the int count.
			objectWriter.writeObject(this.userName);
			objectWriter.writeObject(this.password);
			objectWriter.writeObject(this.seed);
			objectWriter.writeInt(this.failedLoginAttempts);
		}

		public int getVersion() {
			return 0;
		}

	}

	UserCredentials userCredentials;

	public AuthenticationRequest(String userName, String password)
	{
		this.userCredentials = this.new UserCredentials(userName, password);
	}

	public void writeObject(JBaseObjectWriter objectWriter, int version )
	throws IOException
	{
		objectWriter.writeObject(this.userCredentials);
	}

	public void readObject(JBaseObjectReader objectReader, int version )
	throws IOException, ClassNotFoundException
	{
		this.userCredentials = (UserCredentials)objectReader.readObject();
	}

	public int getType() { return JBaseSerializable.TYPE.AuthenticationRequest; }

	public int getVersion() {
		// The request reports version 1 while the nested credentials report 0.
		return 1;
	}

}
