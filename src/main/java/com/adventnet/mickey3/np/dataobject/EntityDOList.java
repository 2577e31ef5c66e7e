/*
 * Groups EntityDOs of one EntityDefn, looked up by main-row key values, with one change log for
 * the whole list; Map turns each entity into a value through a Transformer.
 */
package com.adventnet.mickey3.np.dataobject;

import com.adventnet.mickey3.Transformer;
import com.adventnet.mickey3.np.dataobject.meta.EntityDefn;

import java.util.Collection;
import java.util.List;

/**
 * EntityDOs of one EntityDefn, sharing one change log.
 */
public interface EntityDOList {

	EntityDefn entityDefn();

	int size();

	Collection<EntityDO> entityDOs();

	EntityDO entityDO(Object... pkValues);

	<T> List<T> Map(Transformer<EntityDO, T> transformer);

	void addEntityDO(EntityDO entityDO);

	boolean deleteEntityDO(EntityDO entityDO);

	DOChangeLog changeLog();
}
