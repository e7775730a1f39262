package com.seltaza.starring.bean;

/**
 * Wraps one key item name of a data cache (a KeyItemTab child) with no checks or defaults.
 */
public class ItemName {
    private String itemName;

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }
}
