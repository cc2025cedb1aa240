/*
 * Keeps a lazily built singleton that hands out MySQL connections from a list of idle ones,
 * opening new ones when the list is empty. The static initializer builds the singleton at class
 * load, which opens the configured initial count. getConnection takes from the front of the list
 * and returnConnection appends to the back, keeping at most the maximum when that is positive. A
 * connection is reused only if its caller hands it back through returnConnection.
 */
package com.cs.common;

import com.agiserver.helper.common.ConfigurationLoader;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class DBConnectionManager {
	private static final Logger logger = Logger.getLogger(DBConnectionManager.class);

	private static DBConnectionManager dbMngr = null;

	private String cnxnString = null;

	/**
	 * Static but replaced with a fresh list whenever the constructor runs.
	 */
	private static List<Connection> pool = null;

	private static int initialConnection;
	private static int maxConnection;
	static {
		initConnection();
	}
	private DBConnectionManager() throws DatabaseException {
		// Credentials travel in the URL query string; zeroDateTimeBehavior=convertToNull has the
		// MySQL driver return null for zero dates.
		cnxnString = ConfigurationLoader.getProperty("db.url") + "?user=" + ConfigurationLoader.getProperty("db.user")
				+ "&password=" + ConfigurationLoader.getProperty("db.password") + "&zeroDateTimeBehavior=convertToNull";
		// Missing keys default to 0 and negatives become 0; a non-numeric value throws
		// NumberFormatException out of the constructor.
		initialConnection = Integer.valueOf(ConfigurationLoader.getProperty("INITIAL_ACTIVE_CONNECTIONS", "0"));
		maxConnection = Integer.valueOf(ConfigurationLoader.getProperty("MAX_ACTIVE_CONNECTIONS", "0"));
		initialConnection = initialConnection < 0 ? 0 : initialConnection;
		maxConnection = maxConnection < 0 ? 0 : maxConnection;
		pool = new ArrayList<Connection>();
		try {
			Class.forName("com.mysql.jdbc.Driver").newInstance();
			init();
		} catch (Exception e) {
			throw new DatabaseException(e, DatabaseException.DB_DRIVER_LOAD_FAILED);
		}

	}

	private void init() {

		try {
			// The first connection that fails ends the loop and is only logged; with 5 configured
			// and the third failing, 2 stay in the list.
			if (initialConnection > 0) {
				logger.info("init db conns: " + initialConnection + ", db url: " + ConfigurationLoader.getProperty("db.url"));
				for (int i = 0; i < initialConnection; i++) {
					pool.add(addConnection());
				}
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
	}
	
	private static void initConnection() {
		try {
			getInstance();
		} catch (Exception ex) {	
			StringBuffer   sb   =   new   StringBuffer(500); 
			StackTraceElement[]   st   =   ex.getStackTrace(); 
			sb.append(ex.getClass().getName()+": "+ex.getMessage()+"\n");   
			for(int   ile   =   0;   ile <   st.length   ;   ile++) 
			{ 
				sb.append("\t at "+st[ile].toString()+"\n"); 
			} 
			logger.error("exception while creating burst: " + sb.toString());
			logger.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Builds the instance on first call; if construction throws, dbMngr stays null for the next
	 * call.
	 */
	public static DBConnectionManager getInstance() throws DatabaseException {
		if (dbMngr == null) {
			dbMngr = new DBConnectionManager();
		}
		return dbMngr;
	}

	private Connection addConnection() throws DatabaseException {
		try {
			Connection conn = DriverManager.getConnection(cnxnString);
			logger.debug("Creating new db connection");
			return conn;
		} catch (SQLException e) {
			throw new DatabaseException(e, DatabaseException.DB_CONNECTION_FAILED);
		}
	}

	public synchronized Connection getConnection() throws DatabaseException {
		logger.debug("new conn, current pool size: " + pool.size());
		// The maximum is not checked here; it only bounds how many idle connections
		// returnConnection keeps.
		if (pool.size() == 0) {
			return addConnection();
		} else {
			// Takes the oldest idle connection. One that is closed, fails a 5-second validity
			// check, or whose check throws, is closed and swapped for a new one.
			Connection conn = pool.remove(0);
			try {
				if (conn == null || conn.isClosed() || !conn.isValid(5)) {
					Helper.closeConnection(conn);
					conn = addConnection();
				}
			} catch (SQLException e) {
				logger.error(e.getMessage(), e);
				Helper.closeConnection(conn);
				conn = addConnection();
			}
			return conn;
		}
	}

	/**
	 * Opens a direct connection with the given settings; the pool never tracks it.
	 */
	public Connection getConnection(String url, String user, String password) throws SQLException {
		return DriverManager.getConnection(url, user, password);
	}

	public synchronized void returnConnection(Connection conn) {
		if (conn == null) {
			return;
		}
		// With maximum 3 and 3 idle, a fourth returned connection is closed; a maximum of 0, from
		// a missing or negative setting, keeps every returned connection.
		if (maxConnection > 0) {
			if (pool.size() < maxConnection) {
				pool.add(conn);
			} else {
				try {
					conn.close();
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		} else {
			pool.add(conn);
		}
		logger.debug("conn returned, current pool size: " + pool.size());
	}

	@Override
	public void finalize() {
		for (Connection conn : pool) {
			try {
				if (conn != null && !conn.isClosed()) {
					conn.close();
				}
			} catch (SQLException e) {
				// ignore;
			}
		}
	}
}
