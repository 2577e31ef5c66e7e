/*
 * Runs table-level and entity-level persistence on top of a JDBCUtil and a Meta. Callers pass SQL
 * objects, table names with primary-key values or filter strings, or entity definitions. Most
 * methods first check argument counts, then ask the Meta's SQL generator for the statement text,
 * pass parameters through the optional ParamsHook, and run the statement through JDBCUtil with a
 * handler that collects the result rows. Entity saves replay a change log on a single connection,
 * table by table, and log every executed statement at the end. SQLExceptions are rethrown as
 * NPersistenceException carrying the vendor error code.
 */
package com.adventnet.mickey3.np.dao.internal;

import com.adventnet.mickey3.np.DBRow;
import com.adventnet.mickey3.np.NPersistenceException;
import com.adventnet.mickey3.np.dao.CorePersistence;
import com.adventnet.mickey3.np.dao.DataSourceFilter;
import com.adventnet.mickey3.np.dao.DataSourceFilter.EntityColumnProvider;
import com.adventnet.mickey3.np.dao.DataSourceFilter.TableColumnProvider;
import com.adventnet.mickey3.np.dao.JDBCUtil;
import com.adventnet.mickey3.np.dao.Limit;
import com.adventnet.mickey3.np.dao.OrderBy;
import com.adventnet.mickey3.np.dao.ParamsHook;
import com.adventnet.mickey3.np.dao.ResultSetHandler;
import com.adventnet.mickey3.np.dataobject.DOChangeLog;
import com.adventnet.mickey3.np.dataobject.EntityDO;
import com.adventnet.mickey3.np.dataobject.EntityDOList;
import com.adventnet.mickey3.np.dataobject.EntityRow;
import com.adventnet.mickey3.np.dataobject.internal.EntityDOImpl;
import com.adventnet.mickey3.np.dataobject.internal.EntityDOListImpl;
import com.adventnet.mickey3.np.dataobject.meta.EntityDefn;
import com.adventnet.mickey3.np.dataset.NDataSet;
import com.adventnet.mickey3.np.internal.DBRowImpl;
import com.adventnet.mickey3.np.meta.Meta;
import com.adventnet.mickey3.np.meta.db.NTable;
import com.adventnet.mickey3.np.query.dml.SelectSql;
import com.adventnet.mickey3.np.query.dml.SqlObject;
import com.adventnet.mickey3.np.query.dml.SqlObject.ParamsInfo;
import com.adventnet.mickey3.np.query.dml.SqlObject.TYPE;
import com.adventnet.mickey3.util.Utils;
import com.adventnet.mickey3.util.collection.MyCollections;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class CorePersistenceImpl implements CorePersistence {
	private JDBCUtil jdbc;
	private Meta meta;
	/**
	 * Taken from the Meta once, at construction. When it is null, processParams and appendParams
	 * return their input unchanged, so every hook step becomes a pass-through.
	 */
	private ParamsHook paramsHook;
	
	public CorePersistenceImpl(JDBCUtil jdbc, Meta meta) {
		this.jdbc = jdbc;
		this.meta = meta;
		paramsHook = meta.paramsHook();
	}

	@Override
	public Meta meta() {
		return meta;
	}
	
	/**
	 * Wraps the whole result set in an NDataSet built with the select object. dataSet() throws
	 * IllegalStateException if it is read before JDBCUtil has called handleResultSet.
	 */
	private static class NDataSetHandler implements ResultSetHandler {
		private SelectSql sqlObj;
		private NDataSet dataSet;
		
		private NDataSetHandler(SelectSql sqlObj) {
			this.sqlObj = sqlObj;
		}
		
		@Override
		public void handleResultSet(ResultSet resultSet) throws SQLException {
			dataSet = new NDataSet(sqlObj, resultSet);
		}
		
		private NDataSet dataSet() {
			if(dataSet == null) {
				throw new IllegalStateException("Not yet initialized");
			}
			
			return dataSet;
		}
	}

	/**
	 * Copies each result row into an Object[] sized to the column count, reading JDBC's 1-based
	 * columns into 0-based slots. A query with no rows leaves the list empty rather than null.
	 */
	private static class RowValuesHandler implements ResultSetHandler {
		private List<Object[]> rowValuesList = new ArrayList<>();
		
		@Override
		public void handleResultSet(ResultSet rs) throws SQLException {
			int columnCount = rs.getMetaData().getColumnCount();
			
			while(rs.next()) {
				Object[] rowValues = new Object[columnCount];
				
				for(int i = 0; i < columnCount; i++) {
					rowValues[i] = rs.getObject(i+1);
				}
				
				rowValuesList.add(rowValues);
			}
		}
		
		private List<Object[]> rowValuesList() {
			return this.rowValuesList;
		}
	}
	
	/**
	 * Collects rows the same way as RowValuesHandler, but wraps each value array, in result-set
	 * column order, in a DBRowImpl bound to the given table.
	 */
	private static class DBRowListHandler implements ResultSetHandler {
		private NTable nTable;
		private List<DBRow> dbRows = new ArrayList<>();
		
		private DBRowListHandler(NTable nTable) {
			this.nTable = nTable;
		}
		
		@Override
		public void handleResultSet(ResultSet rs) throws SQLException {
			int columnCount = rs.getMetaData().getColumnCount();
			
			while(rs.next()) {
				Object[] values = new Object[columnCount];
				
				for(int i = 0; i< columnCount; i++) {
					values[i] = rs.getObject(i+1);
				}
				
				dbRows.add(new DBRowImpl(nTable, values));
			}
		}
		
		private List<DBRow> dbRows() {
			return this.dbRows;
		}
	}
	
	/**
	 * Keeps SELECT statements out of the update and batch paths; every other statement type is
	 * accepted.
	 */
	private void assertWriteSql(SqlObject sqlObj) {
		if(sqlObj.type() == TYPE.SELECT) {
			throw new IllegalArgumentException("The specified query{"+sqlObj.sqlString()+"} is a Select "
													 + "Query. Select Query NOT allowed here.");
		}
	}
		
	/**
	 * The count must match paramsInfo().userParamsCount() exactly. For example, if 2 are expected
	 * and 3 are passed, an IllegalArgumentException is thrown before any JDBC call. Parameters the
	 * hook may add later are not counted here.
	 */
	private void assertParamsLength(SqlObject sqlObj, Object[] params) {
		int expected = sqlObj.paramsInfo().userParamsCount();
		
		if(params.length != expected) {
			throw new IllegalArgumentException("Expecting [" + expected + "] params. But "
											   + "[" + params.length + "] params are passed."
											   + "Problem while executing the query {" + sqlObj.sqlString() + "}");
		}
	}
	
	/**
	 * An insert must supply one value per table column, with nothing left off at the end.
	 */
	private void assertParamsLength(NTable ntable, Object[] params) {
		int expected = ntable.columnCount();
		
		if(params.length != expected) {
			throw new IllegalArgumentException("Expecting [" + expected + "] params(s). But, "
											   + "[" + params.length + "] params are passed");
		}
	}
	
	/**
	 * Only the primary-key count of the entity's main table is checked; unlike validatePK, null
	 * values are allowed through.
	 */
	private void assertPKLength(EntityDefn entityDefn, int inputPKSize) {
		int expected = entityDefn.nTable(entityDefn.mainTableName()).PKColumns().size();
		
		if(inputPKSize != expected) {
			throw new IllegalArgumentException("Expecting [" + expected + "] Primary Key(s). But, "
											   + "[" + inputPKSize + "] Primary Keys are passed.");
		}
	}
	
	/**
	 * Checks both the key count and that no key value is null. The error message names the first
	 * key column whose value is null.
	 */
	private void validatePK(NTable ntable, Object[] pkValues) {
		int expected = ntable.PKColumns().size();
		
		if(pkValues.length != expected) {
			throw new IllegalArgumentException("Expecting [" + expected + "] Primary Key(s). But, "
											   + "[" + pkValues.length + "] Primary Keys are passed.");
		}
		
		for(int i = 0; i < pkValues.length; i++) {
			if(pkValues[i] == null) {
				throw new IllegalArgumentException("Null value passed for PK column ["+ntable.PKColumns().get(i)+"]");
			}
		}
	}
	
	@Override
	public <T extends ResultSetHandler> T executeQuery(SqlObject sqlObj, T resultSetHandler, Object... params) 
										throws NPersistenceException
	{
		// A null varargs array is normalised to an empty one so the length check works. Calling a
		// statement with no placeholders and null params therefore passes.
		params = params == null ? Utils.EMPTY_ARR : params;
		assertParamsLength(sqlObj, params);
		
		return executeQueryInternal(sqlObj.sqlString(), resultSetHandler, processParams(sqlObj.paramsInfo(), params));
	}
	
	@Override
	public int executeUpdate(SqlObject sqlObj, Object... params) throws NPersistenceException {
		assertWriteSql(sqlObj);
		params = params == null ? Utils.EMPTY_ARR : params;
		assertParamsLength(sqlObj, params);
		
		// INSERT parameters go to JDBC exactly as given; all other write types are first run
		// through the hook's processParams.
		return executeUpdate(sqlObj.sqlString(), 
				sqlObj.type() == TYPE.INSERT ? params : processParams(sqlObj.paramsInfo(), params));
	}
	
	@Override
	public int[] executeBatch(SqlObject sqlObj, Collection<Object[]> paramsList) throws NPersistenceException {
		assertWriteSql(sqlObj);
		
		// A null or empty collection is rejected outright instead of running an empty batch.
		if(paramsList == null || paramsList.isEmpty()) {
			throw new IllegalArgumentException("Params Collection<Object[]> is Empty..");
		}
		
		// Every entry is length-checked before anything executes, so one bad entry fails the whole
		// batch with nothing sent.
		for(Object[] params : paramsList) {
			params = params == null ? Utils.EMPTY_ARR : params;
			assertParamsLength(sqlObj, params);
		}
		
		return executeBatch(sqlObj.sqlString(), 
				sqlObj.type() == TYPE.INSERT ? paramsList : processParams(sqlObj.paramsInfo(), paramsList));
	}
	
	@Override
	public DBRow fetchRow(String tableName, Object... pkValues) throws NPersistenceException {
		NTable ntable = meta.tableStore().$(tableName);
		pkValues = pkValues == null ? Utils.EMPTY_ARR : pkValues;
		validatePK(ntable, pkValues);
		
		String selectSql = meta.sqlGenerator().generateFetchRowSql(ntable);
		
		// Key values go through appendParams rather than processParams. The first matching row is
		// returned, or null when none match.
		List<DBRow> dbRows = executeQueryInternal(selectSql, new DBRowListHandler(ntable), appendParams(pkValues)).dbRows();
		return dbRows.isEmpty() ? null : dbRows.get(0);
	}

	@Override
	public List<DBRow> fetchRows(String tableName, String filter) throws NPersistenceException {
		NTable ntable = meta.tableStore().$(tableName);

		// Parses the filter string against this table's columns into an SQL fragment and its bind
		// values. The fragment goes into the generated SQL, and the values are bound through
		// appendParams.
		DataSourceFilter filterObj = DataSourceFilter.$(filter, new TableColumnProvider(ntable));
		String selectSql = meta.sqlGenerator().generateFetchRowsSql(ntable, filterObj.filterStr());
		
		return executeQueryInternal(selectSql, new DBRowListHandler(ntable), appendParams(filterObj.params())).dbRows();
	}
	
	@Override
	public DBRow insertRow(String tableName, Object... columnValues) throws NPersistenceException {
		NTable ntable = meta.tableStore().$(tableName);

		columnValues = columnValues == null ? Utils.EMPTY_ARR : columnValues;
		assertParamsLength(ntable, columnValues);
		
		String insertSql = meta.sqlGenerator().generateInsertRowSql(ntable);
		
		// Runs before the row is built and validated, so whatever it sets in columnValues is
		// covered by validate() and the insert. The returned row is built from that same array.
		meta.fillColumnValues(ntable, columnValues);
		
		DBRow dbRow = new DBRowImpl(ntable, columnValues);
		
		dbRow.validate();
		
		// The insert bypasses the hook entirely: the row's values are bound directly.
		executeUpdate(insertSql, dbRow.values());
		
		return dbRow;
	}
	
	@Override
	public List<DBRow> insertRows(String tableName, Collection<Object[]> columnValuesList)
										throws NPersistenceException 
	{
		NTable ntable = meta.tableStore().$(tableName);
		String insertSql = meta.sqlGenerator().generateInsertRowSql(ntable);
		
		// Every row is filled and validated before the batch runs, so a validation failure on any
		// row aborts with nothing written.
		List<DBRow> toRet = new ArrayList<>(columnValuesList.size());
		
		for(Object[] columnValues : columnValuesList) {
			columnValues = columnValues == null ? Utils.EMPTY_ARR : columnValues;
			assertParamsLength(ntable, columnValues);
			meta.fillColumnValues(ntable, columnValues);
			
			DBRow dbRow = new DBRowImpl(ntable, columnValues);
			
			dbRow.validate();
			toRet.add(dbRow);
		}
		
		// All rows go in one batch using a single insert statement generated once for the table.
		executeBatch(insertSql, columnValuesList);
		
		return toRet;
	}
	
	@Override
	public boolean updateRow(String tableName, Map<String, Object> dirtyEntries, Object... pkValues)
			throws NPersistenceException
	{
		NTable ntable = meta.tableStore().$(tableName);
		pkValues = pkValues == null ? Utils.EMPTY_ARR : pkValues;
		validatePK(ntable, pkValues);
		
		String updateSql = meta.sqlGenerator().generateUpdateRowSql(ntable, dirtyEntries);
		
		int result = executeUpdate(updateSql, appendParams(pkValues));
		
		// Returns true when at least one row was affected, and false when no row has the given
		// key.
		return result != 0;
	}

	@Override
	public int updateRows(String tableName, Map<String, Object> dirtyEntries, String filter) throws NPersistenceException {
		NTable ntable = meta.tableStore().$(tableName);

		DataSourceFilter filterObj = DataSourceFilter.$(filter, new TableColumnProvider(ntable));
		String updateSql = meta.sqlGenerator().generateUpdateRowsSql(ntable, dirtyEntries, filterObj.filterStr());
		
		return executeUpdate(updateSql, appendParams(filterObj.params()));
	}
	
	@Override
	public boolean deleteRow(String tableName, Object... pkValues) throws NPersistenceException {
		NTable ntable = meta.tableStore().$(tableName);
		pkValues = pkValues == null ? Utils.EMPTY_ARR : pkValues;
		validatePK(ntable, pkValues);
		
		String deleteSql = meta.sqlGenerator().generateDeleteRowSql(ntable);

		int result = executeUpdate(deleteSql, appendParams(pkValues));
		
		return result != 0;
	}
	
	@Override
	public int deleteRows(String tableName, String filter) throws NPersistenceException {
		NTable ntable = meta.tableStore().$(tableName);
		
		DataSourceFilter filterObj = DataSourceFilter.$(filter, new TableColumnProvider(ntable));
		String deleteSql = meta.sqlGenerator().generateDeleteRowsSql(ntable, filterObj.filterStr());
		
		return executeUpdate(deleteSql, appendParams(filterObj.params()));
	}
	
	@Override
	public NDataSet fetchDataSet(SqlObject sqlObj, Object... params) throws NPersistenceException {
		params = params == null ? Utils.EMPTY_ARR : params;
		assertParamsLength(sqlObj, params);
		
		// The cast requires a SelectSql; any other SqlObject type fails here with
		// ClassCastException.
		return executeQueryInternal(sqlObj.sqlString(), new NDataSetHandler((SelectSql) sqlObj), 
				processParams(sqlObj.paramsInfo(), params)).dataSet();
	}

	@Override
	public EntityDO fetchEntityDO(EntityDefn entityDefn, String filter, Object[] pkValues)
										throws NPersistenceException 
	{
		pkValues = pkValues == null ? Utils.EMPTY_ARR : pkValues;
		// Only the key count is checked. Key values pass through appendParams along with the
		// filter parameters.
		assertPKLength(entityDefn, pkValues.length);
		
		DataSourceFilter filterObj = DataSourceFilter.$(filter, new EntityColumnProvider(entityDefn));
		
		String sql = meta.sqlGenerator().getEntityDOSql(entityDefn, filterObj.filterStr());
		
		// The filter's parameters are merged ahead of the key values, so they come first in the
		// bound list. The combined list then goes through appendParams.
		List<Object[]> rowValuesList = executeQueryInternal(sql, new RowValuesHandler(), 
				appendParams(Utils.mergeArrays(filterObj.params(), pkValues))).rowValuesList();
		
		// No matching rows yields null, not an empty EntityDO.
		if(rowValuesList.isEmpty()) {
			return null;
		}
		
		return new EntityDOImpl(entityDefn, rowValuesList);
	}
	
	@Override
	public EntityDOList fetchEntityDOList(EntityDefn entityDefn, String filter, OrderBy[] orderByArr, Limit limit)
										throws NPersistenceException 
	{
		DataSourceFilter filterObj = DataSourceFilter.$(filter, new EntityColumnProvider(entityDefn));

		String sql = meta.sqlGenerator().getEntityDOListSql(entityDefn, filterObj.filterStr(), orderByArr, limit);
		
		List<Object[]> rowValuesList = executeQueryInternal(sql, new RowValuesHandler(), 
				appendParams(filterObj.params())).rowValuesList();
		
		// As with fetchEntityDO, an empty result returns null instead of an empty list.
		if(rowValuesList.isEmpty()) {
			return null;
		}
		
		return new EntityDOListImpl(entityDefn, rowValuesList);
	}
	
	@Override
	public void saveEntityDO(EntityDO entityDO) throws NPersistenceException {
		saveChangeLog(entityDO.changeLog());
	}
	
	@Override
	public void saveEntityDOList(EntityDOList entityDOList) throws NPersistenceException {
		saveChangeLog(entityDOList.changeLog());
	}
	
	/**
	 * Uses one connection for the whole change log and closes it in finally. Statements are logged
	 * afterwards even when a statement fails, so the log shows what ran before the error.
	 */
	private void saveChangeLog(DOChangeLog changeLog) throws NPersistenceException {
		Connection conn = null;
		
		/**
		 * log list is created to hold all the sql statements
		 */
		List<String> logList = new ArrayList<>();
		
		try {
			conn = jdbc.getConnection();
			
			Collection<String> tableNames = changeLog.entityDefn().sortedTableNames();
			
			// For each table in the definition's sorted order, inserts run first, then updates,
			// then deletes.
			for(String tableName : tableNames) {
				insertRows(logList, conn, changeLog, tableName);
				updateRows(logList, conn, changeLog, tableName);
				deleteRows(logList, conn, changeLog, tableName);
			}
			
			// The change log is cleared only when every statement ran without an exception. After
			// a failure it keeps its entries.
			changeLog.clear();
		}
		catch(SQLException exp) {
			throw new NPersistenceException("SQL Error:[" + exp.getErrorCode() + "]", exp);
		}
		finally {
			// The connection is closed before the log is written.
			jdbc.Close(conn);
			
			doLogging(logList);
		}
	}
	
	/**
	 * Writes the records between two marker lines; the markers appear even when the list is empty.
	 */
	private void doLogging(List<String> logRecordList) {
		Logger dbLogger = jdbc.dbLogger();
		
		dbLogger.info("=============>");
		
		for(String logRecord : logRecordList) {
			dbLogger.info(logRecord);
		}
		
		dbLogger.info("<=============");
	}
	
	private void insertRows(List<String> logList, Connection conn, DOChangeLog changeLog, String tableName)
									throws NPersistenceException 
	{
		Collection<EntityRow> rows = changeLog.addedRows(tableName);

		if(rows.isEmpty()) {
			return;
		}
		
		// The insert SQL depends only on the table, so it is generated once and reused for every
		// added row.
		String sql = meta.sqlGenerator().generateInsertRowSql(changeLog.entityDefn().nTable(tableName));
		
		for(EntityRow row : rows) {
			validateRow(row);
			
			executeUpdate(logList, conn, sql, row.values());
		}
	}
	
	private void updateRows(List<String> logList, Connection conn, DOChangeLog changeLog, String tableName) 
									throws NPersistenceException
	{
		Collection<EntityRow> rows = changeLog.updatedRows(tableName);
		
		for(EntityRow row : rows) {
			validateRow(row);
			
			// A separate statement is generated per row from the row itself. The WHERE values come
			// from actualPK, passed through appendParams.
			executeUpdate(logList, conn, meta.sqlGenerator().generateUpdateRowSql(row), appendParams(row.actualPK().values()));
		}
	}
	
	private void deleteRows(List<String> logList, Connection conn, DOChangeLog changeLog, String tableName) 
									throws NPersistenceException
	{
		Collection<EntityRow> rows = changeLog.deletedRows(tableName);

		if(rows.isEmpty()) {
			return;
		}
		
		// One delete statement per table, bound for each row to its actualPK values.
		String sql = meta.sqlGenerator().generateDeleteRowSql(changeLog.entityDefn().nTable(tableName));
		
		for(EntityRow row : rows) {
			validateRow(row);
			
			executeUpdate(logList, conn, sql, appendParams(row.actualPK().values()));
		}
	}

	/**
	 * Only dirty rows are validated; rows with no pending changes skip validation.
	 */
	private void validateRow(DBRow row) {
		if(row.isDirty()) {
			row.validate();
		}
	}
	
	private Object[] processParams (ParamsInfo paramsInfo, Object[] params) throws NPersistenceException {
		// Returns the same array when there is no hook.
		return paramsHook != null ? paramsHook.processParams(paramsInfo, params) : params;
	}
	
	private Object[] appendParams (Object[] params) throws NPersistenceException {
		return paramsHook != null ? paramsHook.appendParams(params) : params;
	}

	/**
	 * With a hook, a new list is built and the caller's collection is left unchanged; without one,
	 * the same collection is returned.
	 */
	private Collection<Object[]> processParams (ParamsInfo paramsInfo, Collection<Object[]> paramsArr) throws NPersistenceException {
		if(paramsHook == null) {
			return paramsArr;
		}
		
		List<Object[]> newArr = new ArrayList<>();
		
		for(Object[] params : paramsArr) {
			newArr.add(paramsHook.processParams(paramsInfo, params));
		}
		
		return newArr;
	}
	
	private <T extends ResultSetHandler> T executeQueryInternal(String sql, T resultSetHandler, Object... params) 
									throws NPersistenceException
	{
		try {
			return jdbc.executeQuery(sql, resultSetHandler, params);
		}
		catch(SQLException exp) {
			// The message includes the SQL text and the bound values, so the failing statement can
			// be identified.
			throw new NPersistenceException("SQL Error [" + exp.getErrorCode() + "] while executng SQL {"+sql+Arrays.toString(params)+"}", exp);
		}
	}
	
	private int executeUpdate(String sql, Object... params) throws NPersistenceException {
		try {
			return jdbc.executeUpdate(sql, params);
		}
		catch(SQLException exp) {
			throw new NPersistenceException("SQL Error [" + exp.getErrorCode() + "] while executng SQL {"+sql+Arrays.toString(params)+"}", exp);
		}
	}
	
	private int executeUpdate(List<String> logList, Connection conn, String sql, Object... params) throws NPersistenceException {
		try {
			int result = jdbc.executeUpdate(conn, sql, params);
			
			// Logging happens only after the update returns, so a statement that throws is never
			// added to logList. Each record also includes the connection's catalog.
			jdbc.doLogging(logList, conn.getCatalog(), sql, Arrays.toString(params));
			
			return result;
		}
		catch(SQLException exp) {
			throw new NPersistenceException("SQL Error [" + exp.getErrorCode() + "] while executng SQL {"+sql+Arrays.toString(params)+"}", exp);
		}
	}
	
	private int[] executeBatch(String sql, Collection<Object[]> paramsList) throws NPersistenceException {
		try {
			return jdbc.executeBatch(sql, paramsList);
		}
		catch(SQLException exp) {
			// MyCollections.toString renders every parameter array in the batch for the error
			// message.
			throw new NPersistenceException("SQL Error [" + exp.getErrorCode() + "] while executng BATCH SQL {"+sql+MyCollections.toString(paramsList)+"}", exp);
		}
	}
}
