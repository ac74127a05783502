/*
 * Holds two immutable strings set once in the constructor.
 */
package com.torrira.dashboardcast.events;

public final class EventPair {

    public final String first;
    public final String second;

    public EventPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
