/* Stand-in for the SQL parser API that cannot be had here: only the members this project calls; parsing is handed to JSqlParser. */
package com.adventnet.swissqlapi.sql.statement.select;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.schema.Column;

import java.util.Vector;

/**
 * A value or select-list item. The first element of its column expression is a TableColumn for a
 * column or a ? parameter, else a String with the expression as written (a literal keeps its
 * quotes; a star stays "*" or "T.*").
 */
public class SelectColumn {
	private Vector<Object> columnExpression = new Vector<>();
	private String aliasName;

	public SelectColumn(Expression exp, String aliasName) {
		this.aliasName = aliasName;
		if (exp instanceof JdbcParameter) {
			columnExpression.add(new TableColumn(null, "?"));
		}
		else if (exp instanceof Column) {
			columnExpression.add(TableColumn.of((Column) exp));
		}
		else {
			columnExpression.add(exp.toString());
		}
	}

	public Vector<Object> getColumnExpression() {
		return columnExpression;
	}

	public String getAliasName() {
		return aliasName;
	}
}
