/*
 * Connects an image-selection view to the database rows that the DAO session exposes. The
 * constructor captures the view, the collection type string and the shared CastManager. Each
 * contract callback either passes a UI request straight back to the view or reads and writes
 * database rows. The background-only work (listing BackgroundImage rows, storing the item count,
 * toggling the active flag and removing the link row on delete) runs only when collectionType
 * equals COLLECTION_TYPE_BACKGROUND. The collection row is looked up again through
 * findImageCollection on every call and is never cached.
 */
package com.torrira.dashboardcast.image.images;

import android.view.View;

import com.torrira.dashboardcast.DashboardCastApplication;
import com.torrira.dashboardcast.database.AlbumCollection;
import com.torrira.dashboardcast.database.BackgroundAlbumCollection;
import com.torrira.dashboardcast.database.BackgroundAlbumCollectionDao;
import com.torrira.dashboardcast.database.BackgroundImage;
import com.torrira.dashboardcast.database.BackgroundImageDao;
import com.torrira.dashboardcast.database.Image;
import com.torrira.dashboardcast.database.ImageDao;
import com.torrira.dashboardcast.utils.CastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Presenter class for retrieving a list of Images from the database and
 * presenting them to the UI.
 */
public final class AlbumImagesPresenter implements ImageSelectContract.ImageSelectPresenter {

    /**
     * Compared with collectionType to decide whether the background-only branches run; the
     * comparison is case-sensitive, so any other spelling takes the plain path.
     */
    private static final String COLLECTION_TYPE_BACKGROUND = "album-collections-type-background";
    /**
     * Value of the Type column that findImageCollection matches when it looks up the collection
     * row.
     */
    private static final String COLLECTION_TYPE_IMAGES = "images";

    /**
     * Used only by applyServiceState.
     */
    private CastManager castManager;
	private ImageSelectContract.ImageSelectView view;

	/**
	 * The type of Image Collection to be processed
	 */
    private String collectionType;

    /**
     * Dao for accessing image database
     */
    private ImageDao imageDao;

	/**
	 * Creates a new presenter for the given view and Collection Type
	 *
	 * @param view The View to be presented to
	 * @param collectionType The type of images to be retrieved
	 */
	public AlbumImagesPresenter(final ImageSelectContract.ImageSelectView view,
	                            final String collectionType) {

		this.collectionType = collectionType;

        // Only confirmDelete uses this DAO; the other methods get their DAOs from the session when
        // they run.
        imageDao = DashboardCastApplication.getDaoSession().getImageDao();

		this.view = view;
        castManager = CastManager.getInstance();
    }

	@Override
	public void loadImages() {

        // Reads the stored active flag from the collection row and shows it in the view's service
        // toggle; the image list itself is loaded by refreshImages.
        BackgroundAlbumCollection imageCollection = (BackgroundAlbumCollection)
                AlbumImagesPresenter.findImageCollection();

        view.setServiceChecked(imageCollection.getActive());
    }

	@Override
	public void refreshImages() {

		// Stays empty for any type other than background, so the view is then shown no images.
		List<Image> images = new ArrayList<>();

        // Get all Background images that are in this collection and add to
        // the image list
		if (COLLECTION_TYPE_BACKGROUND.equals(collectionType)) {

			for (BackgroundImage image : DashboardCastApplication.getDaoSession().getBackgroundImageDao()
					.loadAll()) {

				// Collects the Image that each BackgroundImage row refers to, in loadAll order.
				images.add(image.getImage());
			}
		}

		// The view is updated before the count is written, so the list is shown without waiting on
		// the database update.
		view.showImages(images);

        // Update the number of images in this collection
		if (COLLECTION_TYPE_BACKGROUND.equals(collectionType)) {

			BackgroundAlbumCollectionDao dao = DashboardCastApplication.getDaoSession()
					.getBackgroundAlbumCollectionDao();

            BackgroundAlbumCollection imageCollection = (BackgroundAlbumCollection)
                    AlbumImagesPresenter.findImageCollection();

            // The count is the number of rows just loaded. For example, three BackgroundImage rows
            // store numItems = 3, which keeps the stored count in step with what was shown.
            imageCollection.setNumItems(images.size());

			dao.update(imageCollection);
		}
	}

	@Override
	public void onAddImageClicked() {
		view.showAddImageDialog();
	}

	@Override
	public void onImageClicked(Image image, View view) {
		this.view.openFullScreen(image, view);
	}

	@Override
	public void deleteImage(Image image) {
		view.showDeleteConfirm(image);
	}

	@Override
	public void setServiceEnabled(boolean isEnabled) {

		if (COLLECTION_TYPE_BACKGROUND.equals(collectionType)) {
			BackgroundAlbumCollectionDao albumCollectionDao = DashboardCastApplication.getDaoSession()
					.getBackgroundAlbumCollectionDao();

            BackgroundAlbumCollection imageCollection = (BackgroundAlbumCollection)
                    AlbumImagesPresenter.findImageCollection();

            // Only persists the flag; nothing is sent here, because applyServiceState does the
            // sending.
            imageCollection.setActive(isEnabled);

            albumCollectionDao.update(imageCollection);
		}
	}

	@Override
	public void applyServiceState() {

        // Kept apart from setServiceEnabled so that callers choose when the stored state is pushed
        // out.
        castManager.sendBackgrounds();
	}

	@Override
	public void confirmDelete(Image image) {

        // The Image row is removed by primary key first; for background collections the
        // BackgroundImage link row with the same ImageId is then deleted as well.
        imageDao.deleteByKey(image.getId());

        if (COLLECTION_TYPE_BACKGROUND.equals(collectionType)) {

            BackgroundImageDao backgroundImageDao =
                    DashboardCastApplication.getDaoSession().getBackgroundImageDao();

            // unique expects at most one link row for each image id.
            backgroundImageDao.delete(backgroundImageDao.queryBuilder()
                    .where(BackgroundImageDao.Properties.ImageId.eq(image.getId()))
                    .build().unique());
        }

		// Runs after both deletions, so the view can refresh from the updated tables.
		view.onImageDeleted();
	}

    /**
     * Queries Image Collection database and returns the Image Collection
     *
     * @return The {@link AlbumCollection} of type images
     */
    private static AlbumCollection findImageCollection() {

        // Matches Type against COLLECTION_TYPE_IMAGES; unique returns the single matching row, and
        // callers cast it to BackgroundAlbumCollection.
        return DashboardCastApplication.getDaoSession()
                .getBackgroundAlbumCollectionDao()
                .queryBuilder()
                .where(BackgroundAlbumCollectionDao.Properties.Type.eq(COLLECTION_TYPE_IMAGES))
                .unique();
    }

}
