/*
 * Shows the images of one album collection in a grid and lets the user add, open and delete them
 * and switch the service on or off. The activity only forwards clicks, long clicks, the add button
 * and the toolbar switch to an AlbumImagesPresenter. That presenter answers through the
 * ImageSelectView methods. The collection key from the intent goes both to the presenter and to
 * the add-image dialog's arguments. Images load when the options menu is created and again on
 * every resume.
 */
package com.torrira.dashboardcast.image.images;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.activity.BaseActivity;
import com.torrira.dashboardcast.database.Image;
import com.torrira.dashboardcast.utils.AutofitRecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.logging.ErrorReporter;

/**
 * Allows the user to add new background images to the service, and remove them
 */
public class ImageSelectActivity extends BaseActivity implements ImageSelectContract.ImageSelectView {

    private ImageSelectContract.ImageSelectPresenter presenter;
    private SwitchCompat serviceToggle;
    private ImageAdapter imageAdapter;
    /**
     * Click opens the image and long click starts deletion, both by forwarding to the presenter.
     * The dialog and the actual removal come back through showDeleteConfirm and confirmDelete.
     */
    private ImageClickListener imageClickListener = new ImageClickListener() {
        @Override
        public void onImageClicked(Image image, View sharedElement) {
            presenter.onImageClicked(image, sharedElement);
        }

        @Override
        public void onImageLongClicked(Image image) {
            presenter.deleteImage(image);
        }
    };
    private String albumKey;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        setupActivityWithResId(savedInstanceState, R.layout.image_select_activity, R.string.select_images_title);

        // Get the album key
        albumKey = getIntent().getStringExtra("album-collections-type-key");

        // Gets the collection key read from the intent, which is null if the extra is missing.
        this.presenter = new AlbumImagesPresenter(this, albumKey);

        // Setup our recyclerview
        imageAdapter = new ImageAdapter(this, new ArrayList<Image>(0), imageClickListener);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.images_grid);
        // Tells the RecyclerView that adapter changes do not alter its own size, so it skips
        // relayout of itself on updates.
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new AutofitRecyclerView.SpacingItemDecoration());
        recyclerView.setAdapter(imageAdapter);

        FloatingActionButton addImageButton = (FloatingActionButton) findViewById(R.id.add_image_button);
        addImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The dialog is not opened here; the presenter decides and calls
                // showAddImageDialog.
                presenter.onAddImageClicked();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.toggle_toolbar, menu);
        // The switch exists only once the menu is inflated; setServiceChecked ignores calls made
        // before this point.
        serviceToggle = (SwitchCompat) menu.findItem(R.id.toggle_service).getActionView();
        // setChecked fires this listener whenever the state changes, so a setServiceChecked call
        // from the presenter also stores and applies the state.
        serviceToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton compoundButton, final boolean enabled) {
                // Update the application state to the toggle state
                presenter.setServiceEnabled(enabled);
                presenter.applyServiceState();
            }
        });
        // Runs after the switch is wired, so a setServiceChecked call made during loading reaches
        // it.
        presenter.loadImages();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every return to the screen, e.g. after FullScreenImageActivity has deleted an
        // image.
        presenter.loadImages();
        presenter.refreshImages();
    }

    @Override
    public void setServiceChecked(final boolean enabled) {
        // serviceToggle stays null until onCreateOptionsMenu has run.
        if (serviceToggle != null) {
            serviceToggle.setChecked(enabled);
        }
    }

    @Override
    public void showImages(final List<Image> images) {
        ErrorReporter.error(String.valueOf(images.size()));
        // An empty list hides the grid and shows the intro text, but leaves the adapter's old list
        // in place.
        if (images.size() > 0) {
            // Swaps in the given list by reference; notifyDataSetChanged then rebinds every
            // visible item.
            imageAdapter.images = images;
            imageAdapter.notifyDataSetChanged();
            findViewById(R.id.images_grid).setVisibility(View.VISIBLE);
            findViewById(R.id.background_images_intro_text).setVisibility(View.GONE);
        } else {
            findViewById(R.id.images_grid).setVisibility(View.GONE);
            findViewById(R.id.background_images_intro_text).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showAddImageDialog() {
        Bundle bundle = new Bundle();
        // The dialog reads this key back from its arguments to decide whether the new image also
        // gets a BackgroundImage row.
        bundle.putString("album-collections-type-key", albumKey);
        AddImageUrlDialog fragment = new AddImageUrlDialog();
        fragment.setArguments(bundle);
        // After a successful add, the list refreshes and the service state is reapplied before the
        // snackbar confirms it.
        fragment.listener = new AddImageUrlDialog.OnImageAddedListener() {
            @Override
            public void onImageAdded() {
                presenter.refreshImages();
                presenter.applyServiceState();

                Snackbar.make(findViewById(R.id.images_grid), R.string.image_url_added_success, Snackbar.LENGTH_SHORT).show();
            }
        };
        // Uses the framework FragmentManager because AddImageUrlDialog extends
        // android.app.DialogFragment.
        fragment.show(this.getFragmentManager(), AddImageUrlDialog.class.getSimpleName());
    }

    @Override
    public void openFullScreen(final Image image, final View sharedImageView) {
        Intent intent = new Intent(this, FullScreenImageActivity.class);
        // These extra keys are the ones FullScreenImageActivity reads; there a missing id defaults
        // to 0.
        intent.putExtra("extra-image-id", image.getId());
        intent.putExtra("extra-image-url", image.getUrl());

        // Shared-element activity transitions need API 21, so older devices get a plain start
        // without the options bundle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Proceed with transition
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, sharedImageView, getResources().getString(R.string.transition_grid_image));
            startActivity(intent, options.toBundle());
        } else {
            startActivity(intent);
        }
    }

    @Override
    public void showDeleteConfirm(final Image image) {
        // Show dialog to confirm remove dialog
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.delete_image_title)
                .setMessage(R.string.delete_image_description)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Only the positive button passes the image to the presenter; cancel just
                        // closes the dialog.
                        presenter.confirmDelete(image);
                    }
                })
                .setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    @Override
    public void onImageDeleted() {
        // Reloads the list before the snackbar so the deleted image is gone when the message
        // appears.
        presenter.refreshImages();
        presenter.applyServiceState();

        // Show notification of image deletion
        Snackbar.make(findViewById(R.id.images_grid), R.string.delete_image_success, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Implemented by the field above. View holders pass the tapped grid ImageView as the shared
     * element for the full-screen transition.
     */
    public interface ImageClickListener {
        void onImageClicked(final Image image, final View sharedImageView);
        void onImageLongClicked(final Image image);
    }

    /**
     * Adapter for the images:
     * {@link RecyclerView.Adapter} that can display an {@link Image}.
     */
    static final class ImageAdapter extends RecyclerView.Adapter {

        /**
         * Package-private so showImages can replace the list directly.
         */
        List<Image> images;
        private Context context;
        private ImageClickListener listener;

        public ImageAdapter(final Context context, final List<Image> images, final ImageClickListener listener) {
            this.context = context;
            this.images = images;
            this.listener = listener;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_image, parent, false);
            // Every holder gets the adapter's single listener.
            return new ImageViewHolder(view, listener);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            final ImageViewHolder viewHolder = (ImageViewHolder) holder;

            Image image = images.get(position);

            Picasso picasso = Picasso.with(context);
            RequestCreator requestCreator = picasso
                    .load(image.getUrl())
                    .resize(500, 500)
                    .onlyScaleDown();
            // Center crop the image
            requestCreator.centerCrop();
            // Both callback methods hide the item's progress bar, so its spinner stops whether the
            // load succeeds or fails.
            requestCreator.into(viewHolder.imageView, new Callback() {
                @Override
                public void onSuccess() {
                    viewHolder.progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    viewHolder.progressBar.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Counts the list most recently set by showImages, or the empty list from
            // construction.
            return images.size();
        }

        /**
         * ViewHolder for the images
         */
        public final class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

            public ImageView imageView;
            public ProgressBar progressBar;
            public View clickableView;
            private ImageClickListener listener;

            public ImageViewHolder(final View view, final ImageClickListener listener) {
                super(view);
                this.listener = listener;

                this.imageView = (ImageView) view.findViewById(R.id.image);
                this.progressBar = (ProgressBar) view.findViewById(R.id.progress);
                this.clickableView = view.findViewById(R.id.clickableView);

                // Both click kinds are registered on clickableView rather than the whole item
                // view.
                clickableView.setOnClickListener(this);
                clickableView.setOnLongClickListener(this);
            }

            @Override
            public void onClick(final View view) {
                // Reads the holder's current adapter position at click time, so the lookup follows
                // any rebinding since the holder was created.
                int position = getAdapterPosition();
                // The position is unknown until the grid lays out again after a refresh.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                Image image = images.get(position);
                listener.onImageClicked(image, imageView);
            }

            @Override
            public boolean onLongClick(final View view) {
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return true;
                }
                Image image = images.get(position);
                listener.onImageLongClicked(image);

                // Returning true consumes the long click, so no plain click follows it.
                return true;
            }
            
        }
    }
}
