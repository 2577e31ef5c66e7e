/* Stand-in for the SQL parser API that cannot be had here: only the members this project calls; parsing is handed to JSqlParser. */
package com.adventnet.swissqlapi.sql.statement.select;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;

import java.util.ArrayList;
import java.util.List;

/**
 * One FROM item. Its toString() is the item as SQL text; for a joined item that is the whole
 * join ("LEFT JOIN Emp e ON d.id = e.deptId"), so it can follow another FROM item.
 */
public class FromTable {
	private String tableName;
	private String aliasName;
	private List<WhereItem> joinExpression = new ArrayList<>();
	private String text;

	FromTable(FromItem item, Join join) {
		if (item instanceof Table) {
			tableName = ((Table) item).getFullyQualifiedName();
		}
		aliasName = item.getAlias() != null ? item.getAlias().getName() : null;
		text = join != null ? join.toString() : item.toString();
		if (join != null) {
			for (Expression on : join.getOnExpressions()) {
				addEqualities(on);
			}
		}
	}

	private void addEqualities(Expression exp) {
		if (exp instanceof AndExpression) {
			addEqualities(((AndExpression) exp).getLeftExpression());
			addEqualities(((AndExpression) exp).getRightExpression());
		}
		else if (exp instanceof EqualsTo && ((EqualsTo) exp).getLeftExpression() instanceof Column
				&& ((EqualsTo) exp).getRightExpression() instanceof Column) {
			joinExpression.add(new WhereItem(TableColumn.of((Column) ((EqualsTo) exp).getLeftExpression()),
					TableColumn.of((Column) ((EqualsTo) exp).getRightExpression())));
		}
	}

	/**
	 * The table's name, or null when the item is not a table (a sub-query, say).
	 */
	public String getTableName() {
		return tableName;
	}

	public String getAliasName() {
		return aliasName;
	}

	/**
	 * The column-to-column equalities that the join's ON condition ANDs together.
	 */
	public List<WhereItem> getJoinExpression() {
		return joinExpression;
	}

	@Override
	public String toString() {
		return text;
	}
}
