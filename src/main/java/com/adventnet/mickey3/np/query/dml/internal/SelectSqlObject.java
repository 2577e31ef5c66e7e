/*
 * Wraps a parsed SELECT statement. The constructor runs the statement through SqlProcessor and
 * gets back a Visitor. From it, the object keeps the parameter info, a read-only list of table
 * names and the result columns. The columns give a display list and a map from each name or alias
 * to its 1-based position, which getColumnIndex reads. metaDigest is summed lazily from the
 * digests of the tables the query names.
 */
package com.adventnet.mickey3.np.query.dml.internal;

import com.adventnet.mickey3.np.NoSuchColumnException;
import com.adventnet.mickey3.np.meta.NMetaException;
import com.adventnet.mickey3.np.meta.db.NTableStore;
import com.adventnet.mickey3.np.query.dml.SelectSql;
import com.adventnet.mickey3.np.query.dml.SqlObject;
import com.adventnet.mickey3.np.query.dml.SqlProcessor;
import com.adventnet.mickey3.util.Utils;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectSqlObject implements SelectSql {
  private String inputSql;
  private SelectQueryStatement sqs;
  private NTableStore tableStore;
  
  private SqlObject.ParamsInfo paramsInfo;
  private List<String> tableNames;
  private Map<String, Integer> columnIndexMap;
  private List<String> columnNames;
  
  /**
   * Zero means not yet computed.
   */
  private long metaDigest;
  
  public SelectSqlObject(String sql, SelectQueryStatement sqs, 
                         NTableStore tableStore) throws NMetaException {
    this.inputSql = sql;
    this.sqs = sqs;
    this.tableStore = tableStore;
    
    SqlProcessor.Visitor visitor = processSelectQueryStmt(sqs, tableStore);
    this.paramsInfo = visitor.paramsInfo();
    this.tableNames = Collections.unmodifiableList(visitor.tableNames());
    initColumnNamesAndColIndexMap(visitor.columns());
  }
  
  /**
   * Protected so that subclasses can change how the statement is processed; any failure is
   * rethrown as NMetaException carrying the input SQL.
   */
  protected SqlProcessor.Visitor processSelectQueryStmt(SelectQueryStatement sqs, NTableStore tableStore) 
      throws NMetaException 
  {
    SqlProcessor.Visitor visitor;
    
    try {
      visitor = new SqlProcessor.Visitor(tableStore);
      SqlProcessor.processSelectQueryStmt(sqs, visitor, true, false);
    } catch(Exception exp) {
      throw new NMetaException("Problem while processing the Select query {" + inputSql + '}', exp);
    }
    return visitor;
  }
  
  
  /**
   * Positions are 1-based: columns a and "b AS x" map a to 1, b to 2 and x to 2.
   */
  private void initColumnNamesAndColIndexMap(List<SqlProcessor.Column> columns) {
    this.columnIndexMap = new HashMap<String, Integer>();
    this.columnNames = new ArrayList<String>(columns.size());
    for (int i = 0; i < columns.size(); i++) {
      SqlProcessor.Column column = columns.get(i);
      columnNames.add(column.toString());
      // If two columns share a name or alias, the later position overwrites the earlier one.
      columnIndexMap.put(column.name(), i + 1);
      if(column.alias() != null) {
        columnIndexMap.put(column.alias(), i + 1);
      }
    }
    columnNames = Collections.unmodifiableList(columnNames);
  }
  
  public String inputSql() {
    return inputSql;
  }

  public SqlObject.TYPE type() {
    return SqlObject.TYPE.SELECT;
  }

  public SqlObject.ParamsInfo paramsInfo() {
    return paramsInfo;
  }

  public List<String> columnNames() {
    return columnNames;
  }
  
  /**
   * Lookup is by exact key, so only a name or alias that was stored in the map is found.
   */
  public int getColumnIndex(String columnName) throws NoSuchColumnException {
    Integer index = columnIndexMap.get(columnName);
    if(index == null) {
      throw new NoSuchColumnException("The column [" + columnName + "] is not " +
            "available in this Sql {" + inputSql + "}");
    }
    return index;
  }

  public List<String> tableNames() {
    return tableNames;
  }

  public String firstTableName() {
    return tableNames.get(0);
  }
  
  public String sqlString() {
    return inputSql;
  }
  
  public SelectQueryStatement sqs() {
    return sqs;
  }
  
  
  /**
   * Because zero is also the "not computed" mark, a digest that sums to zero is recomputed on
   * every call.
   */
  public long metaDigest() {
    if(metaDigest == 0) {
      metaDigest = computeMetaDigest(tableStore, tableNames);
    }
    return metaDigest;
  }
  
  /**
   * Adds the metaDigest of the entry for each table name; long addition wraps silently on
   * overflow.
   */
  private static long computeMetaDigest(final NTableStore tableStore, final List<String> tableNames) {
    long digest = 0;
    for(String tableName : tableNames) {
      digest += tableStore.$(tableName).metaDigest();
    }
    return digest;
  }
  
  public String toString() {
   return toString(0);
  }
  
  /**
   * Each field goes on its own line, indented by noOfTabs; params-info is nested one tab deeper
   * inside braces.
   */
  public String toString(final int noOfTabs) {
    final String tabs = Utils.tabs(noOfTabs);
    final StringBuilder buff = new StringBuilder();
    buff.append("\n" + tabs).append("sql: ").append(sqlString());
    buff.append("\n" + tabs).append("column-names: ").append(columnNames());
    buff.append("\n" + tabs).append("actual-table-names: ").append(tableNames());
    buff.append("\n" + tabs + "params-info: {").append(paramsInfo().toString(noOfTabs + 1)).
          append("\n" + tabs + '}');
    return buff.toString();
  }
}
