package com.obrovio;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's cached JSON entries, kept in their own shared preferences file.
 */
final class PrefsCache {
    private final SharedPreferences prefs;

    private PrefsCache(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    static PrefsCache get(Context context) {
        return new PrefsCache(context.getSharedPreferences("obrovio_cache", Context.MODE_PRIVATE));
    }

    String read(String key) {
        return prefs.getString(key, null);
    }

    void write(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }
}
