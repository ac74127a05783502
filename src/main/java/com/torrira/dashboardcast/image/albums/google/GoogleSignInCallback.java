/*
 * Handles the outcome of a silent Google sign-in. On success it saves the account details and
 * refreshes the albums. On failure it shows a network message, launches the error's resolution
 * under RC_RECOVERABLE, or shows a generic error.
 */
package com.torrira.dashboardcast.image.albums.google;

import android.content.IntentSender;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.utils.accounts.GoogleAccountUtils;

import app.logging.ErrorReporter;

final class GoogleSignInCallback implements GoogleAccountUtils.GoogleSignInListener {
  final GooglePhotosAlbumPresenter presenter;
  final GoogleAccountUtils accountUtils;
  GoogleSignInCallback(GooglePhotosAlbumPresenter presenter,
      GoogleAccountUtils accountUtils) {
    this.presenter = presenter;
    this.accountUtils = accountUtils;
  }

  @Override public final void onSignInSuccess(GoogleSignInAccount acct) {
    accountUtils.saveAccountInfo(acct.getEmail(), acct.getId(), acct.getDisplayName());
    presenter.onRefresh();
  }

  @Override public final void onSignInFailure(Status status) {
    if (status.getStatusCode() == CommonStatusCodes.NETWORK_ERROR) {
      presenter.view.showToast(R.string.network_error);
    } else if (status.hasResolution()) {
      try {
        // The resolution's result returns to the select activity's onActivityResult, which then
        // opens the interactive sign-in.
        status.startResolutionForResult(presenter.activity,
            GooglePhotosAlbumPresenter.RC_RECOVERABLE);
      } catch (IntentSender.SendIntentException e) {
        ErrorReporter.error(e, null);
      }
    } else {
      presenter.view.showToast(R.string.get_albums_error);
    }
  }
}
