/*
 * Mirrors the query and entity calls of NPersistence but takes SQL or entity SQL as text, parsed
 * on each call, so nothing has to be stored in Meta first. The example uses executeUpdate and
 * fetchDataSet with plain SQL and positional ? parameters.
 */
package com.adventnet.mickey3.np.dao;

import com.adventnet.mickey3.np.NPersistenceException;
import com.adventnet.mickey3.np.dataobject.EntityDO;
import com.adventnet.mickey3.np.dataobject.EntityDOList;
import com.adventnet.mickey3.np.dataset.NDataSet;
import com.adventnet.mickey3.np.meta.NMetaException;

import java.util.Collection;

/**
 * Persistence calls that take SQL and entity SQL as text, parsed on each call.
 */
public interface DynamicPersistence {

	NDataSet fetchDataSet(String sqlString, Object... params) throws NPersistenceException, NMetaException;

	<T extends ResultSetHandler> T executeQuery(String sqlString, T resultSetHandler, Object... params)
			throws NPersistenceException;

	int executeUpdate(String sqlString, Object... params) throws NMetaException, NPersistenceException;

	int[] executeBatch(String sqlString, Collection<Object[]> paramsList) throws NMetaException, NPersistenceException;

	/**
	 * Takes one primary key value, unlike the overload below, which adds a filter and takes an
	 * array of key values.
	 */
	EntityDO fetchEntityDO(String sqlString, Object pkValue) throws NMetaException, NPersistenceException;

	EntityDO fetchEntityDO(String entitySql, String filter, Object[] pkValues) throws NMetaException, NPersistenceException;

	/**
	 * Takes a single OrderBy; the last overload takes an array to sort on several columns.
	 */
	EntityDOList fetchEntityDOList(String entitySql, OrderBy orderBy, Limit limit) throws NPersistenceException;

	EntityDOList fetchEntityDOList(String entitySql, String filter) throws NMetaException, NPersistenceException;

	EntityDOList fetchEntityDOList(String entitySql, String filter, OrderBy[] orderByArr, Limit limit) throws NPersistenceException;
}
