package com.torrira.dashboardcast.database;

/**
 * A background album row that links to its remote album and can be switched on and off.
 */
public interface BaseAlbum {

    Boolean getActive();

    void setActive(Boolean active);

    Album getAlbum();
}
