/*
 * Plain holder of a maximum count and a label.
 */
package com.obrovio;

final class Setting {
    int maxCount;
    String label;
}
