package com.belrevan.jdbc.driver;

import com.belrevan.jdbc.JBaseJDBCConnection;
import com.belrevan.jdbc.JBaseJDBCDriverConstants;
import com.belrevan.jdbc.JBaseJDBCSocketConnection;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The standard class for JDBC driver.  To use the driver call Class.forName("com.belrevan.jdbc.driver.JBaseJDBCDriver");
 */
public class JBaseJDBCDriver implements Driver, JBaseJDBCDriverConstants {
    /**
     * Register the JBase JDBC Driver with Driver Manager
     */
    static {
        // Runs once when the class is loaded. This is why Class.forName on this class is enough to
        // make the driver visible to DriverManager.
        try {
            DriverManager.registerDriver(new JBaseJDBCDriver());
        } catch (SQLException ex) {
            // Registration failure aborts class initialization, which surfaces to the caller as an
            // ExceptionInInitializerError.
            throw new RuntimeException("Cannot register driver");
        }
    }

    /**
     * @param url - a valid url starts with jdbc:jbase:thin:
     */
    public boolean acceptsURL(String url) throws SQLException {
        // The prefix check is case-sensitive; "JDBC:jbase:thin:" is refused.
        if(url != null && url.startsWith(JBASE_JDBC_THIN_PREFIX)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Connect to the correct Database using JBaseJDBCSocketConnection (wrapper) which manages socket connection
     * @param url - a valid url starting with jdbc:jbase:thin:
     * @param props - custom properties passed on to the JBase connection
     */    
    public Connection connect(String url, Properties props) throws SQLException {

        // The JDBC contract has connect return null for a URL this driver does not accept. That
        // lets DriverManager try other registered drivers.
        JBaseJDBCConnection jc = null;

        if(acceptsURL(url)) {
        	jc = getJbaseJDBCConnection(url, props);
        	// The connection object is built first and opened second, so a subclass's
        	// getJbaseJDBCConnection only needs to construct it. Any SQLException from
        	// doConnection propagates to the caller.
        	jc.doConnection();
        }

        return jc;
    }

    /**
     * Plugin point for extensions to supply their own connection.
     * @param url the connection url
     * @param props the connection properties
     * @return the connection to use
     */
    protected JBaseJDBCConnection getJbaseJDBCConnection(String url,Properties props){
    	// The default implementation opens a socket-based connection. Subclasses override this
    	// method to substitute another JBaseJDBCConnection.
    	return new JBaseJDBCSocketConnection(url,props);
    }
    
    /** Driver major version */
    public int getMajorVersion() {
        return DRV_MAJOR_VERSION;
    }

    /** Driver minor version */
    public int getMinorVersion() {
        return DRV_MINOR_VERSION;
    }

    /**
     * Property information is not provided; returns null.
     */
    public DriverPropertyInfo[] getPropertyInfo(String url,
            Properties props)   throws SQLException {
        // Callers of this method must handle a null result, because no property list is returned.
        return null;
    }

    
    /* The driver does not claim JDBC compliance */
    public boolean jdbcCompliant() {
        return DRV_JDBC_COMPLIANT;
    }

    /* No parent logger is provided; returns null. */
    public java.util.logging.Logger getParentLogger() {
        return null;
    }
}
