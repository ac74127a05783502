package com.torrira.dashboardcast.database;

/**
 * Plain holder for a break widget of the older store.
 */
public class DatabaseBreak {
    private int id;

    public DatabaseBreak() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
