/*
 * Exercises the row calls and the SQL calls against a fresh H2 database per test. The calls cover
 * rows by table name and key, statements stored by id, statements given as text, a ParamsHook that
 * rewrites parameters, and the argument checks behind them. Results are checked through the
 * returned objects and again by reading the tables back with TestDb.column.
 */
package com.adventnet.mickey3.np.dao;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.mickey3.np.DBRow;
import com.adventnet.mickey3.np.NRow;
import com.adventnet.mickey3.np.NoSuchColumnException;
import com.adventnet.mickey3.np.TestDb;
import com.adventnet.mickey3.np.dataset.NDataSet;
import com.adventnet.mickey3.np.internal.NRowImpl;
import com.adventnet.mickey3.np.meta.Meta;
import com.adventnet.mickey3.np.meta.db.NTable;
import com.adventnet.mickey3.np.query.dml.SqlObject.ParamsInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import org.junit.jupiter.api.Test;

class RowPersistenceTest {

	/**
	 * Returns its arguments as an Object[], so a row can be written as a(10, 1, "Ann", 3000).
	 */
	private static Object[] a(Object... values) {
		return values;
	}

	/**
	 * Collects the name column of every row; tests read .names from the value executeQuery
	 * returns.
	 */
	private static class Names implements ResultSetHandler {
		final List<Object> names = new ArrayList<>();

		@Override
		public void handleResultSet(java.sql.ResultSet rs) throws java.sql.SQLException {
			while (rs.next()) {
				names.add(rs.getObject("name"));
			}
		}
	}

	/**
	 * Builds one name:salary entry per row, space separated, such as Ann:3000 Bob:2500; trim drops
	 * the trailing space.
	 */
	private static String names(NDataSet ds) {
		StringBuilder buff = new StringBuilder();
		while (ds.next()) {
			buff.append(ds.$("name")).append(':').append(ds.$("salary")).append(' ');
		}
		return buff.toString().trim();
	}

	/** Job 1: rows of one table by name through NPersistenceImpl, with the default filled, NOT NULL refused, a column
	 * cleared and a composite key set column by column. */
	@Test
	void rowsOfOneTable() throws Exception {
		TestDb db = new TestDb();
		NPersistence p = db.persistence;
		NTable dept = db.meta.tableStore().$("Dept");
		NTable emp = db.meta.tableStore().$("Emp");

		assertEquals("Dept:([1],Sales,10)", p.insertRow("Dept", 1, "Sales", 10).toString());
		NRow row = new NRowImpl("Dept", dept);
		row.set("id", 2);
		row.set("name", "Support");
		// budget is never set, yet both the returned row and the table show 100, so the insert
		// fills it in.
		assertEquals("Dept:([2],Support,100)", p.insertRow(row).toString());
		assertEquals("100", db.column("SELECT budget FROM Dept WHERE id = 2"));
		assertEquals(2, p.insertRows(List.<NRow>of(new NRowImpl("Emp", emp, a(10, 1, "Ann", 3000)),
				new NRowImpl("Emp", emp, a(11, 1, "Bob", 2500)))).size());
		db.core.insertRows("Emp", List.<Object[]>of(a(20, 2, "Cid", 4000)));
		assertEquals("Ann,Bob,Cid", db.column("SELECT name FROM Emp ORDER BY id"));

		assertThrows(IllegalStateException.class, () -> p.insertRow("Dept", 9, null, 1));
		// The second array has a null name, and the check that follows shows neither 8 nor 9 was
		// stored.
		assertThrows(IllegalStateException.class,
				() -> db.core.insertRows("Dept", List.<Object[]>of(a(8, "Ok", 1), a(9, null, 1))));
		assertEquals("1,2", db.column("SELECT id FROM Dept ORDER BY id"));

		DBRow bob = p.fetchRow("Emp", 11);
		assertEquals("Emp:([11],1,Bob,2500)", bob.toString());
		// A key with no row gives null rather than an exception.
		assertNull(p.fetchRow("Emp", 99));
		// Ann at 3000 and Cid at 4000 pass salary > 2600, while Bob at 2500 does not; a null
		// filter returns all three rows.
		assertEquals("[Emp:([10],1,Ann,3000), Emp:([20],2,Cid,4000)]", p.fetchRows("Emp", "salary > 2600").toString());
		assertEquals(3, p.fetchRows("Emp", null).size());

		bob.set("salary", 2700);
		assertTrue(p.updateRow(bob));
		assertTrue(p.updateRow("Dept", Map.of("name", "Sales2"), 1));
		assertFalse(p.updateRow("Dept", Map.of("name", "X"), 99));
		// AND binds before OR. Bob, now at 2700, meets deptId = 1 AND salary < 3000, Cid meets id
		// = 20, and Ann at 3000 meets neither, so 2 rows change.
		assertEquals(2, p.updateRows("Emp", Map.of("salary", 5000), "deptId = 1 AND salary < 3000 OR id = 20"));
		assertEquals("3000,5000,5000", db.column("SELECT salary FROM Emp ORDER BY id"));
		assertEquals("Sales2", db.column("SELECT name FROM Dept WHERE id = 1"));
		DBRow cid = p.fetchRow("Emp", 20);
		// Setting null stores SQL NULL, which column() prints as null.
		cid.set("salary", null);
		assertTrue(p.updateRow(cid));
		assertEquals("null", db.column("SELECT salary FROM Emp WHERE id = 20"));

		assertTrue(p.deleteRow("Emp", 20));
		assertFalse(p.deleteRow("Emp", 20));
		assertTrue(p.deleteRow(p.fetchRow("Emp", 10)));
		assertEquals("Bob", db.column("SELECT name FROM Emp"));
		assertEquals(1, p.deleteRows("Dept", "id = 1"));
		// Deleting Dept 1 cascades to Bob, its last employee, so Dept reads 2 and Emp reads empty,
		// giving "2".
		assertEquals("2", db.column("SELECT id FROM Dept") + db.column("SELECT id FROM Emp"));

		db.sql("CREATE TABLE Pair (a INT, b INT, PRIMARY KEY (a, b))");
		NRow pair = new NRowImpl("Pair", db.meta.tableStore().$("Pair"));
		pair.set("a", 1);
		pair.set("b", 2);
		// Pair has a two-column key, and each key value is bracketed separately.
		assertEquals("Pair:([1],[2])", p.insertRow(pair).toString());
	}

	/** Job 2: SQL kept by id in the SqlObjStore, run through NPersistenceImpl; wrong counts and SELECT-as-update refused. */
	@Test
	void storedSqlById() throws Exception {
		TestDb db = new TestDb().seed();
		Meta meta = db.meta;
		NPersistence p = db.persistence;
		meta.sqlObjStore().add("byDept", meta.createSqlObject("SELECT name, salary FROM Emp WHERE deptId = ? ORDER BY id"));
		meta.sqlObjStore().add("raise", meta.createSqlObject("UPDATE Emp SET salary = salary + ? WHERE deptId = ?"));
		meta.sqlObjStore().add("addDept", meta.createSqlObject("INSERT INTO Dept VALUES (?, ?, ?)"));

		// The stored SELECT takes deptId 1 and returns the Sales employees in id order.
		assertEquals("Ann:3000 Bob:2500", names(p.fetchDataSet("byDept", 1)));
		assertEquals("[Cid]", p.executeQuery("byDept", new Names(), 2).names.toString());
		// The raise of 100 reaches both Dept 1 rows, 3000 to 3100 and 2500 to 2600, and leaves Cid
		// at 4000.
		assertEquals(2, p.executeUpdate("raise", 100, 1));
		assertEquals("3100,2600,4000", db.column("SELECT salary FROM Emp ORDER BY id"));
		assertArrayEquals(new int[] {1, 1}, p.executeBatch("addDept", List.<Object[]>of(a(4, "A", 1), a(5, "B", 2))));
		assertEquals("A,B", db.column("SELECT name FROM Dept WHERE id > 3 ORDER BY id"));

		// Each call either passes a parameter count other than the statement's ? count or runs a
		// SELECT as an update or batch; the salaries checked afterwards show none of them reached
		// the table.
		assertThrows(IllegalArgumentException.class, () -> p.fetchDataSet("byDept"));
		assertThrows(IllegalArgumentException.class, () -> p.executeQuery("byDept", new Names(), 1, 2));
		assertThrows(IllegalArgumentException.class, () -> p.executeUpdate("raise", 100));
		assertThrows(IllegalArgumentException.class, () -> p.executeBatch("addDept", List.<Object[]>of(a(6, "C"))));
		assertThrows(IllegalArgumentException.class, () -> p.executeUpdate("byDept", 1));
		assertThrows(IllegalArgumentException.class, () -> p.executeBatch("byDept", List.<Object[]>of(a(1))));
		assertEquals("3100,2600,4000", db.column("SELECT salary FROM Emp ORDER BY id"));
		assertThrows(NoSuchElementException.class, () -> p.executeUpdate("nope"));
	}

	/** Job 3: SQL given as text through DynaPersistenceImpl. */
	@Test
	void sqlAsText() throws Exception {
		TestDb db = new TestDb().seed();
		DynamicPersistence d = db.dynamic;

		// Ann's 3000 is not greater than 3000, so only Cid matches.
		assertEquals("Cid:4000", names(d.fetchDataSet("SELECT name, salary FROM Emp WHERE salary > ?", 3000)));
		assertEquals("[Ann, Bob]",
				d.executeQuery("SELECT name FROM Emp WHERE deptId = ? ORDER BY id", new Names(), 1).names.toString());
		assertEquals(1, d.executeUpdate("DELETE FROM Emp WHERE name = ?", "Bob"));
		assertArrayEquals(new int[] {1, 1}, d.executeBatch("UPDATE Emp SET salary = ? WHERE id = ?",
				List.<Object[]>of(a(1, 10), a(2, 20))));
		// Bob was deleted, so the two remaining rows hold the batch values 1 and 2.
		assertEquals("1,2", db.column("SELECT salary FROM Emp ORDER BY id"));
	}

	/** Job 4: a caller's ParamsHook is applied to a query's parameters (processParams) and a row call's (appendParams). */
	@Test
	void paramsHookApplied() throws Exception {
		List<String> calls = new ArrayList<>();
		ParamsHook hook = new ParamsHook() {
			@Override
			public Object[] processParams(ParamsInfo info, Object[] params) {
				// Records the call along with the statement's user parameter count, which is 1 for
				// byDept.
				calls.add("process" + info.userParamsCount());
				return shift(params, 1);
			}

			@Override
			public Object[] appendParams(Object[] params) {
				calls.add("append");
				return shift(params, 10);
			}

			private Object[] shift(Object[] params, int by) {
				return Arrays.stream(params).map(v -> ((Number) v).intValue() + by).toArray();
			}
		};
		TestDb db = new TestDb(hook).seed();
		db.meta.sqlObjStore().add("byDept", db.meta.createSqlObject("SELECT name, salary FROM Emp WHERE deptId = ? ORDER BY id"));

		// Passing 0 works because processParams turns it into deptId 1.
		assertEquals("Ann:3000 Bob:2500", names(db.persistence.fetchDataSet("byDept", 0)));
		// appendParams adds 10 to the key, so 0 becomes 10, which is Ann.
		assertEquals("Ann", db.persistence.fetchRow("Emp", 0).$("name"));
		// The filter's literal 10 is bound as a parameter and shifted by appendParams to 20, so
		// Cid is returned.
		assertEquals("[Emp:([20],2,Cid,4000)]", db.persistence.fetchRows("Emp", "id = 10").toString());
		// The stored query passed through processParams once, and each row call passed through
		// appendParams.
		assertEquals("[process1, append, append]", calls.toString());
	}

	/** Rules under the row calls: filter literals bound as parameters, unknown filter column, wrong PK count, unknown table. */
	@Test
	void filterKeysAndTablesRefusedOrBound() throws Exception {
		TestDb db = new TestDb().seed();
		NPersistence p = db.persistence;
		db.sql("INSERT INTO Dept VALUES (4, 'O''Hara', 5), (5, 'O', 5)");

		assertEquals("[Dept:([4],O'Hara,5)]", p.fetchRows("Dept", "name = 'O''Hara' AND budget = 5").toString());
		// A column qualified by its own table's name is accepted; budget >= 5 matches Depts 4 and
		// 5, but only 5 is named O.
		assertEquals("[Dept:([5],O,5)]", p.fetchRows("Dept", "Dept.name = 'O' AND budget >= 5").toString());
		assertEquals(1, p.deleteRows("Dept", "name = 'O''Hara' OR id = 99"));
		assertEquals("1,2,3,5", db.column("SELECT id FROM Dept ORDER BY id"));

		assertThrows(NoSuchColumnException.class, () -> p.fetchRows("Dept", "nope = 1"));
		// A column qualified by another table counts as unknown, and the unchanged budgets below
		// show the refused update wrote nothing.
		assertThrows(NoSuchColumnException.class, () -> p.deleteRows("Dept", "Emp.name = 'O'"));
		assertThrows(NoSuchColumnException.class, () -> p.updateRows("Dept", Map.of("budget", 1), "nope = 5"));
		assertEquals("10,20,30,5", db.column("SELECT budget FROM Dept ORDER BY id"));

		// Refused in turn: no key value, a null key, two values for Dept's one-column key, three
		// columns given two values, and a fetched row with no column set passed as an update.
		assertThrows(IllegalArgumentException.class, () -> p.fetchRow("Dept"));
		assertThrows(IllegalArgumentException.class, () -> p.deleteRow("Dept", (Object) null));
		assertThrows(IllegalArgumentException.class, () -> p.updateRow("Dept", Map.of("name", "X"), 1, 2));
		assertThrows(IllegalArgumentException.class, () -> p.insertRow("Dept", 7, "X"));
		assertThrows(IllegalArgumentException.class, () -> p.updateRow(p.fetchRow("Dept", 1)));
		assertEquals("Sales", db.column("SELECT name FROM Dept WHERE id = 1"));

		// The table name is matched ignoring case, and the row carries the defined name Dept.
		assertEquals("Dept", p.fetchRow("DEPT", 1).tableName());
		assertThrows(NoSuchElementException.class, () -> p.fetchRow("Nope", 1));
	}
}
