package com.adventnet.mickey3.np.meta.db;

import com.adventnet.mickey3.np.dao.JDBCUtil;
import com.adventnet.mickey3.util.collection.CaseInsensitiveMap;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;

/**
 * Table definitions, each read from the connected database's catalogue (the connection's catalog
 * and schema) the first time it is asked for, and kept.
 */
public class NTableStore {
	private final JDBCUtil jdbc;
	private final Map<String, NTable> tables = new CaseInsensitiveMap<>();

	public NTableStore(JDBCUtil jdbc) {
		this.jdbc = jdbc;
	}

	/**
	 * The table of that name, ignoring case.
	 * @throws NoSuchElementException when the database has no such table
	 * @throws IllegalStateException wrapping a SQLException met while reading the catalogue
	 */
	public synchronized NTable $(String tableName) throws NoSuchElementException {
		NTable table = tables.get(tableName);
		if(table == null) {
			table = read(tableName);
			tables.put(tableName, table);
		}
		return table;
	}

	private NTable read(String tableName) {
		Connection conn = null;
		try {
			conn = jdbc.getConnection();
			DatabaseMetaData md = conn.getMetaData();
			String[] found = findTable(md, conn.getCatalog(), conn.getSchema(), tableName);
			if(found == null) {
				throw new NoSuchElementException("No table defined with name ["+tableName+"]");
			}
			return readTable(md, found[0], found[1], found[2]);
		}
		catch(SQLException exp) {
			throw new IllegalStateException("Problem while reading the definition of table ["+tableName+"]", exp);
		}
		finally {
			jdbc.Close(conn);
		}
	}

	/**
	 * Returns {catalog, schema, name} of the table, preferring an exact match of the name to one
	 * that differs in case; null when none.
	 */
	private static String[] findTable(DatabaseMetaData md, String catalog, String schema, String tableName)
			throws SQLException
	{
		String[] found = null;
		try(ResultSet rs = md.getTables(catalog, schema, null, null)) {
			while(rs.next()) {
				String name = rs.getString("TABLE_NAME");
				if(name.equals(tableName)) {
					return new String[]{rs.getString("TABLE_CAT"), rs.getString("TABLE_SCHEM"), name};
				}
				if(found == null && name.equalsIgnoreCase(tableName)) {
					found = new String[]{rs.getString("TABLE_CAT"), rs.getString("TABLE_SCHEM"), name};
				}
			}
		}
		return found;
	}

	private static NTable readTable(DatabaseMetaData md, String catalog, String schema, String name)
			throws SQLException
	{
		Map<Integer, String> keyColumns = new TreeMap<>();
		try(ResultSet rs = md.getPrimaryKeys(catalog, schema, name)) {
			while(rs.next()) {
				keyColumns.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
			}
		}
		Set<String> childColumns = new HashSet<>();
		try(ResultSet rs = md.getImportedKeys(catalog, schema, name)) {
			while(rs.next()) {
				childColumns.add(rs.getString("FKCOLUMN_NAME"));
			}
		}

		// getColumns takes name patterns, so rows of other tables whose names match are skipped.
		Map<Integer, Object[]> rows = new TreeMap<>();
		try(ResultSet rs = md.getColumns(catalog, schema, name, null)) {
			while(rs.next()) {
				if(!name.equals(rs.getString("TABLE_NAME")) || (schema != null && !schema.equals(rs.getString("TABLE_SCHEM")))) {
					continue;
				}
				rows.put(rs.getInt("ORDINAL_POSITION"), new Object[]{rs.getString("COLUMN_NAME"),
						rs.getInt("DATA_TYPE"), rs.getInt("NULLABLE"), rs.getString("COLUMN_DEF")});
			}
		}

		List<NColumn> columns = new ArrayList<>(rows.size());
		for(Object[] row : rows.values()) {
			String columnName = (String) row[0];
			columns.add(new NColumn(columns.size()+1, columnName, (Integer) row[1],
					keyColumns.containsValue(columnName), childColumns.contains(columnName),
					(Integer) row[2] != DatabaseMetaData.columnNoNulls, NColumn.parseDefault((String) row[3])));
		}

		List<NColumn> pkColumns = new ArrayList<>(keyColumns.size());
		for(String keyColumn : keyColumns.values()) {
			for(NColumn column : columns) {
				if(column.name().equals(keyColumn)) {
					pkColumns.add(column);
				}
			}
		}
		return new NTable(name, columns, pkColumns);
	}
}
