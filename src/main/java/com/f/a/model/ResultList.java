package com.f.a.model;

import java.util.ArrayList;

/**
 * An ArrayList that also carries one side value, set once.
 */
public final class ResultList<T> extends ArrayList<T> {
    private Object value;

    public synchronized <V> V getValue() {
        return (V) value;
    }

    // only the first non-null value is kept
    public synchronized <V> void setValue(V value) {
        // Later calls are ignored once a non-null value is stored.
        if (this.value == null)
            this.value = value;
    }
}
