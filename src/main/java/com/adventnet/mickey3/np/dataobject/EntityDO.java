/*
 * Holds a main row and its element rows under the logical table names of its EntityDefn. Rows are
 * found by key values or by PKValue. Adding, deleting, attaching and detaching rows change the
 * object in memory, and its change log carries those changes to a save.
 */
package com.adventnet.mickey3.np.dataobject;

import com.adventnet.mickey3.np.NRow;
import com.adventnet.mickey3.np.PKValue;
import com.adventnet.mickey3.np.dataobject.meta.EntityDefn;

/**
 * A main row together with its element rows, as described by an EntityDefn.
 */
public interface EntityDO {

	EntityDefn entityDefn();

	EntityRow mainRow();

	boolean isMutable();

	boolean hasRowsFrom(String tableName);

	EntityRow findRow(String tableName, Object... pkValues);

	EntityRow findRow(PKValue pkValue);

	EntityRow firstRow(String tableName);

	EntityRowList rows(String tableName);

	EntityRow addRow(NRow nRow);

	/**
	 * In the example, addRow("e", 11, 1, "Bob", 2500) adds a row under the alias e.
	 */
	EntityRow addRow(String tableName, Object... values);

	EntityRow addOrUpdateRow(NRow nRow);

	EntityRow addOrUpdateRow(String tableName, Object... values);

	EntityRow attachRow(EntityRow entityRow);

	EntityRow deleteRow(String tableName, Object... pkValues);

	EntityRow deleteRow(PKValue pkValue);

	EntityRow deleteFirstRow(String tableName);

	boolean detachRow(EntityRow entityRow);

	DOChangeLog changeLog();

	EntityDOData toEntityDOData(String entityDefnId);
}
