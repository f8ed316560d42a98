/*
 * Sends a user name, account and password as one nested credentials object, so the request writes
 * only that object and reads it back with a cast. The credentials write their three strings and
 * read them back in the same order.
 */
package com.belrevan.jdbc.protocol;

import com.belrevan.jdbc.io.JBaseObjectReader;
import com.belrevan.jdbc.io.JBaseObjectWriter;
import com.belrevan.jdbc.io.JBaseSerializable;

import java.io.IOException;

public class AccountAuthenticationRequest implements JBaseSerializable {

	public static class AccountUserCredentials implements JBaseSerializable {

		public String _userName = null;
		public String _account = null;
		public String _password = null;

		public AccountUserCredentials(String userName, String account, String password) {
			_userName = userName;
			_account = account;
			_password = password;
		}

		@Override
		public int getType() {
			return JBaseSerializable.TYPE.AccountUserCredentials; 
		}

		@Override
		public void readObject(JBaseObjectReader objectReader, int version)throws IOException, ClassNotFoundException {
			_userName = objectReader.readString();
			_account = objectReader.readString();
			_password = objectReader.readString();
		}

		@Override
		public void writeObject(JBaseObjectWriter objectWriter, int version )	throws IOException {
			// The order is user name, account, password, and readObject reads strings in that same
			// order, so both methods must change together.
			objectWriter.writeObject(_userName);
			objectWriter.writeObject(_account);
			objectWriter.writeObject(_password);
		}

		@Override
		public int getVersion() {
			return 0;
		}

	}

	private AccountUserCredentials _userCredentials;
	
	public AccountAuthenticationRequest(String userName, String account, String password) {
		_userCredentials = new AccountUserCredentials(userName, account, password);
	}	
	
	public void writeObject(JBaseObjectWriter objectWriter, int version ) throws IOException {
		objectWriter.writeObject(_userCredentials);
	}	

	public void readObject(JBaseObjectReader objectReader, int version )	throws IOException, ClassNotFoundException {
		// The cast needs the next object to be an AccountUserCredentials or null; any other type
		// throws ClassCastException.
		_userCredentials = (AccountUserCredentials)objectReader.readObject();
	}	
	
	public int getType() { 
		return JBaseSerializable.TYPE.AuthenticationRequest;
	}

	public int getVersion() {
		// The request reports version 2 while the nested credentials report 0; neither readObject
		// nor writeObject uses the version argument.
		return 2;
	}

}
