/*
 * Wraps a parsed UPDATE statement. The constructor processes it through SqlProcessor for its
 * parameter info and table names. On the first call to affectedRowsQuery or setClause, both
 * results are derived from the statement: a SELECT over the same table, WHERE, ORDER BY and LIMIT,
 * built through meta, and a list of column/value pairs from the SET part with a count of "?"
 * values. The parsed statement is dropped after that.
 */
package com.adventnet.mickey3.np.query.dml.internal;

import com.adventnet.mickey3.np.meta.Meta;
import com.adventnet.mickey3.np.meta.NMetaException;
import com.adventnet.mickey3.np.meta.db.NTable;
import com.adventnet.mickey3.np.query.QueryStringUtil;
import com.adventnet.mickey3.np.query.dml.SqlObject;
import com.adventnet.mickey3.np.query.dml.SqlProcessor;
import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;
import com.adventnet.swissqlapi.sql.statement.update.TableClause;
import com.adventnet.swissqlapi.sql.statement.update.UpdateQueryStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UpdateSqlObject implements SqlObject {
  /**
   * Items keep SET order; noOfParams counts only values that came from a TableColumn token and
   * were stored as "?".
   */
  public static class SetClause {
    private List<SetItem> setItems = new ArrayList<SetItem>();
    private int noOfParams;
    
    public List<SetItem> setItems() {
      return setItems;
    }
    
    public int noOfParams() {
      return noOfParams;
    }
  }
  
  public static class SetItem {
    private String columnName;
    private String columnVal;
    
    public String columnName() {
      return columnName;
    }
    
    public String columnVal() {
      return columnVal;
    }
  }
  
  private String inputSql;
  private SqlObject.ParamsInfo paramsInfo;
  /**
   * Needed until both derived results exist; set to null once they have been computed.
   */
  private UpdateQueryStatement uqs = null;
  private Meta meta;
  private List<String> tableNames = null;
  private SetClause setClause;
  private SelectSqlObject affectedRowsQuery = null;
  
  public UpdateSqlObject(String sql, UpdateQueryStatement uqs,  Meta meta) throws NMetaException {
    this(sql, uqs, meta, false);
  }
  
  /**
   * Protected; the public constructor passes false for doScoping.
   */
  protected UpdateSqlObject(String sql, UpdateQueryStatement uqs,  Meta meta, boolean doScoping) 
    throws NMetaException 
  {
    inputSql = sql;
    this.uqs = uqs;
    this.meta = meta;
    initialize(doScoping);
  }
  
  /**
   * Any exception from processing is rethrown as NMetaException with the input SQL.
   */
  private void initialize(final boolean doScoping) throws NMetaException {
    SqlProcessor.Visitor visitor = new SqlProcessor.Visitor(meta.tableStore());
    try { 
      SqlProcessor.processUpdateQueryStmt(uqs, visitor, doScoping);
    } catch(final Exception exp) {
      throw new NMetaException("Problem while processing the Update query {" + inputSql + '}', exp);
    }
    paramsInfo = visitor.paramsInfo();
    tableNames = Collections.unmodifiableList(visitor.tableNames());
  }
  
  public String inputSql() {
    return inputSql;
  }

  public TYPE type() {
    return SqlObject.TYPE.UPDATE;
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
  
  public NTable table(final String tableName) {
    return meta.tableStore().$(tableName);
  }
  
  /**
   * Calling either this or setClause first computes both results at once.
   */
  public SelectSqlObject affectedRowsQuery() throws NMetaException {
    if(affectedRowsQuery == null) {
      initForNotificationSupport();
    }
    return affectedRowsQuery;
  }
  
  public SetClause setClause() throws NMetaException {
    if(setClause == null) {
      initForNotificationSupport();
    }
    return setClause;
  }
  
  /**
   * Both steps read uqs, so it can be cleared only after both succeed; if the first step throws,
   * uqs is kept and setClause stays unset.
   */
  private void initForNotificationSupport() throws NMetaException {
    computeAffectedRowsSql();
    computeSetClause();
    this.uqs = null;
  }
  
  private void computeAffectedRowsSql() throws NMetaException {
    // With more than one table name this throws UnsupportedOperationException before any text is
    // built.
    if(tableNames.size() > 1) {
      throw new  UnsupportedOperationException("Multiple-table Update not yet" +
            " supported");
    }
    // For table t with a WHERE clause the text is "Select * from t WHERE " plus the clause's
    // string form, then ORDER BY and LIMIT strings when present, each after a space.
    final StringBuilder buff = new StringBuilder("Select * from ");
    buff.append(((TableClause)uqs.getTableExpression().
          getTableClauseList().get(0)).getTableObject().getTableName());
    if(uqs.getWhereExpression() != null) {
      buff.append(' ').append("WHERE ").append(uqs.getWhereExpression());
    }
    appendIfNeeded(buff, uqs.getOrderByStatement());
    appendIfNeeded(buff, uqs.getUpdateLimitClause());
    this.affectedRowsQuery = 
      (SelectSqlObject)meta.createSqlObject(uqs.removeIndent(buff.toString()));
  }
  
  /**
   * Null parts are skipped; any other part is appended after a space.
   */
  private static void appendIfNeeded(StringBuilder buff, Object obj) {
    if(obj == null) {
      return;
    }
    buff.append(' ').append(obj.toString());
  }
  
  /**
   * A TableColumn token names the target column, and the next SelectColumn token supplies its
   * value and closes the item. "SET a = 'x', b = ?" gives (a,"x"), (b,"?") with noOfParams 1. A
   * value that is neither String nor TableColumn leaves columnVal null but is still added.
   */
  private void computeSetClause() {
    // The field is assigned before the loop, so from here on setClause() returns this object.
    final SetClause setClause = this.setClause = new SetClause();
    SetItem curr = new SetItem();
    for(Object token : uqs.getSetClause().getExpression()) {
      if(token instanceof TableColumn) { // column-name
        curr.columnName = ((TableColumn)token).getColumnName();
      }
      else if(token instanceof SelectColumn) { // value i.e. RHS of '='
        Object tokenVal = ((SelectColumn)token).getColumnExpression().firstElement();
        if(tokenVal instanceof String) {
          curr.columnVal = QueryStringUtil.removeQuote((String)tokenVal);
        }
        else if(tokenVal instanceof TableColumn) {
          curr.columnVal = "?";
          setClause.noOfParams++;
        }
        setClause.setItems.add(curr);
        curr = new SetItem();
      }
    }
    // From here on callers get a read-only list; noOfParams stays fixed.
    setClause.setItems = Collections.unmodifiableList(setClause.setItems);
  }
  
  public String toString() {
    return SqlProcessor.toString(0, this);
  }

  public String toString(final int noOfTabs) {
    return SqlProcessor.toString(noOfTabs, this);
  }

}
