package com.torrira.dashboardcast.image.collections;

import com.torrira.dashboardcast.DashboardCastApplication;
import com.torrira.dashboardcast.database.BackgroundAlbumCollectionDao;
import com.torrira.dashboardcast.utils.CastManager;

public final class CollectionsPresenter {
    CollectionsContract.View2 view;
    BackgroundAlbumCollectionDao dao;
    CastManager preferences;

    public CollectionsPresenter(CollectionsContract.View2 aView) {
        this.dao = DashboardCastApplication.getDaoSession().getBackgroundAlbumCollectionDao();
        this.view = aView;
        this.preferences = CastManager.getInstance();
    }
}
