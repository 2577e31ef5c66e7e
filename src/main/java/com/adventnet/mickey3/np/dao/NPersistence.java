/*
 * Declares the calls an application makes: row operations by table name, and queries, updates and
 * entity loads named by ids that must already be in Meta's stores. The example stores deptByName
 * and deptWithEmps before using them. It builds its implementation over a CorePersistence.
 */
package com.adventnet.mickey3.np.dao;

import com.adventnet.mickey3.np.DBRow;
import com.adventnet.mickey3.np.NPersistenceException;
import com.adventnet.mickey3.np.NRow;
import com.adventnet.mickey3.np.dataobject.EntityDO;
import com.adventnet.mickey3.np.dataobject.EntityDOList;
import com.adventnet.mickey3.np.dataset.NDataSet;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Persistence calls that name entity definitions and SQL objects by their ids in Meta.
 */
public interface NPersistence {

	/**
	 * The example fetches Dept by the single key value 1.
	 */
	DBRow fetchRow(String tableName, Object... pkValues) throws NPersistenceException;

	List<DBRow> fetchRows(String tableName, String filter) throws NPersistenceException;

	/**
	 * The example passes the column values in order, as in insertRow("Dept", 1, "Sales", null),
	 * where null fills the last column, and prints the returned DBRow.
	 */
	DBRow insertRow(String tableName, Object... columnValues) throws NPersistenceException;

	DBRow insertRow(NRow nRow) throws NPersistenceException;

	List<DBRow> insertRows(List<NRow> nRows) throws NPersistenceException;

	/**
	 * Writes a DBRow changed with set back to its table; the example renames Dept 1, then
	 * refetches it to show the new name.
	 */
	boolean updateRow(DBRow row) throws NPersistenceException;

	boolean updateRow(String tableName, Map<String, Object> dirtyEntries, Object... pkValues) throws NPersistenceException;

	int updateRows(String tableName, Map<String, Object> dirtyEntries, String filter) throws NPersistenceException;

	/**
	 * Deletes by the row's own key; the next overload takes the table name and key values
	 * directly, as the example does for Dept 2.
	 */
	boolean deleteRow(DBRow dbRow) throws NPersistenceException;

	boolean deleteRow(String tableName, Object... pkValues) throws NPersistenceException;

	int deleteRows(String tableName, String filter) throws NPersistenceException;

	/**
	 * The single pkValue selects the main row; the example loads Dept 1 with its Emp rows through
	 * the deptWithEmps definition.
	 */
	EntityDO fetchEntityDO(String entityDefnId, Object pkValue) throws NPersistenceException;

	EntityDO fetchEntityDO(String entityDefnId, String filter, Object[] pkValues) throws NPersistenceException;

	EntityDOList fetchEntityDOList(String entityDefnId, OrderBy orderBy, Limit limit) throws NPersistenceException;

	EntityDOList fetchEntityDOList(String entityDefnId, String filter) throws NPersistenceException;

	EntityDOList fetchEntityDOList(String entityDefnId, String filter, OrderBy[] orderByArr, Limit limit) throws NPersistenceException;

	void saveEntityDO(EntityDO entityDO) throws NPersistenceException;

	void saveEntityDOList(EntityDOList entityDOList) throws NPersistenceException;

	/**
	 * sqlId is an id in Meta's SQL store; params bind to the ? marks in order, as Marketing binds
	 * to name = ? in the example.
	 */
	NDataSet fetchDataSet(String sqlId, Object... params) throws NPersistenceException;

	<T extends ResultSetHandler> T executeQuery(String sqlId, T resultSetHandler, Object... params) throws NPersistenceException;

	int executeUpdate(String sqlId, Object... params) throws NPersistenceException;

	int[] executeBatch(String sqlId, Collection<Object[]> paramsList) throws NPersistenceException;
}
