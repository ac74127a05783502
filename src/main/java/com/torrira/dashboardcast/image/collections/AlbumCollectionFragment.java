/*
 * Shows a list of album collections, each with an on/off switch, and opens a matching selection
 * screen when a row is tapped. onCreate reads the collections type from the arguments and builds
 * the adapter and a presenter. Each resume fills the adapter from the presenter's DAO, but only
 * for the background type. Row taps and switch changes go from the view holder through
 * CollectionListener to the listener field. That field either opens an activity through the
 * presenter's view, or stores the new active flag and asks the cast manager to send backgrounds.
 * The adapter's binding flag tells switch changes made while binding apart from changes made by
 * the user.
 */
package com.torrira.dashboardcast.image.collections;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.database.AlbumCollection;
import com.torrira.dashboardcast.database.BackgroundAlbumCollection;
import com.torrira.dashboardcast.image.albums.flickr.FlickrAlbumSelectActivity;
import com.torrira.dashboardcast.image.albums.google.GooglePhotosAlbumSelectActivity;
import com.torrira.dashboardcast.image.albums.imgur.ImgurAlbumSelectActivity;
import com.torrira.dashboardcast.image.images.ImageSelectActivity;

import java.util.ArrayList;
import java.util.List;

public class AlbumCollectionFragment extends Fragment implements CollectionsContract.CollectionsView {
    private CollectionsPresenter presenter;
    /**
     * Read from the arguments. The background value turns on database loading and storing. It is
     * also forwarded to every activity this fragment opens.
     */
    private String collectionsType;
    /**
     * Created once in onCreate and attached to every view built later, so it keeps its list when
     * the view is recreated.
     */
    private CollectionAdapter adapter;

    public AlbumCollectionFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must be set before onCreate, because getArguments is dereferenced
        // directly. A missing key leaves the type null, so nothing is loaded and toggles only send
        // backgrounds.
        this.collectionsType = getArguments().getString("album-collections-type-key");
        // Starts with an empty list, so getItemCount is zero until showCollections supplies data.
        // listener is a field initialiser, so it is already assigned by the time onCreate runs.
        adapter = new CollectionAdapter(getActivity(), new ArrayList<>(0), listener);
        // The presenter keeps this fragment as its view, and later calls go through presenter.view
        // back to this object.
        this.presenter = new CollectionsPresenter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.album_collection_fragment, container, false);

        RecyclerView rv = (RecyclerView) view.findViewById(R.id.collections_list);
        rv.setAdapter(adapter);
        // Item changes do not alter the RecyclerView's own size, so layout work can be skipped on
        // updates.
        rv.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        rv.setLayoutManager(llm);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // presenter.view is this fragment, so the list is hidden, filled and shown again in one
        // synchronous pass.
        presenter.view.setLoading(true);
        // Only background collections are loaded from the database
        if ("album-collections-type-background".equals(this.collectionsType)) {
            presenter.view.showCollections(presenter.dao.loadAll());
        }
        presenter.view.setLoading(false);
    }

    @Override
    public void setLoading(boolean active) {
        // Does nothing when no view exists, such as before onCreateView or after the view is
        // destroyed.
        if (getView() != null) {
            RecyclerView rv = (RecyclerView) getView().findViewById(R.id.collections_list);
            ProgressBar progress = (ProgressBar) getView().findViewById(R.id.collections_progress);
            if (active) {
                rv.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
            } else {
                rv.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void showCollections(List<? extends AlbumCollection> collections) {
        // Stores the given list reference itself instead of copying it.
        adapter.collections = collections;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void openActivity(Class activityClazz) {
        Intent intent = new Intent(getActivity(), activityClazz);
        // Forwards the type under the same key it was read from.
        intent.putExtra("album-collections-type-key", this.collectionsType);
        getActivity().startActivity(intent);
    }

    /**
     * Row callbacks: a tap on the row container, and a change of the row's switch.
     */
    public interface CollectionListener {
        void onCollectionClick(AlbumCollection clickedAlbumCollection);

        void onCollectionToggled(AlbumCollection collection, boolean active);
    }

    /**
     * Binds each collection to a row, showing its name, item count or off label, switch state and
     * icon.
     */
    static final class CollectionAdapter extends RecyclerView.Adapter {
        List<? extends AlbumCollection> collections;
        private Context context;
        private CollectionListener listener;
        // Set while binding so that setChecked does not store, send or refresh
        private boolean binding;

        public CollectionAdapter(Context context, List<? extends AlbumCollection> collections, CollectionListener listener) {
            this.context = context;
            this.collections = collections;
            this.listener = listener;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            CollectionViewHolder vh = (CollectionViewHolder) holder;
            binding = true;
            AlbumCollection collection = collections.get(position);

            vh.title.setText(collection.getName());

            // An active collection shows a plural count: the images type counts images, and any
            // other type counts albums. For example, an images collection with 3 items uses
            // album_num_images for quantity 3. An inactive collection shows the off string
            // instead.
            if (collection.getActive()) {
                if (collection.getType().equals("images")) {
                    vh.numItems.setText(context.getResources().getQuantityString(R.plurals.album_num_images, collection.getNumItems(), collection.getNumItems()));
                } else {
                    vh.numItems.setText(context.getResources().getQuantityString(R.plurals.collection_num_albums, collection.getNumItems(), collection.getNumItems()));
                }
            } else {
                vh.numItems.setText(R.string.off);
            }

            // Recycled holders may still carry another row's switch state, so the switch is reset
            // here to the stored flag.
            vh.activeSwitch.setChecked(collection.getActive());
            Picasso picasso = Picasso.with(context);
            // Both callbacks hide the icon spinner, so it is hidden whether or not the icon loads.
            picasso.load(collection.getIconDrawable()).into(vh.icon, new Callback() {
                @Override
                public final void onSuccess() {
                    vh.iconProgress.setVisibility(View.GONE);
                }

                @Override
                public final void onError() {
                    vh.iconProgress.setVisibility(View.GONE);
                }
            });
            binding = false;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.album_collection_element, parent, false);

            // Each holder gets the adapter's listener, which is the fragment's listener field.
            return new CollectionViewHolder(v, this.listener);
        }

        @Override
        public final int getItemCount() {
            return collections.size();
        }

        /**
         * Holds one row's views and turns taps and switch changes into listener calls for the
         * collection at the holder's current position.
         */
        public final class CollectionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
            public TextView title;
            public TextView numItems;
            public ImageView icon;
            public SwitchCompat activeSwitch;
            public ProgressBar iconProgress;
            private CollectionListener listener;

            public CollectionViewHolder(View view, CollectionListener listener) {
                super(view);
                this.listener = listener;
                title = (TextView) view.findViewById(R.id.collection_title);
                numItems = (TextView) view.findViewById(R.id.collection_num_items);
                icon = (ImageView) view.findViewById(R.id.album_collection_icon);
                iconProgress = (ProgressBar) view.findViewById(R.id.album_collection_icon_progress);
                activeSwitch = (SwitchCompat) view.findViewById(R.id.collection_switch);
                // The same holder handles the switch changes and the container taps.
                activeSwitch.setOnCheckedChangeListener(this);
                view.findViewById(R.id.collection_container).setOnClickListener(this);
            }

            @Override
            public final void onClick(View v) {
                // The current adapter position selects the collection from whatever list the
                // adapter holds now.
                int itemPosition = getAdapterPosition();
                AlbumCollection selectedCollection = collections.get(itemPosition);

                listener.onCollectionClick(selectedCollection);
            }

            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int itemPosition = getAdapterPosition();
                AlbumCollection selectedCollection = collections.get(itemPosition);

                // setChecked during binding only shows the stored state; it is not a change.
                if (!binding) {
                    listener.onCollectionToggled(selectedCollection, isChecked);
                    // Rebinds every row so the count text and off label follow the new flag.
                    // Rebinding sets binding again, so this refresh does not report another
                    // toggle.
                    CollectionAdapter.this.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Assigned at construction, before onCreate. It reads presenter and collectionsType only when
     * a callback runs.
     */
    CollectionListener listener = new CollectionListener() {
        @Override
        public final void onCollectionClick(AlbumCollection clickedAlbumCollection) {
            Class activityClass = null;
            // The type must match exactly. Each known type maps to one activity, and an unknown
            // type leaves activityClass null, so the tap does nothing.
            if (clickedAlbumCollection.getType().equals("images")) {
                activityClass = ImageSelectActivity.class;
            } else if (clickedAlbumCollection.getType().equals("flickr")) {
                activityClass = FlickrAlbumSelectActivity.class;
            } else if (clickedAlbumCollection.getType().equals("imgur")) {
                activityClass = ImgurAlbumSelectActivity.class;
            } else if (clickedAlbumCollection.getType().equals("google-photos")) {
                activityClass = GooglePhotosAlbumSelectActivity.class;
            }
            if (activityClass != null) {
                presenter.view.openActivity(activityClass);
            }
        }

        @Override
        public final void onCollectionToggled(AlbumCollection collection, boolean active) {
            // Only the background type stores anything: the collection is cast, its active flag is
            // set and it is saved through the DAO.
            if ("album-collections-type-background".equals(collectionsType)) {
                BackgroundAlbumCollection backgroundCollection = (BackgroundAlbumCollection) collection;
                backgroundCollection.setActive(active);
                presenter.dao.update(backgroundCollection);
            }
            // Runs on every toggle, whatever the type.
            presenter.castManager.sendBackgrounds();
        }
    };
}
