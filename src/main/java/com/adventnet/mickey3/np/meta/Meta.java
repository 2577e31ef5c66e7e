package com.adventnet.mickey3.np.meta;

import com.adventnet.mickey3.np.dao.JDBCUtil;
import com.adventnet.mickey3.np.dao.ParamsHook;
import com.adventnet.mickey3.np.dataobject.meta.EntityDefn;
import com.adventnet.mickey3.np.dataobject.meta.EntityDefnStore;
import com.adventnet.mickey3.np.meta.db.NColumn;
import com.adventnet.mickey3.np.meta.db.NTable;
import com.adventnet.mickey3.np.meta.db.NTableStore;
import com.adventnet.mickey3.np.query.SqlObjStore;
import com.adventnet.mickey3.np.query.dml.SqlObject;
import com.adventnet.mickey3.np.query.internal.DefaultSqlObjectFactory;
import com.adventnet.mickey3.np.sqlgen.internal.DefaultSqlGenerator;

import java.util.NoSuchElementException;

/**
 * Everything a persistence call looks up: table definitions, stored SQL objects, entity
 * definitions, the SQL generator and the optional parameters hook.
 */
public class Meta {
	private final NTableStore tableStore;
	private final SqlObjStore sqlObjStore = new SqlObjStore();
	private final EntityDefnStore entityDefnStore = new EntityDefnStore();
	private final DefaultSqlGenerator sqlGenerator = new DefaultSqlGenerator();
	private final ParamsHook paramsHook;

	public Meta(JDBCUtil jdbc) {
		this(jdbc, null);
	}

	/**
	 * @param paramsHook may be null
	 */
	public Meta(JDBCUtil jdbc, ParamsHook paramsHook) {
		this.tableStore = new NTableStore(jdbc);
		this.paramsHook = paramsHook;
	}

	public NTableStore tableStore() {
		return tableStore;
	}

	public SqlObjStore sqlObjStore() {
		return sqlObjStore;
	}

	public EntityDefnStore entityDefnStore() {
		return entityDefnStore;
	}

	public DefaultSqlGenerator sqlGenerator() {
		return sqlGenerator;
	}

	/**
	 * The hook given at construction, or null.
	 */
	public ParamsHook paramsHook() {
		return paramsHook;
	}

	public SqlObject createSqlObject(String sql) throws NMetaException {
		return DefaultSqlObjectFactory.inst().createSqlObject(sql, this);
	}

	/**
	 * A new definition, not registered in {@link #entityDefnStore()}.
	 */
	public EntityDefn createEntityDefn(String entitySql) throws NMetaException {
		return new EntityDefn(entitySql, this);
	}

	/**
	 * The definition registered with that id.
	 */
	public EntityDefn entityDefn(String entityDefnId) throws NoSuchElementException {
		return entityDefnStore.$(entityDefnId);
	}

	/**
	 * Sets, in place, each null value whose column has a default to that default.
	 */
	public void fillColumnValues(NTable table, Object[] values) {
		if(values == null) {
			return;
		}
		int count = Math.min(values.length, table.columnCount());
		for(int i = 0; i < count; i++) {
			if(values[i] == null) {
				NColumn column = table.column(i+1);
				if(column.defaultValue() != null) {
					values[i] = column.defaultValue();
				}
			}
		}
	}
}
