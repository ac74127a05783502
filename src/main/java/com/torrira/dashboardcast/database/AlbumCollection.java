package com.torrira.dashboardcast.database;

/**
 * A source of background images (custom images or one album service) as the collections list
 * shows it.
 */
public interface AlbumCollection {

    Long getId();

    String getType();

    Boolean getActive();

    Integer getNumItems();

    String getName();

    int getIconDrawable();
}
