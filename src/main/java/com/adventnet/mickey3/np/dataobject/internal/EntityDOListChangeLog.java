package com.adventnet.mickey3.np.dataobject.internal;

import com.adventnet.mickey3.np.dataobject.meta.EntityDefn;

/**
 * The one change log that all the entities of an {@link EntityDOListImpl} share.
 */
class EntityDOListChangeLog extends EntityDOChangeLog {

	EntityDOListChangeLog(EntityDefn entityDefn) {
		super(entityDefn);
	}
}
