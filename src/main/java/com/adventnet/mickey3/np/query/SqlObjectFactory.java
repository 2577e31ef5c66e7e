/*
 * Parses SQL text into a SqlObject against a Meta; Meta.createSqlObject delegates to a default
 * implementation.
 */
package com.adventnet.mickey3.np.query;

import com.adventnet.mickey3.np.meta.Meta;
import com.adventnet.mickey3.np.meta.NMetaException;
import com.adventnet.mickey3.np.query.dml.SqlObject;

public interface SqlObjectFactory {

  SqlObject createSqlObject(String sql, Meta meta) throws NMetaException;
}
