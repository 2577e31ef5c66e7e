package com.adventnet.mickey3.np.dao;

/**
 * One ORDER BY item: a column and its direction.
 */
public class OrderBy {
	private final String columnName;
	private final boolean ascending;

	public OrderBy(String columnName, boolean ascending) {
		this.columnName = columnName;
		this.ascending = ascending;
	}

	public String columnName() {
		return columnName;
	}

	@Override
	public String toString() {
		return columnName + (ascending ? " ASC" : " DESC");
	}
}
