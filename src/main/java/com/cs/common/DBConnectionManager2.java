/*
 * Pools MySQL connections behind a lazily built singleton: idle connections sit in a static list,
 * getConnection takes the oldest or opens a new one, and returnConnection puts one back unless a
 * positive maximum is reached. The static initializer builds the singleton at class load, which
 * opens the configured initial count. Every caught error is written both to this class's logger
 * and to the 'admin' logger, and failures reach callers as com.agiserver.helper.DatabaseException.
 */
package com.cs.common;

import com.agiserver.helper.DBHelper;
import com.agiserver.helper.common.ConfigurationLoader;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class DBConnectionManager2 {
	private static final Logger logger = Logger.getLogger(DBConnectionManager2.class);
	/**
	 * Second sink named 'admin' that receives each caught exception alongside the class logger.
	 */
	private static final Logger error_logger = Logger.getLogger("admin");
	private static DBConnectionManager2 dbMngr = null;

	/**
	 * Static, so it is rewritten each time the constructor runs.
	 */
	private static String cnxnString = null;

	private static List<Connection> pool = null;

	private static int initialConnection;
	private static int maxConnection;
	static {
		// A failure is only logged; dbMngr stays null and a later getInstance retries the build.
		initConnection();
	}
	private DBConnectionManager2() throws com.agiserver.helper.DatabaseException {
		// No zeroDateTimeBehavior option is added here, and pool sizes come from the singular keys
		// INITIAL_ACTIVE_CONNECTION and MAX_ACTIVE_CONNECTION.
		cnxnString = ConfigurationLoader.getProperty("db.url") + "?user=" + ConfigurationLoader.getProperty("db.user")
				+ "&password=" + ConfigurationLoader.getProperty("db.password");
		initialConnection = Integer.valueOf(ConfigurationLoader.getProperty("INITIAL_ACTIVE_CONNECTION", "0"));
		maxConnection = Integer.valueOf(ConfigurationLoader.getProperty("MAX_ACTIVE_CONNECTION", "0"));
		// Missing keys give 0 and negatives become 0; a non-numeric value throws
		// NumberFormatException out of the constructor.
		initialConnection = initialConnection < 0 ? 0 : initialConnection;
		maxConnection = maxConnection < 0 ? 0 : maxConnection;
		pool = new ArrayList<Connection>();
		try {
			Class.forName("com.mysql.jdbc.Driver").newInstance();
			init();
		} catch (Exception e) {
			error_logger.error("Exception: ", e);
			// The code constant comes from com.cs.common.DatabaseException, while the thrown type
			// is the helper's DatabaseException.
			throw new com.agiserver.helper.DatabaseException(e, DatabaseException.DB_DRIVER_LOAD_FAILED);
		}

	}

	private void init() {

		try {
			// Stops at the first connection that fails to open and keeps those already added.
			if (initialConnection > 0) {
				logger.info("Creating init connection " + initialConnection + " with url = " + ConfigurationLoader.getProperty("db.url"));
				for (int i = 0; i < initialConnection; i++) {
					pool.add(addConnection());
				}
			}
		} catch (Exception ex) {
			error_logger.error("Exception: ", ex);
			logger.error(ex.getMessage(), ex);
		}
	}
	
	private static void initConnection() {
		try {
			getInstance();
		} catch (Exception ex) {
			error_logger.error("Exception: ", ex);
			logger.error(ex.getMessage(), ex);
		}
	}

	public static DBConnectionManager2 getInstance() throws com.agiserver.helper.DatabaseException {
		if (dbMngr == null) {
			dbMngr = new DBConnectionManager2();
		}
		return dbMngr;
	}

	private Connection addConnection() throws com.agiserver.helper.DatabaseException {
		try {
			Connection conn = DriverManager.getConnection(cnxnString);
			logger.debug("Creating new db connection");
			return conn;
		} catch (SQLException e) {
			error_logger.error("Exception: ", e);
			throw new com.agiserver.helper.DatabaseException(e, DatabaseException.DB_CONNECTION_FAILED);
		}
	}

	public synchronized Connection getConnection() throws com.agiserver.helper.DatabaseException {
		logger.debug("Current pool size  = " + pool.size());
		// The maximum is not checked here; it only bounds how many idle connections
		// returnConnection keeps.
		if (pool.size() == 0) {
			return addConnection();
		} else {
			// Hands out the oldest idle connection. One that is closed, fails a 5-second validity
			// check, or whose check throws, is closed and replaced.
			Connection conn = pool.remove(0);
			try {
				if (conn == null || conn.isClosed() || !conn.isValid(5)) {
					// A bad connection is closed through DBHelper and replaced; if the replacement
					// cannot open, DatabaseException goes to the caller.
					DBHelper.getInstance().close(conn);
					conn = addConnection();
				}
			} catch (SQLException e) {
				error_logger.error("Exception: ", e);
				logger.error(e.getMessage(), e);
				DBHelper.getInstance().close(conn);
				conn = addConnection();
			}
			return conn;
		}
	}

	/**
	 * Opens a direct connection outside the pool with the given settings.
	 */
	public Connection getConnection(String url, String user, String password) throws SQLException {
		return DriverManager.getConnection(url, user, password);
	}

	public synchronized void returnConnection(Connection conn) {
		if (conn == null) {
			return;
		}
		// With maximum 2 and 2 idle, a third returned connection is closed; a maximum of 0 keeps
		// every returned connection.
		if (maxConnection > 0) {
			if (pool.size() < maxConnection) {
				pool.add(conn);
			} else {
				DBHelper.getInstance().close(conn);
			}
		} else {
			pool.add(conn);
		}
		logger.debug("Current pool size = " + pool.size());
	}

	@Override
	public void finalize() {
		for (Connection conn : pool) {
			try {
				if (conn != null && !conn.isClosed()) {
					conn.close();
				}
			} catch (SQLException e) {
				error_logger.error("Exception: ",e);
			}
		}
	}
}
