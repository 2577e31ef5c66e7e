/*
 * Holds an entity's definition id, its main row and its other rows grouped by table name, as a
 * carrier that can be written out and read back through Externalizable.
 */
package com.adventnet.mickey3.np.dataobject;

import com.adventnet.mickey3.np.NRowData;
import com.adventnet.mickey3.util.collection.CaseInsensitiveMap;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;
import java.util.Map;

/**
 * Carries the data from an EntityDO
 */
public class EntityDOData implements Externalizable {

	private String entityDefnId = null;
	private NRowData mainRow = null;
	/**
	 * Defaults to a case-insensitive map, so table-name lookups ignore case; the three-argument
	 * constructor and readExternal replace it with whatever map they receive.
	 */
	private Map<String, List<NRowData>> dataMap = new CaseInsensitiveMap<>();

	
	/**
	 * Creates an EntityDOData. Its a carrier class for the EntityDO. It 
	 * carries the EntityDO data.
	 */
	public EntityDOData() {
	}

	public EntityDOData(String entityDefnId, NRowData mainRow, Map<String, List<NRowData>> dataMap) {
		this.entityDefnId = entityDefnId;
		this.mainRow = mainRow;
		this.dataMap = dataMap;
	}

	public String entityDefnId() {
		return entityDefnId;
	}
	
	public NRowData mainRow() {
		return mainRow;
	}
	
	public Map<String, List<NRowData>> dataMap() {
		return dataMap;
	}
	
	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder();
		buff.append("\n").append("entity-defn-id: ").append(entityDefnId);
		buff.append("\n").append("rows: {");
		// Only rows held in dataMap are listed; mainRow is not printed separately.
		for (String tableName : dataMap.keySet()) {
			List<NRowData> rows = dataMap.get(tableName);
			for (NRowData rowdata : rows) {
				buff.append("\n\t").append(rowdata);
			}
		}
		buff.append("\n}");
		return buff.toString();
	}
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Fields are written in the order id, main row, row map, and readExternal must read them
		// back in that same order.
		out.writeUTF(entityDefnId);
		out.writeObject(mainRow);
		out.writeObject(dataMap);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		entityDefnId = in.readUTF();
		mainRow = (NRowData)in.readObject();
		dataMap = (Map<String, List<NRowData>>)in.readObject();	
	}
}
