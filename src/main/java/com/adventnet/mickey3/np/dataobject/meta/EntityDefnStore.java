package com.adventnet.mickey3.np.dataobject.meta;

import com.adventnet.mickey3.np.meta.NMetaException;
import com.adventnet.mickey3.util.collection.CaseInsensitiveMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.logging.Logger;

/**
 * <CODE>EntityDefnStore</CODE> stores/holds all the in-memory/copy of the <CODE>EntityDefn</CODE> objects
 */
public class EntityDefnStore {

	private static Logger log = Logger.getLogger(EntityDefnStore.class.getName());
	/**
	 * tableIndex maps a table name to the ids of every EntityDefn whose SQL object uses that
	 * table. add and remove keep it in step with entityDefnMap.
	 */
	private Map<String,EntityDefn> entityDefnMap = new CaseInsensitiveMap<>();
	private Map<String, List<String>> tableIndex = new HashMap<String, List<String>>();


	/**
	 * Returns the <CODE>EntityDefn</CODE> object for a specified its id
	 * @param entityDefnId ID of the EntityDefn Object to  be retrieved.
	 * @return a <CODE>EntityDefn</CODE> object
	 * @throws NoSuchElementException if the EntityDefn with the specified ID is not present.
	 */
	public EntityDefn $(String entityDefnId) throws NoSuchElementException {
		// A miss throws instead of returning null. Use contains() to test for an id first.
		EntityDefn entityDefn = entityDefnMap.get(entityDefnId);

		if (entityDefn == null) {
			throw new NoSuchElementException("No EntityDefn defined with Id ["+entityDefnId+"]");
		}

		return entityDefn;
	}

	/**
	 * Check if the specified EntityDefn Id is already defined
	 * @param entityDefnId id the EntityDefn under inspection.
	 * @return true if already defined.
	 */
	public boolean contains(String entityDefnId) {
		return entityDefnMap.containsKey(entityDefnId);
	}

	/**
	 * List the entire <CODE>EntityDefn</CODE> as a map.
	 * @return a <CODE>Set</CODE> consisting an entity id and <CODE>EntityDefn</CODE> object as an entry.
	 */
	public Set<Map.Entry<String, EntityDefn>> listAllEntries(){
		return entityDefnMap.entrySet();
	}

	/**
	 * Adds the specified <CODE>EntityDefn</CODE> with the given ID.
	 * @param entityDefnId entity id
	 * @param entityDefn object of <CODE>EntityDefn</CODE>
	 */
	public void add(String entityDefnId, EntityDefn entityDefn) throws NMetaException {
		// A duplicate id throws before anything is stored or indexed.
		if (entityDefnMap.containsKey(entityDefnId)) {
			throw new IllegalArgumentException("EntityDefn with Id ["+entityDefnId+"] is already defined");
		}

		entityDefnMap.put(entityDefnId, entityDefn);

		// Indexing EntityDefn based on tablenames
		for (String tableName : entityDefn.sqlObj().tableNames()) {
			List<String> list = tableIndex.get(tableName);
			if (list == null) {
				list = new ArrayList<String>();
				tableIndex.put(tableName, list);
			}
			list.add(entityDefnId);
		}

		log.info("Added EntityDefn {"+entityDefnId+"}");
	}

	/**
	 * Removes the EntityDefn Object for the specified ID.
	 * @param entityDefnId ID of the EntityDefn to be removed.
	 * @return true if the EntityDefn is exists and removed.
	 */
	public boolean remove(String entityDefnId) {
		EntityDefn entityDefn = entityDefnMap.remove(entityDefnId);
		if (entityDefn == null) {
			return false;
		}

		// The index is cleared using the table names the definition reports now. These must match
		// the ones it reported in add.
		for (String tableName : entityDefn.sqlObj().tableNames()) {
			List<String> list = tableIndex.get(tableName);
			if (list != null) {
				// Ids match without regard to case, as in entityDefnMap.
				list.removeIf(entityDefnId::equalsIgnoreCase);
				// Empty lists are dropped, so tableIndex keeps only tables that still have a
				// definition.
				if (list.isEmpty()) {
					tableIndex.remove(tableName);
				}
			}
		}

		log.info("Removed EntityDefn {"+entityDefnId+"}");
		return true;
	}

	/**
	 * This method removes all the EntityDefn objects that refers to the supplied
	 * list of tables.
	 * @param tableNames EntityDefn objects related to the tables will be removed.
	 */
	public void removeAllRelatedElements(Collection<String> tableNames) {

		// A null collection removes nothing.
		if (tableNames == null) {
			return;
		}

		for (String tableName : tableNames) {
			List<String> entityIdList = tableIndex.get(tableName);
			if (entityIdList != null) {
				// remove() deletes the id from this same list, so the loop reads index 0 again
				// until the list is empty. A for-each loop would fail as the list changes.
				while (!entityIdList.isEmpty()) {
					remove(entityIdList.get(0));
				}
			}
		}
	}

}
