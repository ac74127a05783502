/*
 * Loads Flickr's authorization page in a WebView for the request token from the intent and checks
 * each page start for the callback URL. When the callback carries both oauth_token and
 * oauth_verifier, it posts them as an EventPair and closes. When either is missing, it shows a
 * short failure message and reloads the authorization page. A progress bar shows from each page
 * start until that page finishes.
 */
package com.torrira.dashboardcast.image.albums.flickr;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.activity.BaseActivity;
import com.torrira.dashboardcast.events.EventPair;
import com.torrira.dashboardcast.utils.accounts.FlickrAccountCard;

import org.greenrobot.eventbus.EventBus;

import app.logging.ErrorReporter;

/**
 * Shows Flickr's page where the user approves the request token given in "oauth-token-extra", and
 * posts the approved token and its verifier when Flickr sends the user to the callback URL.
 */
public class FlickrLoginActivity extends BaseActivity {

    private WebView webView;
    private ProgressBar progressBar;

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setupActivityWithResId(savedInstanceState, R.layout.webview_activity, R.string.flickr_name);

        String requestToken = getIntent().getStringExtra("oauth-token-extra");
        // Example: request token abc gives authorizeUrl with oauth_token=abc&perms=read appended,
        // asking only for read permission.
        final String authUrl = Uri.parse(FlickrAccountCard.authorizeUrl).buildUpon()
                .appendQueryParameter("oauth_token", requestToken)
                .appendQueryParameter("perms", "read")
                .build().toString();

        progressBar = (ProgressBar) findViewById(R.id.action_bar_progress);
        webView = (WebView) findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
                // Matched by prefix, so the callback URL is still caught with any query string
                // after it, and it is handled as soon as loading starts.
                if (url.startsWith(FlickrAccountCard.callbackUrl)) {
                    ErrorReporter.log("Flickr callback url reached");
                    Uri uri = Uri.parse(url);
                    String oauthToken = uri.getQueryParameter("oauth_token");
                    String oauthVerifier = uri.getQueryParameter("oauth_verifier");
                    if (oauthToken == null || oauthVerifier == null) {
                        // Not approved: the authorization page is shown again.
                        Snackbar.make(webView, R.string.flickr_login_fail, Snackbar.LENGTH_SHORT).show();
                        webView.loadUrl(authUrl);
                    } else {
                        // Subscribers read the token as first and the verifier as second.
                        EventBus.getDefault().post(new EventPair(oauthToken, oauthVerifier));
                        // The event is posted before finish, so subscribers running on the posting
                        // thread, such as FlickrAlbumSelectActivity, receive it before this screen
                        // closes.
                        finish();
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }
        });
        // The WebView does not save form data typed into the page, such as sign-in fields.
        webView.getSettings().setSaveFormData(false);
        webView.loadUrl(authUrl);
    }
}
