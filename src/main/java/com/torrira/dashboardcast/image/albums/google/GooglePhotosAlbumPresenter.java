/*
 * Syncs the signed-in Google account's photo albums into the local Album table and keeps
 * background links for them in step. onAuthorizeClicked opens the sign-in screen, whose result
 * returns to the select activity under RC_SIGN_IN. onRefresh gets an access token and fetches the
 * album feed. It upserts each accepted entry, deletes stored google-photos user albums missing
 * from the feed, and reloads the list. The success, HTTP error, call failure and token failure
 * branches each end by clearing the refresh indicator. The activity and API client set in the
 * constructor are also read by the select activity and the sign-in callback.
 */
package com.torrira.dashboardcast.image.albums.google;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.torrira.dashboardcast.DashboardCastApplication;
import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.database.Album;
import com.torrira.dashboardcast.database.AlbumDao;
import com.torrira.dashboardcast.database.BackgroundAlbum;
import com.torrira.dashboardcast.database.BackgroundAlbumDao;
import com.torrira.dashboardcast.image.albums.AlbumContract;
import com.torrira.dashboardcast.image.albums.AlbumPresenter;
import com.torrira.dashboardcast.retrofit.ApiClient;
import com.torrira.dashboardcast.retrofit.api.GooglePhotosAPI;
import com.torrira.dashboardcast.retrofit.response.GooglePhotosResponse;
import com.torrira.dashboardcast.utils.accounts.GoogleAccountUtils;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

import app.logging.ErrorReporter;

public final class GooglePhotosAlbumPresenter extends AlbumPresenter {
  /**
   * Built once in the constructor; used both for the interactive sign-in intent and by the select
   * activity for silent sign-in.
   */
  GoogleApiClient googleApiClient;
  FragmentActivity activity;
  /**
   * Request codes the select activity matches in onActivityResult: RC_SIGN_IN for the interactive
   * sign-in, RC_RECOVERABLE for returning from a resolved sign-in error.
   */
  static final int RC_SIGN_IN = 42;
  static final int RC_RECOVERABLE = 43;

  public GooglePhotosAlbumPresenter(FragmentActivity activity, final AlbumContract.AlbumView view,
      String collectionType) {
    super(view, collectionType, "google-photos");
    this.activity = activity;
    // authHelper is the base class field, and every cast to GoogleAccountUtils in this class
    // relies on it holding this instance.
    authHelper = GoogleAccountUtils.getInstance(activity);
    GoogleAccountUtils accountUtils = (GoogleAccountUtils) authHelper;
    googleApiClient = accountUtils.buildApiClient(activity);
  }

  @Override public final void onAuthorizeClicked() {
    // The view is cast to the select activity, so this presenter works only with a
    // GooglePhotosAlbumSelectActivity as its view.
    Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
    ((GooglePhotosAlbumSelectActivity) view).startActivityForResult(signInIntent,
        RC_SIGN_IN);
  }

  @Override public final void onRefresh() {
    view.setRefreshing(true);
    final GoogleAccountUtils accountUtils = (GoogleAccountUtils) authHelper;
    ErrorReporter.log("Get google access token");
    accountUtils.getAccessToken(activity, new GoogleAccountUtils.GoogleTokenListener() {
      @Override public void onTokenReceived(String token) {
        ApiClient apiClient = ApiClient.getInstance();
        // The API is created lazily and cached on the shared ApiClient singleton, so later
        // refreshes reuse it; it uses an XML converter, so the feed is parsed with SimpleXml.
        if (apiClient.googlePhotosApi == null) {
          apiClient.googlePhotosApi = new Retrofit.Builder().baseUrl(ApiClient.googlePhotosUrl)
              .client(apiClient.httpClient)
              .addConverterFactory(SimpleXmlConverterFactory.create())
              .build()
              .create(GooglePhotosAPI.class);
        }
        // Asks for the user's feed of kind album; the callback below runs once the call completes.
        apiClient.googlePhotosApi.getUserFeed(accountUtils.getUserId(), token, "album").enqueue(
            new Callback<GooglePhotosResponse.GooglePhotosUserFeedResponse>() {
              @Override public void onResponse(
                  Call<GooglePhotosResponse.GooglePhotosUserFeedResponse> call,
                  Response<GooglePhotosResponse.GooglePhotosUserFeedResponse> response) {
                if (response.isSuccessful()) {
                  GooglePhotosResponse.GooglePhotosUserFeedResponse feedResponse = response.body();
                  // A null or zero totalResults skips both the upsert and the deletion pass, so
                  // stored albums stay in place when the feed reports none.
                  if (feedResponse.totalResults != null && Integer.parseInt(
                      feedResponse.totalResults) > 0) {
                    // Holds the clean ids of accepted entries; the deletion pass below treats any
                    // stored album not in this list as gone.
                    List<String> foundAlbumIdList = new ArrayList<>();
                    for (GooglePhotosResponse.GooglePhotosUserFeedResponse.Entry entry
                        : feedResponse.entries) {
                      // Only entries without an albumType whose name does not start with Hangout
                      // are stored; the rest are not counted as found, so a stored copy of one
                      // would be deleted below.
                      if (entry.albumType == null && !entry.name.startsWith("Hangout")) {
                        foundAlbumIdList.add(entry.getCleanId());

                        AlbumDao albumDao =
                            DashboardCastApplication.getDaoSession().getAlbumDao();
                        String userId = authHelper.getUserId();
                        String username = authHelper.getUsername();

                        //Reuses the existing DB row id to avoid duplicating Album entries
                        Long id = null;
                        QueryBuilder<Album> qb = albumDao.queryBuilder();
                        Album existingAlbum =
                            qb.where(qb.and(AlbumDao.Properties.AlbumId.eq(entry.getCleanId()),
                                AlbumDao.Properties.Type.eq("google-photos"))).unique();
                        if (existingAlbum != null) {
                          id = existingAlbum.getId();
                        }

                        // With a null id a new row is inserted; with an existing id
                        // insertOrReplace overwrites that row in place.
                        Album album = new Album(id, "google-photos", entry.getCleanId(),
                            entry.group.title, entry.group.description, userId, username,
                            entry.group.image.url, Integer.parseInt(entry.numPhotos), true);

                        // The returned row id is what a new background entry points at.
                        Long rowId = albumDao.insertOrReplace(album);

                        // A background link is added only for albums new to the table and only on
                        // a background collection screen, so repeated refreshes add no duplicate
                        // links.
                        if (existingAlbum == null && "album-collections-type-background".equals(
                            collectionType)) {
                          BackgroundAlbum bAlbum =
                              new BackgroundAlbum(null, rowId, "google-photos", true,
                                  findCollection().getId());
                          DashboardCastApplication.getDaoSession()
                              .getBackgroundAlbumDao()
                              .insertOrReplace(bAlbum);
                        }
                      }
                    }

                    AlbumDao albumDao = DashboardCastApplication.getDaoSession().getAlbumDao();
                    // Only user albums of type google-photos are candidates for removal.
                    List<Album> dbAlbums = albumDao.queryBuilder()
                        .where(AlbumDao.Properties.UsersAlbum.eq(true))
                        .where(AlbumDao.Properties.Type.eq("google-photos"))
                        .list();
                    //Deletes albums that are no longer available
                    for (Album album : dbAlbums) {
                      // Example: if the feed yields ids A and B and the table holds A, B and C,
                      // only C is deleted, with its background link on a background screen.
                      if (!foundAlbumIdList.contains(album.getAlbumId())) {
                        albumDao.delete(album);
                        if ("album-collections-type-background".equals(collectionType)) {
                          BackgroundAlbumDao bAlbumDao =
                              DashboardCastApplication.getDaoSession().getBackgroundAlbumDao();
                          BackgroundAlbum bAlbum = bAlbumDao.queryBuilder()
                              .where(BackgroundAlbumDao.Properties.AlbumType.eq(
                                  "google-photos"))
                              .where(BackgroundAlbumDao.Properties.AlbumId.eq(album.getId()))
                              .unique();
                          // An album stored without a background link has no row to delete.
                          if (bAlbum != null) {
                            bAlbumDao.delete(bAlbum);
                          }
                        }
                      }
                    }
                  }

                  // Runs even when the feed reported no albums: the list is reloaded from the
                  // database and castManager is asked to send the backgrounds again.
                  loadAlbums();
                  castManager.sendBackgrounds();
                } else {
                  ErrorReporter.log("Unable to get user albums. CODE : " + String.valueOf(response.code()));
                  view.showToast(R.string.get_albums_error);
                }
                view.setRefreshing(false);
              }

              @Override public void onFailure(
                  Call<GooglePhotosResponse.GooglePhotosUserFeedResponse> call, Throwable t) {
                ErrorReporter.log(t, null);
                view.showToast(R.string.get_albums_error);
                view.setRefreshing(false);
              }
            });
      }

      @Override public void onTokenFailed() {
        ErrorReporter.log("Get Google access token fail");
        view.showToast(R.string.get_albums_error);
        view.setRefreshing(false);
      }
    });
  }

  @Override public final void onLogout() {
    GoogleAccountUtils accountUtils = (GoogleAccountUtils) authHelper;
    // Logout builds a fresh API client rather than reusing googleApiClient, then the base logout
    // runs.
    accountUtils.logout(accountUtils.buildApiClient(activity));
    super.onLogout();
  }
}
