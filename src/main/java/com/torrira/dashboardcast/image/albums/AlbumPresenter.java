/*
 * Backs the album screen with stored data. It reads and writes BackgroundAlbum and
 * BackgroundAlbumCollection rows through the application's DAO session and pushes the results to
 * AlbumView. Albums are filtered by typeValue, and findCollection returns the collection of the
 * same type. That collection's active flag drives the service switch, and loadAlbums keeps its
 * item count current. Database writes happen only when collectionType is the background type, and
 * service changes are pushed out through CastManager's sendBackgrounds.
 */
package com.torrira.dashboardcast.image.albums;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrira.dashboardcast.DashboardCastApplication;
import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.database.AlbumCollection;
import com.torrira.dashboardcast.database.BackgroundAlbum;
import com.torrira.dashboardcast.database.BackgroundAlbumCollection;
import com.torrira.dashboardcast.database.BackgroundAlbumCollectionDao;
import com.torrira.dashboardcast.database.BackgroundAlbumDao;
import com.torrira.dashboardcast.database.BaseAlbum;
import com.torrira.dashboardcast.utils.CastManager;
import com.torrira.dashboardcast.utils.accounts.AccountErrorCard;

import java.util.ArrayList;
import java.util.List;

public abstract class AlbumPresenter implements AlbumContract.AlbumsPresenter {

    public AlbumContract.AlbumView view;
    /**
     * The constructor does not set this. loadAlbums, inflateMenu, createAuthView and onLogout use
     * it, so it must be assigned before any of them is called.
     */
    public AccountErrorCard authHelper;
    public CastManager castManager;
    public String collectionType;
    /**
     * Used as both the album type filter and the collection type filter, which ties the listed
     * albums to one collection.
     */
    protected String typeValue;

    public AlbumPresenter(AlbumContract.AlbumView view, String collectionType, String typeValue) {
        this.view = view;
        this.collectionType = collectionType;
        this.typeValue = typeValue;
        this.castManager = CastManager.getInstance();
    }

    @Override
    public final void loadAlbums() {
        // Only the background type reads stored albums; any other type shows an empty list.
        List<? extends BaseAlbum> albums = new ArrayList<>();

        // The warning card depends only on an undismissed error, so it can appear whether or not
        // an account exists.
        if (this.authHelper.hasError() && !this.authHelper.isDismissed()) {
            this.view.showWarningCard();
        }

        if (this.authHelper.hasAccount()) {
            this.view.setRefreshing(true);
            this.view.showContent();

            if ("album-collections-type-background".equals(this.collectionType)) {
                albums = DashboardCastApplication.getDaoSession().getBackgroundAlbumDao()
                        .queryBuilder()
                        .where(BackgroundAlbumDao.Properties.AlbumType.eq(this.typeValue))
                        .list();
            }

            this.view.showAlbums(albums);
            // Example: three stored albums of this type fill three rows, and the collection's item
            // count is then set to 3 and saved.
            int numAlbums = albums.size();

            if ("album-collections-type-background".equals(this.collectionType)) {
                BackgroundAlbumCollectionDao backgroundAlbumCollectionDao = DashboardCastApplication.getDaoSession().getBackgroundAlbumCollectionDao();
                BackgroundAlbumCollection collection = (BackgroundAlbumCollection) findCollection();
                collection.setNumItems(numAlbums);
                backgroundAlbumCollectionDao.update(collection);
            }

            this.view.setRefreshing(false);
        } else {
            this.view.hideContent();
        }
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public final void onAddUrlClicked() {
        this.view.showAddUrlDialog();
    }

    @Override
    public final void setAlbumActive(BaseAlbum album, boolean isEnabled) {
        // The album is the same object held in the adapter's list, so the on-screen state and the
        // stored row stay in step.
        album.setActive(isEnabled);

        if ("album-collections-type-background".equals(this.collectionType)) {
            BackgroundAlbumDao albumDao = DashboardCastApplication.getDaoSession().getBackgroundAlbumDao();
            BackgroundAlbum backgroundAlbum = (BackgroundAlbum) album;
            albumDao.update(backgroundAlbum);
        }
        this.castManager.sendBackgrounds();
    }

    @Override
    public final void onAlbumLongClick(BaseAlbum album) {
        this.view.showAlbumOptions(album);
    }

    @Override
    public final void deleteAlbum(BaseAlbum album) {
        // The shared Album row and the BackgroundAlbum row are both deleted. The reload then
        // re-queries and lowers the collection count.
        DashboardCastApplication.getDaoSession().getAlbumDao().delete(album.getAlbum());

        if ("album-collections-type-background".equals(this.collectionType)) {
            DashboardCastApplication.getDaoSession().getBackgroundAlbumDao().delete((BackgroundAlbum) album);
        }

        this.view.showToast(R.string.flickr_album_deleted);
        loadAlbums();
        this.castManager.sendBackgrounds();
    }

    @Override
    public final void updateToggleState() {
        BackgroundAlbumCollection collection = (BackgroundAlbumCollection) findCollection();
        // The collection's stored active flag sets the switch, which may fire the activity's
        // change listener.
        this.view.updateServiceState(collection.getActive());
    }

    @Override
    public final void setServiceActive(boolean isActive) {
        if ("album-collections-type-background".equals(this.collectionType)) {
            BackgroundAlbumCollectionDao collectionDao = DashboardCastApplication.getDaoSession().getBackgroundAlbumCollectionDao();
            BackgroundAlbumCollection collection = (BackgroundAlbumCollection) findCollection();
            collection.setActive(isActive);
            collectionDao.update(collection);
        }

        // The view is updated even when nothing was stored. setChecked with the value the switch
        // already shows does not fire its listener again.
        this.view.updateServiceState(isActive);
    }

    @Override
    public final void inflateMenu(MenuInflater menuInflater, Menu menu) {
        if (this.authHelper.hasAccount()) {
            menuInflater.inflate(R.menu.album_select_toolbar, menu);
        } else {
            menuInflater.inflate(R.menu.toggle_toolbar, menu);
        }
    }

    @Override
    public void onLogout() {
        // The account is reset first, so hideContent and the menu rebuilt afterwards see no
        // account. The service is then stored as inactive before backgrounds are sent.
        authHelper.reset();
        view.hideContent();
        setServiceActive(false);
        this.castManager.sendBackgrounds();
    }

    @Override
    public final View createAuthView(Activity activity, ViewGroup parent) {
        return this.authHelper.createCard(activity, parent);
    }

    public final AlbumCollection findCollection() {
        // unique expects at most one collection per typeValue. Callers cast and use the result
        // directly, so a matching row must exist.
        return DashboardCastApplication.getDaoSession().getBackgroundAlbumCollectionDao().queryBuilder()
                .where(BackgroundAlbumCollectionDao.Properties.Type.eq(this.typeValue))
                .unique();
    }

    @Override
    public final void onServiceToggled() {
        // Called after setServiceActive has stored the new state.
        castManager.sendBackgrounds();
    }
}
