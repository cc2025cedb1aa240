/*
 * Stand-in for the helper library's DBHelper, which no registry serves. Written from its callers:
 * runs SQL on the connection it is handed, binding parameters in order, and never closes that
 * connection. An SQLException is wrapped in DatabaseException.
 */
package com.agiserver.helper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DBHelper {

	private static final DBHelper INSTANCE = new DBHelper();

	public static DBHelper getInstance() {
		return INSTANCE;
	}

	private PreparedStatement prepare(String sql, Connection conn, Object... params) throws SQLException {
		PreparedStatement statement = conn.prepareStatement(sql);
		for (int i = 0; params != null && i < params.length; i++) {
			statement.setObject(i + 1, params[i]);
		}
		return statement;
	}

	public List<Map<String, Object>> query(String sql, Connection conn, Object... params) throws DatabaseException {
		try (PreparedStatement statement = prepare(sql, conn, params); ResultSet rs = statement.executeQuery()) {
			ResultSetMetaData meta = rs.getMetaData();
			List<Map<String, Object>> rows = new ArrayList<>();
			while (rs.next()) {
				Map<String, Object> row = new LinkedHashMap<>();
				for (int column = 1; column <= meta.getColumnCount(); column++) {
					row.put(meta.getColumnLabel(column), rs.getObject(column));
				}
				rows.add(row);
			}
			return rows;
		} catch (SQLException e) {
			throw new DatabaseException(e, 10, sql);
		}
	}

	public Map<String, Object> firstRow(String sql, Connection conn, Object... params) throws DatabaseException {
		List<Map<String, Object>> rows = query(sql, conn, params);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public Object singleResult(String sql, Connection conn, Object... params) throws DatabaseException {
		Map<String, Object> row = firstRow(sql, conn, params);
		return row == null || row.isEmpty() ? null : row.values().iterator().next();
	}

	public int executeDml(String sql, Connection conn, Object... params) throws DatabaseException {
		try (PreparedStatement statement = prepare(sql, conn, params)) {
			return statement.executeUpdate();
		} catch (SQLException e) {
			throw new DatabaseException(e, 20, sql);
		}
	}

	public void close(Connection conn) {
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (SQLException e) {
			// nothing left to do with a connection that will not close
		}
	}
}
