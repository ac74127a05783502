package com.torrira.dashboardcast.utils;

/**
 * Mutable key and value holder with public fields.
 */
public final class KeyValue<K, V> {
    public K key;
    public V value;

    public KeyValue() {
    }

    public KeyValue(K key, V value) {
        this.key = key;
        this.value = value;
    }
}
