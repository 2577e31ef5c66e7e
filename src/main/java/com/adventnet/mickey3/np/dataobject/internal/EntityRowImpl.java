/*
 * Binds a table row to the EntityDO that holds it, so edits to the row and lookups of related rows
 * go through that entity. Setting a value logs an update and, for a key column, re-keys the
 * entity's index. Child and parent rows are found by scanning the related table's rows in the
 * entity and matching them with the FKLink between the two tables.
 */
package com.adventnet.mickey3.np.dataobject.internal;

import com.adventnet.mickey3.np.dataobject.EntityDO;
import com.adventnet.mickey3.np.dataobject.EntityRow;
import com.adventnet.mickey3.np.dataobject.EntityRowList;
import com.adventnet.mickey3.np.dataobject.meta.FKLink;
import com.adventnet.mickey3.np.internal.DBRowImpl;

import java.util.ArrayList;
import java.util.List;

public class EntityRowImpl extends DBRowImpl implements EntityRow {
	private EntityDO entityDO;

	public EntityRowImpl(EntityDO entityDO, String tableName, Object[] values) {
		super(tableName, entityDO.entityDefn().nTable(tableName), values);
		this.entityDO = entityDO;
	}

	@Override
	public EntityDO entityDO() {
		return entityDO;
	}

	@Override
	public void set(String columnName, Object newValue) {
		set(ntable.column(columnName).index(), newValue);
	}

	@Override
	public void set(int columnIndex, Object newValue) {
		// The work below runs only if the column ends up dirty after super.set.
		super.set(columnIndex, newValue);

		if (isDirty(columnIndex)) {
			// The cast expects the owning entity to be an EntityDOImpl; the index is updated
			// before the update is logged.
			if (ntable.column(columnIndex).isKey()) {
				((EntityDOImpl) entityDO).updatePKIndex(this);// update the Pk value
			}
			entityDO.changeLog().rowUpdated(this);
		}
	}

	@Override
	public EntityRowList childRows(String childTableName) {
		FKLink fkLink = entityDO.entityDefn().fkLink(this.tableName(), childTableName);
		if (fkLink == null) {
			throw new IllegalArgumentException("NO direct join between [" + childTableName + "] and [" + this.tableName() + "]");// No I18N
		}
		// The link must name this row's table as the parent; parentRow makes the same lookup but
		// checks the opposite direction.
		if (!fkLink.hasParentTable(this.tableName())) {
			throw new IllegalArgumentException("The table [" + childTableName + "] is not child table to [" + this.tableName() + "]");// No I18N
		}

		// Linear scan of every row in the child table. The result is a new list, which
		// deleteRowInternal depends on while it removes rows.
		List<EntityRow> rowslist = new ArrayList<EntityRow>();
		for (EntityRow childRow : entityDO.rows(childTableName)) {
			if (fkLink.doMatching(this, childRow)) {
				rowslist.add(childRow);
			}
		}

		return new EntityRowListImpl(entityDO, childTableName, rowslist, false);
	}

	@Override
	public EntityRow parentRow(String parentTableName) {
		FKLink fkLink = entityDO.entityDefn().fkLink(this.tableName(), parentTableName);
		if (fkLink == null) {
			throw new IllegalArgumentException("NO direct join between [" + parentTableName + "] and [" + this.tableName() + "]");// No I18N
		}
		if (!fkLink.hasParentTable(parentTableName)) {
			throw new IllegalArgumentException("The table [" + parentTableName + "] is not parent table to [" + this.tableName() + "]");// No I18N
		}

		// Returns the first matching parent row; the throw below is what the EntityDOImpl
		// parent-row check relies on.
		for (EntityRow parentRow : entityDO.rows(parentTableName)) {
			if (fkLink.doMatching(parentRow, this)) {
				return parentRow;
			}
		}
		
		throw new IllegalArgumentException("This Row {" + this + "} doesn't have a matching row in parent table [" + parentTableName + "]"
				+ " satisfying the criteria [" + fkLink.joinCriteriaStr() + "]");// No I18N
	}
}
