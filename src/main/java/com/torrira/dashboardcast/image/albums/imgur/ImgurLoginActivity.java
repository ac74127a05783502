/*
 * Runs Imgur's OAuth token flow in a WebView. It loads the authorize page and checks each page
 * start for the app's callback URL. The callback carries its values in the fragment, which is
 * turned into a query string so they can be read. An error reloads the authorize page. Success
 * posts the tokens and account as an EventDetails on the EventBus and closes the screen, so
 * ImgurAlbumSelectActivity can save them.
 */
package com.torrira.dashboardcast.image.albums.imgur;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.activity.BaseActivity;
import com.torrira.dashboardcast.events.EventDetails;

import org.greenrobot.eventbus.EventBus;

import app.logging.ErrorReporter;

public class ImgurLoginActivity extends BaseActivity {

  private WebView webView;
  private ProgressBar progressBar;

  @SuppressLint("MissingSuperCall") @Override protected void onCreate(Bundle savedInstanceState) {
    super.setupActivityWithResId(savedInstanceState, R.layout.webview_activity, R.string.imgur_name);

    final Uri.Builder uriBuilder = new Uri.Builder();
    // response_type token has Imgur put the tokens directly in the redirect instead of returning a
    // code.
    uriBuilder.scheme("https")
        .authority("api.imgur.com")
        .appendPath("oauth2")
        .appendPath("authorize")
        .appendQueryParameter("client_id", "YOUR_IMGUR_CLIENT_ID")
        .appendQueryParameter("response_type", "token");
    final String authUrl = uriBuilder.build().toString();

    progressBar = (ProgressBar) findViewById(R.id.action_bar_progress);

    //This activity is used for imgur authentication only, and all it contains is a webview
    webView = (WebView) findViewById(R.id.webview);
    webView.setWebViewClient(new WebViewClient() {
      // The check runs on page start, so the values are read as soon as the redirect begins.
      @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        progressBar.setVisibility(View.VISIBLE);
        if (url.contains("https://www.app-host.example/app_utils/imgur_callback.html")) {
          ErrorReporter.log("Imgur callback url reached. ");
          // Replacing # with ? lets getQueryParameter read the fragment values; example: a URL
          // ending #access_token=t&account_id=7 becomes one ending ?access_token=t&account_id=7.
          Uri uri = Uri.parse(url.replace("#", "?"));
          // Imgur has encountered an error with the login
          String errorMessage = uri.getQueryParameter("error");
          // An empty error value reloads with no message; access_denied and any other value show a
          // snackbar first.
          if (errorMessage != null) {
            ErrorReporter.log("Error in imgur login callback");
            if (errorMessage.equals("access_denied")) {
              ErrorReporter.log("Imgur login was denied");
              Snackbar.make(webView, R.string.imgur_login_denied, Snackbar.LENGTH_SHORT).show();
            } else if (!errorMessage.isEmpty()) {
              ErrorReporter.log("Imgur login has failed");
              Snackbar.make(webView, R.string.imgur_login_fail, Snackbar.LENGTH_SHORT).show();
            }
            // Sends the user back to the authorize page to try again.
            webView.loadUrl(authUrl);
          } else {
            String accessToken = uri.getQueryParameter("access_token");
            String refreshToken = uri.getQueryParameter("refresh_token");
            String accountUsername = uri.getQueryParameter("account_username");
            String accountId = uri.getQueryParameter("account_id");

            //Notify subscribers that login was a success and close this screen
            EventBus.getDefault()
                .post(
                    new EventDetails(accessToken, refreshToken, accountUsername,
                        accountId));
            finish();
          }
        }
      }

      @Override public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        progressBar.setVisibility(View.GONE);
      }
    });
    WebSettings webSettings = webView.getSettings();
    // JavaScript is on for the Imgur pages, and form data saving is off so entries typed into the
    // login form are not kept by the WebView.
    webSettings.setJavaScriptEnabled(true);
    webSettings.setSaveFormData(false);
    webView.loadUrl(authUrl);
  }
}
