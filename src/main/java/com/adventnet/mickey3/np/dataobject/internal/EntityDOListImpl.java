/*
 * Splits flat joined rows into one entity per distinct main-table key and keeps the entities in
 * first-seen order. The constructor groups the rows with groupByMainRow, then builds an
 * EntityDOImpl from each group, all sharing this list's change log. Lookups go by main-table key
 * values, and Map applies a transformer to each entity in order.
 */
package com.adventnet.mickey3.np.dataobject.internal;

import com.adventnet.mickey3.Transformer;
import com.adventnet.mickey3.np.PKValue;
import com.adventnet.mickey3.np.dataobject.DOChangeLog;
import com.adventnet.mickey3.np.dataobject.EntityDO;
import com.adventnet.mickey3.np.dataobject.EntityDOList;
import com.adventnet.mickey3.np.dataobject.meta.EntityDefn;
import com.adventnet.mickey3.np.meta.db.NColumn;
import com.adventnet.mickey3.np.meta.db.NTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EntityDOListImpl implements EntityDOList {
	/**
	 * Main-table key to entity; LinkedHashMap keeps the order in which keys first appear in the
	 * input rows.
	 */
	private Map<PKValue, EntityDO> entityDOMap = new LinkedHashMap<PKValue, EntityDO>();
	private EntityDefn entityDefn;
	private boolean isMutable = true;
	private DOChangeLog changeLog;

	public EntityDOListImpl(EntityDefn entityDefn, List<Object[]> rowValuesList) {
		this.entityDefn = entityDefn;
		changeLog = new EntityDOListChangeLog(entityDefn);
		Map<PKValue, List<Object[]>> datasetMap = EntityDOListImpl.groupByMainRow(entityDefn, rowValuesList);
		for (Map.Entry<PKValue, List<Object[]>> entry : datasetMap.entrySet()) {
			// Each group is non-empty, so the EntityDOImpl empty-data check never fires here;
			// passing the shared log means the entities do not create their own.
			entityDOMap.put(entry.getKey(), new EntityDOImpl(entityDefn, changeLog, entry.getValue()));
		}
	}

	/**
	 * Rows with equal main-table keys, wherever they fall in the input, go into the same list in
	 * input order. An empty input gives an empty map and so an empty entity list.
	 */
	public static Map<PKValue, List<Object[]>> groupByMainRow(EntityDefn entityDefn, List<Object[]> rowValuesList) {
		String mainTableName = entityDefn.mainTableName();
		NTable mainTable = entityDefn.nTable(mainTableName);

		Map<PKValue, List<Object[]>> datasetMap = new LinkedHashMap<PKValue, List<Object[]>>();
		for (Object[] rowValues : rowValuesList) {
			PKValue pk = formPKValue(mainTableName, mainTable, rowValues);
			List<Object[]> entityRowValues = datasetMap.get(pk);
			if (entityRowValues == null) {
				entityRowValues = new ArrayList<Object[]>();
				datasetMap.put(pk, entityRowValues);
			}
			entityRowValues.add(rowValues);
		}
		return datasetMap;
	}

	private static PKValue formPKValue(String tableName, NTable actualTable, Object[] rsRow) {
		List<NColumn> pkCols = actualTable.PKColumns();
		Object[] pkValues = new Object[pkCols.size()];
		for (int i = 0; i < pkCols.size(); i++) {
			// Reads straight from the flat row, which works because the main-table columns come
			// first, as EntityDOImpl.initData also expects. A key column with index 2 is read from
			// rsRow[1].
			pkValues[i] = rsRow[pkCols.get(i).index() - 1];// Note (index - 1). Bcoz index starts with (1)
		}
		return new PKValue(tableName, actualTable, pkValues);
	}

	@Override
	public EntityDefn entityDefn() {
		return entityDefn;
	}

	public boolean isMutable() {
		return isMutable;
	}

	@Override
	public int size() {
		return entityDOMap.size();
	}

	@Override
	public Collection<EntityDO> entityDOs() {
		// A read-only view of the map's values, so it reflects the map rather than copying it.
		return Collections.unmodifiableCollection(entityDOMap.values());
	}

	@Override
	public EntityDO entityDO(Object... pkValues) {
		String mainTableName = entityDefn.mainTableName();
		// Returns null when no entity has these key values.
		return entityDOMap.get(new PKValue(mainTableName, entityDefn.nTable(mainTableName), pkValues));
	}

	@Override
	public <T> List<T> Map(Transformer<EntityDO, T> transformer) {
		// The empty case returns an immutable list; otherwise a new list is built in map order.
		if (entityDOMap.isEmpty()) {
			return Collections.emptyList();
		}
		List<T> list = new ArrayList<T>();
		for (EntityDO entityDO : entityDOMap.values()) {
			list.add(transformer.transform(entityDO));
		}
		return list;
	}

	@Override
	public void addEntityDO(EntityDO entityDO) {
		throw new UnsupportedOperationException("Not Yet Supported"); // No I18N
	}

	@Override
	public boolean deleteEntityDO(EntityDO entityDO) {
		throw new UnsupportedOperationException("Not Yet Supported"); // No I18N
	}

	@Override
	public DOChangeLog changeLog() {
		return changeLog;
	}

	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder();
		for (Map.Entry<PKValue, EntityDO> entry : entityDOMap.entrySet()) {
			buff.append("\n").append(entry.getValue());
		}
		return buff.toString();
	}
}
