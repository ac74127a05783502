package com.torrira.dashboardcast.utils;

import java.util.ArrayList;

/**
 * ArrayList of KeyValue, in insertion order, with a helper that wraps a key and its value.
 */
public final class KeyValueList<K, V> extends ArrayList<KeyValue<K, V>> {
    public boolean add(K key, V value) {
        return super.add(new KeyValue<K, V>(key, value));
    }
}
