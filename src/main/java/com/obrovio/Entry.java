/*
 * Plain holder of a priority, a label and an index.
 */
package com.obrovio;

final class Entry {
    int priority;
    String label;
    int index;
}
