/*
 * Shows one stored image at screen size and lets the user delete it. The image id and URL come
 * from the launching intent's extras. On confirmed deletion, the id removes the Image row and any
 * BackgroundImage row that points at it. The activity then finishes with its shared-element
 * transition.
 */
package com.torrira.dashboardcast.image.images;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.torrira.dashboardcast.DashboardCastApplication;
import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.activity.BaseActivity;
import com.torrira.dashboardcast.database.BackgroundImage;
import com.torrira.dashboardcast.database.BackgroundImageDao;
import com.torrira.dashboardcast.database.DaoSession;
import com.torrira.dashboardcast.database.ImageDao;
import com.torrira.dashboardcast.utils.CastManager;

import de.greenrobot.dao.query.QueryBuilder;

/**
 * Shows the image full screen also with an option to delete the image
 * from the application (also removing from service if it's a background image)
 */
public class FullScreenImageActivity extends BaseActivity {

    /**
     * Read from the intent with a default of 0, so a missing extra makes deletion target key 0.
     */
    private Long imageId;
    private String imageUrl;
    private ImageView imageView;
    private ProgressBar progressBar;
    private ImageDao imageDao;
    private BackgroundImageDao backgroundImageDao;

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The base-class helper sets the layout and a blank title before any of the view lookups
        // below.
        setupActivity(savedInstanceState, R.layout.fullscreen_image_activity, " ");

        // Get all the data for the passed in image
        imageId = getIntent().getLongExtra("extra-image-id", 0);
        imageUrl = getIntent().getStringExtra("extra-image-url");

        // Get the view references
        imageView = (ImageView) findViewById(R.id.fullscreen_image);
        progressBar = (ProgressBar) findViewById(R.id.load_image_progress);

        DaoSession daoSession = DashboardCastApplication.getDaoSession();
        imageDao = daoSession.getImageDao();
        backgroundImageDao = daoSession.getBackgroundImageDao();

        // Get screen size
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // Fills size with the display's width and height in pixels, e.g. 1080 by 1920, which the
        // image request below is given.
        display.getSize(size);

        // Load the image url into the view
        Picasso picasso = Picasso.with(this);
        // The first callback method hides the progress bar; the second has an empty body.
        picasso.load(imageUrl).resize(size.x, size.y).onlyScaleDown().centerInside().into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError() {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The delete entry is the only item this screen adds to the menu.
        inflater.inflate(R.menu.delete, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.delete:
                // Confirm that they want to delete the image
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.delete_image_title)
                        .setMessage(R.string.delete_image_description)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                // Delete the image from the database
                                imageDao.deleteByKey(imageId);

                                // See if this is a background image
                                QueryBuilder<BackgroundImage> backgroundImagesQuery = backgroundImageDao.queryBuilder();
                                BackgroundImage backgroundImage = backgroundImagesQuery
                                        .where(BackgroundImageDao.Properties.ImageId.eq(imageId))
                                        .build().unique();
                                // Images added outside the background collection have no
                                // BackgroundImage row, so null here is the normal case.
                                if (backgroundImage != null) {
                                    backgroundImageDao.delete(backgroundImage);
                                }
                                CastManager.getInstance().sendBackgrounds();

                                // Finish this activity
                                supportFinishAfterTransition();
                            }
                        })
                .setNegativeButton(R.string.cancel, null);
                // show returns at once; deletion happens only when the positive button is pressed.
                builder.show();

                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return super.onOptionsItemSelected(item);
    }

}
