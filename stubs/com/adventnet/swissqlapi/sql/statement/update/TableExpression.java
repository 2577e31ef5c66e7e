/* Stand-in for the SQL parser API that cannot be had here: only the members this project calls; parsing is handed to JSqlParser. */
package com.adventnet.swissqlapi.sql.statement.update;

import java.util.ArrayList;
import java.util.List;

public class TableExpression {
	private List<Object> tableClauseList = new ArrayList<>();

	public TableExpression(String tableName) {
		tableClauseList.add(new TableClause(new TableObject(tableName)));
	}

	public List<Object> getTableClauseList() {
		return tableClauseList;
	}
}
