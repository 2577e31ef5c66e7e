/*
 * Builds SQL text for table rows and for entity queries. Single-row fetch, update and delete
 * statements end with a primary-key filter from QueryStringUtil.PKFilter, while the multi-row
 * variants add the caller's filter, passed through createFilter, only when it is non-null. Insert
 * uses one '?' placeholder per column, whereas update writes its values inline as literals through
 * valueOf. Entity methods start from the entity definition's stored SELECT and splice in WHERE and
 * ORDER BY parts. When a limit is given, the main table is wrapped in a DISTINCT subquery that
 * carries the limit, and the other FROM items are re-attached after it.
 */
package com.adventnet.mickey3.np.sqlgen.internal;

import com.adventnet.mickey3.np.DBRow;
import com.adventnet.mickey3.np.NoSuchColumnException;
import com.adventnet.mickey3.np.dao.Limit;
import com.adventnet.mickey3.np.dao.OrderBy;
import com.adventnet.mickey3.np.dataobject.meta.EntityDefn;
import com.adventnet.mickey3.np.meta.db.NColumn;
import com.adventnet.mickey3.np.meta.db.NTable;
import com.adventnet.mickey3.np.query.QueryStringUtil;
import com.adventnet.mickey3.np.query.dml.SqlParts;
import com.adventnet.mickey3.np.sqlgen.NSqlGenerator;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The default implementation of {@link NSqlGenerator}
 */
public class DefaultSqlGenerator implements NSqlGenerator
{
    @Override
    public String generateFetchRowSql(NTable nTable)
    {
        StringBuilder buff = new StringBuilder();
        
        buff.append("SELECT * FROM ").append(nTable.name());
        buff.append(" WHERE ").append(createPKBasedFilter(nTable));
        
        return buff.toString();
    }
    
    @Override
    public String generateFetchRowsSql(NTable nTable, String filter)
    {
        StringBuilder buff = new StringBuilder();
        
        buff.append("SELECT * FROM ").append(nTable.name());
        
        // A null filter gives a statement over the whole table; an empty but non-null filter still
        // adds " WHERE ".
        if(filter != null)
            buff.append(" WHERE ").append(createFilter(nTable, filter));
        
        return buff.toString();
    }
    
    @Override
    public String generateInsertRowSql(NTable nTable)
    {
        StringBuilder buff = new StringBuilder();
        
        buff.append("INSERT INTO "+nTable.name()+" VALUES ");
        // The first '?' is written before the loop, so a three-column table gives "INSERT INTO T
        // VALUES (?,?,?)" with no column list, relying on column order.
        buff.append('(').append('?');
        for(int i=1; i < nTable.columnCount(); i++)
            buff.append(',').append('?');
        buff.append(')');
        
        return buff.toString();
    }
    
    @Override
    public String generateDeleteRowSql(NTable nTable)
    {
        StringBuilder buff = new StringBuilder();
        
        buff.append("DELETE from ").append(nTable.name());
        buff.append(" WHERE ").append(createPKBasedFilter(nTable));
        
        return buff.toString();
    }
    
    @Override
    public String generateDeleteRowsSql(NTable nTable, String filter)
    {
        StringBuilder buff = new StringBuilder();
        
        buff.append("DELETE from ").append(nTable.name());
        
        // With a null filter the DELETE has no WHERE and targets every row.
        if(filter != null)
            buff.append(" WHERE ").append(createFilter(nTable, filter));
        
        return buff.toString();
    }
    
    @Override
    public String generateUpdateRowSql(DBRow dbRow)
    {
        // Each dirty column is paired with its current value, looked up by name.
        Map<String, Object> dirtyMap = new HashMap<>();
        for(String columnName : dbRow.dirtyColumnNames())
            dirtyMap.put(columnName, dbRow.$(columnName));
        // A row added again after its delete is logged as an update with no dirty column: all its
        // columns are written.
        if(!dbRow.isDirty())
            for(NColumn column : dbRow.nTable().columns())
                dirtyMap.put(column.name(), dbRow.$(column.index()));
        
        return generateUpdateRowSql(dbRow.nTable(), dirtyMap);
    }
    
    @Override
    public String generateUpdateRowSql(NTable nTable, Map<String, Object> dirtyColumnEntries)    
    {
        StringBuilder buff = generateUpdateRowSqlInternal(nTable, dirtyColumnEntries);
        
        buff.append(" WHERE ").append(createPKBasedFilter(nTable));
        
        return buff.toString();
    }
    
    @Override
    public String generateUpdateRowsSql(NTable nTable, Map<String, Object> dirtyColumnEntries, String filter)
    {
        StringBuilder buff = generateUpdateRowSqlInternal(nTable, dirtyColumnEntries);
        
        if(filter != null)
            buff.append(" WHERE ").append(createFilter(nTable, filter));
        
        return buff.toString();
    }
    
    private StringBuilder generateUpdateRowSqlInternal(NTable nTable, Map<String, Object> dirtyColumnEntries)
    {
        // Rejected before any text is built, because "UPDATE T SET " with no assignments would not
        // be valid SQL.
        if(dirtyColumnEntries == null || dirtyColumnEntries.isEmpty()) //defensive
            throw new IllegalArgumentException("Problem while generating updateRow SQL for table ["+nTable.name()+"]. "
                                               +"No Dirty Columns Present.");
        
        StringBuilder buff = new StringBuilder();
        
        buff.append("UPDATE ").append(nTable.name()).append(" SET ");
        
        for(Map.Entry<String, Object> entry : dirtyColumnEntries.entrySet())
        {
            nTable.column(entry.getKey());//check existence of column in NTable
            
            // Values are inlined, so {name="O'Neil", age=5} yields "name='O''Neil',age=5," before
            // the trailing comma is cut; assignment order follows the map's iteration order.
            buff.append(entry.getKey()).append('=').append(valueOf(entry.getValue()));
                
            buff.append(',');
        }
        buff.deleteCharAt(buff.length()-1);//remove last ','
        
        return buff;
    }
    
    protected String createPKBasedFilter(NTable nTable)
    {
        return QueryStringUtil.PKFilter(nTable);
    }
    
    protected String createFilter(NTable nTable, String filter)
    {
        return filter;
    }
    
    private static String valueOf(Object value)
    {
        // null becomes the unquoted keyword NULL, any Number is written unquoted through toString,
        // and every other type is quoted as text.
        if(value == null)
            return "NULL";
        return value instanceof Number? value.toString() : quote(value.toString());        
    }
    private static String quote(String content)
    {
        //escape embedded quotes so the value stays a single literal
        return '\'' + content.replace("'", "''") + '\'';
    }

    @Override
    public String getEntityDOSql(EntityDefn ed, String filter)
    {
    	// The entity's primary-key filter is always added, combined with the caller's filter when
    	// one is given.
    	String baseSql = ed.sqlObj().sqlString();
    	if(filter == null)
    		return new SqlParts(baseSql).insertWherePart(getEntityDOPKFilter(ed));
    	
    	return new SqlParts(baseSql).insertWherePart(filter, getEntityDOPKFilter(ed));
    }
    
    private String getEntityDOPKFilter(EntityDefn entityDefn) 
    {
        String mainTableName = entityDefn.mainTableName();
        return QueryStringUtil.PKFilter(mainTableName, entityDefn.nTable(mainTableName));
	}

	@Override
	public String getEntityDOListSql(EntityDefn ed, String filter, OrderBy[] orderByArr, Limit limit) 
	{
		// Runs first so that an unknown order-by column throws before any SQL is built.
		validateOrderByArr(ed, orderByArr);
		
		// Without a limit there is no row count to restrict, so the base SQL with its filter and
		// ORDER BY is enough.
		if(limit == null) // As limit is not specified, no need of separate SQL, just use the generic SQL
			return getEntityDOListSql(ed, filter)+getOrderByPart(orderByArr); 
		
		StringBuilder buff = new StringBuilder();
		buff.append("Select * from ");
		// The subquery is aliased with the main table's name so the base query's references to
		// that table still resolve in the outer query.
		buff.append("("+getMainTableSubQuery(ed, filter, orderByArr, limit)+") "+ed.mainTableName());
		
		List<FromTable> fromTables = ed.sqlObj().sqs().getFromClause().getFromItemList();
		
		// Starts at 1 because item 0 is the main table, now replaced by the subquery; each later
		// item is appended through its toString.
		for(int i = 1; i<fromTables.size(); i++) {
			FromTable fromTable = fromTables.get(i);
			buff.append(" "+fromTable);
		}
		
		// ORDER BY appears both inside the subquery, so the limit keeps the intended rows, and
		// here, to order the joined result.
		buff.append(getOrderByPart(orderByArr));
		return buff.toString();
	}
	
    private String getEntityDOListSql(EntityDefn ed, String filter) 
    {
    	String baseSql = ed.sqlObj().sqlString();
    	return filter == null? baseSql : new SqlParts(baseSql).insertWherePart(filter);
    }

	/**
	 * Matches "select *" in any case with any whitespace between the two tokens.
	 */
	private static Pattern selectStar = Pattern.compile("select\\s+\\*", Pattern.CASE_INSENSITIVE);
	private String getMainTableSubQuery(EntityDefn ed, String filter, OrderBy[] orderByArr, Limit limit) 
	{
		String baseSql = getEntityDOListSql(ed, filter);
		StringBuilder buff = new StringBuilder();
		buff.append("Select distinct "+ed.mainTableName()+".*");
		
		// Splits at the first match only and keeps what follows: "SELECT * FROM A JOIN B ..."
		// gives " FROM A JOIN B ...", producing "Select distinct A.* FROM A JOIN B ...". The base
		// SQL must contain "select *", or the split has one element and [1] throws.
		String postfix = selectStar.split(baseSql, 2)[1];
		buff.append(postfix);
		
		buff.append(getOrderByPart(orderByArr));
		// The limit text from toMySqlString is appended after the ORDER BY.
		buff.append(" "+limit.toMySqlString());
		return buff.toString();
	}

	private String getOrderByPart(OrderBy[] orderByArr) 
	{
		// Returns an empty string for null or empty input, so callers can concatenate the result
		// unconditionally.
		if(orderByArr == null || orderByArr.length == 0)
			return "";
		
		StringBuilder buff = new StringBuilder(" order by");
		
		for(int i = 0; i < orderByArr.length; i++) {
			// Two entries give " order by a, b", with each OrderBy rendered by its toString.
			buff.append(i > 0 ? ", " : " ").append(orderByArr[i]);
		}
		return buff.toString();
	}

	private void validateOrderByArr(EntityDefn ed, OrderBy[] orderByArr) 
	{
		// A null array means no ordering, so there is nothing to check.
		if(orderByArr == null)
			return;
		
		for(OrderBy orderBy : orderByArr) {
			try {
				ed.sqlObj().getColumnIndex(orderBy.columnName());	//Validation whether the columnName specified in the OrderBy is an existing column. If the column is accessed successfully , then there is no problem. 
			} catch(NoSuchColumnException exp) {
				throw new IllegalArgumentException("Incorrect Order-By clause ["+orderBy+"]. The column ["+orderBy.columnName()+"] doesn't exist or is ambiguous");
			}
		}
	}
}
