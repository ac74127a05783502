/*
 * Splits the album screen into two roles. AlbumsPresenter takes user events and owns loading,
 * storing and service state; AlbumView only changes what is on screen. The presenter answers
 * through view calls: for example, loadAlbums calls setRefreshing, showContent and showAlbums in
 * turn.
 */
package com.torrira.dashboardcast.image.albums;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrira.dashboardcast.database.BaseAlbum;

import java.util.List;

public interface AlbumContract {

    interface AlbumsPresenter {

        void loadAlbums();

        void onRefresh();

        void onAddUrlClicked();

        /**
         * isEnabled is the row's new checked state.
         */
        void setAlbumActive(BaseAlbum album, boolean isEnabled);

        void onAlbumLongClick(BaseAlbum album);

        void deleteAlbum(BaseAlbum album);

        void updateToggleState();

        void setServiceActive(boolean isActive);

        void onAuthorizeClicked();

        void inflateMenu(MenuInflater menuInflater, Menu menu);

        void onLogout();

        void onServiceToggled();

        View createAuthView(Activity activity, ViewGroup parent);
    }

    interface AlbumView {

        void setRefreshing(boolean isRefreshing);

        void hideContent();

        void showContent();

        void showAlbums(List<? extends BaseAlbum> albums);

        void showAddUrlDialog();

        void showToast(int stringId);

        void showAlbumOptions(BaseAlbum album);

        void updateServiceState(boolean serviceState);

        /**
         * The card is built by the presenter's createAuthView and placed on screen by the view.
         */
        void showWarningCard();

        void hideWarningCard();
    }

}
