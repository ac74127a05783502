/*
 * Plain holder for a clock widget's id, display format string and location string.
 */
package com.torrira.dashboardcast.database;

public class DatabaseClock {
    private int id;
    private String format;
    private String location;

    /**
     * All fields keep their defaults: id 0, format and location null.
     */
    public DatabaseClock() {
    }

    public DatabaseClock(String format) {
        this.format = format;
    }

    public DatabaseClock(int id, String format) {
        this.id = id;
        this.format = format;
    }

    /**
     * The constructors differ only in how many of id, format and location they fill; fields that
     * are not passed keep their defaults.
     */
    public DatabaseClock(int id, String format, String location) {
        this.id = id;
        this.format = format;
        this.location = location;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public int getId() {
        return id;
    }

    public String getFormat() {
        return format;
    }

    public String getLocation() {
        return location;
    }
}
