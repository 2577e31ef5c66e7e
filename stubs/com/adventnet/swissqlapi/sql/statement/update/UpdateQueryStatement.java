/* Stand-in for the SQL parser API that cannot be had here: only the members this project calls; parsing is handed to JSqlParser. */
package com.adventnet.swissqlapi.sql.statement.update;

import com.adventnet.swissqlapi.sql.statement.SwisSQLStatement;

import net.sf.jsqlparser.statement.update.Update;

/**
 * The clause getters return null for an absent clause, else the clause's SQL text.
 */
public class UpdateQueryStatement extends SwisSQLStatement {
	private Update update;

	public UpdateQueryStatement(Update update) {
		super(update);
		this.update = update;
	}

	public TableExpression getTableExpression() {
		return tableExpression(update.getTable());
	}

	public SetClause getSetClause() {
		return new SetClause(update.getUpdateSets());
	}

	public String getWhereExpression() {
		return text(update.getWhere());
	}

	public String getOrderByStatement() {
		return orderByText(update.getOrderByElements());
	}

	public String getUpdateLimitClause() {
		return text(update.getLimit());
	}
}
