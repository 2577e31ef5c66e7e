package com.adventnet.mickey3.np.dataobject;

import com.adventnet.mickey3.np.PKValue;
import com.adventnet.mickey3.np.dataobject.internal.EntityDOImpl;
import com.adventnet.mickey3.np.dataobject.internal.EntityDOListImpl;
import com.adventnet.mickey3.np.dataobject.meta.EntityDefn;
import com.adventnet.mickey3.util.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Carries the data from an EntityDOList. Acts as carrier class for EntityDOList
 */
public class EntityDODataList implements Externalizable {
	
	private List<EntityDOData> dataList = new ArrayList<>();
	private String entityDefnId = null;

	/**
	 * Creates an EntityDODataList. Its a carrier class for the EntityDOList. It 
	 * carries the EntityDOList data.
	 */
	public EntityDODataList() {
	}
	
	/**
	 * Result-set rows are grouped by their main row's key, and each group becomes one
	 * EntityDOData.
	 */
	public EntityDODataList(String entityDefnId, EntityDefn entityDefn, List<Object[]> resultSet) {
		this.entityDefnId = entityDefnId;
		Map<PKValue, List<Object[]>> datasetMap = EntityDOListImpl.groupByMainRow(entityDefn, resultSet);
		for(Map.Entry<PKValue, List<Object[]>> entry : datasetMap.entrySet()) {
			dataList.add(new EntityDOImpl(entityDefn, entry.getValue()).toEntityDOData(entityDefnId));
		}
	}

	public String entityDefnId() {
		return entityDefnId;
	}
	
	public List<EntityDOData> dataList() {
		return dataList;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// readExternal expects the id, then an int count followed by each element, so this writer
		// must keep that layout.
		out.writeObject(entityDefnId);
		Utils.writeElements(out, dataList);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The count comes after the id and sizes the list before the elements are read.
		this.entityDefnId = (String)in.readObject();
		int size = in.readInt();
		this.dataList = new ArrayList<>(size);
		for(int i=0; i<size; i++) {
			dataList.add((EntityDOData)in.readObject());
		}
	}
	
	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder();
		for(EntityDOData data : dataList) {
			buff.append("\n").append(data);
			buff.append("\n------------------------------------------");
		}
		return buff.toString();
	}
}
