/*
 * Registers SQL objects by id and keeps a reverse index from each table name to the ids of the
 * objects that use it. add writes both maps and remove undoes both. removeAllRelatedElements uses
 * the reverse index to drop every object that touches the given tables. Ids match without regard
 * to case in the main map, while table names in the index match exactly.
 */
package com.adventnet.mickey3.np.query;

import com.adventnet.mickey3.np.meta.NMetaException;
import com.adventnet.mickey3.np.query.dml.SqlObject;
import com.adventnet.mickey3.util.collection.CaseInsensitiveMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SqlObjStore {

  private static Logger logger = Logger.getLogger(SqlObjStore.class.getName());

  private Map<String, SqlObject>    sqlObjMap = new CaseInsensitiveMap<SqlObject>();
  private Map<String, List<String>> tableIndex= new HashMap<String, List<String>>();

  /**
   * An unknown id throws instead of returning null, so callers that are unsure should check
   * contains first.
   */
  public SqlObject $(String sqlObjId) throws NoSuchElementException {
    SqlObject sqlObj = sqlObjMap.get(sqlObjId);
    if( sqlObj != null ) {
      return sqlObj;
    }
    throw new NoSuchElementException("No SqlObject defined with id ["+sqlObjId+"]");
  }

  public Set<Map.Entry<String, SqlObject>> listAllEntries() {
    return sqlObjMap.entrySet();
  }

  public boolean contains(String sqlObjId) {
    return sqlObjMap.containsKey(sqlObjId);
  }

  public void add(String sqlObjId, SqlObject sqlObj) throws NMetaException {
    // This check is case-insensitive, so "Q1" and "q1" count as the same id.
    if( sqlObjMap.containsKey(sqlObjId) ) {
      throw new IllegalArgumentException("SqlObject with Id ["+sqlObjId+"] is already defined");
    }
    sqlObjMap.put(sqlObjId, sqlObj);
    List<String> list;
    for(String tableName : sqlObj.tableNames()) {
      list = tableIndex.get(tableName);
      if( list == null ) {
        list = new ArrayList<String>();
        tableIndex.put(tableName, list);
      }
      // The id is stored as the caller spelled it, which is why remove matches it ignoring case.
      list.add(sqlObjId);
    }
    logger.log(Level.INFO, "Added SqlObject with ID [{0}]", sqlObjId);
  }

  public boolean remove(String sqlObjId) {
    SqlObject sqlObj = sqlObjMap.remove(sqlObjId);
    if(sqlObj == null) {
      return false;
    }

    List<String> list;
    for(String tableName: sqlObj.tableNames()) {
      list = tableIndex.get(tableName);
      if( list != null ) {
        // Ids match without regard to case, as in sqlObjMap.
        list.removeIf(sqlObjId::equalsIgnoreCase);
        // Empty lists are dropped, so the index only holds tables that still have at least one id.
        if( list.isEmpty() ) {
          tableIndex.remove(tableName);
        }
      }
    }

    logger.log(Level.INFO, "Removed SqlObject with ID [{0}]", sqlObjId);

    return true;
  }


  public void removeAllRelatedElements(Collection<String> tableNames) {
    if( tableNames == null ) {
      return;
    }

    List<String> sqlIdList;
    for(String tableName: tableNames) {
      sqlIdList = tableIndex.get(tableName);
      if( sqlIdList != null ) {
        // Each remove call takes the id out of this same list as well, so the list shrinks until
        // it is empty; a for-each loop here would break because the list changes during iteration.
        while( ! sqlIdList.isEmpty() ) {
          this.remove(sqlIdList.get(0));
        }
      }
    }
  }

}
