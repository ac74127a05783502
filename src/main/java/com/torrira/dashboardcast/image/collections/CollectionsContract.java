/*
 * Declares what the collections presenter needs from its view: showing loading, showing a list of
 * collections and opening an activity.
 */
package com.torrira.dashboardcast.image.collections;

import com.torrira.dashboardcast.database.AlbumCollection;

import java.util.List;

public interface CollectionsContract {

    public interface CollectionsView {
        void setLoading(boolean loading);

        void showCollections(List<? extends AlbumCollection> collections);

        void openActivity(Class activityClazz);
    }

}
