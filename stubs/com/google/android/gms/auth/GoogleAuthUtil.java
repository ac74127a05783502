// Stand-in for Play services' GoogleAuthUtil: no real token service. getToken hands out an opaque
// token of its own for the account name it is given.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws IOException {
        if (accountName == null || accountName.isEmpty()) {
            throw new IOException("No account to get a token for");
        }
        return "stand-in-token-" + Integer.toHexString((accountName + " " + scope).hashCode());
    }
}
