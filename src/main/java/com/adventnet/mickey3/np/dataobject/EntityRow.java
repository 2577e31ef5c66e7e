package com.adventnet.mickey3.np.dataobject;

import com.adventnet.mickey3.np.DBRow;

/**
 * A row held by an EntityDO. Table names are logical names in its EntityDefn.
 */
public interface EntityRow extends DBRow {

	EntityDO entityDO();

	EntityRowList childRows(String childTableName);

	EntityRow parentRow(String parentTableName);
}
