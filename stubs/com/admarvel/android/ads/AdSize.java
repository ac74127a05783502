// Stand-in for the AdMarvel SDK's banner size: only the size the app asks for.
package com.admarvel.android.ads;

public enum AdSize {
    HEIGHT_AUTO
}
