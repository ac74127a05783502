/*
 * Carries an EventBus message made of a type string and an action string that subscribers match
 * on, an optional sender, and a free-form key-value map for any payload. For example,
 * CastDeviceDialog refreshes only on type "cast-event" with action "cast-device-added".
 */
package com.torrira.dashboardcast.events;

import java.util.HashMap;

public final class Event {

    protected HashMap<String, Object> dataMap = new HashMap<>();

    protected String eventType;
    protected String action;
    protected String sender;

    public Event() {

    }

    public Event(String eventType, String action) {
        this.eventType = eventType;
        this.action = action;
    }

    public void putData(String key, Object data) {
        // Putting an existing key replaces its earlier value, and getData returns null for a
        // missing key.
        this.dataMap.put(key, data);
    }

    public Object getData(String key) {
        return this.dataMap.get(key);
    }

    public String getEventType() {
        return eventType;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    @Override
    public String toString() {
        return "Event{" +
                "eventType='" + eventType + '\'' +
                ", action='" + action + '\'' +
                ", dataMap=" + dataMap +
                ", sender=" + sender +
                '}';
    }
}
