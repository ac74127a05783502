/*
 * Mutable bean for one widget record: two integer ids, a name and a type string, and integer
 * position, column, height and width. The no-argument constructor leaves the numbers at zero and
 * the strings at null until the setters fill them in.
 */
package com.torrira.dashboardcast.database;

/**
 * Plain holder for a row of the older widgets table.
 */
public class DatabaseWidget {
    private int id;
    private int widgetId;
    private String name;
    private String type;
    /**
     * Position, column, height and width are plain ints with no range check, so any value a setter
     * receives is stored as it is.
     */
    private int position;
    private int column;
    private int height;
    private int width;

    public DatabaseWidget() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getWidgetId() {
        return widgetId;
    }

    public void setWidgetId(int widgetId) {
        this.widgetId = widgetId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }


    public void setColumn(int column) {
        this.column = column;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }


    public void setWidth(int width) {
        this.width = width;
    }
}
