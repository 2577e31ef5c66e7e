/* Stand-in for the SQL parser API that cannot be had here: only the members this project calls; parsing is handed to JSqlParser. */
package com.adventnet.swissqlapi.sql.statement.delete;

import com.adventnet.swissqlapi.sql.statement.SwisSQLStatement;
import com.adventnet.swissqlapi.sql.statement.update.TableExpression;

import net.sf.jsqlparser.statement.delete.Delete;

/**
 * The clause getters return null for an absent clause, else the clause's SQL text.
 */
public class DeleteQueryStatement extends SwisSQLStatement {
	private Delete delete;

	public DeleteQueryStatement(Delete delete) {
		super(delete);
		this.delete = delete;
	}

	public TableExpression getTableExpression() {
		return tableExpression(delete.getTable());
	}

	public String getWhereExpression() {
		return text(delete.getWhere());
	}

	public String getOrderByStatement() {
		return orderByText(delete.getOrderByElements());
	}

	public String getLimitClause() {
		return text(delete.getLimit());
	}
}
