/* Stand-in for the SQL parser API that cannot be had here: only the members this project calls; parsing is handed to JSqlParser. */
package com.adventnet.swissqlapi.sql.statement.select;

import net.sf.jsqlparser.schema.Column;

/**
 * A column, qualified or not; a ? parameter is a TableColumn named "?".
 */
public class TableColumn {
	private String tableName;
	private String columnName;

	public TableColumn(String tableName, String columnName) {
		this.tableName = tableName;
		this.columnName = columnName;
	}

	static TableColumn of(Column column) {
		return new TableColumn(column.getTable() != null ? column.getTable().getFullyQualifiedName() : null,
				column.getColumnName());
	}

	/**
	 * The qualifier as written (a table's name or alias), or null.
	 */
	public String getTableName() {
		return tableName;
	}

	public String getColumnName() {
		return columnName;
	}

	@Override
	public String toString() {
		return tableName != null ? tableName + "." + columnName : columnName;
	}
}
