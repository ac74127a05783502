/*
 * Lists the signed-in user's Flickr photosets for the album select screen and mirrors them into
 * the local database, as the Imgur presenter does for Imgur albums. Sign-in goes through an OAuth
 * request token and FlickrLoginActivity.
 */
package com.torrira.dashboardcast.image.albums.flickr;

import android.content.Context;
import android.content.Intent;

import com.torrira.dashboardcast.DashboardCastApplication;
import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.database.Album;
import com.torrira.dashboardcast.database.AlbumDao;
import com.torrira.dashboardcast.database.BackgroundAlbum;
import com.torrira.dashboardcast.database.BackgroundAlbumDao;
import com.torrira.dashboardcast.image.albums.AlbumContract;
import com.torrira.dashboardcast.image.albums.AlbumPresenter;
import com.torrira.dashboardcast.retrofit.ApiClient;
import com.torrira.dashboardcast.retrofit.response.FlickrResponse;
import com.torrira.dashboardcast.utils.accounts.FlickrAccountCard;

import org.scribe.model.Token;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.logging.ErrorReporter;

/**
 * A presenter for showing Flickr photosets on the album select screen
 */
public final class FlickrAlbumPresenter extends AlbumPresenter {

    /**
     * Passes the fixed service type "flickr" to the base presenter. authHelper becomes the
     * FlickrAccountCard that getInstance returns for this context; onAuthorizeClicked and
     * FlickrAlbumSelectActivity later cast authHelper to FlickrAccountCard, so it must stay that
     * type.
     */
    public FlickrAlbumPresenter(final Context context, final AlbumContract.AlbumView albumView, final String collectionTypeKey) {
        super(albumView, collectionTypeKey, "flickr");
        authHelper = FlickrAccountCard.getInstance(context);
    }

    @Override
    public void onAuthorizeClicked() {
        // The view is cast to FlickrAlbumSelectActivity, so this presenter needs that activity as
        // its view; any other view type throws ClassCastException here.
        final FlickrAlbumSelectActivity activity = (FlickrAlbumSelectActivity) view;
        ((FlickrAccountCard) authHelper).fetchRequestToken(new FlickrAccountCard.TokenListener() {
            @Override
            public void onTokenReceived(Token token) {
                // Opens FlickrLoginActivity with the request token string under
                // "oauth-token-extra", the key that activity reads to build the authorization URL.
                Intent intent = new Intent(activity, FlickrLoginActivity.class);
                intent.putExtra("oauth-token-extra", token.getToken());
                activity.startActivity(intent);
            }

            @Override
            public void onFailure() {
                // Without a request token the only effect is a toast; no screen opens and nothing
                // is stored.
                view.showToast(R.string.flickr_login_fail);
            }
        });
    }

    @Override
    public void onRefresh() {
        // The spinner goes on first, and every exit below switches it off again: no user id, an
        // answer, or a failure.
        view.setRefreshing(true);
        final String userId = authHelper.getUserId();
        // With no signed-in user id there is nothing to fetch, so local albums are left untouched.
        if (userId == null) {
            view.setRefreshing(false);
            return;
        }
        final String username = authHelper.getUsername();
        // The call is asynchronous, and both callbacks use the userId and username captured here.
        ApiClient.getInstance().getFlickrApi().getPhotosets(FlickrAccountCard.apiKey, userId).enqueue(new Callback<FlickrResponse.PhotosetsResponse>() {
            @Override
            public void onResponse(Call<FlickrResponse.PhotosetsResponse> call, Response<FlickrResponse.PhotosetsResponse> response) {
                view.setRefreshing(false);
                // A failed HTTP status or a stat other than "ok" returns before any database
                // write, so a bad answer deletes no local albums. The isSuccessful check comes
                // first, so body() is only read on a successful response.
                if (!response.isSuccessful() || !"ok".equals(response.body().stat)) {
                    ErrorReporter.debug("Unable to get the user's photosets");
                    view.showToast(R.string.get_albums_error);
                    return;
                }
                // albumIds gathers every photoset id in the answer, and the cleanup below compares
                // local rows against it.
                List<String> albumIds = new ArrayList<>();
                for (FlickrResponse.Photoset photoset : response.body().photosets.photoset) {
                    albumIds.add(photoset.id);
                    saveAlbum(photoset, userId, username);
                }

                // Photosets no longer in the account are deleted with their background rows
                AlbumDao albumDao = DashboardCastApplication.getDaoSession().getAlbumDao();
                BackgroundAlbumDao backgroundAlbumDao = DashboardCastApplication.getDaoSession().getBackgroundAlbumDao();
                // Only this user's own Flickr albums are candidates for deletion, so rows from
                // other accounts or services stay.
                List<Album> localAlbums = albumDao.queryBuilder()
                        .where(AlbumDao.Properties.UsersAlbum.eq(true))
                        .where(AlbumDao.Properties.Type.eq("flickr"))
                        .where(AlbumDao.Properties.OwnerId.eq(userId))
                        .list();
                for (Album album : localAlbums) {
                    // Example: local albums A, B and C and an answer listing A and C delete B,
                    // plus B's background row if it has one.
                    if (!albumIds.contains(album.getAlbumId())) {
                        albumDao.delete(album);
                        // The background row is matched on the Album row's database id (getId),
                        // not on the Flickr photoset id.
                        BackgroundAlbum backgroundAlbum = backgroundAlbumDao.queryBuilder()
                                .where(BackgroundAlbumDao.Properties.AlbumType.eq("flickr"))
                                .where(BackgroundAlbumDao.Properties.AlbumId.eq(album.getId()))
                                .unique();
                        if (backgroundAlbum != null) {
                            backgroundAlbumDao.delete(backgroundAlbum);
                        }
                    }
                }

                // Runs only after all upserts and deletions, so both the reloaded list and
                // sendBackgrounds see the final database state.
                loadAlbums();
                castManager.sendBackgrounds();
            }

            @Override
            public void onFailure(Call<FlickrResponse.PhotosetsResponse> call, Throwable t) {
                // A network or parsing failure is logged and reported, and the database is left
                // unchanged.
                ErrorReporter.log(t, null);
                view.setRefreshing(false);
                view.showToast(R.string.get_albums_error);
            }
        });
    }

    /**
     * Saves a photoset as an Album row; a photoset new to the database also gets an active
     * background row.
     */
    final void saveAlbum(FlickrResponse.Photoset photoset, String userId, String username) {
        AlbumDao albumDao = DashboardCastApplication.getDaoSession().getAlbumDao();
        QueryBuilder<Album> albumQuery = albumDao.queryBuilder();
        // Matches on the photoset id and the type "flickr" together, so an equal id from another
        // service does not match; unique() expects at most one such row.
        Album existing = albumQuery.where(albumQuery.and(
                AlbumDao.Properties.AlbumId.eq(photoset.id),
                AlbumDao.Properties.Type.eq("flickr"))
        ).unique();
        // Reusing the existing database id makes insertOrReplace overwrite that row instead of
        // adding a duplicate; null lets a new id be assigned.
        Long dbId = existing != null ? existing.getId() : null;

        // url_m comes from the primary_photo_extras that FlickrAPI asks for; the cover URL is null
        // when the answer lacks it.
        String coverUrl = photoset.primaryPhotoExtras != null ? photoset.primaryPhotoExtras.url : null;
        // Title is read without a null check, so each photoset must carry a title object; a
        // missing description becomes null.
        Album album = new Album(dbId, "flickr", photoset.id, photoset.title.content,
                photoset.description != null ? photoset.description.content : null,
                userId, username, coverUrl, photoset.numPhotos, true);
        // insertOrReplace returns the row's database id, which becomes the new background row's
        // album reference.
        Long albumId = albumDao.insertOrReplace(album);

        // A background row is added only for a photoset new to the database, and only on a screen
        // editing background collections. An album that already existed keeps whatever background
        // row it had.
        if (existing == null && "album-collections-type-background".equals(collectionType)) {
            BackgroundAlbum backgroundAlbum = new BackgroundAlbum(null, albumId, "flickr", true, findCollection().getId());
            DashboardCastApplication.getDaoSession().getBackgroundAlbumDao().insertOrReplace(backgroundAlbum);
        }
    }
}
