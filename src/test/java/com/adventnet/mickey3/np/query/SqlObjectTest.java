/*
 * Checks how Meta turns SQL text over the test database's Dept and Emp tables into typed SQL
 * objects. It covers the statement type, the tables and the count of ? parameters the user must
 * bind, select-list column positions, INSERT rows, UPDATE SET items, and the SELECT each UPDATE or
 * DELETE builds for the rows it touches. It also checks which statements are refused, the
 * SqlObjStore kept by id, and the WHERE text the SQL generator builds for an entity.
 */
package com.adventnet.mickey3.np.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mickey3.np.NoSuchColumnException;
import com.adventnet.mickey3.np.TestDb;
import com.adventnet.mickey3.np.dataobject.meta.EntityDefn;
import com.adventnet.mickey3.np.meta.Meta;
import com.adventnet.mickey3.np.meta.NMetaException;
import com.adventnet.mickey3.np.query.dml.SelectSql;
import com.adventnet.mickey3.np.query.dml.SqlObject;
import com.adventnet.mickey3.np.query.dml.internal.DeleteSqlObject;
import com.adventnet.mickey3.np.query.dml.internal.InsertSqlObject;
import com.adventnet.mickey3.np.query.dml.internal.UpdateSqlObject;
import com.adventnet.mickey3.np.sqlgen.internal.DefaultSqlGenerator;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import org.junit.jupiter.api.Test;

class SqlObjectTest {
	/**
	 * Built again for each test method, since JUnit makes a new instance per test by default.
	 */
	private final Meta meta = new TestDb().meta;

	/**
	 * The constructor must declare Exception because the field initializer can throw a checked
	 * exception.
	 */
	SqlObjectTest() throws Exception {
	}

	/**
	 * Compares the type, the toString text of tableNames() such as "[Dept, Emp]", and the count of
	 * ? the user must bind.
	 */
	private static void assertSqlObject(SqlObject sqlObj, SqlObject.TYPE type, String tables, int params) {
		assertEquals(type, sqlObj.type());
		assertEquals(tables, sqlObj.tableNames().toString());
		assertEquals(params, sqlObj.paramsInfo().userParamsCount());
	}

	/** A SELECT: its tables, its ? outside quotes, and its columns by name and by alias. */
	@Test
	void selectColumnsByNameAndAlias() throws Exception {
		SelectSql sql = (SelectSql) meta.createSqlObject("select d.name, e.name as ename, e.salary from Dept d "
				+ "JOIN Emp e ON d.id = e.deptId where e.salary > ? and d.name <> 'a?b'");
		// There is only one parameter: the ? inside the quoted 'a?b' is literal text.
		assertSqlObject(sql, SqlObject.TYPE.SELECT, "[Dept, Emp]", 1);
		// Indexes start at 1 and follow select-list order.
		assertEquals(1, sql.getColumnIndex("d.name"));
		assertEquals(2, sql.getColumnIndex("ename"));
		// An aliased column is found both by its alias and by its qualified name, and both give 2.
		assertEquals(2, sql.getColumnIndex("e.name"));
		assertEquals(3, sql.getColumnIndex("e.salary"));
		// A bare name is not found here, although d.name and e.name exist, because no select item
		// is aliased as name.
		assertThrows(NoSuchColumnException.class, () -> sql.getColumnIndex("name"));
	}

	/** A * or T.* takes the table definitions' columns in order; a repeated bare name finds the later one. */
	@Test
	void starExpandsToTheTablesColumns() throws Exception {
		SelectSql all = (SelectSql) meta.createSqlObject("select * from Dept d LEFT JOIN Emp e ON d.id = e.deptId");
		// The star gives each column an alias equal to its own name, so id and name each appear
		// twice.
		assertEquals(Arrays.asList("d.id AS id", "d.name AS name", "d.budget AS budget", "e.id AS id",
				"e.deptId AS deptId", "e.name AS name", "e.salary AS salary"), all.columnNames());
		assertEquals(3, all.getColumnIndex("d.budget"));
		// Two columns carry the alias name, at 2 and 6, and the lookup gives the later one, 6.
		assertEquals(6, all.getColumnIndex("name"));
		SelectSql emp = (SelectSql) meta.createSqlObject("select e.*, d.name from Dept d JOIN Emp e ON d.id = e.deptId");
		// e.* expands to Emp's four columns at positions 1 to 4, so the explicit d.name lands at
		// 5.
		assertEquals(1, emp.getColumnIndex("e.id"));
		assertEquals(5, emp.getColumnIndex("d.name"));
	}

	/** An INSERT's rows of values: literals without their quotes, ? for each parameter. */
	@Test
	void insertRowValues() throws Exception {
		InsertSqlObject insert = (InsertSqlObject) meta.createSqlObject(
				"INSERT INTO Emp VALUES (1, 2, 'it''s', ?), (?, 3, 'x?', -5)");
		// The two parameters are row one's fourth value and row two's first value; the ? in 'x?'
		// is text.
		assertSqlObject(insert, SqlObject.TYPE.INSERT, "[Emp]", 2);
		List<String[]> rows = insert.rowValuesList();
		// The outer quotes are dropped and the doubled quote in 'it''s' comes back as one.
		assertEquals("[1, 2, it's, ?]", Arrays.toString(rows.get(0)));
		assertEquals("[?, 3, x?, -5]", Arrays.toString(rows.get(1)));
	}

	/** An UPDATE's SET items and the SELECT of the rows it affects. */
	@Test
	void updateSetClauseAndAffectedRows() throws Exception {
		UpdateSqlObject update = (UpdateSqlObject) meta.createSqlObject(
				"UPDATE Emp SET name = 'x', salary = ? WHERE id > ?");
		assertSqlObject(update, SqlObject.TYPE.UPDATE, "[Emp]", 2);
		// noOfParams counts only the SET clause's ?, which is salary's, so it gives 1 of the
		// statement's 2.
		assertEquals(1, update.setClause().noOfParams());
		UpdateSqlObject.SetItem item = update.setClause().setItems().get(1);
		assertEquals("salary=?", item.columnName() + "=" + item.columnVal());
		// The string literal 'x' is kept without its quotes.
		assertEquals("x", update.setClause().setItems().get(0).columnVal());
		SelectSql affected = update.affectedRowsQuery();
		// The query reads every column of the target table under the UPDATE's own WHERE text; the
		// SET clause is dropped.
		assertEquals("Select * from Emp WHERE id > ?", affected.sqlString());
		// Only the WHERE ? remains, so the count is 1 against the UPDATE's 2.
		assertEquals(1, affected.paramsInfo().userParamsCount());
	}

	/** A DELETE and the SELECT of the rows it removes. */
	@Test
	void deleteAffectedRows() throws Exception {
		DeleteSqlObject delete = (DeleteSqlObject) meta.createSqlObject("DELETE FROM Emp WHERE deptId = ?");
		assertSqlObject(delete, SqlObject.TYPE.DELETE, "[Emp]", 1);
		assertEquals("Select * from Emp WHERE deptId = ?", delete.affectedRowsQuery().sqlString());
	}

	/** Unparsable SQL, a statement other than DML, and a write to a meta table are refused. */
	@Test
	void refusals() {
		// In order: a parse failure, a DDL statement, then a DELETE, an UPDATE and an INSERT on
		// the three meta tables.
		for (String sql : new String[] {"selec name fro Dept", "CREATE TABLE T (a INT)", "DELETE FROM TableDetails",
				"UPDATE PKDefinition SET a = 1", "INSERT INTO FKDefinition VALUES (1)"}) {
			// The SQL is passed as the failure message, so a failing case names the statement that
			// got through.
			assertThrows(NMetaException.class, () -> meta.createSqlObject(sql), sql);
		}
	}

	/** SQL kept by id: added, found, refused twice, removed alone (in another case) or with its tables. */
	@Test
	void sqlObjStore() throws Exception {
		SqlObjStore store = meta.sqlObjStore();
		SqlObject empSql = meta.createSqlObject("select * from Emp");
		store.add("emps", empSql);
		store.add("depts", meta.createSqlObject("select * from Dept"));
		store.add("byDept", meta.createSqlObject("select e.name from Dept d JOIN Emp e ON d.id = e.deptId"));
		// Ids match without regard to case: the object added as emps is found as EMPS.
		assertEquals(empSql, store.$("EMPS"));
		// A second add under an id that differs only in case is refused.
		assertThrows(IllegalArgumentException.class, () -> store.add("Emps", empSql));
		assertThrows(NoSuchElementException.class, () -> store.$("none"));
		assertTrue(store.remove("DEPTS"));
		// remove gives true once, then false once the id is gone.
		assertFalse(store.remove("depts"));
		// Every entry that uses Dept or Emp is dropped, which covers emps and byDept; if the call
		// hangs, the test fails after 5 seconds instead of blocking.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> store.removeAllRelatedElements(List.of("Dept", "Emp")));
		assertFalse(store.contains("emps") || store.contains("byDept"));
	}

	/** The parse check prints OVER. */
	@Test
	void insertParseCheckPrintsOver() throws Exception {
		// System.out is put back in finally, so a throw from main does not leave later output
		// going into the buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream buff = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buff, true));
		try {
			InsertSqlObject.main(new String[] {"INSERT INTO Dept VALUES (1, 'Sales', ?)"});
		} finally {
			System.setOut(out);
		}
		// trim drops the line separator, so the check holds whatever the platform's line ending
		// is.
		assertEquals("OVER", buff.toString().trim());
	}

	/** The entity SQL gets the filter, then the main table's key, ANDed into its WHERE, before ORDER BY. */
	@Test
	void entitySqlGetsItsWherePart() throws Exception {
		DefaultSqlGenerator generator = meta.sqlGenerator();
		String join = "select * from Dept d LEFT JOIN Emp e ON d.id = e.deptId";
		EntityDefn plain = meta.createEntityDefn(join);
		// With no filter, only the key test on d.id is added; Dept is the first table in FROM.
		assertEquals(join + " WHERE (d.id=?)", generator.getEntityDOSql(plain, null));
		// The filter goes in its own parentheses, ahead of the key test, joined by AND.
		assertEquals(join + " WHERE (e.salary > ?) AND (d.id=?)", generator.getEntityDOSql(plain, "e.salary > ?"));
		// The quoted 'order by' must not be taken for the clause; only the ORDER BY at the end is
		// kept, after the WHERE.
		EntityDefn withWhere = meta.createEntityDefn(join + " where d.name <> 'order by' or (d.budget > 5) order by d.id");
		// The existing WHERE is wrapped whole, so its OR cannot bind to the ANDed parts; the order
		// is the old WHERE, the filter, the key, then ORDER BY.
		assertEquals(join + " WHERE (d.name <> 'order by' or (d.budget > 5)) AND (e.id > ?) AND (d.id=?) order by d.id",
				generator.getEntityDOSql(withWhere, "e.id > ?"));
	}
}
