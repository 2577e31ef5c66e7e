/* Stand-in for the SQL parser API that cannot be had here: only the members this project calls; parsing is handed to JSqlParser. */
package com.adventnet.swissqlapi.sql.statement.insert;

import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList;
import net.sf.jsqlparser.statement.select.Values;

import java.util.ArrayList;
import java.util.List;

/**
 * The VALUES rows as tokens in order: "(" opens a row, a SelectColumn holds each value, ")" closes
 * the row, and "," stands between rows.
 */
public class ValuesClause {
	private List<Object> valuesList = new ArrayList<>();

	ValuesClause(Values values) {
		if (values == null) {
			return;
		}
		ExpressionList<?> rows = values.getExpressions();
		if (!rows.isEmpty() && !(rows.get(0) instanceof ParenthesedExpressionList)) {
			addRow(rows);
			return;
		}
		for (int i = 0; i < rows.size(); i++) {
			if (i > 0) {
				valuesList.add(",");
			}
			addRow((ExpressionList<?>) rows.get(i));
		}
	}

	private void addRow(ExpressionList<?> row) {
		valuesList.add("(");
		for (Expression value : row) {
			valuesList.add(new SelectColumn(value, null));
		}
		valuesList.add(")");
	}

	public List<Object> getValuesList() {
		return valuesList;
	}
}
