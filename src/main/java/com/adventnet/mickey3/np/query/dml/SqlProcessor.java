/*
 * Extracts facts from parsed SwisSQL statements. For a SELECT it takes the named tables of the
 * FROM list and the result columns, expanding any star from the table definitions. For an UPDATE
 * or DELETE it takes the tables of the table expression. Each process method also counts the ?
 * placeholders in the statement text. Results build up in a Visitor that the caller creates over a
 * table store and then reads. Table names accumulate across calls on one Visitor, while the
 * parameter count is replaced by the latest call.
 */
package com.adventnet.mickey3.np.query.dml;

import com.adventnet.mickey3.np.meta.db.NColumn;
import com.adventnet.mickey3.np.meta.db.NTable;
import com.adventnet.mickey3.np.meta.db.NTableStore;
import com.adventnet.mickey3.np.query.dml.internal.InsertSqlObject;
import com.adventnet.mickey3.util.Utils;
import com.adventnet.swissqlapi.sql.statement.SwisSQLStatement;
import com.adventnet.swissqlapi.sql.statement.delete.DeleteQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.update.UpdateQueryStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks parsed statements and collects, in a Visitor, the tables, the ? parameters and a SELECT's
 * result columns.
 */
public class SqlProcessor {

  /**
   * A result column: its name as the select list writes it, and its alias or null.
   */
  public static class Column {
    /**
     * The item's select-list text, or for an expanded star the qualified form such as d.id.
     */
    private String name;
    private String alias;

    Column(String name, String alias) {
      this.name = name;
      this.alias = alias;
    }

    public String name() {
      return name;
    }

    public String alias() {
      return alias;
    }

    @Override
    public String toString() {
      // For example, name d.id with alias id prints as d.id AS id; a null alias prints the name
      // alone.
      return alias == null ? name : name + " AS " + alias;
    }
  }

  public static class Visitor {
    private NTableStore tableStore;
    /**
     * Each process call appends to this list and nothing here clears it, so a reused Visitor
     * carries earlier tables forward.
     */
    private List<String> tableNames = new ArrayList<String>();
    private List<Column> columns = new ArrayList<Column>();
    /**
     * Each process call overwrites this rather than adding to it, so it holds the count for the
     * last statement processed.
     */
    private int paramsCount;

    public Visitor(NTableStore tableStore) {
      this.tableStore = tableStore;
    }

    /**
     * The real table names, in order, as the statement writes them.
     */
    public List<String> tableNames() {
      return tableNames;
    }

    public SqlObject.ParamsInfo paramsInfo() {
      // Builds a new ParamsInfo from the current count on every call.
      return new SqlObject.ParamsInfo(paramsCount);
    }

    public List<Column> columns() {
      return columns;
    }
  }

  /**
   * The two flags are taken as the callers pass them; they change nothing here. A * or T.* is
   * expanded from the table definitions in column order: each column is named T.column (T the
   * table's alias, else its name) with the bare column name as its alias.
   */
  public static void processSelectQueryStmt(SelectQueryStatement sqs, Visitor visitor,
                                            boolean topLevel, boolean doScoping) {
    List<FromTable> fromTables = sqs.getFromClause().getFromItemList();
    for(FromTable fromTable : fromTables) {
      // Only FROM items that carry a table name are recorded; other items add no table name.
      if(fromTable.getTableName() != null) {
        visitor.tableNames.add(fromTable.getTableName());
      }
    }
    for(SelectColumn selectColumn : sqs.getSelectItemList()) {
      // Only the first element of the column expression is examined, so a star is recognised only
      // when it starts the item, and for any other item that element's text becomes the column
      // name.
      String item = selectColumn.getColumnExpression().firstElement().toString();
      if(item.equals("*") || item.endsWith(".*")) {
        // For T.* the last two characters are dropped to leave the qualifier T; a bare * gives
        // null, which matches every FROM item.
        String qualifier = item.equals("*") ? null : item.substring(0, item.length() - 2);
        expandStar(fromTables, qualifier, visitor);
      }
      else {
        visitor.columns.add(new Column(item, selectColumn.getAliasName()));
      }
    }
    // The count comes from the whole statement's printed text, so every ? outside quotes counts,
    // wherever it sits.
    visitor.paramsCount = countParams(sqs);
  }

  private static void expandStar(List<FromTable> fromTables, String qualifier, Visitor visitor) {
    boolean found = false;
    for(FromTable fromTable : fromTables) {
      // The star qualifier is compared, ignoring case, with the item's alias when it has one and
      // otherwise its table name; that same name prefixes each expanded column.
      String name = fromTable.getAliasName() != null ? fromTable.getAliasName() : fromTable.getTableName();
      if(qualifier != null && !qualifier.equalsIgnoreCase(name)) {
        continue;
      }
      // A matched item with no table name has no definition to expand, so the expansion stops with
      // UnsupportedOperationException.
      if(fromTable.getTableName() == null) {
        throw new UnsupportedOperationException("Cannot expand the columns of [" + fromTable + "]");
      }
      NTable table = visitor.tableStore.$(fromTable.getTableName());
      // Columns are added in definition order; for a table with columns id and name under alias d
      // this adds d.id AS id, then d.name AS name.
      for(NColumn column : table.columns()) {
        visitor.columns.add(new Column(name + '.' + column.name(), column.name()));
      }
      found = true;
    }
    // A qualifier that matched no FROM item, or a bare * over an empty FROM list, is refused.
    if(!found) {
      throw new IllegalArgumentException("No table [" + qualifier + "] to expand " + qualifier + ".*");
    }
  }

  public static void processUpdateQueryStmt(UpdateQueryStatement uqs, Visitor visitor, boolean doScoping) {
    visitor.tableNames.addAll(InsertSqlObject.getTableNames(uqs.getTableExpression()));
    visitor.paramsCount = countParams(uqs);
  }

  public static void processDeleteQueryStmt(DeleteQueryStatement dqs, Visitor visitor, boolean doScoping) {
    visitor.tableNames.addAll(InsertSqlObject.getTableNames(dqs.getTableExpression()));
    visitor.paramsCount = countParams(dqs);
  }

  /**
   * Counts the ? outside quoted text.
   */
  public static int countParams(SwisSQLStatement stmt) {
    // Scans the printed SQL one character at a time, keeping the open quote character in quote,
    // where 0 means outside any quote.
    String sql = stmt.toString();
    int count = 0;
    char quote = 0;
    for(int i = 0; i < sql.length(); i++) {
      char ch = sql.charAt(i);
      if(quote != 0) {
        // Only the same character closes a quote, so a double quote inside single quotes is plain
        // text, and a doubled '' closes and reopens the string; for WHERE a = '?' AND b = ? the
        // count is 1.
        quote = ch == quote ? 0 : quote;
      }
      else if(ch == '\'' || ch == '"') {
        quote = ch;
      }
      else if(ch == '?') {
        count++;
      }
    }
    return count;
  }

  public static String toString(int noOfTabs, SqlObject sqlObj) {
    String tabs = Utils.tabs(noOfTabs);
    StringBuilder buff = new StringBuilder();
    // Each entry starts on a new line indented by noOfTabs tabs, and the params block nests one
    // level deeper.
    buff.append("\n" + tabs).append("sql: ").append(sqlObj.sqlString());
    buff.append("\n" + tabs).append("actual-table-names: ").append(sqlObj.tableNames());
    buff.append("\n" + tabs + "params-info: {").append(sqlObj.paramsInfo().toString(noOfTabs + 1)).
          append("\n" + tabs + '}');
    return buff.toString();
  }
}
