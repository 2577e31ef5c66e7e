/* Stand-in for the SQL parser API that cannot be had here: only the members this project calls; parsing is handed to JSqlParser. */
package com.adventnet.swissqlapi.sql.statement.select;

/**
 * An equality between two columns.
 */
public class WhereItem {
	private TableColumn leftWhereExp;
	private TableColumn rightWhereExp;

	WhereItem(TableColumn leftWhereExp, TableColumn rightWhereExp) {
		this.leftWhereExp = leftWhereExp;
		this.rightWhereExp = rightWhereExp;
	}

	public TableColumn getLeftWhereExp() {
		return leftWhereExp;
	}

	public TableColumn getRightWhereExp() {
		return rightWhereExp;
	}

	@Override
	public String toString() {
		return leftWhereExp + " = " + rightWhereExp;
	}
}
