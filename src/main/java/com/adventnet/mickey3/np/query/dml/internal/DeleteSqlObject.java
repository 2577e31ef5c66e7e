/*
 * Wraps an already parsed DELETE statement for later use. The constructor runs the statement
 * through SqlProcessor with a Visitor built on the meta's table store, then keeps the parameter
 * info and a read-only list of table names. On first request, affectedRowsQuery rebuilds the
 * statement's table, WHERE, ORDER BY and LIMIT parts as a "Select * from" text. It turns that text
 * into a SelectSqlObject through meta, caches it and drops the parsed statement.
 */
package com.adventnet.mickey3.np.query.dml.internal;

import com.adventnet.mickey3.np.meta.Meta;
import com.adventnet.mickey3.np.meta.NMetaException;
import com.adventnet.mickey3.np.query.dml.SqlObject;
import com.adventnet.mickey3.np.query.dml.SqlProcessor;
import com.adventnet.swissqlapi.sql.statement.delete.DeleteQueryStatement;
import com.adventnet.swissqlapi.sql.statement.update.TableClause;

import java.util.Collections;
import java.util.List;

public class DeleteSqlObject implements SqlObject {
  private String inputSql;
  /**
   * Needed only until affectedRowsQuery has been built; it is set to null after that.
   */
  private DeleteQueryStatement dqs = null;
  private Meta meta = null;
  private ParamsInfo paramsInfo;
  private List<String> tableNames = null;
  private SelectSqlObject affectedRowsQuery = null;
  
  public DeleteSqlObject(String sql, DeleteQueryStatement dqs, Meta meta) throws NMetaException {
    this(sql, dqs, meta, false);
  }
  
  public DeleteSqlObject(String sql, DeleteQueryStatement dqs, Meta meta, boolean doScoping) 
    throws NMetaException {
    inputSql = sql;
    this.dqs = dqs;
    this.meta = meta;
    initialize(doScoping);
  }
  
  private void initialize(boolean doScoping) throws NMetaException {
    SqlProcessor.Visitor visitor = new SqlProcessor.Visitor(meta.tableStore());
    try {
      SqlProcessor.processDeleteQueryStmt(dqs, visitor, doScoping);
    } catch(Exception exp) {
      throw new NMetaException("Problem while processing the Delete query {" + inputSql +"}", exp);
    }
    paramsInfo = visitor.paramsInfo();
    tableNames = Collections.unmodifiableList(visitor.tableNames());
  }
  
  public String inputSql() {
    return inputSql;
  }

  public SqlObject.TYPE type() {
    return SqlObject.TYPE.DELETE;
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

  /**
   * Throws IndexOutOfBoundsException if the visitor reported no tables.
   */
  public String firstTableName() {
    return tableNames.get(0);
  }
  
  
  public SelectSqlObject affectedRowsQuery() throws NMetaException {
    if(this.affectedRowsQuery != null) {
      return this.affectedRowsQuery;
    }
    this.affectedRowsQuery = 
      (SelectSqlObject)meta.createSqlObject(generateAffectedRowsSql());
    // The parsed statement is released only after the result is cached, so later calls return the
    // cache and never reach generateAffectedRowsSql, which reads dqs.
    this.dqs = null;
    return this.affectedRowsQuery;
  }
  
  
  private String generateAffectedRowsSql() {
    
    // Only single-table deletes get a SELECT; with two or more table names this throws
    // UnsupportedOperationException.
    if(tableNames.size() > 1) {
      throw new  UnsupportedOperationException("Multiple-table delete not yet" +
          " supported");
    }
    // For table t with a WHERE clause the text is "Select * from t WHERE " plus the clause's
    // string form, then the ORDER BY and LIMIT strings when present.
    StringBuilder b = new StringBuilder("Select * from ");
    b.append(((TableClause)dqs.getTableExpression().
        getTableClauseList().get(0)).getTableObject().getTableName());
    if(dqs.getWhereExpression() != null) {
      b.append(' ').append("WHERE ").append(dqs.getWhereExpression());
    }
    appendToBuff(b, dqs.getOrderByStatement());
    appendToBuff(b, dqs.getLimitClause());
    return dqs.removeIndent(b.toString());
  }
  /**
   * Null parts add nothing; any other part is appended after one space using its toString form.
   */
  private static void appendToBuff(StringBuilder buff, Object obj) {
    if(obj == null) {
      return;
    }
    buff.append(' ').append(obj.toString());
  }

  public String toString() {
    return SqlProcessor.toString(0, this);
  }

  public String toString(int noOfTabs) {
    return SqlProcessor.toString(noOfTabs, this);
  }
}
