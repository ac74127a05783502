package com.torrira.dashboardcast.database;

/**
 * Plain holder for an alarm of the older store.
 */
public class DatabaseAlarm {
    private int id;
    private String name;
    private boolean active;
    private String days;
    private int hour;
    private int minute;
    private String castDeviceId;
    private String castDeviceName;
    private boolean vibrate;

    public DatabaseAlarm() {
    }


    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getDays() {
        return days;
    }

    public void setDays(String days) {
        this.days = days;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public String getCastDeviceId() {
        return castDeviceId;
    }

    public void setCastDeviceId(String castDeviceId) {
        this.castDeviceId = castDeviceId;
    }

    public String getCastDeviceName() {
        return castDeviceName;
    }

    public void setCastDeviceName(String castDeviceName) {
        this.castDeviceName = castDeviceName;
    }

    public boolean isVibratationActive() {
        return vibrate;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }
}
