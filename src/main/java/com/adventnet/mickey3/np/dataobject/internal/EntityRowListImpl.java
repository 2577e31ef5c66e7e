/*
 * Presents the rows of one table inside an EntityDO as a list that can be read and edited in bulk.
 * Read methods walk the held rows list. The overloads that take a column name turn it into an
 * index through the table metadata fetched at construction, then call the index version. Writes
 * check the owning EntityDO's mutability on each call and delete rows through the EntityDO by
 * primary key, so isSameRef decides whether this object must also drop them from its own list. The
 * Collection mutators and the array and contains methods throw.
 */
package com.adventnet.mickey3.np.dataobject.internal;

import com.adventnet.mickey3.Transformer;
import com.adventnet.mickey3.annotation.LogicalName;
import com.adventnet.mickey3.np.dataobject.EntityDO;
import com.adventnet.mickey3.np.dataobject.EntityRow;
import com.adventnet.mickey3.np.dataobject.EntityRowList;
import com.adventnet.mickey3.np.dataobject.NDataObjectFilter;
import com.adventnet.mickey3.np.meta.db.NTable;
import com.adventnet.mickey3.util.Utils;
import com.adventnet.mickey3.util.collection.MyCollections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class EntityRowListImpl implements EntityRowList {

	private EntityDO entityDO; 

	private String tableName; 

	/**
	 * Resolved once from the entity definition; every column-name overload depends on it.
	 */
	private NTable ntable;

	private List<EntityRow> rows;

	private boolean isSameRef; 

	/**
	 * The rows list is held by reference, not copied. isSameRef tells deleteAllRows and
	 * deleteFirstRow whether the EntityDO shares this list.
	 */
	public EntityRowListImpl(EntityDO entityDO, String tableName, List<EntityRow> rows, boolean isSameRef) {
		this.isSameRef = isSameRef;
		this.entityDO = entityDO;
		this.tableName = tableName;
		ntable = entityDO.entityDefn().nTable(tableName);
		this.rows = rows;
	}

	/**
	 * Read from the EntityDO on every call rather than stored, so a change in the entity's
	 * mutability takes effect at once.
	 */
	private boolean isMutable() {
		return entityDO.isMutable();
	}

	private void assertMutability() {
		if (!isMutable()) {
			throw new UnsupportedOperationException("This NRowsList is not mutable");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@LogicalName
	public String tableName() {
		return tableName;
	}

	/**
	 * {@inheritDoc}
	 */
	public EntityRowList subset(String filterStr) {
		// The filter string is parsed against this table of the entity definition. The result
		// holds the same row objects in a new list marked as not shared, so updates through it
		// change these rows while its deletes shrink only its own list.
		NDataObjectFilter filter = NDataObjectFilter.createFilter(entityDO.entityDefn(), tableName, filterStr);
		List<EntityRow> list = new ArrayList<EntityRow>();
		for (EntityRow row : rows) {
			if (filter.evaluate(row)) {
				list.add(row);
			}
		}
		return new EntityRowListImpl(entityDO, tableName, list, false);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isEmpty() {
		return rows.isEmpty();
	}

	/**
	 * {@inheritDoc}
	 */
	public int size() {
		return rows.size();
	}

	/**
	 * {@inheritDoc}
	 */
	public Iterator<EntityRow> iterator() {
		return MyCollections.unmodifiableIterator(rows.iterator());
	}

	/**
	 * {@inheritDoc}
	 */
	public <T> List<T> Map(Transformer<EntityRow, T> transformer) {
		// An empty list yields an immutable empty list; otherwise the result is a new ArrayList in
		// row order.
		if (rows.isEmpty()) {
			return Collections.emptyList();
		}

		List<T> list = new ArrayList<T>();
		for (EntityRow row : rows) {
			list.add(transformer.transform(row));
		}
		return list;
	}

	/**
	 * {@inheritDoc}
	 */
	public EntityRow firstRow() {
		// Returns null on an empty list, where get(0) would throw.
		if (isEmpty()) {
			return null;
		}

		return get(0);
	}

	/**
	 * {@inheritDoc}
	 */
	public EntityRow get(int index) {
		return rows.get(index);
	}

	/**
	 * {@inheritDoc}
	 */
	public List values(final int columnIndex) {
		// Example: rows holding 5, 7, 5 in the column give [5, 7, 5], keeping duplicates and
		// order, unlike distinctValues.
		return Map(new Transformer<EntityRow, Object>() {
			public Object transform(EntityRow r) {
				return r.$(columnIndex);
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	public List values(String columnName) {
		return values(ntable.column(columnName).index());
	}

	/**
	 * {@inheritDoc}
	 */
	public Set<Object> distinctValues(int columnIndex) {
		if (isEmpty()) {
			return Collections.emptySet();
		}

		// The HashSet collapses equal values and drops row order, so rows holding 5, 7, 5 give {5,
		// 7}.
		Set<Object> toRet = new HashSet<Object>();
		for (EntityRow row : rows) {
			toRet.add(row.$(columnIndex));
		}
		return toRet;
	}

	/**
	 * {@inheritDoc}
	 */
	public Set<Object> distinctValues(String columnName) {
		return distinctValues(ntable.column(columnName).index());
	}

	/**
	 * {@inheritDoc}
	 */
	public String concat(int columnIndex, char delimiter) {
		if (isEmpty()) {
			return "";
		}

		// The first value is written alone so the delimiter falls only between values: "a", "b",
		// "c" with ',' give "a,b,c", and a null value appears as "null".
		StringBuilder buff = new StringBuilder();

		buff.append(rows.get(0).$(columnIndex));
		for (int i = 1; i < rows.size(); i++) {
			buff.append(delimiter).append(rows.get(i).$(columnIndex));
		}
		return buff.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	public String concat(String columnName, char delimiter) {
		return concat(ntable.column(columnName).index(), delimiter);
	}

	/**
	 * {@inheritDoc}
	 */
	public void updateAllRows(int columnIndex, Object newValue) {
		// Checked before any row is touched, so an immutable entity leaves every row unchanged.
		assertMutability();
		for (EntityRow row : rows) {
			row.set(columnIndex, newValue);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void updateAllRows(String columnName, Object newValue) {
		updateAllRows(ntable.column(columnName).index(), newValue);
	}

	/**
	 * {@inheritDoc}
	 */
	public EntityRow deleteFirstRow() {
		// The check comes before the empty test, so an empty list of an immutable entity throws
		// instead of returning null.
		assertMutability();

		if (rows.isEmpty()) {
			return null;
		}

		EntityRow row = rows.get(0);
		entityDO.deleteRow(row.PKValue());
		// A list not shared with the entity drops the deleted row itself.
		if (!isSameRef) {
			rows.remove(0);
		}
		return row;
	}

	/**
	 * {@inheritDoc}
	 */
	public void deleteAllRows() {
		assertMutability();

		if (isSameRef) {
			// The rows list is shared with the entity, so each deleted row drops out of it
			while(rows.size()>0) {
				entityDO.deleteRow(rows.get(0).PKValue());
			}
		}
		else {
			for (EntityRow row : rows) {
				entityDO.deleteRow(row.PKValue());
			}
			// The rows are replaced by the shared immutable empty list, so size() is 0 afterwards
			// and later deletes find nothing.
			rows = Collections.EMPTY_LIST;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString() {
		return toString(0);
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString(int noOfTabs) {
		String tabs = Utils.tabs(noOfTabs);

		// Each row is preceded by a newline and the tabs, so non-empty output starts with a
		// newline and an empty list gives "".
		StringBuilder buff = new StringBuilder();
		for (EntityRow row : rows) {
			buff.append("\n").append(tabs).append(row);
		}
		return buff.toString();
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean contains(Object o) {
		// These Collection methods throw for every argument; only the methods above read or change
		// rows.
		throw new UnsupportedOperationException("Operation not supported.");
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object[] toArray() {
		throw new UnsupportedOperationException("Operation not supported.");
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public <T> T[] toArray(T[] a) {
		throw new UnsupportedOperationException("Operation not supported.");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean add(EntityRow o) {
		throw new UnsupportedOperationException("Operation not supported.");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean remove(Object o) {
		throw new UnsupportedOperationException("Operation not supported.");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean containsAll(Collection<?> c) {
		throw new UnsupportedOperationException("Operation not supported.");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean addAll(Collection<? extends EntityRow> c) {
		throw new UnsupportedOperationException("Operation not supported.");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean removeAll(Collection<?> c) {
		throw new UnsupportedOperationException("Operation not supported.");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean retainAll(Collection<?> c) {
		throw new UnsupportedOperationException("Operation not supported.");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void clear() {
		throw new UnsupportedOperationException("Operation not supported.");
	}

}
