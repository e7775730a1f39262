/*
 * Mutable holder that groups one UpdateTask, a list of ItemName entries and one DataC behind plain
 * getters and setters, with no checks or copying.
 */
package com.seltaza.starring.bean;

import java.util.ArrayList;
import java.util.List;

public class DataCache {

    private UpdateTask updateTask;
    /**
     * Starts as an empty ArrayList, so getItemName returns a list even before any setter runs; it
     * hands back the live list, so callers who add to it change this cache's contents.
     */
    private List<ItemName> itemName = new ArrayList<>();
	private DataC dataC;

	public UpdateTask getUpdateTask() {
		return updateTask;
	}

	public void setUpdateTask(UpdateTask updateTask) {
		this.updateTask = updateTask;
	}

	public List<ItemName> getItemName() {
		return itemName;
	}

	public void setItemName(List<ItemName> itemName) {
		this.itemName = itemName;
	}

	public DataC getDataC() {
		return dataC;
	}

	public void setDataC(DataC dataC) {
		this.dataC = dataC;
	}
}
