package com.adventnet.mickey3.np.dataobject.meta;

import com.adventnet.mickey3.annotation.LogicalName;
import com.adventnet.mickey3.np.meta.Meta;
import com.adventnet.mickey3.np.meta.NMetaException;
import com.adventnet.mickey3.np.meta.db.NTable;
import com.adventnet.mickey3.np.query.dml.SqlObject;
import com.adventnet.mickey3.np.query.dml.internal.SelectSqlObject;
import com.adventnet.mickey3.util.collection.CaseInsensitiveMap;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The definition of an entity, made from an entity SQL of the form
 * <CODE>select * from Main [alias] [LEFT] JOIN Element [alias] ON ... [JOIN ...]</CODE>.
 * Its tables are named by their logical names: the alias where the SQL gives one, else the name.
 */
public class EntityDefn {
	private Meta meta;
	private SelectSqlObject sqlObj;
	private String mainTableName;
	private List<String> elementTableNames = new ArrayList<>();
	private List<String> sortedTableNames = new ArrayList<>();
	private Map<String, NTable> tables = new CaseInsensitiveMap<>();
	private List<FKLink> fkLinks = new ArrayList<>();

	public EntityDefn(String entitySql, Meta meta) throws NMetaException {
		this.meta = meta;
		SqlObject sqlObject = meta.createSqlObject(entitySql);
		if (!(sqlObject instanceof SelectSqlObject)) {
			throw new NMetaException("The entity SQL {" + entitySql + "} is not a Select Query");
		}
		this.sqlObj = (SelectSqlObject) sqlObject;

		List<FromTable> fromTables = sqlObj.sqs().getFromClause().getFromItemList();
		for (FromTable fromTable : fromTables) {
			String logicalName = fromTable.getAliasName() != null ? fromTable.getAliasName() : fromTable.getTableName();
			if (fromTable.getTableName() == null || tables.containsKey(logicalName)) {
				throw new NMetaException("Incorrect FROM item [" + fromTable + "] in the entity SQL {" + entitySql + "}");
			}
			tables.put(logicalName, meta.tableStore().$(fromTable.getTableName()));
			if (mainTableName == null) {
				mainTableName = logicalName;
			}
			else {
				elementTableNames.add(logicalName);
				fkLinks.add(new FKLink(this, logicalName, fromTable.getJoinExpression()));
			}
		}
		// A JOIN's ON can name only the tables before it, so each parent precedes its children.
		sortedTableNames.add(mainTableName);
		sortedTableNames.addAll(elementTableNames);
		elementTableNames = Collections.unmodifiableList(elementTableNames);
		sortedTableNames = Collections.unmodifiableList(sortedTableNames);
	}

	public SelectSqlObject sqlObj() {
		return sqlObj;
	}

	public Meta meta() {
		return meta;
	}

	@LogicalName
	public String mainTableName() {
		return mainTableName;
	}

	/**
	 * The joined tables in FROM order, the order of their columns in a dataset row.
	 */
	public List<String> elementTableNames() {
		return elementTableNames;
	}

	/**
	 * The order a save writes the tables in: the main table, then the elements, parents first.
	 */
	public List<String> sortedTableNames() {
		return sortedTableNames;
	}

	public NTable nTable(@LogicalName String tableName) {
		NTable nTable = tables.get(tableName);
		if (nTable == null) {
			throw new IllegalArgumentException("Table [" + tableName + "] is not part of this EntityDefn");
		}
		return nTable;
	}

	public boolean hasTable(@LogicalName String tableName) {
		return tables.containsKey(tableName);
	}

	public boolean hasElementTable(@LogicalName String tableName) {
		return hasTable(tableName) && !mainTableName.equalsIgnoreCase(tableName);
	}

	/**
	 * The link between the two tables, in either order; null when they are not joined.
	 */
	public FKLink fkLink(@LogicalName String tableName1, @LogicalName String tableName2) {
		for (FKLink fkLink : fkLinks) {
			if ((fkLink.parentTable.equalsIgnoreCase(tableName1) && fkLink.childTable.equalsIgnoreCase(tableName2))
					|| (fkLink.parentTable.equalsIgnoreCase(tableName2) && fkLink.childTable.equalsIgnoreCase(tableName1))) {
				return fkLink;
			}
		}
		return null;
	}

	public Collection<String> getParentTablesOf(@LogicalName String tableName) {
		List<String> parents = new ArrayList<>();
		for (FKLink fkLink : fkLinks) {
			if (fkLink.childTable.equalsIgnoreCase(tableName)) {
				parents.add(fkLink.parentTable);
			}
		}
		return parents;
	}

	public Collection<String> getChildTablesOf(@LogicalName String tableName) {
		List<String> children = new ArrayList<>();
		for (FKLink fkLink : fkLinks) {
			if (fkLink.parentTable.equalsIgnoreCase(tableName)) {
				children.add(fkLink.childTable);
			}
		}
		return children;
	}
}
