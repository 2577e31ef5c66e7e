/* Stand-in for the SQL parser API that cannot be had here: only the members this project calls; parsing is handed to JSqlParser. */
package com.adventnet.swissqlapi.sql.statement;

import com.adventnet.swissqlapi.sql.statement.update.TableExpression;

import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.OrderByElement;

import java.util.List;

/**
 * A parsed statement; its toString() is the statement's SQL text.
 */
public class SwisSQLStatement {
	private Statement stmt;

	public SwisSQLStatement(Statement stmt) {
		this.stmt = stmt;
	}

	/**
	 * Folds every run of white space into one space.
	 */
	public String removeIndent(String sql) {
		return sql.trim().replaceAll("\\s+", " ");
	}

	protected static TableExpression tableExpression(Table table) {
		return new TableExpression(table.getFullyQualifiedName());
	}

	protected static String orderByText(List<OrderByElement> orderBy) {
		if (orderBy == null || orderBy.isEmpty()) {
			return null;
		}
		StringBuilder buff = new StringBuilder("ORDER BY ");
		for (int i = 0; i < orderBy.size(); i++) {
			buff.append(i > 0 ? ", " : "").append(orderBy.get(i));
		}
		return buff.toString();
	}

	protected static String text(Object obj) {
		return obj == null ? null : obj.toString().trim();
	}

	@Override
	public String toString() {
		return stmt.toString();
	}
}
