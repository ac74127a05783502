package com.torrira.dashboardcast.database;

/**
 * Plain settings holder for a weather widget of the older store.
 */
public class DatabaseWeather {
    private int id;
    private boolean useLocation;
    private String location;
    private String unit;
    private boolean showDetails;
    private boolean showForecast;

    public DatabaseWeather() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }


    public void setUseLocation(boolean useLocation) {
        this.useLocation = useLocation;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public boolean getShowDetails() {
        return showDetails;
    }

    public void setShowDetails(boolean showDetails) {
        this.showDetails = showDetails;
    }

    public boolean getShowForecast() {
        return showForecast;
    }

    public void setShowForecast(boolean showForecast) {
        this.showForecast = showForecast;
    }
}
