/*
 * Plain holder for a calendar widget's settings: the calendar type, an optional custom calendar
 * selection kept as one String, and the hour window and scroll flag for the daily view.
 */
package com.torrira.dashboardcast.database;

public class DatabaseCalendar {
    private int id;

    private String calendarType;

    private boolean useCustomCalendars;
    private String customCalendars;

    /**
     * Hours are plain ints with no range or order check here, so a start hour later than the end
     * hour is stored as given.
     */
    private int dailyStartHour;
    private int dailyEndHour;
    private boolean dailyScroll;

    /**
     * Fields keep their Java defaults: both hours 0, both flags false, strings null.
     */
    public DatabaseCalendar() {
    }

    /**
     * Sets only the type; the custom selection stays null.
     */
    public DatabaseCalendar(String calendarType) {
        this.calendarType = calendarType;
    }

    public int getId() {
        return id;
    }

    public String getCalendarType() {
        return calendarType;
    }

    public boolean getUseCustomCalendars() {
        return useCustomCalendars;
    }

    public String getCustomCalendars() {
        return customCalendars;
    }

    public int getDailyStartHour() {
        return dailyStartHour;
    }

    public int getDailyEndHour() {
        return dailyEndHour;
    }

    public boolean isDailyScroll() {
        return dailyScroll;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCalendarType(String calendarType) {
        this.calendarType = calendarType;
    }

    public void setUseCustomCalendars(boolean useCustomCalendars) {
        this.useCustomCalendars = useCustomCalendars;
    }

    public void setCustomCalendars(String customCalendars) {
        this.customCalendars = customCalendars;
    }

    public void setDailyStartHour(int dailyStartHour) {
        this.dailyStartHour = dailyStartHour;
    }

    public void setDailyEndHour(int dailyEndHour) {
        this.dailyEndHour = dailyEndHour;
    }

    public void setDailyScroll(boolean dailyScroll) {
        this.dailyScroll = dailyScroll;
    }

}
