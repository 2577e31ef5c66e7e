/*
 * Records entity rows as added, updated or deleted and hands them back per logical table name, so
 * that a save can apply each kind of change; removeLogEntry and clear drop records.
 */
package com.adventnet.mickey3.np.dataobject;

import com.adventnet.mickey3.annotation.LogicalName;
import com.adventnet.mickey3.np.dataobject.meta.EntityDefn;

import java.util.Collection;

/**
 * The pending inserts, updates and deletes of entity rows, per table.
 */
public interface DOChangeLog {

	void rowAdded(EntityRow row);

	void rowUpdated(EntityRow row);

	void rowDeleted(EntityRow row);

	EntityDefn entityDefn();

	boolean isEmpty();

	Collection<EntityRow> addedRows(@LogicalName String tableName);

	Collection<EntityRow> deletedRows(@LogicalName String tableName);

	Collection<EntityRow> updatedRows(@LogicalName String tableName);

	void removeLogEntry(EntityRow row);

	void clear();

	String toString(int noOfTabs);
}
