/*
 * Implements a JDBC connection that talks to a server over a plain or TLS socket, sending
 * serialized request objects and reading back response objects. doConnection splits the URL into
 * host, port, account and extra properties, opens the socket through connect, then authenticates
 * and sends the property set. Statements created here call back into compile, execute, bind,
 * fetchRows and similar methods, each of which goes through sendRequest: it starts a server
 * transaction first when auto-commit is off, writes the request and reads the reply through
 * getResponse. The reader, writer and lastResponse are shared connection state, and callers read
 * lastResponse right after their own request.
 */
package com.belrevan.jdbc;

import com.belrevan.jdbc.io.IOJBaseObjectReader;
import com.belrevan.jdbc.io.IOJBaseObjectWriter;
import com.belrevan.jdbc.io.JBaseJDBCObjectFactory;
import com.belrevan.jdbc.io.JBaseObjectReader;
import com.belrevan.jdbc.io.JBaseObjectWriter;
import com.belrevan.jdbc.io.JBaseSerializable;
import com.belrevan.jdbc.io.NaiveTrustManager;
import com.belrevan.jdbc.io.Response;
import com.belrevan.jdbc.protocol.AccountAuthenticationRequest;
import com.belrevan.jdbc.protocol.AuthenticationRequest;
import com.belrevan.jdbc.protocol.BindRequest;
import com.belrevan.jdbc.protocol.CallSubroutineRequest;
import com.belrevan.jdbc.protocol.CompileRequest;
import com.belrevan.jdbc.protocol.DatabaseMetaDataRequest;
import com.belrevan.jdbc.protocol.ExecuteRequest;
import com.belrevan.jdbc.protocol.FetchRequest;
import com.belrevan.jdbc.protocol.InputOutputResponse;
import com.belrevan.jdbc.protocol.LoadSubroutineRequest;
import com.belrevan.jdbc.protocol.LoggingRequest;
import com.belrevan.jdbc.protocol.MetaDataRequest;
import com.belrevan.jdbc.protocol.PResultSet;
import com.belrevan.jdbc.protocol.PResultSetMetaData;
import com.belrevan.jdbc.protocol.ParameterList;
import com.belrevan.jdbc.protocol.PrecompileRequest;
import com.belrevan.jdbc.protocol.ReleaseRequest;
import com.belrevan.jdbc.protocol.Row;
import com.belrevan.jdbc.protocol.SQLErrorResponse;
import com.belrevan.jdbc.protocol.SQLParamsResponse;
import com.belrevan.jdbc.protocol.SQLRSMDResponse;
import com.belrevan.jdbc.protocol.SQLResponse;
import com.belrevan.jdbc.protocol.SQLResultResponse;
import com.belrevan.jdbc.protocol.SQLUpdateResponse;
import com.belrevan.jdbc.protocol.SetPropertiesRequest;
import com.belrevan.jdbc.protocol.TransactionCommitRequest;
import com.belrevan.jdbc.protocol.TransactionRollbackRequest;
import com.belrevan.jdbc.protocol.TransactionStartRequest;
import com.belrevan.jdbc.protocol.StatementID;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Starts closed, and doConnection must run before any request, since writer and reader stay null
 * until connect creates them.
 */
public class JBaseJDBCSocketConnection extends JBaseJDBCConnection implements JBaseJDBCGlobals {

	private static final Logger log = Logger.getLogger(JBaseJDBCSocketConnection.class.getName());
	
	private static final String CN = JBaseJDBCSocketConnection.class.getName();

	/**
	 * Port used when the URL has no ":port" after the host.
	 */
	private static final int DEFAULT_PORT = 1521;
	String _url;
	/**
	 * Holds the caller's Properties object itself, so URL query entries are written into it, and
	 * doConnection creates one only when the URL has a '?' and none was passed.
	 */
	Properties _info;
	private boolean _sslRequired = false;
	private boolean _compressionRequired = false;
	/**
	 * Read from compression_threshold, and left at 0 when that property is missing or not a
	 * number, since Integer.parseInt throws NumberFormatException for both.
	 */
	private int _compressionThreshold = 0;

	/**
	 * Set only on the plain path; the TLS socket is kept in a local variable inside connect.
	 */
	private Socket socket = null;
	private JBaseObjectWriter writer = null;
	private JBaseObjectReader reader = null;
	private Set<Statement> statements;
	/**
	 * True from construction until doConnection succeeds, and again after close.
	 */
	private boolean closed;
	private boolean autoCommit; 
	/**
	 * Set once a TransactionStartRequest has been sent, cleared by commit and rollback; only
	 * consulted while autoCommit is false.
	 */
	private boolean inTransaction;
	/**
	 * Protocol code 0 to 3 from setTransactionIsolation; -1 means never set, and is sent unchanged
	 * in the next TransactionStartRequest.
	 */
	private int _isolationLevel = -1;
	/**
	 * Replaced by getResponse with each SQLResponse read, so it always reflects the newest SQL
	 * reply on this connection, whichever statement caused it.
	 */
	private SQLResponse lastResponse = null;

	private DatabaseMetaData databaseMetaData;
	/**
	 * Built lazily by getSocketFactory and shared by every connection in the JVM.
	 */
	private static SSLSocketFactory sslSocketFactory;

	final static char AM = '\uf8fe';
	final static char VM = '\uf8fd';
	final static char SM = '\uf8fc';

	/**
	 * Jbase Connection Socket constructor
	 * @param url
	 * @param info
	 */
	public JBaseJDBCSocketConnection(String url, Properties info) {
		// Only stores its arguments; no network work happens until doConnection.
		log.entering(CN,"constructor");
		_url = url;
		_info = info;				
		// Weakly held, so statements that are no longer used do not pile up
		statements = Collections.newSetFromMap(new WeakHashMap<Statement, Boolean>());
		closed = true;
		autoCommit = true;
		inTransaction = false;
		log.exiting(CN,"constructor");
	}

	@Override
	public void doConnection() throws SQLException {
		log.entering(CN,"doConnection");
		//
		// jdbc:jbase@host:port/account?props
		//
		String host = null;
		// Example: "jdbc:jbase@db1:9000/ACC?SSL=true" yields host "db1", port 9000, account "ACC",
		// and puts SSL=true into _info.
		int port = DEFAULT_PORT;
		String account = null;
		try {
			/* Validate and parse url */
			if (_url == null || _url.length() == 0) {
				throw new SQLException("Invalid URL not supplied");
			}

			int idxAtSign = _url.indexOf("@");
			// Searching from the '@' skips any '/' before it; when there is no '@', indexOf treats
			// the start of -1 as 0.
			int idxSlash = _url.indexOf("/",idxAtSign);
			int idxQmark = -1;
			if (-1 != idxSlash)
				idxQmark = _url.indexOf("?",idxSlash);
			else
				idxQmark = _url.indexOf("?",idxAtSign);

			// Host is parsed only after an '@'; without one host stays null and the check further
			// down throws.
			if (idxAtSign != -1) {
				//extract host [and port]
				int posShortest = -1;
				if (idxSlash != -1)
					posShortest = idxSlash;
				else if (idxQmark != -1)
					posShortest = idxQmark;
				else
					posShortest = _url.length();

				String hostPort = _url.substring(idxAtSign + 1, posShortest);
				String[] hp = null;
				// Splitting needs a ':' after the first character; "db1:" splits to just ["db1"],
				// so the default port is kept.
				if (hostPort.indexOf(":") > 0)
					hp = hostPort.split(":");
				if (hp != null)
					host = hp[0];
				else
					host = hostPort;
				// Only the part after the first ':' is read as the port, and a non-numeric one
				// such as "db1:abc" is rejected here.
				if (hp != null && hp.length > 1 && hp[1] != null) {
					try {
						port = new Integer(hp[1]);
					} catch (NumberFormatException ex) {
						throw new SQLException("Non numeric port number");
					}
				}
			}
			// The account runs up to the '?' or the end; "host/" gives an empty account rather
			// than null, which still selects account authentication.
			if (idxSlash != -1) {
				if (-1 == idxQmark)
					account = _url.substring(idxSlash+1,_url.length());
				else	
					account = _url.substring(idxSlash+1,idxQmark);
			}

			// A bare trailing '?' still creates _info, but adds no entries.
			if (idxQmark != -1) {
				if (_info == null)
					_info = new Properties();
				String additionalProps = _url.substring(idxQmark+1,_url.length());
				if (additionalProps != null && additionalProps.length() > 0){								
					log.log(Level.FINEST,additionalProps);
					String[] propertySetArray = additionalProps.split("&");
					for (int i=0; i<propertySetArray.length; i++) {
						String property = propertySetArray[i];
						int ipos = property.indexOf("=");
						// Each pair needs a key and a value of at least one character each: "a="
						// fails because its length 2 is below ipos+2 = 3, and "=b" fails because
						// ipos is 0. In "a=b=c" the key is "a" and the value "b=c".
						if (1 > ipos || property.length() < ipos+2) 
							throw new SQLException("Malformed property");
						String key = property.substring(0,ipos);
						String value = property.substring(ipos+1,property.length());
						_info.put(key,value);
					}
				}
			}

			if (host == null || "".equals(host)) {
				throw new SQLException("Invalid URL: host not supplied");
			}
			// Also catches values that parsed as numbers, such as "db1:0", "db1:-5" or
			// "db1:70000".
			if (port < 1 || port > 65535) {
				throw new SQLException("Invalid URL: port not valid");
			}
			// Read after the URL properties are merged, so a query entry such as SSL=true switches
			// TLS on as well.
			_sslRequired = 
					_info != null && "true".equalsIgnoreCase(_info.getProperty("SSL"));
			_compressionRequired = 
					_info != null && "true".equalsIgnoreCase(_info.getProperty("compression"));
			_compressionThreshold = 0;
			if (_info != null) { 
				try {
					_compressionThreshold = 
							Integer.parseInt(_info.getProperty("compression_threshold"));
				} catch (NumberFormatException e) {
					//
					// Ignore this - use default value 
					//
				}
			}
			// closed is cleared only after connect returns; if it throws, the connection stays
			// marked closed.
			connect(host, port);
			closed = false;
		} catch (UnknownHostException e) {
			// Must come before the IOException handler because UnknownHostException is a subclass
			// of it; in the other order the code does not compile.
			throw new SQLException();
		} catch (IOException e) {
			throw new SQLException("ERROR in connecting to host ["+host+"]:["+port+"] "+e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			throw new SQLException("ERROR in connecting to SSL host ["+host+"]:["+port+"] "+e.getMessage());
		}
		// An account in the URL path selects the account-aware authentication request.
		if (null == account) 
			authenticate();
		else 
			authenticate(account);

		// Sends the whole merged property set, URL query entries included.
		if (_info != null) {			
			//
			// Send the properties if any were passed in
			//
			sendProperties();
		}
		log.exiting(CN,"doConnection");
	}

	/**
	 * Missing user or password are sent as empty strings; sendRequest throws on an error reply, so
	 * returning normally means the server accepted the login.
	 */
	protected void authenticate() throws SQLException {
		String user =_info.getProperty("user","");
		String password =_info.getProperty("password","");
		Response res = sendRequest(new AuthenticationRequest(user,password),null);
		assert res != null;
	}

	protected void authenticate(String account) throws SQLException {
		String user =_info.getProperty("user","");
		String password =_info.getProperty("password","");
		Response res = sendRequest(new AccountAuthenticationRequest(user,account,password),null);
		assert res != null;
	}

	protected void sendProperties() throws SQLException {
		sendRequest(new SetPropertiesRequest(_info),null);
	}

	protected boolean isSSLRequired() {		
		return _sslRequired;
	}

	protected boolean isCompressionRequired() {		
		return _compressionRequired;
	}

	protected int compressionThreshold() {		
		return _compressionThreshold;
	}

	protected Properties getInfo(){
		return _info;
	}
	
	protected int getIsolationLevel() {
		return _isolationLevel;
	}

	/**
	 * Builds a text trace of the current call path from an Exception that is never thrown, keeping
	 * each remaining frame with two tab characters in front.
	 */
	protected String getConnectionInfo() {
		Exception e = new Exception();
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		pw.flush();
		String source = sw.getBuffer().toString();
		// Frames are split on '\n' only; trim then removes any '\r' that a Windows line separator
		// leaves.
		String[] rows =source.split("\n");
		String info = "Connecting at:\n";
		for (int i=0; i<rows.length; i++) {
			String row = rows[i].trim();
			if (row.startsWith("java.lang.Exception")||          // exception line - don't display this
					row.startsWith("at junit.framework")||          // junit framework stuff
					row.startsWith("at org.eclipse")||              // plugin stuff 
					row.startsWith("at org.apache.tools.ant")) {    // ant stuff
					continue;
			} else {
				info +="\t\t"+row+"\n";
			}
		}
		return info;
	}
	
	/**
	 * Both branches end with the same pair of streams, wrapped in the reader and writer that every
	 * later request uses.
	 */
	protected void connect(String host, int port) throws NoSuchAlgorithmException, UnknownHostException, IOException {	
		log.entering(CN,"connect");
		InputStream in;
		OutputStream out;

		if (isSSLRequired()) {
			SocketFactory factory;
			//
			// Ignore invalid certificates
			//
			if (isEnabledNaiveTrustManager()) {
				factory = getSocketFactory();
			} else {
				factory = SSLSocketFactory.getDefault();
			}
			// The socket is created unconnected so its SSL parameters can be changed before
			// connect starts the handshake.
			SSLSocket s = (SSLSocket) factory.createSocket();
			if (!isEnabledNaiveTrustManager()) {
				SSLParameters params = s.getSSLParameters();
				// With "HTTPS" as the endpoint identification algorithm, the handshake checks that
				// the server certificate matches the host name; this is set only on the
				// default-factory path.
				params.setEndpointIdentificationAlgorithm("HTTPS");
				s.setSSLParameters(params);
			}
			s.connect(new InetSocketAddress(host,port));
			in = s.getInputStream();
			out = s.getOutputStream();
		} else {
			socket  = new Socket(host,port);
			out = socket.getOutputStream();
			in = socket.getInputStream();
		}
		// Compression settings are fixed here for the life of the connection.
		writer = new IOJBaseObjectWriter(out,isCompressionRequired(),compressionThreshold());
		reader = new IOJBaseObjectReader(new JBaseJDBCObjectFactory(),in);
		log.exiting(CN,"connect");
	}

	/**
	 * If initialization throws, the error is printed, the field stays null and null is returned,
	 * so a later call tries again.
	 */
	private static final SSLSocketFactory getSocketFactory() {
		if (sslSocketFactory == null) {
			try {
				TrustManager[] tm = { new NaiveTrustManager() };
				SSLContext sc = SSLContext.getInstance("TLS");
				// An empty key manager array means no client certificate is offered.
				sc.init(new KeyManager[0], tm, new SecureRandom());
				log.log(Level.INFO,"SSL protocol: "+sc.getProtocol());
				sslSocketFactory = sc.getSocketFactory();
			} catch (KeyManagementException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
		return sslSocketFactory;
	}

	/**
	 * Reads _info directly, case-insensitively.
	 */
	public boolean isEnabledNaiveTrustManager() {
		String trust = _info.getProperty("NaiveTrustManager");
		return (trust != null && trust.equalsIgnoreCase("true"));
	}

	@Override
	public int getHoldability() throws SQLException {
		return 0;
	}

	/**
	 * Maps protocol codes back to JDBC constants; -1 (never set) and any unknown code give
	 * TRANSACTION_NONE.
	 */
	@Override
	public int getTransactionIsolation() throws SQLException {
		int isolation = Connection.TRANSACTION_NONE;
		if (_isolationLevel == 0)
			isolation = Connection.TRANSACTION_NONE;
		else if (_isolationLevel == 1)
			isolation = Connection.TRANSACTION_READ_UNCOMMITTED;
		else if (_isolationLevel == 2)
			isolation = Connection.TRANSACTION_READ_COMMITTED;
		else if (_isolationLevel == 3)
			isolation = Connection.TRANSACTION_SERIALIZABLE;
		return isolation;
	}

	@Override
	public void clearWarnings() throws SQLException {
	}

	/**
	 * Closes writer then reader; an IOException becomes an SQLException, other exceptions are only
	 * printed, and closed is set in every case. Created statements are left as they are.
	 */
	@Override
	public void close() throws SQLException {
		log.entering(CN,"close");
		try {
			writer.close();
			reader.close();
		} catch (IOException e) {
			throw new SQLException();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closed = true;
			log.exiting(CN,"close (finally)");
		}
		log.exiting(CN,"close");
	}

	/**
	 * Runs sendRequest, so with no open transaction a TransactionStartRequest goes out first and
	 * then the commit, leaving inTransaction false.
	 */
	@Override
	public void commit() throws SQLException {
		log.entering(CN,"commit");
		if (autoCommit) {
			throw new SQLException("Connection is in auto-commit mode");
		}

		// Synchronized on the connection like compile, execute and the other request methods, so
		// the commit and its reply are not interleaved with theirs.
		synchronized(this) {
			sendRequest(new TransactionCommitRequest(),null);
			inTransaction = false;
		}
		log.exiting(CN,"commit");
	}

	@Override
	public void rollback() throws SQLException {
		if (autoCommit) {
			throw new SQLException("Connection is in auto-commit mode");
		}

		synchronized(this) {
			sendRequest(new TransactionRollbackRequest(),null);
			inTransaction = false;
		}
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		return autoCommit;
	}

	@Override
	public boolean isClosed() throws SQLException {
		return closed;
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		return false;
	}

	@Override
	public void setHoldability(int holdability) throws SQLException {
	}

	/**
	 * Codes follow the JDBC constant order except that REPEATABLE_READ has none and is rejected.
	 * The level takes effect at the next TransactionStartRequest, the only place it is read.
	 */
	@Override
	public void setTransactionIsolation(int level) throws SQLException {
		if (level == Connection.TRANSACTION_NONE)
			_isolationLevel = 0;
		else if (level == Connection.TRANSACTION_READ_COMMITTED)
			_isolationLevel = 2;
		else if (level == Connection.TRANSACTION_READ_UNCOMMITTED) 
			_isolationLevel = 1;
		else if (level == Connection.TRANSACTION_SERIALIZABLE) 
			_isolationLevel = 3;
		else 
			throw new SQLException("Unsupported transaction isolation level");
	}

	/**
	 * When switching from manual to auto-commit, commit runs while this.autoCommit is still false,
	 * so it does not throw; assigning first would break that.
	 */
	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		// Only a change of mode commits the open transaction
		if (inTransaction && autoCommit != this.autoCommit)
			commit();
		this.autoCommit = autoCommit;
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException {
	}

	@Override
	public String getCatalog() throws SQLException {
		return "";
	}

	@Override
	public void setCatalog(String catalog) throws SQLException {
	}

	/**
	 * Fetched from the server once and cached for later calls.
	 */
	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		if (databaseMetaData == null)
			readDatabaseMetaData();
		return databaseMetaData;
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return null;
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		if (autoCommit) {
			throw new SQLException("Connection is in auto-commit mode.");
		}
		return null;
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		if (autoCommit) {
			throw new SQLException("Connection is in auto-commit mode.");
		}
	}

	/**
	 * Registered in the weakly held statement set before being returned.
	 */
	@Override
	public Statement createStatement() throws SQLException {
		log.entering(CN,"createStatement");
		Statement stat = new JBaseJDBCSocketStatement(this);
		statements.add(stat);
		log.exiting(CN,"createStatement");
		return stat;
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		return createStatement(); // ignore extra parameters
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return createStatement(); // ignore extra parameters
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		return null;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void setTypeMap(Map map) throws SQLException {
	}

	@Override
	public String nativeSQL(String sql) throws SQLException {
		// TODO not implemented
		return sql;
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		return new JbaseJDBCCallableStatement(this,sql);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return prepareCall(sql);  // ignore extra parms
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return prepareCall(sql);  // ignore extra parms
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		log.entering(CN,"prepareStatement");
		log.fine("prepareStatement: '"+sql+"'");
		JBaseJDBCPreparedStatement preparedStatement = new JBaseJDBCPreparedStatement(this,sql);
		statements.add(preparedStatement); 
		log.exiting(CN,"prepareStatement");
		return preparedStatement;
	}

	/**
	 * Generated keys are refused only when the SQL, trimmed and upper-cased, starts with INSERT: "
	 * insert into T ..." throws, while "UPDATE ..." with RETURN_GENERATED_KEYS proceeds as a plain
	 * prepared statement.
	 */
	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		switch(autoGeneratedKeys) {
		case Statement.RETURN_GENERATED_KEYS:
			/* fall through */
		case Statement.NO_GENERATED_KEYS:
			if (autoGeneratedKeys == Statement.RETURN_GENERATED_KEYS 
					&& sql.toUpperCase().trim().startsWith("INSERT"))
				throw new SQLException("Not implemented yet");
			return prepareStatement(sql); // ignore extra parms
		default:
			throw new SQLException("Invalid Parameter: autoGeneratedKeys must be one of Statement.RETURN_GENERATED_KEYS or Statement.NO_GENERATED_KEYS");
		}
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return prepareStatement(sql); // ignore extra parms
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType,int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return prepareStatement(sql); // ignore extra parms
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		return null;
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException {
		if (autoCommit)
			throw new SQLException("Connection in auto-commit mode.");
		return null;
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		return null;
	}

	/**
	 * Runs at the start of every sendRequest, so the transaction start and its reply come before
	 * the caller's own request and each reply stays paired with its request.
	 */
	private void startTransactionIfNeeded() throws SQLException {
		log.entering(CN,"startTransactionIfNeeded");
		if (!autoCommit && !inTransaction) {
			try {
				log.fine("Starting transaction: sending request");
				TransactionStartRequest ref = new TransactionStartRequest(_isolationLevel);
				writer.writeRootObject(ref);
				inTransaction = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				log.fine("Starting transaction:");
				Response response = getResponse();
				log.fine("Starting transaction: response read OK.");
				checkErrorCode(null, response);
			}
			inTransaction = true;
		}

		log.exiting(CN,"startTransactionIfNeeded");
	}

	/**
	 * Writes one request and reads one reply; any error reply, terminal input request or read
	 * failure comes out as an SQLException from getResponse.
	 */
	Response sendRequest(JBaseSerializable request,JBaseJDBCSocketStatement statement) throws SQLException {
		startTransactionIfNeeded();

		// Clearing the flag first means only an update reply to this request can set it, through
		// checkErrorCode.
		if (statement!=null)
			statement.setWasAnUpdate(false);
		try {
			try {
				log.fine("sending request "+request.toString());
				// A write failure of any kind becomes an SQLException carrying the exception's
				// text.
				writer.writeRootObject(request);
			} catch (Exception e) {
				e.printStackTrace();
				SQLException ex = new SQLException(e.toString());
				log.throwing(CN,"sendRequest",ex);
				throw ex;
			}

			Response response = getResponse();
			checkErrorCode(statement, response);

			return response;
		} catch (ClassCastException e) {
			e.printStackTrace();
			throw new SQLException(e.toString());
		} 
	}

	/**
	 * Loops over incoming objects. Terminal output replies are logged and reading goes on; a null,
	 * a terminal input request or an SQL error ends with an SQLException, and any other reply ends
	 * the loop and is returned.
	 */
	protected Response getResponse() throws SQLException {
		log.entering(CN,"getResponse");
		Response returned = null;
		boolean errorInResponse = false;
		String errorMessage = "";
		try {
			while (true) {
				Object responseObj = reader.readRootObject();
				returned = (Response)responseObj;
				if (returned == null) {
					errorInResponse = true;
					errorMessage = "Internal error (response == null)";
					log.warning(errorMessage);
					break;
				}
				log.fine("getResponse: type = "+returned.getType()+" ( "+returned.getClass()+" )");
				if (returned instanceof InputOutputResponse) {
					InputOutputResponse ior = (InputOutputResponse)returned;
					if (ior.getCommand() == InputOutputResponse.OUTPUTCMD) {
						String output = new String(ior.getOutput().getBytes());									
						log.info("TERMINAL OUTPUT:"+output);
					} else if (ior.getCommand() == InputOutputResponse.INPUTCMD) {
						errorInResponse = true;
						errorMessage = "TERMINAL INPUT REQUESTED";
						if (ior.getOutput() != null) {
							String output = new String(ior.getOutput().getBytes());
							errorMessage = "TERMINAL INPUT PROMPT: "+output;
						}
						log.warning(errorMessage);
						break;
					}
				} else if (returned instanceof SQLErrorResponse) {
					errorInResponse = true;
					SQLErrorResponse errorResponse = (SQLErrorResponse)returned;
					// Example: class "42", subclass "000" and message "bad column" give "SQLSTATE
					// 42000 bad column".
					errorMessage = "SQLSTATE " + errorResponse.getSQLError().getSQLClass() + errorResponse.getSQLError().getSQLSubClass();
					errorMessage = errorMessage.concat(" "+errorResponse.getMessage());
					// Debug purposes:
					JBaseJDBCSocketStatement statement = new JBaseJDBCSocketStatement(this);
					Exception e = new Exception();
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					e.printStackTrace(pw);
					pw.flush();
					String source = sw.getBuffer().toString();
					LoggingRequest ref = new LoggingRequest(source);
					sendRequest(ref,statement);
					break;
				} else {
					if (returned instanceof SQLResponse) {
						//
						// Cache the last response, for use in Statement.getUpdateCount
						//
						lastResponse = ((SQLResponse)returned);
					}
					break;
				}
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			throw new SQLException(e.toString());
		} catch (IOException e) {
			e.printStackTrace();
			throw new SQLException(e.toString());
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new SQLException(ex.toString());
		}
		
		// Raised after the loop so every error path shares one throw with the message set inside
		// it.
		if (errorInResponse) {
			throw new SQLException(errorMessage);
		}

		log.exiting(CN,"getResponse");
		return returned;
	}

	SQLResponse getLastResponse() {
		return lastResponse;
	}

	/**
	 * Only update replies are acted on: the statement is marked as an update and given the
	 * server's count; other reply types pass unchanged.
	 */
	private void checkErrorCode(JBaseJDBCSocketStatement statement, Response response) throws SQLException {
		if (response.getType() == JBaseJDBCObjectFactory.TYPE.SQLUpdateResponse) { 
			SQLResponse sqlResponse = (SQLResponse)response;
			statement.setWasAnUpdate(true);
			statement.setUpdateCount(((SQLUpdateResponse)sqlResponse).getUpdateCount());
		}		
	}

	/**
	 * The server's statement id is stored on the statement; execute, bind, fetch, metadata and
	 * release requests all send this id back.
	 */
	synchronized void compile(final String sql,JBaseJDBCSocketStatement statement) throws SQLException {
		final SQLResponse res = (SQLResponse) sendRequest(new CompileRequest(sql),statement);
		final StatementID statementId = res.getStatementId();
		statement.setId(statementId);
	}

	synchronized void execute(JBaseJDBCSocketStatement statement)  throws SQLException {
		sendRequest(new ExecuteRequest(statement.getId()),statement);
	}

	/**
	 * Compile and execute run under one lock, which Java monitors let this thread take again, so
	 * no other synchronized request on this connection slips between them.
	 */
	synchronized void execute(final String sql,JBaseJDBCSocketStatement statement) throws SQLException {
		compile(sql,statement);
		execute(statement);
	}

	/**
	 * Same pattern as compile, with a PrecompileRequest.
	 */
	synchronized void precompile(final String sql,JBaseJDBCSocketStatement statement) throws SQLException {
		final SQLResponse res = (SQLResponse) sendRequest(new PrecompileRequest(sql),statement);
		final StatementID statementId = res.getStatementId();
		statement.setId(statementId);
	}

	/**
	 * Same pattern as compile, but the id refers to the named subroutine.
	 */
	synchronized void loadSubroutine(final String program,JBaseJDBCSocketStatement statement) throws SQLException {  
		final SQLResponse res = (SQLResponse) sendRequest(new LoadSubroutineRequest(program),statement);
		final StatementID statementId = res.getStatementId();
		statement.setId(statementId);
	}

	synchronized void bind(final ParameterList parms,JBaseJDBCSocketStatement statement) throws SQLException {
		sendRequest(new BindRequest(statement.getId(),parms),statement);
	}

	/**
	 * The reply must be an SQLParamsResponse; its parameter values are copied back into parms, so
	 * output parameters appear in the caller's list. Always returns true.
	 */
	synchronized boolean call(final ParameterList parms,JbaseJDBCCallableStatement statement) throws SQLException {
		parms.copyFrom(((SQLParamsResponse) sendRequest(new CallSubroutineRequest(statement.getId(), parms),statement)).getParameterList());
		return true;
	}

	synchronized void releaseStatement(JBaseJDBCSocketStatement statement) throws SQLException {
		sendRequest(new ReleaseRequest(statement.getId()),statement);
	}

	/**
	 * The catalog size is taken from lastResponse as an SQLUpdateResponse, so the reply to
	 * DatabaseMetaDataRequest must be of that type; any failure becomes an SQLException with no
	 * message.
	 */
	synchronized DatabaseMetaData readDatabaseMetaData() throws SQLException {
		try {
			JBaseJDBCSocketStatement statement = (JBaseJDBCSocketStatement) createStatement();
			final StatementID statementId = ((SQLResponse) sendRequest(new DatabaseMetaDataRequest(),statement)).getStatementId();
			statement.setId(statementId);
			JBaseJDBCSocketResultSet resultSet = new JBaseJDBCSocketResultSet(statement);
			databaseMetaData = new JBaseJDBCDatabaseMetaData(this);
			((JBaseJDBCDatabaseMetaData)databaseMetaData).setDbmdCatalog(resultSet, ((SQLUpdateResponse)lastResponse).getUpdateCount());
			return databaseMetaData;
		} catch (Exception e) {
			throw new SQLException();
		}
	}

	/**
	 * The catalog is updated only for update replies, and that path expects databaseMetaData to
	 * have been built by getMetaData first.
	 */
	synchronized JBaseJDBCSocketResultSet loadOnDemandDbmdProperty(String propertyName, ParameterList plist) throws SQLException {
		try {
			JBaseJDBCSocketStatement statement = (JBaseJDBCSocketStatement) createStatement();
			SQLResponse response = (SQLResponse) sendRequest(new DatabaseMetaDataRequest(propertyName,plist),statement);
			statement.setId(response.getStatementId());
			JBaseJDBCSocketResultSet resultSet = new JBaseJDBCSocketResultSet(statement);
			if (response.getType() == JBaseJDBCObjectFactory.TYPE.SQLUpdateResponse) 
				((JBaseJDBCDatabaseMetaData)databaseMetaData).setDbmdCatalog(resultSet, ((SQLUpdateResponse)response).getUpdateCount());
			return resultSet;
		} catch (Exception e) {
			throw new SQLException(e.getMessage());
		}
	}

	/**
	 * The metadata is also stored on the statement, and the reply must be an SQLRSMDResponse.
	 */
	synchronized ResultSetMetaData readResultSetMetaData(JBaseJDBCSocketStatement statement) throws SQLException {
		SQLResponse response = (SQLResponse) sendRequest(new MetaDataRequest(statement.getId()),statement);
		try {
			final PResultSetMetaData prsmd = (PResultSetMetaData)((SQLRSMDResponse)response).getPResultSetMetaData();
			statement.resultSetMetaData = new JBaseJDBCResultSetMetaData(prsmd);
			return statement.resultSetMetaData;
		} catch (Exception e) {
			throw new SQLException();
		}
	}

	Row[] fetchRows(final int nrows,JBaseJDBCSocketStatement statement) throws SQLException {
		// nrows is ignored; the statement's fetch size is requested
		sendRequest(new FetchRequest(statement.getId(),statement.getFetchSize()),statement);
		// Rows come from lastResponse, which the sendRequest call just above set through
		// getResponse.
		final PResultSet rs = ((SQLResultResponse)lastResponse).getPResultSet();
		try {
			final Object[] rawrows = rs.getRows();
			// The array has the raw length, and copying stops at the first null or non-Row entry,
			// leaving later slots null. Example: raw [r1, r2, null, r4] gives [r1, r2, null,
			// null], so callers treat the first null as the end.
			final Row[] rows =  new Row[rawrows.length];
			for (int i=0; i<rawrows.length; i++) {
				if (rawrows[i] == null) {
					return rows;
				} else {
					try {
						rows[i] = (Row)rawrows[i];
					} catch (ClassCastException e) {
						e.printStackTrace();
						return rows;
					}
				}
			}
			return rows;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SQLException(e.getMessage());
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			throw new SQLException("Internal Error: "+e.getMessage());
		} catch (Throwable t) {
			t.printStackTrace();
			throw new SQLException("Internal Error: "+t.getMessage());
		}
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements)
			throws SQLException {
		return null;
	}

	@Override
	public Clob createClob() throws SQLException {
		return null;
	}

	@Override
	public NClob createNClob() throws SQLException {
		return null;
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		return null;
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes)
			throws SQLException {
		return null;
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		return null;
	}

	@Override
	public String getClientInfo(String name) throws SQLException {
		return null;
	}

	@Override
	public boolean isValid(int timeout) throws SQLException {
		return false;
	}

	@Override
	public void setClientInfo(Properties properties)
			throws SQLClientInfoException {
	}

	@Override
	public void setClientInfo(String name, String value)
			throws SQLClientInfoException {
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return false;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return null;
	}

	@Override
	public void setSchema(String schema) throws SQLException {
	}

	@Override
	public String getSchema() throws SQLException {
		return null;
	}

	@Override
	public void abort(Executor executor) throws SQLException {
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
	}

	/**
	 * Returns 0, which JDBC reads as no timeout; setNetworkTimeout above stores nothing.
	 */
	@Override
	public int getNetworkTimeout() throws SQLException {
		return 0;
	}

}
