/*
 * Holds one entity as a set of rows: a single main-table row plus any number of element-table
 * rows, kept both as per-table lists in dataMap and in pkIndex keyed by primary key. Every add and
 * delete goes through addRowInternal and deleteRowInternal so the two structures stay in step.
 * Rows are built either from one main row's values or by slicing flat joined rows. Public add,
 * update and delete calls check mutability, table membership, duplicates and parent rows, then
 * record the change in a DOChangeLog, while attachRow and detachRow skip the log. Deletes cascade
 * to child rows found through EntityRowImpl.childRows.
 */
package com.adventnet.mickey3.np.dataobject.internal;

import com.adventnet.mickey3.np.NRow;
import com.adventnet.mickey3.np.NRowData;
import com.adventnet.mickey3.np.PKValue;
import com.adventnet.mickey3.np.dataobject.DOChangeLog;
import com.adventnet.mickey3.np.dataobject.EntityDO;
import com.adventnet.mickey3.np.dataobject.EntityDOData;
import com.adventnet.mickey3.np.dataobject.EntityRow;
import com.adventnet.mickey3.np.dataobject.EntityRowList;
import com.adventnet.mickey3.np.dataobject.meta.EntityDefn;
import com.adventnet.mickey3.np.meta.db.NTable;
import com.adventnet.mickey3.util.collection.CaseInsensitiveMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EntityDOImpl implements EntityDO {
	private EntityDefn entityDefn;
	private EntityRow mainRow;
	/**
	 * Table name to that table's rows in insertion order, with case-insensitive lookups. A list is
	 * created on the first add to its table and may become empty after deletes, but its entry is
	 * never removed.
	 */
	private Map<String, List<EntityRow>> dataMap = new CaseInsensitiveMap<List<EntityRow>>();
	/**
	 * Primary key to row across all tables, the main row included; EntityRowImpl.set keeps it
	 * current through updatePKIndex when a key column changes.
	 */
	private Map<PKValue, EntityRow> pkIndex = new HashMap<PKValue, EntityRow>();
	private boolean isMutable = true;
	private DOChangeLog changeLog;

	public EntityDOImpl(EntityDefn entityDefn, Object[] mainRowValues) {
		this.entityDefn = entityDefn;
		// Created here because this path logs the main row as added; the list-based constructors
		// may leave the log null until changeLog() creates it.
		this.changeLog = new EntityDOChangeLog(entityDefn);

		String mainTableName = entityDefn.mainTableName();
		// The values pass through the metadata's fillColumnValues for the main table before the
		// row wraps that same array.
		entityDefn.meta().fillColumnValues(entityDefn().nTable(mainTableName), mainRowValues);
		this.mainRow = new EntityRowImpl(this, mainTableName, mainRowValues);
		addRowInternal(mainRow);
		changeLog.rowAdded(mainRow);
	}

	/**
	 * Create EntityDO object from the given data
	 */
	public EntityDOImpl(EntityDefn entityDefn, List<Object[]> rowValuesList) {
		this(entityDefn, null, rowValuesList);
	}

	/**
	 * A null changeLog is allowed, and changeLog() then creates a private one on first use.
	 * EntityDOListImpl passes one log that all its entities share. Rows loaded here are not logged
	 * as added.
	 */
	public EntityDOImpl(EntityDefn entityDefn, DOChangeLog changeLog, List<Object[]> rowValuesList) {
		this.entityDefn = entityDefn;
		this.changeLog = changeLog;
		initData(rowValuesList);
	}

	private void initData(List<Object[]> rowValuesList) {
		if ((rowValuesList == null) || (rowValuesList.size() == 0)) {
			throw new IllegalArgumentException("Problem while creating EntityDO object. Data is Empty"); // No I18N
		}

		String mainTableName = entityDefn.mainTableName();
		NTable mainTable = entityDefn.nTable(mainTableName);

		// The main row is read once, from the first flat row at offset 0; main-table columns in
		// later rows are not read again.
		this.mainRow = createEntityRow(mainTableName, mainTable, rowValuesList.get(0), 0);
		addRowInternal(mainRow);

		// Add ALL ( and) unique rows
		List<String> elementTableNames = entityDefn.elementTableNames();
		// Each flat row holds the main-table columns first, then each element table's columns in
		// elementTableNames order. With a 3-column main table and element tables A (2 columns) and
		// B (4 columns), A is read from indexes 3 to 4 and B from 5 to 8.
		for (Object[] rowValues : rowValuesList) {
			int offset = mainTable.columnCount();
			for (String elementTableName : elementTableNames) {
				NTable elementTable = entityDefn.nTable(elementTableName);
				EntityRow erow = createEntityRow(elementTableName, elementTable, rowValues, offset);
				// A null row means one of its key columns was null, as when a join found no row in
				// that table. A row already in pkIndex is skipped, so a row repeated across joined
				// rows is kept once.
				if (erow != null) {
					if (findRow(erow.PKValue()) == null) {
						addRowInternal(erow);
					}
				}
				offset += elementTable.columnCount();
			}
		}
	}

	/**
	 * Returns <code>null</code> if the PKValues are not present in the <code>dsRowValues</code> Array.
	 */
	private EntityRow createEntityRow(String tableName, NTable table, Object[] dsRowValues, int offset) {
		int columnCount = table.columnCount();
		Object[] values = new Object[columnCount];
		// Copies up to columnCount values starting at offset; if the source array ends first, the
		// remaining slots stay null. Columns are numbered from 1, hence column(i + 1).
		for (int i = 0, j = offset; (i < columnCount) && (j < dsRowValues.length); i++, j++) {
			values[i] = dsRowValues[j];
			if ((values[i] == null) && table.column(i + 1).isKey()) {// PKValue should not be null
				return null;
			}
		}
		return new EntityRowImpl(this, tableName, values);
	}

	private void assertMutability() {
		if (isMutable == false) {
			throw new UnsupportedOperationException("This EntityDO is NOT modifyable !!"); // No I18N
		}
	}

	private void assertTableName(String tableName) {
		if (!entityDefn.hasTable(tableName)) {
			throw new IllegalArgumentException("Table [" + tableName + "] is not part of this EntityDO"); // No I18N
		}
	}

	private void assertElementTableName(String tableName) {
		if (!entityDefn.hasElementTable(tableName)) {
			throw new IllegalArgumentException(
					"Table [" + tableName + "] is not a ElementTable in this EntityDO"); // No I18N
		}
	}

	@Override
	public EntityDefn entityDefn() {
		return entityDefn;
	}

	@Override
	public EntityRow mainRow() {
		return mainRow;
	}

	@Override
	public boolean isMutable() {
		return isMutable;
	}

	@Override
	public boolean hasRowsFrom(String tableName) {
		assertTableName(tableName);
		List<EntityRow> rows = dataMap.get(tableName);
		// False both when the table never had rows and when its list was emptied by deletes.
		return rows != null ? !rows.isEmpty() : false;
	}

	@Override
	public EntityRow findRow(String tableName, Object... pkValues) {
		// Only element tables are accepted, so asking for the main row by key this way throws;
		// findRow(PKValue) has no such check.
		assertElementTableName(tableName);
		return pkIndex.get(new PKValue(tableName, entityDefn.nTable(tableName), pkValues));
	}

	@Override
	public EntityRow findRow(PKValue pkValue) {
		return pkIndex.get(pkValue);
	}

	@Override
	public EntityRow firstRow(String tableName) {
		// An empty table yields an empty list here, so get(0) throws IndexOutOfBoundsException;
		// deleteFirstRow checks hasRowsFrom first.
		return rowsInternal(tableName).get(0);
	}

	@Override
	public EntityRowList rows(String tableName) {
		return new EntityRowListImpl(this, tableName, rowsInternal(tableName), true);
	}

	/**
	 * Returns the live list held in dataMap, so deleteRowInternal removes rows through it. A table
	 * with no rows yet gets an immutable empty list.
	 */
	List<EntityRow> rowsInternal(String tableName) {
		assertTableName(tableName);
		List<EntityRow> rows = dataMap.get(tableName);
		return rows != null ? rows : Collections.<EntityRow>emptyList();
	}

	/**
	 * Relies on parentRow throwing IllegalArgumentException when no parent row matches; the
	 * returned rows are ignored.
	 */
	private void assertParentRowsArePresent(EntityRow entityRow) {
		for (String parentTableName : entityDefn.getParentTablesOf(entityRow.tableName())) {
			// throws if no matching parent row exists
			entityRow.parentRow(parentTableName);
		}
	}

	@Override
	public EntityRow addRow(NRow nRow) {
		return addRow(nRow.tableName(), nRow.values());
	}

	@Override
	public EntityRow addRow(String tableName, Object... values) {
		assertMutability();
		assertElementTableName(tableName);
		entityDefn.meta().fillColumnValues(entityDefn().nTable(tableName), values);
		EntityRow entityRow = new EntityRowImpl(this, tableName, values);
		// The duplicate check runs before the parent check, and both run before any state changes,
		// so a failing call leaves the rows and the log untouched.
		if (findRow(entityRow.PKValue()) != null) {
			throw new IllegalArgumentException("Row {" + entityRow + "} is already present"); // No I18N
		}
		assertParentRowsArePresent(entityRow);
		addRowInternal(entityRow);
		changeLog().rowAdded(entityRow);
		return entityRow;
	}

	@Override
	public EntityRow addOrUpdateRow(NRow nRow) {
		return addOrUpdateRow(nRow.tableName(), nRow.values());
	}

	@Override
	public EntityRow addOrUpdateRow(String tableName, Object... values) {
		assertMutability();
		assertElementTableName(tableName);
		entityDefn.meta().fillColumnValues(entityDefn.nTable(tableName), values);
		EntityRow newRow = new EntityRowImpl(this, tableName, values);
		EntityRow entityRow = findRow(newRow.PKValue());
		// Parent rows are checked before the old row is removed, so a failed check leaves the
		// existing row in place. An update is logged as a delete followed by an add, and deleting
		// the old row also drops its child rows.
		assertParentRowsArePresent(newRow);
		if (entityRow != null) { // If already exists delete it
			deleteRowInternal(entityRow);
			changeLog().rowDeleted(entityRow);
		}
		addRowInternal(newRow);
		changeLog().rowAdded(newRow);
		return newRow;
	}

	/**
	 * Adds the given row to this entity data object
	 */
	@Override
	public EntityRow attachRow(EntityRow entityRow) {
		// Same checks as addRow, but the row is taken as built: no fillColumnValues call and no
		// change-log entry.
		assertMutability();
		assertElementTableName(entityRow.tableName());
		if (findRow(entityRow.PKValue()) != null) {
			throw new IllegalArgumentException("Row {" + entityRow + "} is already present"); // No I18N
		}
		assertParentRowsArePresent(entityRow);
		addRowInternal(entityRow);
		return entityRow;
	}

	private void addRowInternal(EntityRow entityRow) {
		List<EntityRow> entityRows = dataMap.get(entityRow.tableName());
		if (entityRows == null) {
			entityRows = new ArrayList<EntityRow>();
			dataMap.put(entityRow.tableName(), entityRows);
		}
		entityRows.add(entityRow);
		// A second row with the same key would replace this index entry while both rows stay in
		// the list, which is why the public adds check findRow first.
		pkIndex.put(entityRow.PKValue(), entityRow);// add this to fast indexing map
	}

	@Override
	public EntityRow deleteRow(String tableName, Object... pkValues) {
		return deleteRow(new PKValue(tableName, entityDefn.nTable(tableName), pkValues));
	}

	@Override
	public EntityRow deleteRow(PKValue pkValue) {
		assertMutability();
		// Unlike findRow(String, ...), any table of the entity is accepted here, the main table
		// included. A missing key returns null rather than throwing.
		assertTableName(pkValue.tableName());
		EntityRow entityRow = findRow(pkValue);
		if (entityRow == null) {
			return null;
		}
		deleteRowInternal(entityRow);
		changeLog().rowDeleted(entityRow);
		return entityRow;
	}

	@Override
	public EntityRow deleteFirstRow(String tableName) {
		assertMutability();
		assertTableName(tableName);
		// hasRowsFrom guards firstRow, which would throw on an empty table.
		EntityRow entityRow = hasRowsFrom(tableName) ? firstRow(tableName) : null;
		if (entityRow == null) {
			return null;
		}
		deleteRowInternal(entityRow);
		changeLog().rowDeleted(entityRow);
		return entityRow;
	}

	/**
	 * Deletes the given row from this data object
	 */
	@Override
	public boolean detachRow(EntityRow entityRow) {
		assertMutability();
		assertElementTableName(entityRow.tableName());
		// The check is by key, but the removal acts on the given row object; as with attachRow,
		// nothing is logged.
		if (findRow(entityRow.PKValue()) != null) {
			deleteRowInternal(entityRow);
			return true;
		}
		return false;
	}

	private void deleteRowInternal(EntityRow entityRow) {
		// First delete child rows recursively
		for (String childTable : entityDefn.getChildTablesOf(entityRow.tableName())) {
			EntityRowList childRows = entityRow.childRows(childTable);
			for (EntityRow childRow : childRows) {
				deleteRowInternal(childRow);
				changeLog().removeLogEntry(childRow);
			}
		}
		rowsInternal(entityRow.tableName()).remove(entityRow);
		pkIndex.remove(entityRow.PKValue());// remove from fast indexing map
	}

	@Override
	public DOChangeLog changeLog() {
		// Created lazily because the list-based constructors may pass null.
		if (changeLog == null) {
			changeLog = new EntityDOChangeLog(entityDefn);
		}
		return changeLog;
	}

	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder();
		buff.append("\n").append("main-row: ").append(mainRow); // No I18N
		buff.append("\n").append("other-rows: {"); // No I18N
		// Lists element tables only, since the main row is printed above. The log is read from the
		// field so that printing does not create one.
		for (String elementTableName : entityDefn.elementTableNames()) {
			buff.append(rows(elementTableName).toString(1));
		}
		buff.append("\n}"); // No I18N
		if (changeLog != null && !changeLog.isEmpty()) {
			buff.append("\n").append("change-log: {").append(changeLog.toString(1)).append("\n}"); // No I18N
		}

		return buff.toString();
	}

	/**
	 * Called when PK value of a row is updated (@see EntityRowImpl)
	 */
	void updatePKIndex(EntityRow entityRow) {
		// Called from EntityRowImpl.set once a key column is dirty, so PKValue() already reflects
		// the new value.
		pkIndex.remove(entityRow.actualPK());// Delete old PKValue record
		pkIndex.put(entityRow.PKValue(), entityRow);// Add this to fast indexing map with Updated PKValue
	}

	@Override
	public EntityDOData toEntityDOData(String entityDefnId) {
		Map<String, List<NRowData>> newDataMap = new CaseInsensitiveMap<List<NRowData>>();
		// The main table's list is converted like any other, and the main row is also passed on
		// its own. Empty lists map to a shared immutable empty list.
		for (String tableName : dataMap.keySet()) {
			List<EntityRow> rows = dataMap.get(tableName);
			if (rows.isEmpty()) {
				newDataMap.put(tableName, Collections.<NRowData>emptyList());
			} else {
				List<NRowData> newRows = new ArrayList<NRowData>(rows.size());
				for (EntityRow row : rows) {
					newRows.add(row.toNRowData());
				}
				newDataMap.put(tableName, newRows);
			}
		}
		return new EntityDOData(entityDefnId, mainRow.toNRowData(), newDataMap);
	}
}
