/* Stand-in for the SQL parser API that cannot be had here: only the members this project calls; parsing is handed to JSqlParser. */
package com.adventnet.swissqlapi.sql.statement.update;

public class TableClause {
	private TableObject tableObject;

	TableClause(TableObject tableObject) {
		this.tableObject = tableObject;
	}

	public TableObject getTableObject() {
		return tableObject;
	}
}
