/* Stand-in for the SQL parser API that cannot be had here: only the members this project calls; parsing is handed to JSqlParser. */
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.List;

public class FromClause {
	private List<FromTable> fromItemList;

	FromClause(List<FromTable> fromItemList) {
		this.fromItemList = fromItemList;
	}

	public List<FromTable> getFromItemList() {
		return fromItemList;
	}
}
