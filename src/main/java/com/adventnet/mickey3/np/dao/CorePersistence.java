/*
 * Declares the lowest persistence level, which takes parsed SqlObject and EntityDefn values rather
 * than ids or SQL text. Row calls name a table and give primary key values or a filter string. In
 * the example, NPersistenceImpl and DynaPersistenceImpl are both built over one instance.
 */
package com.adventnet.mickey3.np.dao;

import com.adventnet.mickey3.np.DBRow;
import com.adventnet.mickey3.np.NPersistenceException;
import com.adventnet.mickey3.np.dataobject.EntityDO;
import com.adventnet.mickey3.np.dataobject.EntityDOList;
import com.adventnet.mickey3.np.dataobject.meta.EntityDefn;
import com.adventnet.mickey3.np.dataset.NDataSet;
import com.adventnet.mickey3.np.meta.Meta;
import com.adventnet.mickey3.np.query.dml.SqlObject;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Runs parsed SQL objects, table rows and entity objects against the database.
 */
public interface CorePersistence {

	Meta meta();

	<T extends ResultSetHandler> T executeQuery(SqlObject sqlObj, T resultSetHandler, Object... params)
			throws NPersistenceException;

	int executeUpdate(SqlObject sqlObj, Object... params) throws NPersistenceException;

	/**
	 * Runs one parsed statement once for each params array in the collection, returning one int
	 * per array.
	 */
	int[] executeBatch(SqlObject sqlObj, Collection<Object[]> paramsList) throws NPersistenceException;

	DBRow fetchRow(String tableName, Object... pkValues) throws NPersistenceException;

	/**
	 * filter is a condition string; the example passes null to NPersistence's matching call and
	 * counts the result as all rows left.
	 */
	List<DBRow> fetchRows(String tableName, String filter) throws NPersistenceException;

	DBRow insertRow(String tableName, Object... columnValues) throws NPersistenceException;

	List<DBRow> insertRows(String tableName, Collection<Object[]> columnValuesList) throws NPersistenceException;

	/**
	 * dirtyEntries holds the new values by column name for the row picked by its primary key
	 * values.
	 */
	boolean updateRow(String tableName, Map<String, Object> dirtyEntries, Object... pkValues)
			throws NPersistenceException;

	int updateRows(String tableName, Map<String, Object> dirtyEntries, String filter) throws NPersistenceException;

	boolean deleteRow(String tableName, Object... pkValues) throws NPersistenceException;

	int deleteRows(String tableName, String filter) throws NPersistenceException;

	NDataSet fetchDataSet(SqlObject sqlObj, Object... params) throws NPersistenceException;

	EntityDO fetchEntityDO(EntityDefn entityDefn, String filter, Object[] pkValues) throws NPersistenceException;

	/**
	 * orderByArr and limit order the list and take a window of it; Limit's offset starts at 0.
	 */
	EntityDOList fetchEntityDOList(EntityDefn entityDefn, String filter, OrderBy[] orderByArr, Limit limit)
			throws NPersistenceException;

	/**
	 * The entity's change log holds the pending inserts, updates and deletes that a save has to
	 * apply.
	 */
	void saveEntityDO(EntityDO entityDO) throws NPersistenceException;

	void saveEntityDOList(EntityDOList entityDOList) throws NPersistenceException;
}
