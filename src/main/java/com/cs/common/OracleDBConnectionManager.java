/*
 * Supplies Oracle JDBC connections from a lazily built singleton that loads the Oracle driver when
 * it is constructed. Each getConnection call opens a fresh connection, with no pooling, and
 * nothing here closes or reuses it. getDramaConnection instead opens a connection from the
 * db.url.poke, db.user.poke and db.password.poke properties.
 */
package com.cs.common;

import com.agiserver.helper.common.ConfigurationLoader;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class OracleDBConnectionManager {

	private static Logger logger = Logger.getLogger(OracleDBConnectionManager.class);
	private static OracleDBConnectionManager dbMngr = null;

	private String cnxnString = null;

	private OracleDBConnectionManager() throws com.agiserver.helper.DatabaseException {
		cnxnString = ConfigurationLoader.getProperty("oracle_db_url");
		try {
			// The driver is loaded once, when the singleton is built. A failure is wrapped with
			// the driver's message.
			Class.forName("oracle.jdbc.OracleDriver").newInstance();
			logger.info("oracle.jdbc.OracleDriver class found");
		} catch (Exception e) {
			throw new com.agiserver.helper.DatabaseException(e, DatabaseException.DB_DRIVER_LOAD_FAILED, e.getMessage());
		}
	}

	public static OracleDBConnectionManager getInstance() throws com.agiserver.helper.DatabaseException {
		if (dbMngr == null) {
			dbMngr = new OracleDBConnectionManager();
		}
		return dbMngr;
	}

	/**
	 * Opens a new connection to the oracle_db_url address with fixed credentials; a failure is
	 * wrapped with the driver's message as the action text.
	 */
	public synchronized Connection getConnection() throws com.agiserver.helper.DatabaseException {
		Connection conn = null;
		try {
			conn = DriverManager.getConnection(cnxnString,"<DB_USER>" , "<DB_PASSWORD>");
			return conn;
		} catch (SQLException e) {
			throw new com.agiserver.helper.DatabaseException(e, DatabaseException.DB_CONNECTION_FAILED, e.getMessage());
		}
	}

	public Connection getConnection(String url, String user, String password) throws SQLException {
		return DriverManager.getConnection(url, user, password);
	}

	/**
	 * SQLException reaches the caller unwrapped.
	 */
	public Connection getDramaConnection() throws  SQLException{
		Connection conn = null;    
		conn = getConnection(ConfigurationLoader.getProperty("db.url.poke"),ConfigurationLoader.getProperty("db.user.poke"), 
				ConfigurationLoader.getProperty("db.password.poke"));
		return conn;
	}
}
