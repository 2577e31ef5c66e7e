/*
 * Declares the SQL text to produce for row operations on one table (fetch, insert, delete and
 * update, optionally narrowed by a filter string) and for the queries that load one entity or an
 * ordered, limited list of entities.
 */
package com.adventnet.mickey3.np.sqlgen;

import com.adventnet.mickey3.np.DBRow;
import com.adventnet.mickey3.np.dao.Limit;
import com.adventnet.mickey3.np.dao.OrderBy;
import com.adventnet.mickey3.np.dataobject.meta.EntityDefn;
import com.adventnet.mickey3.np.meta.db.NTable;

import java.util.Map;

/**
 * Generates the SQL that the persistence calls run.
 */
public interface NSqlGenerator
{
    String generateFetchRowSql(NTable nTable);

    String generateFetchRowsSql(NTable nTable, String filter);

    String generateInsertRowSql(NTable nTable);

    String generateDeleteRowSql(NTable nTable);

    String generateDeleteRowsSql(NTable nTable, String filter);

    String generateUpdateRowSql(DBRow dbRow);

    String generateUpdateRowSql(NTable nTable, Map<String, Object> dirtyColumnEntries);

    String generateUpdateRowsSql(NTable nTable, Map<String, Object> dirtyColumnEntries, String filter);

    String getEntityDOSql(EntityDefn ed, String filter);

    String getEntityDOListSql(EntityDefn ed, String filter, OrderBy[] orderByArr, Limit limit);
}
