package com.adventnet.mickey3.np.meta.db;

import com.adventnet.mickey3.np.NoSuchColumnException;
import com.adventnet.mickey3.util.collection.CaseInsensitiveMap;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A table's definition, read from the database catalogue by {@link NTableStore}.
 */
public class NTable {
	private final String name;
	private final List<NColumn> columns;
	private final List<NColumn> pkColumns;
	private final Map<String, NColumn> columnMap = new CaseInsensitiveMap<>();
	private final long metaDigest;

	/**
	 * @param columns in ordinal order
	 * @param pkColumns in key order
	 */
	NTable(String name, List<NColumn> columns, List<NColumn> pkColumns) {
		this.name = name;
		this.columns = Collections.unmodifiableList(new ArrayList<>(columns));
		this.pkColumns = Collections.unmodifiableList(new ArrayList<>(pkColumns));
		for(NColumn column : columns) {
			columnMap.put(column.name(), column);
		}
		this.metaDigest = computeMetaDigest();
	}

	/**
	 * The name as the database spells it.
	 */
	public String name() {
		return name;
	}

	public int columnCount() {
		return columns.size();
	}

	/**
	 * @param index 1-based
	 */
	public NColumn column(int index) {
		if(index < 1 || index > columns.size()) {
			throw new NoSuchColumnException("No Such Column ["+index+"] in table ["+name+"]");
		}
		return columns.get(index-1);
	}

	/**
	 * The column of that name, ignoring case.
	 */
	public NColumn column(String columnName) throws NoSuchColumnException {
		NColumn column = columnName != null ? columnMap.get(columnName) : null;
		if(column == null) {
			throw new NoSuchColumnException("No Such Column ["+columnName+"] in table ["+name+"]");
		}
		return column;
	}

	public List<NColumn> columns() {
		return columns;
	}

	/**
	 * The primary key columns, in key order.
	 */
	public List<NColumn> PKColumns() {
		return pkColumns;
	}

	/**
	 * A number derived from the definition alone: the same definition gives the same number.
	 */
	public long metaDigest() {
		return metaDigest;
	}

	/**
	 * 64-bit FNV-1a over the table name and each column's name, type, nullability and key roles.
	 */
	private long computeMetaDigest() {
		StringBuilder buff = new StringBuilder(name);
		for(NColumn column : columns) {
			buff.append('|').append(column.name()).append(':').append(column.sqlType())
				.append(':').append(column.isNullable()).append(':').append(column.isKey())
				.append(':').append(column.isChild());
		}
		long hash = 0xcbf29ce484222325L;
		for(byte b : buff.toString().getBytes(StandardCharsets.UTF_8)) {
			hash ^= (b & 0xff);
			hash *= 0x100000001b3L;
		}
		return hash;
	}

	@Override
	public String toString() {
		return name + columns;
	}
}
