// Stand-in for Play services' GoogleSignInAccount (minified fields c = id, e = email,
// f = display name).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    public final String c;
    public final String e;
    public final String f;

    public GoogleSignInAccount(String id, String email, String displayName) {
        this.c = id;
        this.e = email;
        this.f = displayName;
    }

    public String getId() {
        return c;
    }

    public String getEmail() {
        return e;
    }

    public String getDisplayName() {
        return f;
    }
}
