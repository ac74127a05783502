/*
 * Plain holder pairing a string key with a string value.
 */
package com.obrovio;

public final class KeyValue {
    String key;
    String value;
}
