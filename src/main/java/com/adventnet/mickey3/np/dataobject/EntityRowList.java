/*
 * Serves as a collection of one table's rows inside an EntityDO, with helpers across a column:
 * read it from every row as a list, a set of distinct values or a delimited string, set it on
 * every row, or delete rows.
 */
package com.adventnet.mickey3.np.dataobject;

import com.adventnet.mickey3.Transformer;
import com.adventnet.mickey3.annotation.LogicalName;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * The rows of one table in an EntityDO. Column indexes start at 1.
 */
public interface EntityRowList extends Collection<EntityRow> {

	@LogicalName
	String tableName();

	/**
	 * filterStr selects the rows to keep by a condition on this table's columns.
	 */
	EntityRowList subset(String filterStr);

	<T> List<T> Map(Transformer<EntityRow, T> transformer);

	EntityRow firstRow();

	EntityRow get(int index);

	List values(int columnIndex);

	List values(String columnName);

	Set<Object> distinctValues(int columnIndex);

	Set<Object> distinctValues(String columnName);

	String concat(int columnIndex, char delimiter);

	String concat(String columnName, char delimiter);

	void updateAllRows(int columnIndex, Object newValue);

	void updateAllRows(String columnName, Object newValue);

	EntityRow deleteFirstRow();

	void deleteAllRows();

	String toString(int noOfTabs);
}
