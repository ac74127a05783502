/*
 * Album picker screen for Flickr. onCreate sets the collection key, subscribes to the event bus
 * and builds a FlickrAlbumPresenter. When FlickrLoginActivity posts the approved token and
 * verifier, the screen trades them for an access token, then reloads and refreshes the album list.
 */
package com.torrira.dashboardcast.image.albums.flickr;

import android.os.Bundle;

import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.events.EventPair;
import com.torrira.dashboardcast.utils.accounts.FlickrAccountCard;
import com.torrira.dashboardcast.image.albums.AlbumSelectActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.scribe.model.Verifier;

/**
 * Album picker for Flickr; sign-in completes through the event posted by FlickrLoginActivity.
 */
public class FlickrAlbumSelectActivity extends AlbumSelectActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        collectionKey = "flickr";
        EventBus.getDefault().register(this);
        super.setupActivityWithResId(savedInstanceState, R.layout.flickr_select_album_activity, R.string.flickr_name);
        presenter = new FlickrAlbumPresenter(this, this, collectionType);
        presenter.loadAlbums();
    }

    /**
     * Runs before the dashboard's subscriber and stops the event there, so the request token is
     * traded in only once.
     */
    @Subscribe(priority = 1)
    public void onFlickrLoginEvent(EventPair event) {
        // EventBus allows cancelling only during delivery on the posting thread, which holds here
        // because this subscriber uses the default thread mode.
        EventBus.getDefault().cancelEventDelivery(event);
        final FlickrAlbumPresenter flickrPresenter = (FlickrAlbumPresenter) presenter;
        ((FlickrAccountCard) flickrPresenter.authHelper).requestAccessToken(new Verifier(event.second), event.first, new FlickrAccountCard.LoginListener() {
            @Override
            public void onLoginSuccess() {
                // The stored albums are shown first, then a network refresh fetches the account's
                // photosets, and the options menu is rebuilt.
                flickrPresenter.loadAlbums();
                flickrPresenter.onRefresh();
                invalidateOptionsMenu();
            }

            @Override
            public void onLoginFailure() {
                showToast(R.string.flickr_login_fail);
            }
        });
    }
}
