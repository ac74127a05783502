/*
 * Pairs the image select screen's presenter and view. The view forwards user actions to the
 * presenter: load, add, click, delete, confirm and toggle. The presenter answers through the
 * view's display, dialog and navigation calls.
 */
package com.torrira.dashboardcast.image.images;

import android.view.View;

import com.torrira.dashboardcast.database.Image;

import java.util.List;

interface ImageSelectContract {
    interface ImageSelectPresenter {
        void loadImages();

        void setServiceEnabled(boolean enabled);

        void applyServiceState();

        void onAddImageClicked();

        void deleteImage(final Image image);

        void onImageClicked(final Image image, final View clickedView);

        void confirmDelete(final Image image);

        void refreshImages();
    }

    interface ImageSelectView {
        void openFullScreen(final Image image, View sharedView);

        void showDeleteConfirm(final Image image);

        void showImages(List<Image> images);

        void setServiceChecked(boolean enabled);

        void onImageDeleted();

        void showAddImageDialog();
    }
}
