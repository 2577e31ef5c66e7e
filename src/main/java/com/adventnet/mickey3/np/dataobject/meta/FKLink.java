/*
 * Reads one JOIN's ON equalities into a parent table, a child table and two column lists matched
 * by position, then tests whether a parent row and a child row agree on those columns. EntityDefn
 * builds one for each joined table in FROM order. The constructor throws NMetaException unless
 * every equality ties the child to one table the definition already holds.
 */
package com.adventnet.mickey3.np.dataobject.meta;

import com.adventnet.mickey3.annotation.LogicalName;
import com.adventnet.mickey3.np.NRow;
import com.adventnet.mickey3.np.meta.NMetaException;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereItem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The link that one JOIN of an entity SQL makes, from the column equalities of its ON condition:
 * the table that the JOIN brings in is the child, the other table that the ON names is its parent.
 */
public class FKLink {
	@LogicalName
	final String parentTable;
	@LogicalName
	final String childTable;
	/**
	 * Parallel with childColumns: entry i of each list holds the two columns of the i-th equality.
	 */
	private List<String> parentColumns = new ArrayList<>();
	private List<String> childColumns = new ArrayList<>();
	private String joinCriteriaStr;

	FKLink(EntityDefn entityDefn, @LogicalName String childTable, List<WhereItem> equalities) throws NMetaException {
		this.childTable = childTable;
		String parent = null;
		for (WhereItem item : equalities) {
			// An equality may name the child on either side; for A.id = B.aid with child B the
			// sides swap, so child becomes B.aid.
			TableColumn child = item.getLeftWhereExp(), other = item.getRightWhereExp();
			if (!childTable.equalsIgnoreCase(child.getTableName())) {
				child = item.getRightWhereExp();
				other = item.getLeftWhereExp();
			}
			// The same parent must serve every equality, so A.id = C.aid AND B.id = C.bid fails
			// here.
			if (!childTable.equalsIgnoreCase(child.getTableName()) || other.getTableName() == null
					|| (parent != null && !parent.equalsIgnoreCase(other.getTableName()))
					|| !entityDefn.hasTable(other.getTableName())) {
				throw new NMetaException("The join condition [" + item + "] of [" + childTable
						+ "] must equal its columns to those of one table joined before it");
			}
			parent = other.getTableName();
			childColumns.add(child.getColumnName());
			parentColumns.add(other.getColumnName());
		}
		// An empty equality list leaves the parent unset.
		if (parent == null) {
			throw new NMetaException("No column equality in the join condition of [" + childTable + "]");
		}
		this.parentTable = parent;
		StringBuilder criteria = new StringBuilder();
		for (WhereItem item : equalities) {
			criteria.append(criteria.length() > 0 ? " AND " : "").append(item);
		}
		this.joinCriteriaStr = criteria.toString();
	}

	public boolean hasParentTable(@LogicalName String tableName) {
		return parentTable.equalsIgnoreCase(tableName);
	}

	/**
	 * True when each parent column's value equals the child column's (numbers by value).
	 */
	public boolean doMatching(NRow parentRow, NRow childRow) {
		for (int i = 0; i < parentColumns.size(); i++) {
			Object parentValue = parentRow.$(parentColumns.get(i));
			Object childValue = childRow.$(childColumns.get(i));
			// Comparing as BigDecimal makes an Integer 5 match a Long 5 or a BigDecimal 5.0, which
			// equals would reject; two nulls match.
			if (parentValue instanceof Number && childValue instanceof Number) {
				if (new BigDecimal(parentValue.toString()).compareTo(new BigDecimal(childValue.toString())) != 0) {
					return false;
				}
			}
			else if (!Objects.equals(parentValue, childValue)) {
				return false;
			}
		}
		return true;
	}

	public String joinCriteriaStr() {
		return joinCriteriaStr;
	}
}
