package com.adventnet.mickey3.np.dao;

import com.adventnet.mickey3.np.NPersistenceException;
import com.adventnet.mickey3.np.query.dml.SqlObject.ParamsInfo;

/**
 * Supplied by the library's caller to alter bind parameters before they reach JDBC.
 */
public interface ParamsHook {

	Object[] processParams(ParamsInfo info, Object[] params) throws NPersistenceException;

	Object[] appendParams(Object[] params) throws NPersistenceException;
}
