/*
 * Runs the persistence layer end to end. It builds a DataSource, runs the DDL in schema.sql
 * statement by statement, then wires JDBCUtil, Meta and one CorePersistenceImpl under two front
 * ends. NPersistence names SQL and entity definitions by ids held in Meta's stores, and
 * DynamicPersistence takes SQL text. Row calls, a stored query, raw SQL and an entity fetch,
 * change and save then run in that order, each printing its result. Each id has to be added to its
 * Meta store before any call that names it.
 */
package com.adventnet.mickey3.example;

import com.adventnet.mickey3.np.DBRow;
import com.adventnet.mickey3.np.dao.CorePersistence;
import com.adventnet.mickey3.np.dao.DynamicPersistence;
import com.adventnet.mickey3.np.dao.JDBCUtil;
import com.adventnet.mickey3.np.dao.NPersistence;
import com.adventnet.mickey3.np.dao.internal.CorePersistenceImpl;
import com.adventnet.mickey3.np.dao.internal.DynaPersistenceImpl;
import com.adventnet.mickey3.np.dao.internal.NPersistenceImpl;
import com.adventnet.mickey3.np.dataobject.EntityDO;
import com.adventnet.mickey3.np.dataset.NDataSet;
import com.adventnet.mickey3.np.meta.Meta;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import javax.sql.DataSource;

/**
 * Creates a department and its employees (schema.sql) and uses each kind of call once. The first
 * argument, if any, is the JDBC URL of another database; H2 in memory is the default.
 */
public class BackendExample {
	public static void main(String[] args) throws Exception {
		// The H2 options keep the in-memory database alive after its last connection closes, which
		// matters because each getConnection below opens a new connection; they also keep
		// identifiers in the case written and compare them ignoring case.
		String url = args.length > 0 ? args[0]
				: "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
		// A dynamic proxy serves as the DataSource: each getConnection call, with or without user
		// and password arguments, opens a fresh DriverManager connection to the URL, and every
		// other method throws UnsupportedOperationException.
		DataSource dataSource = (DataSource) Proxy.newProxyInstance(BackendExample.class.getClassLoader(),
				new Class<?>[] {DataSource.class}, (proxy, method, params) -> {
					if (!method.getName().equals("getConnection")) {
						throw new UnsupportedOperationException(method.getName());
					}
					return DriverManager.getConnection(url);
				});
		try (InputStream in = BackendExample.class.getResourceAsStream("/schema.sql");
				Connection conn = dataSource.getConnection(); Statement stmt = conn.createStatement()) {
			// Splits the script on every semicolon, so a semicolon inside a literal or comment in
			// schema.sql would cut a statement in two; blank pieces, such as the text after the
			// last semicolon, are skipped.
			for (String ddl : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
				if (!ddl.isBlank()) {
					stmt.execute(ddl);
				}
			}
		}

		// Each layer is built on the one before, and both front ends share the single
		// CorePersistence.
		JDBCUtil jdbc = new JDBCUtil(dataSource);
		Meta meta = new Meta(jdbc);
		CorePersistence core = new CorePersistenceImpl(jdbc, meta);
		NPersistence persistence = new NPersistenceImpl(core);
		DynamicPersistence dynamic = new DynaPersistenceImpl(core);

		System.out.println("inserted: " + persistence.insertRow("Dept", 1, "Sales", null));
		System.out.println("inserted: " + persistence.insertRow("Dept", 2, "Support", 50));
		DBRow dept = persistence.fetchRow("Dept", 1);
		System.out.println("fetched: " + dept);
		// set changes the fetched row in memory only; the change reaches the table through
		// updateRow on the next line.
		dept.set("name", "Marketing");
		System.out.println("updated: " + persistence.updateRow(dept) + " " + persistence.fetchRow("Dept", 1));
		System.out.println("deleted: " + persistence.deleteRow("Dept", 2) + ", rows left "
				+ persistence.fetchRows("Dept", null).size());

		// The query must be stored under deptByName before fetchDataSet names it; its one ?
		// receives Marketing.
		meta.sqlObjStore().add("deptByName", meta.createSqlObject("SELECT * FROM Dept WHERE name = ?"));
		NDataSet dataSet = persistence.fetchDataSet("deptByName", "Marketing");
		while (dataSet.next()) {
			System.out.println("kept SQL 'deptByName': id " + dataSet.$("id") + ", budget " + dataSet.$("budget"));
		}

		System.out.println("SQL text, rows inserted: "
				+ dynamic.executeUpdate("INSERT INTO Emp VALUES (?, ?, ?, ?)", 10, 1, "Ann", 3000));
		dataSet = dynamic.fetchDataSet("SELECT e.name FROM Emp e WHERE e.deptId = ?", 1);
		while (dataSet.next()) {
			// The column is read by its name as written in the select list, qualified by the alias
			// e.
			System.out.println("SQL text, employee: " + dataSet.$("e.name"));
		}

		meta.entityDefnStore().add("deptWithEmps",
				meta.createEntityDefn("select * from Dept d LEFT JOIN Emp e ON d.id = e.deptId"));
		EntityDO entity = persistence.fetchEntityDO("deptWithEmps", 1);
		System.out.println("entity fetched: " + entity);
		// addRow takes the logical table name e, the alias from the entity SQL, followed by the
		// row's column values; saveEntityDO then writes the pending change, and the refetch shows
		// it.
		entity.addRow("e", 11, 1, "Bob", 2500);
		persistence.saveEntityDO(entity);
		System.out.println("entity saved: " + persistence.fetchEntityDO("deptWithEmps", 1));
	}
}
