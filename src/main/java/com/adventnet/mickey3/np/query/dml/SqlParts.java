package com.adventnet.mickey3.np.query.dml;

/**
 * Finds the clauses of a SELECT's top level (text in quotes or parentheses is not searched) to add
 * conditions to its WHERE.
 */
public class SqlParts {
  private static final String[] AFTER_WHERE = {"group", "having", "order", "limit"};

  private String sql;

  public SqlParts(String sql) {
    this.sql = sql;
  }

  /**
   * The SQL with each condition, in the given order, ANDed into its WHERE. "select * from t order
   * by a" with "x=?" gives "select * from t WHERE (x=?) order by a".
   */
  public String insertWherePart(String... conditions) {
    StringBuilder where = new StringBuilder();
    for(String condition : conditions) {
      where.append(where.length() > 0 ? " AND " : "").append('(').append(condition).append(')');
    }
    int wherePos = find(0, "where");
    int end = find(Math.max(wherePos, 0), AFTER_WHERE);
    end = end < 0 ? sql.length() : end;
    String head = sql.substring(0, end).trim();
    String tail = end < sql.length() ? " " + sql.substring(end).trim() : "";
    if(wherePos < 0) {
      return head + " WHERE " + where + tail;
    }
    String existing = sql.substring(wherePos + "where".length(), end).trim();
    return sql.substring(0, wherePos) + "WHERE (" + existing + ") AND " + where + tail;
  }

  /**
   * The position of the first of the keywords at the top level from the given position on, or -1.
   */
  private int find(int from, String... keywords) {
    int depth = 0;
    char quote = 0;
    for(int i = from; i < sql.length(); i++) {
      char ch = sql.charAt(i);
      if(quote != 0) {
        quote = ch == quote ? 0 : quote;
      }
      else if(ch == '\'' || ch == '"') {
        quote = ch;
      }
      else if(ch == '(' || ch == ')') {
        depth += ch == '(' ? 1 : -1;
      }
      else if(depth == 0 && (i == 0 || !isWordChar(sql.charAt(i - 1)))) {
        for(String keyword : keywords) {
          int end = i + keyword.length();
          if(sql.regionMatches(true, i, keyword, 0, keyword.length())
              && (end == sql.length() || !isWordChar(sql.charAt(end)))) {
            return i;
          }
        }
      }
    }
    return -1;
  }

  private static boolean isWordChar(char ch) {
    return Character.isLetterOrDigit(ch) || ch == '_' || ch == '.';
  }
}
