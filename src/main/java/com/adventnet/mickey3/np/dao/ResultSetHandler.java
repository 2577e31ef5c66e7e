package com.adventnet.mickey3.np.dao;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads a query's ResultSet while it is open.
 */
public interface ResultSetHandler {

	void handleResultSet(ResultSet rs) throws SQLException;
}
