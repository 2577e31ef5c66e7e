/*
 * Wraps a parsed INSERT statement. The constructor records the parameter info and a read-only list
 * of the target table names. rowValuesList walks the VALUES token list once on first call and
 * turns each parenthesised group into a String array. Each array is sized to the column count of
 * the first table, with quotes removed from literal values and parameter markers stored as "?".
 * The result is cached.
 */
package com.adventnet.mickey3.np.query.dml.internal;

import com.adventnet.mickey3.np.meta.NMetaException;
import com.adventnet.mickey3.np.meta.db.NTable;
import com.adventnet.mickey3.np.meta.db.NTableStore;
import com.adventnet.mickey3.np.query.QueryStringUtil;
import com.adventnet.mickey3.np.query.dml.SqlObject;
import com.adventnet.mickey3.np.query.dml.SqlProcessor;
import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.statement.insert.InsertQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;
import com.adventnet.swissqlapi.sql.statement.update.TableClause;
import com.adventnet.swissqlapi.sql.statement.update.TableExpression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InsertSqlObject implements SqlObject {
  private InsertQueryStatement iqs = null; 
  private String inputSql;
  private ParamsInfo paramsInfo;
  private List<String> tableNames = null;
  private NTableStore tableStore;
  
  public static void main(String [] args) throws Exception {
    InsertQueryStatement iqs = 
      (InsertQueryStatement)(new SwisSQLAPI(args[0])).parse();
    System.out.println("OVER");
  }
  
  public InsertSqlObject(String sql, InsertQueryStatement iqs, NTableStore tableStore) {
    this.inputSql = sql;
    this.iqs = iqs;
    this.tableStore = tableStore;
    // The parameter count is taken from the '?' characters outside quoted text.
    this.paramsInfo = new ParamsInfo(SqlProcessor.countParams(iqs));
    // Table names come only from the insert clause's table expression.
    tableNames = Collections.unmodifiableList(getTableNames(iqs.getInsertClause().getTableExpression()));
  }
  
  /**
   * Keeps the order of the clause list and skips entries that are not TableClause; an expression
   * with no TableClause entries yields an empty list.
   */
  public static List<String> getTableNames(TableExpression tableExp) {
    List<String> list = new ArrayList<String>();
    List tableClauseList = tableExp.getTableClauseList();
    for(Object tableClauseObj : tableClauseList) {
      if(tableClauseObj instanceof TableClause) {
        list.add(((TableClause)tableClauseObj).getTableObject().getTableName());
      }
    }
	return list;
  }

  public String inputSql() {
    return inputSql;
  }

  public SqlObject.TYPE type() {
    return SqlObject.TYPE.INSERT;
  }

  public ParamsInfo paramsInfo() {
    return paramsInfo;
  }

  public String sqlString() {
    return inputSql;
  }

  public List<String> tableNames() {
    return tableNames;
  }

  public String firstTableName() {
    return tableNames.get(0);
  }
  
  
  public NTable table(String tableName) {
    return tableStore.$(tableName);
  }
  
  private List<String[]> rowValuesList = null;
  
  /**
   * Computed on first call and cached; if computing throws, nothing is cached and the next call
   * starts over.
   */
  public List<String[]> rowValuesList() throws NMetaException {
    if(rowValuesList != null) {
      return rowValuesList;
    }
    computeRowValuesList();
    return rowValuesList;
  }
  
  private void computeRowValuesList() throws NMetaException {
    List<String[]> rowValuesList = new ArrayList<String[]>();
    int level = 0;
    // Each row holds as many slots as the first table has columns: slots with no value stay null,
    // and more values than columns throws ArrayIndexOutOfBoundsException.
    int noOfCols = tableStore.$(firstTableName()).columnCount();
    String[] currRow = null;
    int i = 0; // for currRow
    
    // Tokens "(", a literal 'x', a TableColumn, ")" give one row {"x", "?", null, ...}; a second
    // "(" ... ")" group adds a second row.
    for(Object value : iqs.getValuesClause().getValuesList() ) {
      if(value instanceof String) {
        if("(".equals(value)) {
          level++;
          currRow = new String[noOfCols];
          i = 0;
        }
        else if(")".equals(value)) {
          level--;
          // A row is added when its ")" is seen, so a group without values still adds an all-null
          // row.
          rowValuesList.add(currRow);
        }
      }
      else if(value instanceof SelectColumn) {
        // Values must sit directly inside one level of parentheses; values outside any group, or
        // inside a nested group, are rejected.
        if(level != 1) {
          throw new IllegalArgumentException("Wrong 'values clause' in insert query {" + inputSql() + '}');
        }
        Object valueElement = ((SelectColumn)value).getColumnExpression().firstElement();
        if(valueElement instanceof String) {
          currRow[i++] = QueryStringUtil.removeQuote((String)valueElement);
        }
        else if(valueElement instanceof TableColumn) {
          currRow[i++] = "?";
        }
        else {
          throw new UnsupportedOperationException("Unexpected value in ValueClause" +
            " of Insert sql {" + sqlString() + '}');
        }
      }
    }
    // An unclosed "(" leaves level above zero, and the clause is rejected.
    if(level != 0) {
      throw new IllegalArgumentException("Wrong 'values clause' in insert query {" + inputSql() + '}');
    }
    // Cached only once the whole clause is read.
    this.rowValuesList = rowValuesList;
  }

  public String toString() {
    return SqlProcessor.toString(0, this);
  }

  public String toString(int noOfTabs) {
    return SqlProcessor.toString(noOfTabs, this);
  }
}
