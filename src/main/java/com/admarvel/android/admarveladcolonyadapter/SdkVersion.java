/*
 * Holds the adapter's version string in a non-final static field.
 */
package com.admarvel.android.admarveladcolonyadapter;

class SdkVersion {
    static String VERSION = "2.8.1";
}
