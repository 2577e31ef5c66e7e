package com.adventnet.mickey3.np.dao;

/**
 * A window of rows: the 0-based offset of the first row and the number of rows.
 */
public class Limit {
	private final int firstRow;
	private final int rowCount;

	public Limit(int firstRow, int rowCount) {
		this.firstRow = firstRow;
		this.rowCount = rowCount;
	}

	public int firstRow() {
		return firstRow;
	}

	public int rowCount() {
		return rowCount;
	}

	public String toMySqlString() {
		return "LIMIT " + rowCount + " OFFSET " + firstRow;
	}
}
