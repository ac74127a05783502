/*
 * Holds the view, the background collection DAO and the cast manager. All three are set once at
 * construction and read by the fragment through package access.
 */
package com.torrira.dashboardcast.image.collections;

import com.torrira.dashboardcast.DashboardCastApplication;
import com.torrira.dashboardcast.database.BackgroundAlbumCollectionDao;
import com.torrira.dashboardcast.utils.CastManager;

public final class CollectionsPresenter {
    CollectionsContract.CollectionsView view;
    BackgroundAlbumCollectionDao dao;
    CastManager castManager;

    public CollectionsPresenter(CollectionsContract.CollectionsView aView) {
        // The application's DAO session must already exist when a presenter is built.
        this.dao = DashboardCastApplication.getDaoSession().getBackgroundAlbumCollectionDao();
        this.view = aView;
        this.castManager = CastManager.getInstance();
    }
}
