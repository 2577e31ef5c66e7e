/*
 * Implements NPersistence by forwarding each operation to a CorePersistence, adding only small
 * translations along the way. Row calls pass table names, primary key values and filters through
 * unchanged, or first unpack an NRow or DBRow into its table name and values. Entity calls turn an
 * entity definition id into a definition through the Meta taken from the CorePersistence. SQL
 * calls look up an SQL object by id in that Meta's SQL object store before handing it on. The
 * class keeps no state besides these two references.
 */
package com.adventnet.mickey3.np.dao.internal;

import com.adventnet.mickey3.np.DBRow;
import com.adventnet.mickey3.np.NPersistenceException;
import com.adventnet.mickey3.np.NRow;
import com.adventnet.mickey3.np.dao.CorePersistence;
import com.adventnet.mickey3.np.dao.Limit;
import com.adventnet.mickey3.np.dao.NPersistence;
import com.adventnet.mickey3.np.dao.OrderBy;
import com.adventnet.mickey3.np.dao.ResultSetHandler;
import com.adventnet.mickey3.np.dataobject.EntityDO;
import com.adventnet.mickey3.np.dataobject.EntityDOList;
import com.adventnet.mickey3.np.dataset.NDataSet;
import com.adventnet.mickey3.np.meta.Meta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NPersistenceImpl implements NPersistence {

	private CorePersistence cp = null;
	private Meta meta = null;
	
	public NPersistenceImpl(CorePersistence cp) {
		this.cp = cp;
		// Meta is read once here, so every later lookup uses the Meta the CorePersistence returned
		// at construction.
		meta = cp.meta();
	}

	@Override
	public DBRow fetchRow(String tableName, Object... pkValues) throws NPersistenceException {
		return cp.fetchRow(tableName, pkValues);
	}
	
	@Override
	public List<DBRow> fetchRows(String tableName, String filter) throws NPersistenceException {
		return cp.fetchRows(tableName, filter);
	}

	@Override
	public DBRow insertRow(String tableName, Object... columnValues) throws NPersistenceException {
		return cp.insertRow(tableName, columnValues);
	}
	
	@Override
	public DBRow insertRow(NRow nRow) throws NPersistenceException {
		return cp.insertRow(nRow.tableName(), nRow.values());
	}
	
	@Override
	public List<DBRow> insertRows(List<NRow> nRows) throws NPersistenceException {
		// A null or empty list is rejected before any table name is read, because the table name
		// comes from the first row.
		if(nRows == null || nRows.isEmpty()) {
			throw new IllegalArgumentException("rows list is empty");
		}
		// Only the first row's table name is passed on, so all the collected values are sent as
		// inserts into that one table.
		String tableName = nRows.get(0).tableName();
		
		List<Object[]> columnValuesList = new ArrayList<>(nRows.size());
		for(NRow nRow : nRows) {
			columnValuesList.add(nRow.values());
		}
		return cp.insertRows(tableName, columnValuesList);
	}
	
	@Override
	public boolean updateRow(DBRow row) throws NPersistenceException {
		// Only dirty rows can be updated; a clean row raises IllegalArgumentException rather than
		// issuing an update with no columns.
		if(!row.isDirty()) {
			throw new IllegalArgumentException("Operation Not applicable. Row {"+row+"} is NOT dirty");
		}
		
		// Collects just the changed columns with their current values, so the update writes only
		// those, and the row is located by its actualPK values.
		Map<String, Object> dirtyMap = new HashMap<>();
		for(String dirtyColName : row.dirtyColumnNames()) {
			dirtyMap.put(dirtyColName, row.$(dirtyColName));
		}
		return updateRow(row.tableName(), dirtyMap, row.actualPK().values());
	}

	@Override
	public boolean updateRow(String tableName, Map<String, Object> dirtyEntries, Object... pkValues) throws NPersistenceException {
		return cp.updateRow(tableName, dirtyEntries, pkValues);
	}

	@Override
	public int updateRows(String tableName, Map<String, Object> dirtyEntries, String filter) throws NPersistenceException {
		return cp.updateRows(tableName, dirtyEntries, filter);
	}
	
	@Override
	public boolean deleteRow(DBRow dbRow) throws NPersistenceException {
		// The row is located by its actualPK values, the same key the DBRow update path uses.
		return deleteRow(dbRow.tableName(),dbRow.actualPK().values());
	}
	
	@Override
	public boolean deleteRow(String tableName, Object... pkValues) throws NPersistenceException {
		return cp.deleteRow(tableName, pkValues);
	}
	
	@Override
	public int deleteRows(String tableName, String filter) throws NPersistenceException {
		return cp.deleteRows(tableName, filter);
	}

	@Override
	public EntityDO fetchEntityDO(String entityDefnId, Object pkValue) throws NPersistenceException {
		// Wraps a single key into a one-element array with no filter; a null key becomes a null
		// array rather than an array holding null.
		return fetchEntityDO(entityDefnId, null, pkValue != null? new Object[]{pkValue} : null);
	}
	
	@Override
	public EntityDO fetchEntityDO(String entityDefnId, String filter, Object[] pkValues) throws NPersistenceException {
		return cp.fetchEntityDO(meta.entityDefn(entityDefnId), filter, pkValues);
	}
	
	@Override
	public EntityDOList fetchEntityDOList(String entityDefnId, OrderBy orderBy, Limit limit) throws NPersistenceException {
		// A single OrderBy is wrapped in a one-element array, null stays null, and no filter is
		// applied.
		return fetchEntityDOList(entityDefnId, null, orderBy != null? new OrderBy[]{orderBy} : null, limit);
	}
	
	@Override
	public EntityDOList fetchEntityDOList(String entityDefnId, String filter) throws NPersistenceException {
		return fetchEntityDOList(entityDefnId, filter, null, null);
	}
	
	@Override
	public EntityDOList fetchEntityDOList(String entityDefnId, String filter, OrderBy[] orderByArr, Limit limit) throws NPersistenceException {
		return cp.fetchEntityDOList(meta.entityDefn(entityDefnId), filter, orderByArr, limit);
	}

	@Override
	public void saveEntityDO(EntityDO entityDO) throws NPersistenceException {
		cp.saveEntityDO(entityDO);
	}

	@Override
	public void saveEntityDOList(EntityDOList entityDOList) throws NPersistenceException {
		cp.saveEntityDOList(entityDOList);
	}

	@Override
	public NDataSet fetchDataSet(String sqlId, Object... params) throws NPersistenceException {
		// The SQL id is resolved through the SQL object store, and the resolved object goes to the
		// CorePersistence with the parameters; the three methods below resolve ids the same way.
		return cp.fetchDataSet(meta.sqlObjStore().$(sqlId), params);
	}
	
	@Override
	public <T extends ResultSetHandler> T executeQuery(String sqlId, T resultSetHandler, Object... params) throws NPersistenceException {
		return cp.executeQuery(meta.sqlObjStore().$(sqlId), resultSetHandler, params);
	}

	@Override
	public int executeUpdate(String sqlId, Object... params) throws NPersistenceException {
		return cp.executeUpdate(meta.sqlObjStore().$(sqlId), params);
	}

	@Override
	public int[] executeBatch(String sqlId,	Collection<Object[]> paramsList) throws NPersistenceException {
		return cp.executeBatch(meta.sqlObjStore().$(sqlId), paramsList);
	}
	
}
