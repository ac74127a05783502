/*
 * Builds a widget update message for Gson to serialize. It carries a type that defaults to
 * "widgetUpdate", the app version taken when the object is created, the target widget's type, id
 * and optional action, and a free-form key/value data map. Callers construct it, fill the map with
 * addData, then call toJSONString. The typed getters read values back and fall back to a default
 * when a value is missing or has the wrong type.
 */
package com.torrira.dashboardcast.widgets;

import com.google.gson.annotations.SerializedName;
import com.torrira.dashboardcast.DashboardCastApplication;
import com.torrira.dashboardcast.retrofit.ApiClient;

import java.util.HashMap;

public class WidgetMessage {

    /**
     * Copied from the application's static version fields at construction time. Later changes to
     * those statics do not reach an existing message.
     */
    @SerializedName("appVersion")
    private String appVersionName = DashboardCastApplication.versionName;

    private int appVersionCode = DashboardCastApplication.versionCode;

    @SerializedName("type")
    private String messageType;

    @SerializedName("data")
    private HashMap<String, Object> dataMap;

    private String widgetType;

    private long widgetId;

    private String action;

    /**
     * The other constructors chain through this one, so every instance built through them has a
     * non-null data map and the default type.
     */
    public WidgetMessage() {
        super();
        messageType = "widgetUpdate";
        dataMap = new HashMap<String, Object>();
    }

    public WidgetMessage(String widgetType, long widgetId) {
        this();
        this.widgetType = widgetType;
        this.widgetId = widgetId;
    }

    public WidgetMessage(String widgetType, long widgetId, String action) {
        this(widgetType, widgetId);
        this.action = action;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getWidgetType() {
        return widgetType;
    }

    public void setWidgetType(String widgetType) {
        this.widgetType = widgetType;
    }

    public long getWidgetId() {
        return widgetId;
    }

    public void setWidgetId(long widgetId) {
        this.widgetId = widgetId;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void addData(String key, Object value) {
        dataMap.put(key, value);
    }

    public Object getData(String key) {
        return dataMap.get(key);
    }

    /**
     * Returns the value only when it is stored as an Integer; a missing key or a Long, Double or
     * String gives -1. For example, addData("n", 5L) then getInt("n") gives -1, and a stored -1
     * looks the same as a missing key.
     */
    public int getInt(String key) {
        Object data = dataMap.get(key);
        if(data != null && data instanceof Integer) {
            return ((Integer) data);
        }
        return -1;
    }

    /**
     * Same pattern as getInt, but null marks a missing or non-String value.
     */
    public String getString(String key) {
        Object data = dataMap.get(key);
        if(data != null && data instanceof String) {
            return ((String) data);
        }
        return null;
    }

    public boolean contains(String key) {
        return dataMap.containsKey(key);
    }

    /**
     * Serializes the whole object, data map included, with the Gson instance held by the ApiClient
     * singleton.
     */
    public String toJSONString() {
        return ApiClient.getInstance().gson.toJson(this);
    }

}
