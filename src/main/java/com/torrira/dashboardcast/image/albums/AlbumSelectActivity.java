/*
 * Shows a list of albums for one collection and passes every user action to an
 * AlbumContract.AlbumsPresenter, which answers by calling the AlbumView methods here.
 * setupActivity wires swipe-to-refresh, the buttons and the list to the presenter. onResume asks
 * the presenter to load albums, and onCreateOptionsMenu lets it pick the menu and restore the
 * service switch. Tapping a row flips its checkbox, whose change handler fades the cover and
 * reports the new state through albumListener. The presenter field must be non-null before
 * setupActivity's listeners, onResume or the menu callbacks run, since all of them use it.
 */
package com.torrira.dashboardcast.image.albums;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.activity.BaseActivity;
import com.torrira.dashboardcast.database.Album;
import com.torrira.dashboardcast.database.BaseAlbum;

import org.greenrobot.eventbus.EventBus;

import app.logging.ErrorReporter;

import java.util.ArrayList;
import java.util.List;

public class AlbumSelectActivity extends BaseActivity implements AlbumContract.AlbumView {

    public AlbumContract.AlbumsPresenter presenter;
    /**
     * Filled from the "album-collections-type-key" intent extra in setupActivity.
     */
    public String collectionType;
    public String collectionKey;
    protected AlbumAdapter adapter;
    /**
     * Connects the adapter's rows to the presenter, so rows report their albums through this
     * listener without holding the presenter themselves.
     */
    AlbumActionListener albumListener = new AlbumActionListener() {
        @Override
        public void onAlbumToggled(BaseAlbum album, boolean active) {
            presenter.setAlbumActive(album, active);
        }

        @Override
        public void onAlbumLongClick(BaseAlbum album) {
            presenter.onAlbumLongClick(album);
        }
    };
    /**
     * Stays null until onCreateOptionsMenu runs. updateServiceState checks for null because the
     * presenter may report the service state before the menu exists.
     */
    private SwitchCompat serviceToggle;

    @Override
    public void setupActivityWithResId(Bundle savedInstanceState, int layoutId, int titleId) {
        // Turns the title resource into text and then takes the String path below.
        String title = getString(titleId);
        setupActivity(savedInstanceState, layoutId, title);
    }

    @Override
    public void setupActivity(Bundle savedInstanceState, int layoutId, String titleText) {
        // Runs the base setup with the layout id before any findViewById below, because those
        // lookups need that layout's views to be present.
        super.setupActivity(savedInstanceState, layoutId, titleText);
        Intent intent = getIntent();
        collectionType = intent.getStringExtra("album-collections-type-key");

        // The adapter starts with an empty list; showAlbums swaps in the real list once the
        // presenter has loaded it.
        this.adapter = new AlbumAdapter(this, new ArrayList<BaseAlbum>(0), this.albumListener);

        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.accentColor);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                presenter.onRefresh();
            }
        });

        Button authButton = (Button) findViewById(R.id.authorize);
        authButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.onAuthorizeClicked();
            }
        });

        // add_url and the add_album_url button below may be absent from the layout, so both are
        // null-checked. Both open the same add-URL flow.
        Button addUrlButton = (Button) findViewById(R.id.add_url);
        if (addUrlButton != null) {
            addUrlButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    presenter.onAddUrlClicked();
                }
            });
        }

        RecyclerView albumsList = (RecyclerView) findViewById(R.id.albums_list);
        albumsList.setHasFixedSize(true);
        albumsList.setAdapter(adapter);
        albumsList.setLayoutManager(new LinearLayoutManager(this));

        albumsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Pull-to-refresh is only allowed while the list is scrolled to the top
                int top = (recyclerView != null && recyclerView.getChildCount() != 0 ? recyclerView.getChildAt(0).getTop() : 0);
                // Example: if the first row is scrolled 40px off the top, top is -40 and refresh
                // is disabled. An empty list gives 0 and keeps refresh enabled.
                refreshLayout.setEnabled(top >= 0);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        FloatingActionButton addAlbumButton = (FloatingActionButton) findViewById(R.id.add_album_url);
        if (addAlbumButton != null) {
            addAlbumButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    presenter.onAddUrlClicked();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the screen returns to the foreground, so albums changed elsewhere are
        // shown again.
        presenter.loadAlbums();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The presenter picks one of two menus depending on whether an account exists.
        presenter.inflateMenu(getMenuInflater(), menu);

        // Both possible menus must contain toggle_service with a SwitchCompat action view, because
        // the result is used without a null check.
        MenuItem serviceItem = menu.findItem(R.id.toggle_service);
        this.serviceToggle = (SwitchCompat) serviceItem.getActionView();
        serviceToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isActive) {
                // The state is stored first, so onServiceToggled sends backgrounds based on the
                // new value.
                presenter.setServiceActive(isActive);
                presenter.onServiceToggled();
            }
        });

        // The listener is attached before this call. If the stored state differs from the switch's
        // current state, setChecked fires the listener, and the presenter writes the value back
        // and sends backgrounds again.
        presenter.updateToggleState();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.logout:
                ErrorReporter.log("Log user out button pressed");
                presenter.onLogout();
                // Rebuilds the menu, so inflateMenu runs again and now picks the toolbar menu used
                // when there is no account.
                invalidateOptionsMenu();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setRefreshing(final boolean refreshing) {
        // The layout is looked up on every call and null-checked, so a call made before the layout
        // exists does nothing.
        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        if (refreshLayout != null) {
            // Posting puts the change on the view's UI-thread queue. A true followed by a false
            // runs in that order, so the spinner ends up off.
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(refreshing);
                }
            });
        }
    }

    @Override
    public void hideContent() {
        showWelcomeView();
        // Hides the whole list area, including the pull-to-refresh wrapper, while the welcome view
        // is shown.
        findViewById(R.id.refresh_layout).setVisibility(View.GONE);
    }

    @Override
    public void showContent() {
        hideWelcomeView();
        findViewById(R.id.refresh_layout).setVisibility(View.VISIBLE);
    }

    @Override
    public void showAlbums(List<? extends BaseAlbum> albums) {
        // On an empty list the adapter keeps its previous albums; only the visibility switches to
        // the "no albums" message.
        if (albums.size() > 0) {
            // The adapter now reads the caller's list directly, so changes the presenter makes to
            // these album objects show up when rows are rebound.
            adapter.albums = albums;
            adapter.notifyDataSetChanged();
            findViewById(R.id.albums_list).setVisibility(View.VISIBLE);
            findViewById(R.id.no_albums_found).setVisibility(View.GONE);
        } else {
            findViewById(R.id.albums_list).setVisibility(View.GONE);
            findViewById(R.id.no_albums_found).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showAddUrlDialog() {
    }

    @Override
    public void showToast(int resId) {
        String message = getString(resId);
        Snackbar.make(findViewById(R.id.refresh_layout), message, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void showAlbumOptions(BaseAlbum album) {

    }

    @Override
    public void updateServiceState(boolean serviceState) {
        if (serviceToggle != null) {
            serviceToggle.setChecked(serviceState);
        }

        View refreshLayout = findViewById(R.id.refresh_layout);
        // With the service off the whole list is drawn at half opacity (0.5); with it on, at full
        // opacity (1.0).
        if (serviceState) {
            refreshLayout.setAlpha(1.0f);
        } else {
            refreshLayout.setAlpha(0.5f);
        }
    }

    @Override
    public void showWarningCard() {
        hideWarningCard();
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        // The card is built with main_layout as its parent and inserted at index 0, so it sits
        // above everything else in that layout.
        View cardView = presenter.createAuthView(this, mainLayout);
        mainLayout.addView(cardView, 0);
    }

    @Override
    public void hideWarningCard() {
        // The card is found by R.id.warning_card, so the view from createAuthView must carry that
        // id. If no card is found, nothing happens, and one call removes one card.
        View cardView = findViewById(R.id.warning_card);
        if (cardView != null) {
            ((LinearLayout) findViewById(R.id.main_layout)).removeView(cardView);
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Row events sent to the activity: a checkbox change, or a long press on an album that belongs
     * to the user.
     */
    public interface AlbumActionListener {
        void onAlbumToggled(BaseAlbum album, boolean isEnabled);

        void onAlbumLongClick(BaseAlbum album);
    }

    /**
     * Being a static nested class, the adapter holds no implicit reference to the activity. The
     * context is used only for plural strings and loading the cover image.
     */
    private static final class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder> {

        /**
         * Left package-visible so that showAlbums can replace the list in place.
         */
        List<? extends BaseAlbum> albums;
        private Context context;
        private AlbumActionListener listener;

        public AlbumAdapter(Context context, List<? extends BaseAlbum> albums, AlbumActionListener listener) {
            this.context = context;
            this.albums = albums;
            this.listener = listener;
        }

        @Override
        public AlbumViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            // attachToRoot is false because RecyclerView attaches the row itself.
            View convertView = inflater.inflate(R.layout.album_element, viewGroup, false);

            return new AlbumViewHolder(convertView, this.listener);
        }

        @Override
        public void onBindViewHolder(final AlbumAdapter.AlbumViewHolder albumViewHolder, int position) {
            final BaseAlbum album = albums.get(position);
            final Album albumInfo = album.getAlbum();
            albumViewHolder.title.setText(albumInfo.getTitle());
            // getQuantityString uses the count both to pick the plural form and as the format
            // argument. For example, 1 selects the singular text and 5 the plural text showing 5.
            albumViewHolder.numImages.setText(this.context.getResources()
                    .getQuantityString(
                            R.plurals.album_num_images,
                            albumInfo.getNumPhotos().intValue(),
                            albumInfo.getNumPhotos()));
            // The change listener is detached while the stored state is shown, so binding neither
            // animates the cover nor reports the album to albumListener.
            albumViewHolder.toggle.setOnCheckedChangeListener(null);
            albumViewHolder.toggle.setChecked(album.getActive());
            albumViewHolder.toggle.setOnCheckedChangeListener(albumViewHolder);

            // Inactive albums are dimmed at once: a zero duration plus fillAfter holds the cover
            // at 0.5. Active rows keep their current alpha.
            if (!album.getActive()) {
                AlphaAnimation alphaAnimation = new AlphaAnimation(albumViewHolder.coverImage.getAlpha(), 0.5f);
                alphaAnimation.setDuration(0);
                alphaAnimation.setFillAfter(true);
                albumViewHolder.coverImage.startAnimation(alphaAnimation);
            }

            Picasso.with(this.context)
                    .load(albumInfo.getPrimaryPhotoUrl())
                    .resize(1000, 1000)
                    .onlyScaleDown()
                    .centerInside()
                    .into(albumViewHolder.coverImage, new Callback() {
                        // Both callbacks hide the spinner, so it goes away whichever one runs.
                        @Override
                        public void onSuccess() {
                            albumViewHolder.progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {
                            albumViewHolder.progressBar.setVisibility(View.GONE);
                        }
                    });

            // With recycling off, each position keeps its own holder, so one album's fade and
            // pending cover load are not carried over to another album.
            albumViewHolder.setIsRecyclable(false);
        }

        @Override
        public int getItemCount() {
            return albums.size();
        }

        /**
         * Holds one row's views. Taps, long presses and checkbox changes on the row are routed
         * through this holder to the shared listener.
         */
        public final class AlbumViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {

            public TextView title;
            public TextView numImages;
            public ImageView coverImage;
            public ProgressBar progressBar;
            public CheckBox toggle;
            public LinearLayout container;
            private AlbumActionListener listener;

            public AlbumViewHolder(View albumView, AlbumActionListener listener) {
                super(albumView);
                this.listener = listener;

                this.container = (LinearLayout) albumView.findViewById(R.id.album_container);
                this.title = (TextView) albumView.findViewById(R.id.album_title);
                this.numImages = (TextView) albumView.findViewById(R.id.album_num_images);
                this.toggle = (CheckBox) albumView.findViewById(R.id.album_toggle);
                this.coverImage = (ImageView) albumView.findViewById(R.id.album_cover_image);
                this.progressBar = (ProgressBar) albumView.findViewById(R.id.cover_image_progress);

                this.container.setOnLongClickListener(this);
                this.toggle.setOnCheckedChangeListener(this);

                // A tap anywhere in the row flips the checkbox, so row taps and checkbox taps take
                // the same onCheckedChanged path.
                this.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlbumViewHolder.this.toggle.toggle();
                    }
                });
            }

            @Override
            public boolean onLongClick(View view) {
                // The position is read when the event fires, because the holder is not tied to a
                // fixed index.
                int position = getAdapterPosition();
                BaseAlbum selectedAlbum = AlbumAdapter.this.albums.get(position);

                // Only albums flagged as the user's own are passed on. Returning true in every
                // case consumes the long press, so the row's click handler does not also flip the
                // checkbox.
                if (selectedAlbum.getAlbum().getUsersAlbum()) {
                    this.listener.onAlbumLongClick(selectedAlbum);
                }

                return true;
            }

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean active) {

                AlphaAnimation alphaAnimation;
                if (active) {
                    alphaAnimation = new AlphaAnimation(this.coverImage.getAlpha(), 1.0f);
                } else {
                    alphaAnimation = new AlphaAnimation(this.coverImage.getAlpha(), 0.5f);
                }

                // The cover fades over 200ms towards 1.0 when active or 0.5 when inactive;
                // fillAfter keeps the final opacity.
                alphaAnimation.setDuration(200);
                alphaAnimation.setFillAfter(true);
                this.coverImage.startAnimation(alphaAnimation);

                int position = getAdapterPosition();
                // The presenter then stores the new state on the album at this position.
                this.listener.onAlbumToggled(AlbumAdapter.this.albums.get(position), active);
            }
        }
    }
}
