package com.adventnet.mickey3.np.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * The JDBC work over a DataSource. Every statement is a PreparedStatement with its parameters
 * bound in order by setObject, and everything opened here is closed here.
 */
public class JDBCUtil {
	private static final Logger logger = Logger.getLogger(JDBCUtil.class.getName());
	private static final Logger dbLogger = Logger.getLogger(JDBCUtil.class.getName() + ".db");

	private final DataSource dataSource;

	public JDBCUtil(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public Connection getConnection() throws SQLException {
		return dataSource.getConnection();
	}

	/**
	 * Closes the connection, if any, without throwing.
	 */
	public void Close(Connection conn) {
		if(conn == null) {
			return;
		}
		try {
			conn.close();
		}
		catch(SQLException exp) {
			logger.log(Level.WARNING, "Problem while closing the connection", exp);
		}
	}

	/**
	 * Runs the query and hands the open ResultSet to the handler.
	 * @return the handler
	 */
	public <T extends ResultSetHandler> T executeQuery(String sql, T handler, Object... params) throws SQLException {
		try(Connection conn = getConnection();
			PreparedStatement ps = prepare(conn, sql, params);
			ResultSet rs = ps.executeQuery())
		{
			handler.handleResultSet(rs);
		}
		return handler;
	}

	/**
	 * Runs the statement on a connection of its own.
	 */
	public int executeUpdate(String sql, Object... params) throws SQLException {
		try(Connection conn = getConnection()) {
			return executeUpdate(conn, sql, params);
		}
	}

	/**
	 * Runs the statement on the caller's connection, which is left open.
	 */
	public int executeUpdate(Connection conn, String sql, Object... params) throws SQLException {
		try(PreparedStatement ps = prepare(conn, sql, params)) {
			return ps.executeUpdate();
		}
	}

	/**
	 * Runs the statement once for each params array, as one batch.
	 */
	public int[] executeBatch(String sql, Collection<Object[]> paramsList) throws SQLException {
		try(Connection conn = getConnection();
			PreparedStatement ps = conn.prepareStatement(sql))
		{
			for(Object[] params : paramsList) {
				bind(ps, params);
				ps.addBatch();
			}
			return ps.executeBatch();
		}
	}

	/**
	 * The logger for the statements that a save writes.
	 */
	public Logger dbLogger() {
		return dbLogger;
	}

	/**
	 * Adds one record naming the catalog, the SQL and its parameters.
	 */
	public void doLogging(List<String> logList, String catalog, String sql, String params) {
		logList.add("[" + catalog + "] " + sql + " " + params);
	}

	private static PreparedStatement prepare(Connection conn, String sql, Object[] params) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			bind(ps, params);
		}
		catch(SQLException | RuntimeException exp) {
			ps.close();
			throw exp;
		}
		return ps;
	}

	private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
		if(params == null) {
			return;
		}
		for(int i = 0; i < params.length; i++) {
			ps.setObject(i+1, params[i]);
		}
	}
}
