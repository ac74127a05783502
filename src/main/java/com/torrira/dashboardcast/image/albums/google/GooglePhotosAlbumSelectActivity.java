/*
 * Screen for picking Google Photos albums. It builds the Google presenter after the base setup.
 * When an account is already stored, it tries a silent sign-in and passes the outcome to a
 * GoogleSignInCallback. Results from the interactive sign-in screen and from resolved sign-in
 * errors return through onActivityResult, matched by the presenter's request codes.
 */
package com.torrira.dashboardcast.image.albums.google;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.image.albums.AlbumSelectActivity;
import com.torrira.dashboardcast.utils.accounts.GoogleAccountUtils;

import app.logging.ErrorReporter;

public class GooglePhotosAlbumSelectActivity extends AlbumSelectActivity {
  @Override protected void onCreate(Bundle savedInstanceState) {
    // Must be set before the base setup, which may read the service type.
    collectionKey = "google-photos";
    super.setupActivityWithResId(savedInstanceState, R.layout.googlephotos_select_album_activity, R.string
        .gphotos_name);
    // The presenter is built only after the base setup, since collectionType is used here and the
    // setup precedes it.
    presenter = new GooglePhotosAlbumPresenter(this, this, collectionType);
    GooglePhotosAlbumPresenter googlePresenter = (GooglePhotosAlbumPresenter) presenter;
    GoogleAccountUtils accountUtils = (GoogleAccountUtils) googlePresenter.authHelper;
    // With no stored login nothing is fetched here; the user has to start sign-in through
    // onAuthorizeClicked.
    if (accountUtils.isLoggedIn()) {
      // Try a silent sign in with the previously used account
      GoogleApiClient apiClient = googlePresenter.googleApiClient;
      final GoogleAccountUtils.GoogleSignInListener listener =
          new GoogleSignInCallback(googlePresenter, accountUtils);
      ErrorReporter.log("Check Google logged in");
      OptionalPendingResult<GoogleSignInResult> pendingResult =
          Auth.GoogleSignInApi.silentSignIn(apiClient);
      // silentSignIn may already hold a result, which is handled at once; otherwise the callback
      // handles it later through the same success and failure paths.
      if (pendingResult.isDone()) {
        GoogleSignInResult result = pendingResult.get();
        if (result.isSuccess()) {
          ErrorReporter.log("Google sign in success");
          listener.onSignInSuccess(result.getSignInAccount());
        } else {
          ErrorReporter.log("Google sign in error");
          listener.onSignInFailure(result.getStatus());
        }
      } else {
        pendingResult.setResultCallback(new ResultCallback<GoogleSignInResult>() {
          @Override public void onResult(GoogleSignInResult result) {
            if (result.isSuccess()) {
              ErrorReporter.log("Google sign in success");
              listener.onSignInSuccess(result.getSignInAccount());
            } else {
              ErrorReporter.log("Google sign in error");
              listener.onSignInFailure(result.getStatus());
            }
          }
        });
      }
    }
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if (requestCode == GooglePhotosAlbumPresenter.RC_SIGN_IN) {
      // Only the interactive sign-in result is read from the returned intent.
      GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
      if (result.isSuccess()) {
        GoogleSignInAccount acct = result.getSignInAccount();
        GooglePhotosAlbumPresenter googlePresenter = (GooglePhotosAlbumPresenter) presenter;
        ((GoogleAccountUtils) googlePresenter.authHelper).saveAccountInfo(acct.getEmail(),
            acct.getId(), acct.getDisplayName());
        // Stored albums are shown at once, the refresh then fetches the account's feed, and the
        // menu is invalidated to reflect the new login.
        googlePresenter.loadAlbums();
        googlePresenter.onRefresh();
        ((AlbumSelectActivity) googlePresenter.view).invalidateOptionsMenu();
      } else {
        ErrorReporter.log("Google sign in error : " + String.valueOf(resultCode));
        // A network error shows its own message, a resultCode of SIGN_IN_REQUIRED reopens sign-in,
        // and anything else shows a generic login failure.
        if (result.getStatus().getStatusCode() == CommonStatusCodes.NETWORK_ERROR) {
          showToast(R.string.network_error);
        } else if (resultCode == CommonStatusCodes.SIGN_IN_REQUIRED) {
          presenter.onAuthorizeClicked();
        } else {
          showToast(R.string.google_login_fail);
        }
      }
    } else if (requestCode == GooglePhotosAlbumPresenter.RC_RECOVERABLE) {
      // Returning from a resolved silent sign-in error reopens the interactive sign-in whatever
      // the resultCode.
      presenter.onAuthorizeClicked();
    }
  }
}
