/* Stand-in for the SQL parser API that cannot be had here: only the members this project calls; parsing is handed to JSqlParser. */
package com.adventnet.swissqlapi.sql.statement.insert;

import com.adventnet.swissqlapi.sql.statement.update.TableExpression;

public class InsertClause {
	private TableExpression tableExpression;

	InsertClause(TableExpression tableExpression) {
		this.tableExpression = tableExpression;
	}

	public TableExpression getTableExpression() {
		return tableExpression;
	}
}
