package com.torrira.dashboardcast.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Every time zone the device knows, sorted by offset and then by id, for the clock editor's
 * time zone dialog. Each stored id resolves to an entry, since the list is built from all
 * available ids.
 */
public final class TimeZoneList {

    private static TimeZoneList instance;

    public final List<TimeZoneItem> zones;

    private TimeZoneList() {
        zones = new ArrayList<>();
        for (String id : TimeZone.getAvailableIDs()) {
            TimeZone timeZone = TimeZone.getTimeZone(id);
            zones.add(new TimeZoneItem(timeZone, formatOffset(timeZone) + " " + id.replace('_', ' '),
                    timeZone.getDisplayName(Locale.getDefault())));
        }
        Collections.sort(zones, new Comparator<TimeZoneItem>() {
            @Override
            public int compare(TimeZoneItem first, TimeZoneItem second) {
                int byOffset = Integer.compare(first.timeZone.getRawOffset(), second.timeZone.getRawOffset());
                return byOffset != 0 ? byOffset : first.timeZone.getID().compareTo(second.timeZone.getID());
            }
        });
    }

    public static synchronized TimeZoneList getInstance(Context context) {
        if (instance == null) {
            instance = new TimeZoneList();
        }
        return instance;
    }

    /** "(GMT+05:30)" for the zone's standard offset. */
    private static String formatOffset(TimeZone timeZone) {
        int minutes = timeZone.getRawOffset() / 60000;
        char sign = minutes < 0 ? '-' : '+';
        minutes = Math.abs(minutes);
        return String.format(Locale.US, "(GMT%c%02d:%02d)", sign, minutes / 60, minutes % 60);
    }

    public static class TimeZoneItem {
        public final TimeZone timeZone;
        public final String displayName;
        public final String description;

        public TimeZoneItem(TimeZone timeZone, String displayName, String description) {
            this.timeZone = timeZone;
            this.displayName = displayName;
            this.description = description;
        }
    }
}
