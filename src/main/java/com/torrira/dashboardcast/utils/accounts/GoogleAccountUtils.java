/*
 * Keeps a Google account in the "google-account" preferences file. saveAccountInfo stores the id,
 * email and display name from a sign-in and clears any error, and logout signs out through the
 * given client and wipes the file. fetchAccessToken asks GoogleAuthUtil for a photos-scope token
 * for an email on a new thread and posts the answer to the main thread; getAccessToken feeds it
 * the stored email.
 */
package com.torrira.dashboardcast.utils.accounts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.activity.AccountsActivity;

import java.io.IOException;

/**
 * The linked Google account, from Google sign-in, and the access token for its photo albums.
 */
public class GoogleAccountUtils extends AccountErrorCard {

    /**
     * The "oauth2:" prefix tells GoogleAuthUtil.getToken that the rest of the string is an OAuth
     * 2.0 scope.
     */
    private static final String PHOTOS_SCOPE = "oauth2:https://picasaweb.google.com/data/";

    private static GoogleAccountUtils instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface GoogleTokenListener {
        void onTokenReceived(String token);

        void onTokenFailed();
    }

    public interface GoogleSignInListener {
        void onSignInSuccess(GoogleSignInAccount account);

        void onSignInFailure(Status status);
    }

    private GoogleAccountUtils(Context context) {
        super(context, "google-account");
    }

    public static synchronized GoogleAccountUtils getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAccountUtils(context);
        return instance;
    }

    public SharedPreferences getAccountPreferences() {
        return getPreferences();
    }

    @Override
    public String getUserId() {
        return getPreferences().getString("google-account-id", null);
    }

    @Override
    public String getUsername() {
        return getPreferences().getString("google-account-email", null);
    }

    /**
     * Signed in means only that an id is stored; no token is checked here.
     */
    public boolean isLoggedIn() {
        return hasAccount();
    }

    public void saveAccountInfo(String email, String id, String displayName) {
        getPreferences().edit()
                .putString("google-account-id", id)
                .putString("google-account-email", email)
                .putString("google-account-display-name", displayName)
                .apply();
        clearAccountError();
    }

    /**
     * Asks for the email on top of the default sign-in, since the stored email is what later token
     * requests use.
     */
    public GoogleApiClient buildApiClient(FragmentActivity activity) {
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        return new GoogleApiClient.Builder(activity)
                .addApi(Auth.GOOGLE_SIGN_IN_API, options)
                .build();
    }

    /**
     * The sign-out result is not waited for, and the local account data is wiped at once.
     */
    public void logout(GoogleApiClient apiClient) {
        Auth.GoogleSignInApi.signOut(apiClient);
        reset();
    }

    /**
     * Marks the account as needing a new sign-in and reopens a warning the user had dismissed.
     */
    public void indicateGoogleAccountError() {
        setAccountError();
    }

    /** The access token for the signed-in account. */
    public void getAccessToken(FragmentActivity activity, GoogleTokenListener listener) {
        // The activity is not used; the stored email is passed on, and it is null when no account
        // is stored.
        fetchAccessToken(getUsername(), listener);
    }

    /**
     * Gets an access token for the account off the main thread and answers on the main thread. Here
     * the token comes from the Play services stand-in (stubs/), which hands one out for any account.
     */
    public void fetchAccessToken(final String email, final GoogleTokenListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String token;
                try {
                    // A blocking call, which is why it runs off the main thread; an IOException
                    // becomes onTokenFailed.
                    token = GoogleAuthUtil.getToken(context, email, PHOTOS_SCOPE);
                } catch (IOException e) {
                    token = null;
                }
                final String accessToken = token;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (accessToken != null)
                            listener.onTokenReceived(accessToken);
                        else
                            listener.onTokenFailed();
                    }
                });
            }
        }).start();
    }

    @Override
    protected int getErrorMessage() {
        return R.string.account_error_google;
    }

    @Override
    protected Intent getSignInIntent(Activity activity) {
        // The accounts screen's fix button starts the Google sign-in.
        return new Intent(activity, AccountsActivity.class);
    }
}
