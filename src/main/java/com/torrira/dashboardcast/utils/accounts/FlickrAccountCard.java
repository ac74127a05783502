/*
 * Keeps a Flickr account in the "flickr-account" preferences file and shows its warning through
 * the shared error-card base. Sign-in takes two calls. fetchRequestToken stores the request token
 * and its secret. requestAccessToken, given the verifier and token from the approval step, reads
 * that secret back, exchanges the pair, and stores the access token, secret, user id and name; it
 * then removes the request token and clears any account error. Both calls do their network work on
 * a new thread and report to a listener on the main thread.
 */
package com.torrira.dashboardcast.utils.accounts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.activity.AccountsActivity;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

/**
 * The linked Flickr account, signed in with OAuth 1.0a: a request token, the user's approval in
 * FlickrLoginActivity, then the access token together with the user's id and name.
 */
public class FlickrAccountCard extends AccountErrorCard {

    public static String apiKey = "YOUR_FLICKR_API_KEY";
    public static String apiSecret = "YOUR_FLICKR_API_SECRET";
    public static String callbackUrl = "https://www.app-host.example/app_utils/flickr_callback.html";
    /** Flickr's OAuth endpoints; tests point them at a local server. */
    public static String requestTokenUrl = "https://www.flickr.com/services/oauth/request_token";
    public static String authorizeUrl = "https://www.flickr.com/services/oauth/authorize";
    public static String accessTokenUrl = "https://www.flickr.com/services/oauth/access_token";

    private static FlickrAccountCard instance;

    /**
     * Carries listener callbacks from the worker threads back to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface TokenListener {
        void onTokenReceived(Token token);

        void onFailure();
    }

    public interface LoginListener {
        void onLoginSuccess();

        void onLoginFailure();
    }

    /**
     * Reads the static URL fields on each call, so changes to them apply to every service built
     * afterwards.
     */
    private static class FlickrOAuthApi extends DefaultApi10a {
        @Override
        public String getRequestTokenEndpoint() {
            return requestTokenUrl;
        }

        @Override
        public String getAccessTokenEndpoint() {
            return accessTokenUrl;
        }

        @Override
        public String getAuthorizationUrl(Token requestToken) {
            // Builds the approval page address from the request token and asks for read permission
            // only.
            return authorizeUrl + "?oauth_token=" + requestToken.getToken() + "&perms=read";
        }
    }

    private FlickrAccountCard(Context context) {
        super(context, "flickr-account");
    }

    /**
     * Only the first caller's context is used; later contexts passed here are ignored.
     */
    public static synchronized FlickrAccountCard getInstance(Context context) {
        if (instance == null)
            instance = new FlickrAccountCard(context);
        return instance;
    }

    public SharedPreferences getFlickrPrefs() {
        return getPreferences();
    }

    @Override
    public String getUserId() {
        return getPreferences().getString("userId", null);
    }

    @Override
    public String getUsername() {
        return getPreferences().getString("username", null);
    }

    /**
     * A fresh service per call picks up the current values of the static key, secret and callback
     * fields.
     */
    private OAuthService buildService() {
        return new ServiceBuilder()
                .provider(new FlickrOAuthApi())
                .apiKey(apiKey)
                .apiSecret(apiSecret)
                .callback(callbackUrl)
                .build();
    }

    /**
     * Asks Flickr for a request token off the main thread and answers on the main thread. Its secret
     * is kept until requestAccessToken trades the token in.
     */
    public void fetchRequestToken(final TokenListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Token token = null;
                try {
                    token = buildService().getRequestToken();
                    // The secret is stored because requestAccessToken receives only the token
                    // string and must rebuild the Token together with its secret.
                    getPreferences().edit()
                            .putString("requestToken", token.getToken())
                            .putString("requestTokenSecret", token.getSecret())
                            .apply();
                } catch (RuntimeException e) {
                    // Scribe reports OAuth and network errors as runtime exceptions, so this catch
                    // turns them into onFailure.
                    token = null;
                }
                final Token requestToken = token;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (requestToken != null)
                            listener.onTokenReceived(requestToken);
                        else
                            listener.onFailure();
                    }
                });
            }
        }).start();
    }

    /**
     * Trades the approved request token and its verifier for an access token off the main thread,
     * stores the account and answers on the main thread.
     */
    public void requestAccessToken(final Verifier verifier, final String requestToken, final LoginListener listener) {
        // Read on the calling thread; when no request token was stored, an empty secret is used.
        final String requestTokenSecret = getPreferences().getString("requestTokenSecret", "");
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success;
                try {
                    Token accessToken = buildService().getAccessToken(new Token(requestToken, requestTokenSecret), verifier);
                    // Flickr's answer carries the user beside the token.
                    Uri answer = Uri.parse("?" + accessToken.getRawResponse());
                    getPreferences().edit()
                            .putString("token", accessToken.getToken())
                            .putString("tokenSecret", accessToken.getSecret())
                            .putString("userId", answer.getQueryParameter("user_nsid"))
                            .putString("username", answer.getQueryParameter("username"))
                            .remove("requestToken")
                            .remove("requestTokenSecret")
                            .apply();
                    // A successful new sign-in counts as fixing the account, so its warning card
                    // goes away.
                    clearAccountError();
                    success = true;
                } catch (RuntimeException e) {
                    // A failure happens before anything is written, so the stored request token
                    // and secret stay as they were.
                    success = false;
                }
                final boolean loggedIn = success;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loggedIn)
                            listener.onLoginSuccess();
                        else
                            listener.onLoginFailure();
                    }
                });
            }
        }).start();
    }

    @Override
    protected int getErrorMessage() {
        return R.string.account_error_flickr;
    }

    @Override
    protected Intent getSignInIntent(Activity activity) {
        // The accounts screen's fix button starts the Flickr sign-in.
        return new Intent(activity, AccountsActivity.class);
    }
}
