/*
 * Flattens a component's fields into one map from item name to its toString2 text. It returns an
 * empty list for a null component; otherwise it returns a one-element list, even when the
 * component has no fields.
 */
package com.seltaza.starring.tool;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.FieldSDO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataCacheTool {

	public static List<Map<String, Object>> getFields(CompSDO compSDO) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (compSDO != null) {
			ConcurrentHashMap<String, FieldSDO> itemList = compSDO.getItemList();
			Iterator<Map.Entry<String, FieldSDO>> iterator = itemList.entrySet().iterator();
			// A single map is shared by all fields, so two fields with the same item name keep
			// only whichever value the iteration reaches last.
			Map<String, Object> map = new HashMap<String, Object>();
			while (iterator.hasNext()) {
				Map.Entry<String, FieldSDO> field = iterator.next();
				FieldSDO fieldSDO = field.getValue();
				String itemName = fieldSDO.getDataElemItem().getItemName();
				String itemValue = fieldSDO.toString2();
				map.put(itemName, itemValue);
			}
			list.add(map);
		}
		return list;
	}

}
