/*
 * Exercises entity data objects defined over a Dept-to-Emp join, with alias d as the main row and
 * alias e as its child rows. The tests cover fetching one entity or a list, editing and saving
 * through the change log, reading and bulk-editing rows in memory, serializing, and the rules that
 * refuse bad rows. setUp builds a seeded database and registers the definition under the id dept.
 * It also attaches a log handler whose collected words the save tests compare with the statements
 * they expect; tearDown removes it.
 */
package com.adventnet.mickey3.np.dataobject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mickey3.np.NoSuchColumnException;
import com.adventnet.mickey3.np.TestDb;
import com.adventnet.mickey3.np.dao.Limit;
import com.adventnet.mickey3.np.dao.NPersistence;
import com.adventnet.mickey3.np.dao.OrderBy;
import com.adventnet.mickey3.np.dataobject.internal.EntityDOImpl;
import com.adventnet.mickey3.np.dataobject.meta.EntityDefn;
import com.adventnet.mickey3.np.dataobject.meta.EntityDefnStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EntityTest {
	/**
	 * LEFT JOIN keeps Dept 3, which has no employees, so it still forms an entity with no e rows.
	 */
	private static final String SQL = "select * from Dept d LEFT JOIN Emp e ON d.id = e.deptId";

	private TestDb db;
	private NPersistence p;
	private EntityDefn ed;
	private final List<String> statements = new ArrayList<>();
	private final Handler handler = new Handler() {
		@Override
		public void publish(LogRecord r) {
			// Only messages starting with [ are kept, and from each only the second
			// space-separated word.
			if (r.getMessage().startsWith("[")) {
				statements.add(r.getMessage().split(" ")[1]);
			}
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}
	};

	@BeforeEach
	void setUp() throws Exception {
		db = new TestDb().seed();
		p = db.persistence;
		db.meta.entityDefnStore().add("dept", db.meta.createEntityDefn(SQL));
		ed = db.meta.entityDefn("dept");
		db.jdbc.dbLogger().addHandler(handler);
	}

	@AfterEach
	void tearDown() {
		// Detaches this test's handler so it stops collecting once the test ends.
		db.jdbc.dbLogger().removeHandler(handler);
	}

	/**
	 * Gives one value per entity, in list order, for comparison with department names.
	 */
	private static List<Object> names(EntityDOList list) {
		return list.Map(e -> e.mainRow().$("name"));
	}

	@SuppressWarnings("unchecked")
	private static <T> T roundTrip(T obj) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the output stream before reading flushes every byte into the array.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(obj);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			return (T) in.readObject();
		}
	}

	/** Job 1: fetch one entity by id, by key, with a filter, through the SQL; none; wrong key count. */
	@Test
	void fetchEntity() throws Exception {
		EntityDO sales = p.fetchEntityDO("dept", 1);
		assertEquals("Sales", sales.mainRow().$("name"));
		assertEquals("Ann,Bob", sales.rows("e").concat("name", ','));

		// The filter narrows the child rows: Ann's 3000 passes salary > 2600 and Bob's 2500 does
		// not.
		EntityDO rich = p.fetchEntityDO("dept", "salary > 2600", new Object[] {1});
		assertEquals("Ann", rich.rows("e").concat("name", ','));

		EntityDO support = db.dynamic.fetchEntityDO(SQL, 2);
		assertEquals("Support/Cid", support.mainRow().$("name") + "/" + support.firstRow("e").$("name"));
		// Dept 3 comes back with its null Emp columns producing no e rows.
		assertFalse(db.dynamic.fetchEntityDO(SQL, 3).hasRowsFrom("e"));

		assertNull(p.fetchEntityDO("dept", 9));
		// A filter that leaves no joined rows yields null rather than Sales without employees.
		assertNull(p.fetchEntityDO("dept", "salary > 9000", new Object[] {1}));
		// Two key values for Dept's one-column key, or a null key, are refused.
		assertThrows(IllegalArgumentException.class, () -> p.fetchEntityDO("dept", null, new Object[] {1, 2}));
		assertThrows(IllegalArgumentException.class, () -> p.fetchEntityDO("dept", null));
	}

	/** Job 2: fetch a list with a filter, one and two OrderBy items, a Limit counting entities; none. */
	@Test
	void fetchEntityList() throws Exception {
		EntityDOList filtered = p.fetchEntityDOList("dept", "budget >= 20");
		assertEquals(Arrays.asList("Support", "Empty"), names(filtered));
		// entityDO takes a main-row key, not a position: 2 is Support, even though Support is
		// listed first.
		assertEquals("Cid", filtered.entityDO(2).firstRow("e").$("name"));

		// false sorts by name descending; true, used below, sorts ascending.
		assertEquals(Arrays.asList("Support", "Sales", "Empty"),
				names(p.fetchEntityDOList("dept", new OrderBy("d.name", false), null)));

		EntityDOList two = p.fetchEntityDOList("dept", null,
				new OrderBy[] {new OrderBy("d.name", true), new OrderBy("e.salary", true)}, null);
		assertEquals(Arrays.asList("Empty", "Sales", "Support"), names(two));
		// The second OrderBy orders rows within an entity, so Bob's 2500 comes before Ann's 3000.
		assertEquals("Bob,Ann", two.entityDO(1).rows("e").concat("name", ','));

		// The limit counts entities rather than joined rows, so Sales keeps both of its employees.
		EntityDOList limited = p.fetchEntityDOList("dept", new OrderBy("d.id", true), new Limit(0, 2));
		assertEquals(Arrays.asList("Sales", "Support"), names(limited));
		assertEquals(2, limited.entityDO(1).rows("e").size());
		// Offset 1 skips Sales, and a count of 5 takes whatever remains: Support and Empty.
		assertEquals(Arrays.asList("Support", "Empty"),
				names(p.fetchEntityDOList("dept", new OrderBy("d.id", true), new Limit(1, 5))));

		// No matching entity gives null, not an empty list.
		assertNull(p.fetchEntityDOList("dept", "name = 'Nobody'"));
	}

	/** Job 3: edits on a fetched entity are saved as their net change and the log is cleared. */
	@Test
	void editAndSaveEntity() throws Exception {
		EntityDO sales = p.fetchEntityDO("dept", 1);
		// Dan is added and then changed, and Eve is added and then deleted; the log keeps only the
		// net change of each.
		sales.addRow("e", 12, 1, "Dan", 1000);
		sales.findRow("e", 12).set("salary", 1100);
		sales.addRow("e", 13, 1, "Eve", 900);
		sales.deleteRow("e", 13);
		sales.findRow("e", 10).set("salary", 3100);
		sales.mainRow().set("budget", 15);
		// Dept 2 is not this entity's main row, so the orphan is refused.
		assertThrows(IllegalArgumentException.class, () -> sales.addRow("e", 50, 2, "Orphan", 1));

		p.saveEntityDO(sales);
		// Three statements result: the Dept and Ann updates and Dan's insert carrying 1100; Eve
		// leaves none.
		assertEquals(Arrays.asList("UPDATE", "INSERT", "UPDATE"), statements);
		assertTrue(sales.changeLog().isEmpty());
		assertEquals("10:3100,11:2500,12:1100",
				db.column("SELECT id || ':' || salary FROM Emp WHERE deptId = 1 ORDER BY id"));
		assertEquals("15", db.column("SELECT budget FROM Dept WHERE id = 1"));
	}

	/** Job 3: addOrUpdateRow over an existing row saves it as an update. */
	@Test
	void addOrUpdateRowSaves() throws Exception {
		EntityDO sales = p.fetchEntityDO("dept", 1);
		// Key 11 exists, so Bob is updated; key 14 is new, so Fay is inserted.
		sales.addOrUpdateRow("e", 11, 1, "Bob", 2600);
		sales.addOrUpdateRow("e", 14, 1, "Fay", 700);
		p.saveEntityDO(sales);
		assertTrue(sales.changeLog().isEmpty());
		assertEquals("10:3000,11:2600,14:700",
				db.column("SELECT id || ':' || salary FROM Emp WHERE deptId = 1 ORDER BY id"));
	}

	/** Job 3: deleting the main row drops its children's changes; the database cascades. A new entity is inserted. */
	@Test
	void deleteMainRowAndSaveNewEntity() throws Exception {
		EntityDO support = p.fetchEntityDO("dept", 2);
		support.findRow("e", 20).set("salary", 1);
		// Deleting the main row also removes its e rows in memory and drops Cid's pending update.
		support.deleteRow(support.mainRow().PKValue());
		assertFalse(support.hasRowsFrom("e"));
		p.saveEntityDO(support);
		// Only the Dept delete is sent, and the database cascade removes Emp 20.
		assertEquals(Arrays.asList("DELETE"), statements);
		assertEquals("1,3", db.column("SELECT id FROM Dept ORDER BY id"));
		assertEquals("10,11", db.column("SELECT id FROM Emp ORDER BY id"));

		// A new entity given a null budget is stored with 100, and its child Gus is inserted with
		// it.
		EntityDO ops = new EntityDOImpl(ed, new Object[] {4, "Ops", null});
		ops.addRow("e", 40, 4, "Gus", 500);
		p.saveEntityDO(ops);
		assertTrue(ops.changeLog().isEmpty());
		assertEquals("Ops:100", db.column("SELECT name || ':' || budget FROM Dept WHERE id = 4"));
		assertEquals("Gus", db.column("SELECT name FROM Emp WHERE deptId = 4"));
	}

	/** Job 3: edits across the entities of a list are saved together from the shared log. */
	@Test
	void editAndSaveEntityList() throws Exception {
		EntityDOList list = p.fetchEntityDOList("dept", null);
		list.entityDO(1).findRow("e", 11).set("salary", 2700);
		list.entityDO(3).addRow("e", 30, 3, "Hal", 10);
		// Hal is added and then renamed, so a single INSERT carries Hank.
		list.entityDO(3).findRow("e", 30).set("name", "Hank");
		list.entityDO(2).deleteRow("e", 20);
		// Entity 3 is Empty, so a row with deptId 1 has no parent within it.
		assertThrows(IllegalArgumentException.class, () -> list.entityDO(3).addRow("e", 31, 1, "Ivy", 1));

		p.saveEntityDOList(list);
		// All three entities share the list's log, so one save sends the net change of each.
		assertEquals(Arrays.asList("INSERT", "UPDATE", "DELETE"), statements);
		assertTrue(list.changeLog().isEmpty());
		assertEquals("10:3000,11:2700,30:10", db.column("SELECT id || ':' || salary FROM Emp ORDER BY id"));
		assertEquals("Hank", db.column("SELECT name FROM Emp WHERE id = 30"));
	}

	/** Job 4: reading an entity's rows in memory, updating and deleting them in bulk. */
	@Test
	void readInMemory() throws Exception {
		EntityDO sales = p.fetchEntityDO("dept", 1);
		EntityRowList emps = sales.rows("e");
		assertEquals(2, emps.size());
		assertEquals("Bob", sales.findRow("e", 11).$("name"));
		assertEquals("Ann", sales.firstRow("e").$("name"));
		assertEquals("Ann;Bob", sales.mainRow().childRows("e").concat("name", ';'));
		// The parent looked up from an e row is the same object as the main row.
		assertSame(sales.mainRow(), sales.findRow("e", 11).parentRow("d"));
		assertEquals(Arrays.asList(3000, 2500), emps.values("salary"));
		assertEquals(Set.of(1), emps.distinctValues("deptId"));

		assertEquals("Bob", emps.subset("salary < 3000").concat("name", ','));
		assertEquals(2, emps.subset("salary < 10000").size());
		// AND binds before OR: Bob meets the first branch, and Ann meets salary >= 3000 AND name
		// <> 'Bob'.
		assertEquals("Ann,Bob", emps.subset("name = 'Bob' OR salary >= 3000 AND name <> 'Bob'").concat("name", ','));
		// Both salaries exceed 2000, but neither row is Cid or id 99, so nothing matches.
		assertEquals("", emps.subset("salary > 2000 AND (name = 'Cid' OR id = 99)").concat("name", ','));
		// budget is a Dept column, not an Emp one.
		assertThrows(NoSuchColumnException.class, () -> emps.subset("budget > 1"));

		emps.updateAllRows("salary", 1);
		assertEquals(Arrays.asList(1, 1), emps.values("salary"));
		// updateAllRows logs one update for each row it changes.
		assertEquals(2, sales.changeLog().updatedRows("e").size());

		// Deleting through a subset also removes the row from emps.
		emps.subset("name = 'Ann'").deleteAllRows();
		assertEquals("Bob", emps.concat("name", ','));
		EntityRowList children = sales.mainRow().childRows("e");
		assertEquals("Bob", children.deleteFirstRow().$("name"));
		// With no e rows left, deleteFirstRow returns null.
		assertNull(children.deleteFirstRow());
		emps.deleteAllRows();
		assertFalse(sales.hasRowsFrom("e"));
		// Ann and Bob end as deletes, and their earlier updates are gone from the log.
		assertEquals(2, sales.changeLog().deletedRows("e").size());
		assertTrue(sales.changeLog().updatedRows("e").isEmpty());
	}

	/** Job 5: an entity's data and a list's data survive Java serialization. */
	@Test
	void carryThroughSerialization() throws Exception {
		EntityDOData data = p.fetchEntityDO("dept", 1).toEntityDOData("dept");
		EntityDOData dataBack = roundTrip(data);
		assertEquals("dept", dataBack.entityDefnId());
		assertEquals(data.toString(), dataBack.toString());
		assertEquals("[1, Sales, 10]", Arrays.toString(dataBack.mainRow().values()));
		// The lower-case alias e is found under E.
		assertEquals(2, dataBack.dataMap().get("E").size());

		// Three joined rows, the first and third both for Dept 1, group into two entities; the
		// second row's null Emp columns leave Empty with no children.
		List<Object[]> rows = Arrays.asList(new Object[] {1, "Sales", 10, 10, 1, "Ann", 3000},
				new Object[] {3, "Empty", 30, null, null, null, null},
				new Object[] {1, "Sales", 10, 11, 1, "Bob", 2500});
		EntityDODataList list = new EntityDODataList("dept", ed, rows);
		EntityDODataList listBack = roundTrip(list);
		assertEquals("dept", listBack.entityDefnId());
		assertEquals(2, listBack.dataList().size());
		assertEquals(list.toString(), listBack.toString());
		// Bob, in the third row, joined the Sales entity even though Empty's row came between.
		assertTrue(listBack.toString().contains("e:(11,1,Bob,2500)"));
	}

	/** Rules: the change log collapses successive changes to one key into its net change. */
	@Test
	void changeLogCollapsesChanges() throws Exception {
		EntityDO sales = p.fetchEntityDO("dept", 1);
		DOChangeLog log = sales.changeLog();

		// Deleting and then re-adding key 10 nets to an update that holds the new row object.
		sales.deleteRow("e", 10);
		EntityRow ann = sales.addRow("e", 10, 1, "Ann", 3100);
		assertTrue(log.addedRows("e").isEmpty() && log.deletedRows("e").isEmpty());
		assertSame(ann, log.updatedRows("e").iterator().next());

		EntityRow bob = sales.findRow("e", 11);
		bob.set("salary", 1);
		bob.set("name", "Bo");
		// Two sets on Bob still make a single entry, so Ann's and Bob's give 2.
		assertEquals(2, log.updatedRows("e").size());

		sales.deleteRow("e", 11);
		// Deleting Bob replaces his update with a delete.
		assertEquals(1, log.updatedRows("e").size());
		assertSame(bob, log.deletedRows("e").iterator().next());
		// A deleted row refuses further changes.
		assertThrows(IllegalStateException.class, () -> bob.set("salary", 5));

		EntityRow dan = sales.addRow("e", 12, 1, "Dan", 1);
		// Logging an add for a row the log already holds as added is refused.
		assertThrows(IllegalStateException.class, () -> log.rowAdded(dan));
	}

	/** Rules: a duplicate row, a row without its parent and a table that is not an element table are refused, leaving the log empty. */
	@Test
	void refusedRows() throws Exception {
		EntityDO sales = p.fetchEntityDO("dept", 1);
		// Refused in turn: a duplicate key, a second main row, addOrUpdateRow on the main alias,
		// moving Ann to Dept 2, the table name Emp used in place of its alias e, findRow on the
		// main alias, and child and parent lookups in the wrong direction.
		assertThrows(IllegalArgumentException.class, () -> sales.addRow("e", 10, 1, "Dup", 1));
		assertThrows(IllegalArgumentException.class, () -> sales.addRow("d", 5, "X", 1));
		assertThrows(IllegalArgumentException.class, () -> sales.addOrUpdateRow("d", 1, "X", 1));
		assertThrows(IllegalArgumentException.class, () -> sales.addOrUpdateRow("e", 10, 2, "Moved", 1));
		assertThrows(IllegalArgumentException.class, () -> sales.addRow("Emp", 15, 1, "X", 1));
		assertThrows(IllegalArgumentException.class, () -> sales.findRow("d", 1));
		assertThrows(IllegalArgumentException.class, () -> sales.findRow("e", 10).childRows("d"));
		assertThrows(IllegalArgumentException.class, () -> sales.mainRow().parentRow("e"));
		// Aliases match ignoring case, and none of the refused calls left a change behind.
		assertEquals(2, sales.rows("E").size());
		assertEquals("Ann", sales.findRow("e", 10).$("name"));
		assertTrue(sales.changeLog().isEmpty());
	}

	/** Rules: a definition removed by its id in another case leaves none behind for removeAllRelatedElements. */
	@Test
	void entityDefnStoreRemovesById() throws Exception {
		EntityDefnStore store = db.meta.entityDefnStore();
		// The id is matched ignoring case, so the second remove finds nothing.
		assertTrue(store.remove("DEPT"));
		assertFalse(store.remove("dept"));
		// Fails the test if removeAllRelatedElements runs past five seconds once no definition is
		// left.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> store.removeAllRelatedElements(List.of("Emp")));
	}
}
