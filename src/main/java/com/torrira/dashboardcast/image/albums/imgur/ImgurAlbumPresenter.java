/*
 * Lists the signed-in user's imgur albums for the album select screen and mirrors them into the
 * local database. onRefresh asks the imgur API for the user's albums and saves each one through
 * saveAlbum. It then deletes local imgur user albums that are missing from the response, reloads
 * the list and notifies the cast manager. On a 403 it asks the account helper to refresh the token
 * and runs onRefresh again if that works. The collection type given to the base class decides
 * whether albums also get or lose background album rows.
 */
package com.torrira.dashboardcast.image.albums.imgur;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.torrira.dashboardcast.DashboardCastApplication;
import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.database.Album;
import com.torrira.dashboardcast.database.AlbumDao;
import com.torrira.dashboardcast.database.BackgroundAlbum;
import com.torrira.dashboardcast.database.BackgroundAlbumDao;
import com.torrira.dashboardcast.image.albums.AlbumContract;
import com.torrira.dashboardcast.image.albums.AlbumPresenter;
import com.torrira.dashboardcast.retrofit.ApiClient;
import com.torrira.dashboardcast.retrofit.response.ImgurResponse;
import com.torrira.dashboardcast.utils.accounts.ImgurAccountUtils;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.logging.ErrorReporter;

/**
 * A presenter for showing imgur albums on the album select screen
 */
public final class ImgurAlbumPresenter extends AlbumPresenter {

    /**
     * Initialise presenter
     *
     * @param context context to be used
     * @param albumView activity, used to send show requests
     * @param collectionTypeKey the album collection type key
     */
    public ImgurAlbumPresenter(final Context context, final AlbumContract.AlbumView albumView, final String collectionTypeKey) {
        // Registers this presenter under the "imgur" type. authHelper is set afterwards to the
        // imgur account helper, and later casts to ImgurAccountUtils depend on that.
        super(albumView, collectionTypeKey, "imgur");
        authHelper = ImgurAccountUtils.getInstance(context);
    }

    @Override
    public void onAuthorizeClicked() {
        // Assumes the view is an ImgurAlbumSelectActivity; any other view implementation makes
        // this cast throw ClassCastException.
        ImgurAlbumSelectActivity activity = (ImgurAlbumSelectActivity) view;
        Intent intent = new Intent(activity, ImgurLoginActivity.class);
        activity.startActivity(intent);
    }

    @Override
    public void onRefresh() {
        // Both request callbacks below clear the refreshing state again.
        view.setRefreshing(true);

        // Copied into final locals so the anonymous callback can reach the view and the presenter.
        final AlbumContract.AlbumView localView = this.view;
        final AlbumPresenter localPresenter = this;

        // A request is made only when the account helper holds a user id.
        if (authHelper.getUserId() != null) {
            // Has connected their account - get these now
            String accessToken = ((ImgurAccountUtils) authHelper).getImgurPreferences().getString("accessToken", null);
            // This client-id header is the default authorization; a stored access token replaces
            // it with a bearer header below.
            String auth = "Client-ID YOUR_IMGUR_CLIENT_ID";
            // Example: a stored token "abc" gives the header "Bearer abc", while an empty token
            // keeps the Client-ID header.
            if (accessToken != null && !accessToken.isEmpty()) {
                auth = "Bearer " + accessToken;
            }

            final String username = ((ImgurAccountUtils) authHelper).getUsername();
            // Asks for the albums of the username held by the account helper; enqueue returns at
            // once and the result arrives in the callback.
            Call<ImgurResponse.GetUserAlbumsResponse> call = ApiClient.getInstance().getImgurApi().getUserAlbums(auth, username);
            call.enqueue(new Callback<ImgurResponse.GetUserAlbumsResponse>() {

                @Override
                public void onResponse(final Call<ImgurResponse.GetUserAlbumsResponse> call, final Response<ImgurResponse.GetUserAlbumsResponse> response) {
                    localView.setRefreshing(false);
                    if (response.isSuccessful()) {
                        // Give a class reference so we can call methods of outer class
                        final ImgurAlbumPresenter presenter = (ImgurAlbumPresenter) localPresenter;
                        // The ids gathered from this list decide below which local rows are stale.
                        List<ImgurResponse.Album> albums = response.body().albums;

                        // Save a list of imgur album ids, so we can determine if we should delete the db entries
                        List<String> albumIds = new ArrayList<>();

                        // Create local entries of each service's albums
                        if (albums.size() > 0) {
                            // Each album goes through saveAlbum, which reuses an existing row's
                            // key, so repeated refreshes update rows instead of adding copies.
                            for (ImgurResponse.Album album : albums) {
                                albumIds.add(album.id);
                                presenter.saveAlbum(album);
                            }
                        } else {
                            ErrorReporter.debug("User has no imgur albums");
                        }

                        // Get DAO references
                        AlbumDao albumDao = DashboardCastApplication.getDaoSession().getAlbumDao();
                        BackgroundAlbumDao backgroundAlbumDao = DashboardCastApplication.getDaoSession().getBackgroundAlbumDao();

                        // Check if albums are still valid (ie still in account), otherwise, delete
                        QueryBuilder<Album> albumQuery = albumDao.queryBuilder();
                        // Loads every local row marked as a user album with type imgur from this
                        // account, to compare against the ids just received. Albums of other
                        // accounts, added by URL, are kept.
                        List<Album> localAlbums = albumQuery
                                .where(AlbumDao.Properties.UsersAlbum.eq(true))
                                .where(AlbumDao.Properties.Type.eq("imgur"))
                                .where(AlbumDao.Properties.Username.eq(username))
                                .list();
                        for (Album album : localAlbums) {
                            // Example: local album ids {a, b} and response ids {a} delete b. An
                            // empty response deletes every local imgur user album.
                            if (!albumIds.contains(album.getAlbumId())) {
                                albumDao.delete(album);
                                // Delete local background entry if it was a background album
                                if ("album-collections-type-background".equals(presenter.collectionType)) {
                                    // The background row is matched by type and by the deleted
                                    // album's database id, not its imgur id. This happens only
                                    // when the presenter serves the background collection.
                                    QueryBuilder<BackgroundAlbum> backgroundAlbumQuery = backgroundAlbumDao.queryBuilder();
                                    BackgroundAlbum backgroundAlbum = backgroundAlbumQuery
                                            .where(BackgroundAlbumDao.Properties.AlbumType.eq("imgur"))
                                            .where(BackgroundAlbumDao.Properties.AlbumId.eq(album.getId()))
                                            .unique();
                                    // An album stored without a background row has none to delete.
                                    if (backgroundAlbum != null) {
                                        backgroundAlbumDao.delete(backgroundAlbum);
                                    }
                                }
                            }
                        }

                        // Reload the albums
                        presenter.loadAlbums();

                        // Notify the cast manager that the albums changed
                        presenter.castManager.sendBackgrounds();
                    } else if (response.code() == 403) {
                        // Access forbidden
                        ErrorReporter.debug("Imgur access forbidden, try and refresh access token");
                        // Access token has expired or something similar, try to refresh
                        final ImgurAlbumPresenter presenter = (ImgurAlbumPresenter) localPresenter;
                        ((ImgurAccountUtils) presenter.authHelper).refreshToken(new ImgurAccountUtils.ImgurRefreshListener() {
                            @Override
                            public void onRefreshSuccess() {
                                // Reruns the whole refresh, which reads the new token from
                                // preferences. A further 403 starts another refresh attempt.
                                presenter.onRefresh();
                            }

                            // If the token cannot be refreshed, the account is marked as errored
                            // and no retry happens. The spinner was already cleared at the top of
                            // onResponse.
                            @Override
                            public void onRefreshFailure() {
                                ((ImgurAccountUtils) presenter.authHelper).setAccountError();
                            }
                        });
                    } else {
                        // Any other HTTP status only logs and shows the error toast; the local
                        // albums are left unchanged.
                        ErrorReporter.debug("Unable to get the user's albums");
                        view.showToast(R.string.get_albums_error);
                    }
                }

                @Override
                public void onFailure(Call<ImgurResponse.GetUserAlbumsResponse> call, Throwable t) {
                    // Network or conversion failures clear the spinner and show the same toast as
                    // a failed status.
                    localView.setRefreshing(false);
                    view.showToast(R.string.get_albums_error);
                }
            });
        } else {
            // Without a request no callback would clear the spinner.
            view.setRefreshing(false);
        }
    }

    /**
     * Saves an imgur album into the database
     *
     * @param imgurAlbum imgur album JSON response object
     */
    final void saveAlbum(ImgurResponse.Album imgurAlbum) {
        // Save the album to the db
        AlbumDao albumDao = DashboardCastApplication.getDaoSession().getAlbumDao();
        // Stays null for an album not yet stored, so insertOrReplace assigns a new key. Otherwise
        // it takes the existing key so that row is replaced in place.
        Long dbId = null;

        QueryBuilder<Album> albumQuery = albumDao.queryBuilder();
        // Matches on imgur id and type together. greenDAO's unique() returns null for no match and
        // throws if more than one row matches.
        Album existing = albumQuery.where(albumQuery.and(
                AlbumDao.Properties.AlbumId.eq(imgurAlbum.id),
                AlbumDao.Properties.Type.eq("imgur"))
        ).unique();
        if (existing != null) {
            dbId = existing.getId();
        }

        // Create a url for the album cover
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("http").encodedAuthority(ApiClient.imgurImageHost).appendPath(imgurAlbum.coverId + ".jpg");
        String coverUrl = builder.build().toString();

        // The numeric account id is stored as its decimal text through String.valueOf.
        Album album = new Album(dbId, "imgur", imgurAlbum.id, imgurAlbum.title, imgurAlbum.description,
                String.valueOf(imgurAlbum.accountId), imgurAlbum.accountUsername, coverUrl, imgurAlbum.numPhotos, true);
        // The returned row id becomes the foreign key of the background album created below.
        Long albumId = albumDao.insertOrReplace(album);

        // A background row is created only for albums new to the database, so a refresh leaves an
        // existing album's background row and its selection alone.
        if (existing == null && "album-collections-type-background".equals(collectionType)) {
            // Save the background album to the db
            BackgroundAlbumDao backgroundAlbumDao = DashboardCastApplication.getDaoSession().getBackgroundAlbumDao();
            // Create a background album only if album doesnt exist
            // Set selected as true by default
            BackgroundAlbum backgroundAlbum = new BackgroundAlbum(null, albumId, "imgur", true, findCollection().getId());
            // New background rows start selected and are attached to the collection returned by
            // findCollection.
            backgroundAlbumDao.insertOrReplace(backgroundAlbum);
        }
    }

}
