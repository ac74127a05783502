/*
 * Replaces an ArrayAdapter's whole contents: clear first, then add every item in list order.
 */
package com.torrira.dashboardcast.adapter;

import android.widget.ArrayAdapter;

import java.util.ArrayList;

public final class ListAdapterUtils {

    public static void replaceItems(ArrayAdapter arrayAdapter, ArrayList<Object> items) {
        arrayAdapter.clear();
        for (Object item : items) {
            arrayAdapter.add(item);
        }
    }
}
