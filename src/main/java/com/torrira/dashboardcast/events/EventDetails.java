/*
 * Holds four immutable strings set once in the constructor; the class assigns no meaning to any of
 * them.
 */
package com.torrira.dashboardcast.events;

public final class EventDetails {

    public final String first;
    public final String second;
    public final String third;
    public final String fourth;

    public EventDetails(String first, String second, String third, String fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }
}
