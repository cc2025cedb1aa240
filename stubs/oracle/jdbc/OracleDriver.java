/*
 * Stand-in for Oracle's JDBC driver: no TABS Oracle server can be had here. It accepts
 * jdbc:oracle:thin:@host:port:sid and hands on to MariaDB's database sid, in sql_mode=ORACLE
 * (see stubs/tabs.sql).
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver {

	private static final String PREFIX = "jdbc:oracle:thin:@";

	static {
		try {
			DriverManager.registerDriver(new OracleDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX) && url.substring(PREFIX.length()).split(":").length == 3;
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String[] hostPortSid = url.substring(PREFIX.length()).split(":");
		String mariadbUrl = "jdbc:mysql://" + hostPortSid[0] + ":" + hostPortSid[1] + "/" + hostPortSid[2]
				+ "?sessionVariables=sql_mode=ORACLE&jdbcCompliantTruncation=false";
		return DriverManager.getConnection(mariadbUrl, info);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
