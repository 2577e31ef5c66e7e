/*
 * Records insert, update and delete changes made to an entity's rows and folds repeated changes to
 * the same row into one net change. Each new event is checked against eventsIndex, which holds the
 * latest event per primary key. The row is then placed into, moved between or removed from three
 * per-type maps grouped by table and key. Callers read the net changes per table through
 * addedRows, updatedRows and deletedRows. A conflicting pair of changes is passed to
 * handleDuplicateEvents.
 */
package com.adventnet.mickey3.np.dataobject.internal;

import com.adventnet.mickey3.annotation.LogicalName;
import com.adventnet.mickey3.np.PKValue;
import com.adventnet.mickey3.np.dataobject.DOChangeLog;
import com.adventnet.mickey3.np.dataobject.EntityRow;
import com.adventnet.mickey3.np.dataobject.meta.EntityDefn;
import com.adventnet.mickey3.util.Utils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class EntityDOChangeLog implements DOChangeLog {
	
	private static enum TYPE { INSERT, DELETE, UPDATE }
	
	/**
	 * Represents a change to a row in an Entity.
	 */
	protected static class ChangeEvent {
		TYPE type;
		EntityRow row;
		
		ChangeEvent(TYPE type, EntityRow doRow) {
			this.type = type;
			this.row = doRow;
		}
		
		@Override
		public String toString() {
			return type + "->" + row.actualPK();
		}
	}
	
	private class EventsMap {
		/**
		 * Maps a table name to its rows keyed by actualPK; adding a row whose key is already
		 * present replaces the earlier row.
		 */
		Map<String, Map<PKValue, EntityRow>> dataMap = new HashMap<>();
		
		void addEntry(EntityRow row) {
			Map<PKValue, EntityRow> rowsMap = dataMap.get(row.tableName());
			if(rowsMap == null) {
				rowsMap = new HashMap<>();
				dataMap.put(row.tableName(), rowsMap);
			}
			rowsMap.put(row.actualPK(), row);
		}
		
		void removeEntry(EntityRow row) {
			String tableName = row.tableName();
			Map<PKValue, EntityRow> rowsMap = dataMap.get(tableName);
			if(rowsMap == null) {
				return;
			}
			rowsMap.remove(row.actualPK());
			// Empty table buckets are dropped, so isEmpty reports whether any row at all remains.
			if(rowsMap.isEmpty()) {
				dataMap.remove(tableName);
			}
		}
		
		private Collection<EntityRow> rows(String tableName) {
			Map<PKValue, EntityRow> rowsMap = dataMap.get(tableName);
			// Returns the live values view of the table's bucket, or an empty set for a table with
			// no entries.
			return rowsMap != null ? rowsMap.values() : Collections.EMPTY_SET;
		}
		
		private void clear() {
			dataMap.clear();
		}
		
		private boolean isEmpty()  {
			return dataMap.isEmpty();
		}
		
		@Override
		public String toString() {
			return toString(0);
		}
		
		public String toString(int noOfTabs) {
			String tabs = Utils.tabs(noOfTabs);
			StringBuilder buff = new StringBuilder();
			// Tables are printed in the definition's sorted order, and only tables named there are
			// printed.
			for(String tableName : entityDefn.sortedTableNames()) {
				for(EntityRow row : rows(tableName)) {
					buff.append("\n").append(tabs).append(row);
				}
			}
			return buff.toString();
		}
	}
	
	private EntityDefn entityDefn = null;
	
	private EventsMap addEvents = new EventsMap();
	private EventsMap deleteEvents = new EventsMap();
	private EventsMap updateEvents = new EventsMap();
	
	/**
	 * Holds the latest event per primary key and decides how each new change combines with an
	 * earlier one; isEmpty is answered from it.
	 */
	private Map<PKValue, ChangeEvent> eventsIndex = new HashMap<>();
	
	public EntityDOChangeLog(EntityDefn entityDefn) {
		this.entityDefn = entityDefn;
	}
	
	@Override
	public void rowAdded(EntityRow row) {
		TYPE type = TYPE.INSERT;
		// Unlike update and delete, insert looks up the earlier event by PKValue rather than
		// actualPK.
		ChangeEvent prevEvent = eventsIndex.remove(row.PKValue());
		
		// re-adding a deleted row is recorded as an update
		if(prevEvent != null) {
			if(prevEvent.type == TYPE.DELETE) {
				deleteEvents.removeEntry(prevEvent.row);
				updateEvents.addEntry(row);
				type = TYPE.UPDATE;
			}
			else {
				// An insert that follows an insert or an update on the same key is a conflict.
				handleDuplicateEvents(new ChangeEvent(type,row), prevEvent);
			}
		}
		else {
			addEvents.addEntry(row);
		}
		
		ChangeEvent event = new ChangeEvent(type,row);
		eventsIndex.put(row.PKValue(), event);
	}

	@Override
	public void rowUpdated(EntityRow row) {
		TYPE type = TYPE.UPDATE;
		ChangeEvent prevEvent = eventsIndex.remove(row.actualPK());
		if(prevEvent != null) {
			// an update on a newly added row stays an insert
			if(prevEvent.type == TYPE.INSERT) {
				// Replaces the stored added row with this newer state; for example, insert then
				// update leaves one INSERT entry holding the updated row.
				addEvents.addEntry(row);
				type = TYPE.INSERT;
			} else if(prevEvent.type == TYPE.UPDATE){
				updateEvents.addEntry(row);
			} else {
				// Updating a row that has already been deleted is a conflict.
				handleDuplicateEvents(new ChangeEvent(type,row), prevEvent);
			}
		} else {
			updateEvents.addEntry(row);
		}
		ChangeEvent event = new ChangeEvent(type,row);
		eventsIndex.put(row.actualPK(), event);
	}

	@Override
	public void rowDeleted(EntityRow row) {
		TYPE type = TYPE.DELETE;
		ChangeEvent prevEvent = eventsIndex.remove(row.actualPK());
		if(prevEvent != null) {
			// deleting a newly added row cancels the insert
			if(prevEvent.type == TYPE.INSERT) {
				addEvents.removeEntry(prevEvent.row);
				// Returns before indexing, so an insert followed by a delete leaves no trace; if
				// there were no other changes, isEmpty becomes true.
				return;
			}
			else if(prevEvent.type == TYPE.UPDATE) {
				// An update followed by a delete is recorded as a single delete.
				updateEvents.removeEntry(prevEvent.row);
				deleteEvents.addEntry(row);
			}
			else {
				handleDuplicateEvents(new ChangeEvent(type,row), prevEvent);
			}
		}
		else {
			deleteEvents.addEntry(row);
		}
		ChangeEvent event = new ChangeEvent(type,row);
		eventsIndex.put(row.actualPK(), event);
	}
	
	protected void handleDuplicateEvents(ChangeEvent current, ChangeEvent prev) {
		// By default any conflicting pair is an error. A subclass that returns normally instead
		// gets the new event indexed while the three per-type maps stay as they were.
		throw new IllegalStateException("This change {"+current+"} cannot be performed, "
				+ "because of this previous change {"+prev+"} performed on this EntityDO");
	}

	@Override
	public EntityDefn entityDefn() {
		return entityDefn;
	}
	
	@Override
	public boolean isEmpty() {
		return eventsIndex.isEmpty();
	}
	
	@Override
	public Collection<EntityRow> addedRows(@LogicalName String tableName) {
		return addEvents.rows(tableName);
	}

	@Override
	public Collection<EntityRow> deletedRows(@LogicalName String tableName) {
		return deleteEvents.rows(tableName);
	}

	@Override
	public Collection<EntityRow> updatedRows(@LogicalName String tableName) {
		return updateEvents.rows(tableName);
	}
	
	@Override
	public void removeLogEntry(EntityRow row) {
		// Drops the row from every list and from the index, whichever change type it was logged
		// under.
		addEvents.removeEntry(row);
		updateEvents.removeEntry(row);
		deleteEvents.removeEntry(row);
		eventsIndex.remove(row.actualPK());
	}
	
	@Override
	public void clear() {
		addEvents.clear();
		updateEvents.clear();
		deleteEvents.clear();
		eventsIndex.clear();
	}

	@Override
	public String toString() {
		return toString(0);
	}
	
	@Override
	public String toString(int noOfTabs) {
		String tabs = Utils.tabs(noOfTabs);
		StringBuilder buff = new StringBuilder();
		if(!addEvents.isEmpty()) {
			buff.append("\n"+tabs+"insert-list: {")
					.append(addEvents.toString(noOfTabs+1))
					.append("\n"+tabs+"}");
		}
		if(!updateEvents.isEmpty()) {
			buff.append("\n"+tabs+"update-list: {")
					.append(updateEvents.toString(noOfTabs+1))
					.append("\n"+tabs+"}");
		}
		if(!deleteEvents.isEmpty()) {
			buff.append("\n"+tabs+"delete-list: {")
					.append(deleteEvents.toString(noOfTabs+1))
					.append("\n"+tabs+"}");
		}
		
		return buff.toString();
	}
	
}
