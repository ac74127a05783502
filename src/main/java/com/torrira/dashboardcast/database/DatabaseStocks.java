package com.torrira.dashboardcast.database;

/**
 * Plain settings holder for a stocks widget of the older store.
 */
public class DatabaseStocks {
    private int id;
    private String stockCodes;

    public DatabaseStocks() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getStockCodes() {
        return stockCodes;
    }

    public void setStockCodes(String stockCodes) {
        this.stockCodes = stockCodes;
    }
}
