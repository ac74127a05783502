/*
 * ArrayList of Pair with addPair, which wraps two values and returns add's result; ArrayList.add
 * always returns true.
 */
package com.torrira.dashboardcast.utils;

import java.util.ArrayList;

public final class PairList<K,V> extends ArrayList<Pair<K,V>> {
    public boolean addPair(K firstElement, V secondElement) {
        return super.add(new Pair<K,V>(firstElement, secondElement));
    }
}
