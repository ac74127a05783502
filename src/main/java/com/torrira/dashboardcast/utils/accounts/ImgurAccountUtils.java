/*
 * Keeps an Imgur account in the "imgur-account" preferences file. saveLoginInfo stores the ids and
 * both tokens and clears any error. refreshToken later posts the refresh token to baseUrl plus
 * "/oauth2/token" to get a new access token. Only a refusal or an unreadable answer marks the
 * account as needing a new sign-in, and the shared base turns that flag into the error card, whose
 * button opens the login screen by class name.
 */
package com.torrira.dashboardcast.utils.accounts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.torrira.dashboardcast.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The linked Imgur account: the tokens from ImgurLoginActivity, and the refresh of the access token
 * through Imgur's OAuth token endpoint.
 */
public class ImgurAccountUtils extends AccountErrorCard {

    /** Imgur's host; tests point it at a local server. */
    public static String baseUrl = "https://api.imgur.com";
    public static String clientId = "YOUR_IMGUR_CLIENT_ID";
    public static String clientSecret = "YOUR_IMGUR_CLIENT_SECRET";

    private static ImgurAccountUtils instance;

    /**
     * One client for the singleton, so every refresh call shares its connection pool.
     */
    private final OkHttpClient httpClient = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface ImgurRefreshListener {
        void onRefreshSuccess();

        void onRefreshFailure();
    }

    private ImgurAccountUtils(Context context) {
        super(context, "imgur-account");
    }

    public static synchronized ImgurAccountUtils getInstance(Context context) {
        if (instance == null)
            instance = new ImgurAccountUtils(context);
        return instance;
    }

    public SharedPreferences getImgurPreferences() {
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

    public void saveLoginInfo(String userId, String username, String accessToken, String refreshToken) {
        getPreferences().edit()
                .putString("userId", userId)
                .putString("username", username)
                .putString("accessToken", accessToken)
                .putString("refreshToken", refreshToken)
                .apply();
        clearAccountError();
    }

    /**
     * Trades the stored refresh token for a new access token. A refusal from Imgur marks the account
     * as needing a new sign-in; a network failure only reports the failure. The listener is called
     * on the main thread.
     */
    public void refreshToken(final ImgurRefreshListener listener) {
        String refreshToken = getPreferences().getString("refreshToken", null);
        // With no refresh token there is nothing to send: the account is flagged and the listener
        // is called at once, on the calling thread rather than through the main-thread handler.
        if (refreshToken == null || refreshToken.isEmpty()) {
            setAccountError();
            listener.onRefreshFailure();
            return;
        }
        FormBody body = new FormBody.Builder()
                .add("refresh_token", refreshToken)
                .add("client_id", clientId)
                .add("client_secret", clientSecret)
                .add("grant_type", "refresh_token")
                .build();
        Request request = new Request.Builder().url(baseUrl + "/oauth2/token").post(body).build();
        // enqueue runs the request on OkHttp's own threads, so both callbacks reach the listener
        // through answer.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure says nothing about the token, so the error flag is left
                // untouched.
                answer(listener, false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (response.isSuccessful()) {
                        JSONObject json = new JSONObject(response.body().string());
                        String accessToken = json.getString("access_token");
                        SharedPreferences.Editor editor = getPreferences().edit().putString("accessToken", accessToken);
                        // The refresh token is replaced only when the answer carries a new one;
                        // otherwise the old one stays.
                        if (json.has("refresh_token"))
                            editor.putString("refreshToken", json.getString("refresh_token"));
                        editor.apply();
                        answer(listener, true);
                        return;
                    }
                } catch (JSONException e) {
                    // Not a token answer: treated as a refusal below.
                } finally {
                    // Runs on every path, including the return after success, so the response is
                    // closed each time.
                    response.close();
                }
                // Reached for a non-2xx status or a body that is not JSON with an access_token,
                // e.g. a 403 or "{}".
                setAccountError();
                answer(listener, false);
            }
        });
    }

    /**
     * Moves the listener call to the main thread, since OkHttp runs callbacks on a background
     * thread.
     */
    private void answer(final ImgurRefreshListener listener, final boolean success) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (success)
                    listener.onRefreshSuccess();
                else
                    listener.onRefreshFailure();
            }
        });
    }

    @Override
    protected int getErrorMessage() {
        return R.string.account_error_imgur;
    }

    @Override
    protected Intent getSignInIntent(Activity activity) {
        // Named rather than referenced: the login screen is not part of the build yet.
        return new Intent().setClassName(activity, "com.torrira.dashboardcast.image.albums.imgur.ImgurLoginActivity");
    }
}
