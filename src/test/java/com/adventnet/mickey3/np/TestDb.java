/*
 * Gives each test its own in-memory H2 database. The constructor names a fresh database and runs
 * the statements of /schema.sql against it. It then builds JDBCUtil, Meta and the persistence
 * objects in that order, each taking the one before it. seed adds fixed rows and sql runs
 * statements on a new connection. column reads a query's first column back as text, so tests can
 * check the library's effects through plain JDBC.
 */
package com.adventnet.mickey3.np;

import com.adventnet.mickey3.np.dao.CorePersistence;
import com.adventnet.mickey3.np.dao.DynamicPersistence;
import com.adventnet.mickey3.np.dao.JDBCUtil;
import com.adventnet.mickey3.np.dao.NPersistence;
import com.adventnet.mickey3.np.dao.ParamsHook;
import com.adventnet.mickey3.np.dao.internal.CorePersistenceImpl;
import com.adventnet.mickey3.np.dao.internal.DynaPersistenceImpl;
import com.adventnet.mickey3.np.dao.internal.NPersistenceImpl;
import com.adventnet.mickey3.np.meta.Meta;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import org.h2.jdbcx.JdbcDataSource;

/**
 * A new H2 database in memory with the example's schema (Dept, and Emp whose deptId cascades its
 * deletes), and the library's objects built over it as a caller builds them.
 */
public class TestDb {
	/**
	 * Incremented for each instance so every TestDb gets a differently named database and tests
	 * never see one another's rows.
	 */
	private static int count;

	public final JDBCUtil jdbc;
	public final Meta meta;
	public final CorePersistence core;
	public final NPersistence persistence;
	public final DynamicPersistence dynamic;
	private final JdbcDataSource dataSource = new JdbcDataSource();

	public TestDb() throws Exception {
		this(null);
	}

	public TestDb(ParamsHook paramsHook) throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after a connection closes, which
		// the separate connections opened by sql and column rely on.
		dataSource.setURL("jdbc:h2:mem:test" + (++count)
				+ ";DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
		try (InputStream in = TestDb.class.getResourceAsStream("/schema.sql")) {
			// Splitting on a semicolon plus any following whitespace breaks the script into single
			// statements; sql skips blank pieces.
			sql(new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";\\s*"));
		}
		jdbc = new JDBCUtil(dataSource);
		meta = new Meta(jdbc, paramsHook);
		core = new CorePersistenceImpl(jdbc, meta);
		persistence = new NPersistenceImpl(core);
		dynamic = new DynaPersistenceImpl(core);
	}

	/**
	 * Dept 1 Sales (Emps 10 Ann 3000, 11 Bob 2500), Dept 2 Support (Emp 20 Cid 4000), Dept 3 Empty.
	 */
	public TestDb seed() throws SQLException {
		sql("INSERT INTO Dept VALUES (1, 'Sales', 10), (2, 'Support', 20), (3, 'Empty', 30)",
				"INSERT INTO Emp VALUES (10, 1, 'Ann', 3000), (11, 1, 'Bob', 2500), (20, 2, 'Cid', 4000)");
		return this;
	}

	public void sql(String... statements) throws SQLException {
		try (Connection conn = dataSource.getConnection(); Statement stmt = conn.createStatement()) {
			for (String sql : statements) {
				if (!sql.isBlank()) {
					stmt.execute(sql);
				}
			}
		}
	}

	/**
	 * The first column of the query's rows, joined by commas: "Ann,Bob".
	 */
	public String column(String query) throws SQLException {
		StringBuilder buff = new StringBuilder();
		try (Connection conn = dataSource.getConnection(); Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery(query)) {
			while (rs.next()) {
				// A SQL NULL is appended as the text null.
				buff.append(buff.length() > 0 ? "," : "").append(rs.getObject(1));
			}
		}
		return buff.toString();
	}
}
