/*
 * Wraps only a key-value map. putData replaces any earlier value for a key, getData returns null
 * for a missing key, and toString prints the map.
 */
package com.torrira.dashboardcast.events;

import java.util.HashMap;

public final class PurchaseEvent {

    protected HashMap<String, Object> dataMap = new HashMap<>();

    public PurchaseEvent() {
    }

    public void putData(String key, Object data) {
        this.dataMap.put(key, data);
    }

    public Object getData(String key) {
        return this.dataMap.get(key);
    }

    @Override
    public String toString() {
        return "PurchaseEvent{" +
                ", purchaseDataMap=" + dataMap +
                '}';
    }
}
