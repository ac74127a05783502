// Stand-in for Play services' GoogleSignInResult (minified fields a = status, b = account).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class GoogleSignInResult implements Result {
    public final Status a;
    public final GoogleSignInAccount b;

    GoogleSignInResult(GoogleSignInAccount account, Status status) {
        this.b = account;
        this.a = status;
    }

    public boolean isSuccess() {
        return a.b();
    }

    public GoogleSignInAccount getSignInAccount() {
        return b;
    }

    @Override
    public Status getStatus() {
        return a;
    }
}
