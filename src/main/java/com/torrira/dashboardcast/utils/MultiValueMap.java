package com.torrira.dashboardcast.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Map that keeps every value put under a key, in the order they were put; keys keep the order in
 * which they first appeared. size counts the values.
 */
public final class MultiValueMap<K, V> {
    private final LinkedHashMap<K, List<V>> map = new LinkedHashMap<K, List<V>>();
    private int size;

    public void put(K key, V value) {
        List<V> values = map.get(key);
        if (values == null) {
            values = new ArrayList<V>();
            map.put(key, values);
        }
        values.add(value);
        size++;
    }

    /** The first value put under the key, or null. */
    public V get(K key) {
        List<V> values = map.get(key);
        return values == null ? null : values.get(0);
    }

    public Collection<V> getAll(K key) {
        List<V> values = map.get(key);
        return values == null ? Collections.<V>emptyList() : values;
    }

    public Set<K> keySet() {
        return map.keySet();
    }

    public int size() {
        return size;
    }
}
