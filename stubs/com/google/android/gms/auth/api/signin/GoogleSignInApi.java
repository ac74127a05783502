// Stand-in for Play services' GoogleSignInApi: no real sign-in. The sign-in result answers with
// the account given in the result intent (see resultIntent), and a silent sign-in answers with
// the last account signed in that way, or "sign-in required"; signing out forgets that account.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    private static final String EXTRA_ID = "google-sign-in-id";
    private static final String EXTRA_EMAIL = "google-sign-in-email";
    private static final String EXTRA_DISPLAY_NAME = "google-sign-in-display-name";

    private static GoogleSignInAccount lastAccount;

    /** The data intent a sign-in screen returns for the given account. */
    public static Intent resultIntent(GoogleSignInAccount account) {
        return new Intent()
                .putExtra(EXTRA_ID, account.getId())
                .putExtra(EXTRA_EMAIL, account.getEmail())
                .putExtra(EXTRA_DISPLAY_NAME, account.getDisplayName());
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_ID) == null) {
            return new GoogleSignInResult(null, new Status(CommonStatusCodes.SIGN_IN_REQUIRED));
        }
        lastAccount = new GoogleSignInAccount(data.getStringExtra(EXTRA_ID),
                data.getStringExtra(EXTRA_EMAIL), data.getStringExtra(EXTRA_DISPLAY_NAME));
        return new GoogleSignInResult(lastAccount, new Status(0));
    }

    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        GoogleSignInAccount account = lastAccount;
        Status status = account != null ? new Status(0) : new Status(CommonStatusCodes.SIGN_IN_REQUIRED);
        return new OptionalPendingResult<>(new GoogleSignInResult(account, status));
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        lastAccount = null;
        return new PendingResult<>(new Status(0));
    }
}
