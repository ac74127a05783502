/*
 * Mutable holder of two values in public fields. It does not override equals or hashCode, so two
 * pairs compare by identity.
 */
package com.torrira.dashboardcast.utils;

public final class Pair<K, V> {
    public K first;
    public V second;
    
    public Pair() {
    }
    
    public Pair(K first, V second) {
       
        this.first = first;
        this.second = second;
    }
}
