/*
 * Shows podcasts in a RecyclerView and turns the user's picks into EventBus events. In
 * subscribable mode a tap posts a subscribe event for that row. Otherwise a long press opens a
 * contextual action mode, where taps toggle rows and a confirmed delete posts a delete event for
 * each selected row. postPodcastEvent removes each podcast from the list before posting, so its
 * row goes first. The list, the selection tracker and the current action mode are shared by the
 * adapter, its callback and its holders.
 */
package com.torrira.dashboardcast.podcasts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.database.Podcast;
import com.torrira.dashboardcast.events.Event;
import com.bignerdranch.android.multiselector.ModalMultiSelectorCallback;
import com.bignerdranch.android.multiselector.MultiSelector;
import com.bignerdranch.android.multiselector.SwappingHolder;
import com.squareup.picasso.Picasso;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public final class PodcastAdapter extends RecyclerView.Adapter {
    List<Podcast> podcasts = new ArrayList<>();
    private LayoutInflater inflater;
    private AppCompatActivity activity;
    private boolean subscribable = false;
    private MultiSelector selectionTracker = new MultiSelector();
    private ModalMultiSelectorCallback callback;
    /**
     * Set when the action menu is created; holders read it to retitle the bar with the selection
     * count.
     */
    private ActionMode actionMode;

    public PodcastAdapter(AppCompatActivity activity, boolean subscribable) {
        this.activity = activity;
        this.subscribable = subscribable;

        // Built around selectionTracker and started by onLongClick, this callback inflates the
        // delete menu and asks for confirmation before deleting.
        callback = new ModalMultiSelectorCallback(selectionTracker){
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                super.onCreateActionMode(mode, menu);
                mode.getMenuInflater().inflate(R.menu.podcast_delete, menu);
                mode.setTitle(R.string.podcast_multi_select_title);
                actionMode = mode;
                return true;
            }

            @Override
            public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
                boolean ret = false;
                // Any other menu item returns false, leaving it unhandled.
                if(item.getItemId() == R.id.menu_item_delete_podcast){
                    new AlertDialog.Builder(PodcastAdapter.this.activity)
                            .setTitle(PodcastAdapter.this.activity.getResources().getString(R.string.delete_podcast_title))
                            .setMessage(PodcastAdapter.this.activity.getResources().getString(R.string.delete_podcast_message))
                            .setPositiveButton(PodcastAdapter.this.activity.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    mode.finish();
                                    // Schedule all the selected podcast for deletion
                                    for(int i = podcasts.size() - 1; i >= 0; i--){
                                        // Walks backwards because postPodcastEvent removes the
                                        // podcast at i, which shifts only later rows, all already
                                        // visited; a forward walk would skip the row after each
                                        // removal.
                                        if(selectionTracker.isSelected(i, getItemId(i))) {
                                            Podcast podcast = podcasts.get(i);
                                            postPodcastEvent(podcast);
                                        }
                                    }
                                    selectionTracker.clearSelections();
                                }
                            }).setNegativeButton(PodcastAdapter.this.activity.getResources().getString(R.string.cancel), null).show();
                    ret = true;
                }
                return ret;
            }

        };

    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(this.inflater == null) {
            this.inflater = LayoutInflater.from(parent.getContext());
        }
        View v = inflater.inflate(R.layout.podcast_item, parent, false);
        // In subscribable mode taps are handled here; the holder adds its own listeners only in
        // the other mode.
        if(subscribable){
            v.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {

                    Object obj = v.getTag();
                    // The holder comes from the tag set by onBindViewHolder; before a bind the tag
                    // is null and the tap is ignored.
                    if(obj != null && obj instanceof PodcastViewHolder) {
                        PodcastViewHolder holder = (PodcastViewHolder)obj;
                        int pos = holder.getPosition();
                        Podcast podcast = podcasts.get(pos);
                        postPodcastEvent(podcast);
                    }
                }
            });
        }
        return new PodcastViewHolder(v);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PodcastViewHolder ph = (PodcastViewHolder)holder;
        Podcast podcast = podcasts.get(position);
        Picasso.with(ph.image.getContext()).load(podcast.getImageRemotePath()).into(ph.image, null);
        ph.title.setText(podcast.getTitle());
        ph.description.setText(podcast.getDescription());
        // Lets the subscribable click listener map a tapped view back to its holder and position.
        ph.itemView.setTag(ph);
    }

    /**
     * Removes the podcast, then posts an event carrying it under PODCAST_EXTRA. In subscribable
     * mode this is a plain subscribe event; otherwise it is a sticky delete event, which EventBus
     * keeps so that a subscriber registered later still receives it. A null podcast does nothing.
     */
    public final void postPodcastEvent(Podcast podcast){
        if(podcast != null) {
            removePodcast(podcast);
            Event event = new Event(PodcastUtils.PODCAST_EVENT_ACTION, PodcastUtils.DELETE_ACTION);
            if (subscribable) {
                event.setAction(PodcastUtils.SUBSCRIBE_ACTION);
            }
            event.setSender(getClass().getName());
            event.putData(PodcastUtils.PODCAST_EXTRA, podcast);
            if (subscribable) {
                EventBus.getDefault().post(event);
            } else {
                EventBus.getDefault().postSticky(event);
            }
        }
    }
    @Override
    public final int getItemCount() {
        return podcasts.size();
    }


    public final void setPodcasts(List<Podcast> podcasts){
        // Keeps the caller's list itself, not a copy, so later removals change that list too.
        this.podcasts = podcasts;
        this.notifyDataSetChanged();
    }

    /**
     * Tries equals via indexOf first. On a miss it removes the first row whose non-null id equals
     * the podcast's id, so a different object for the same stored row, say id 7, is still removed.
     * With no match nothing changes.
     */
    public final void removePodcast(Podcast podcast){
        int position = podcasts.indexOf(podcast);
        if(position == -1){
            int i = 0;
            for(Podcast in: podcasts){
                if(in.getId() != null && in.getId().equals(podcast.getId())){
                    podcasts.remove(i);
                    notifyItemRemoved(i);
                    break;
                }
                i++;
            }
        } else {
            podcasts.remove(podcast);
            notifyItemRemoved(position);
        }
    }

    /**
     * Outside subscribable mode, a long press opens the action mode and selects the row, later
     * taps toggle rows while the tracker is selectable, and each gesture retitles the bar.
     */
    final class PodcastViewHolder extends SwappingHolder implements View.OnClickListener, View.OnLongClickListener {
        ImageView image;
        TextView title;
        TextView description;

        public PodcastViewHolder(View v) {
            super(v, selectionTracker);
            image = (ImageView)v.findViewById(R.id.podcast_image);
            title = (TextView)v.findViewById(R.id.podcast_title);
            description = (TextView)v.findViewById(R.id.podcast_description);
            if(!subscribable) {
                v.setOnClickListener(this);
                v.setLongClickable(true);
                v.setOnLongClickListener(this);
            }
        }

        @Override
        public final void onClick(View v) {
            int position = getAdapterPosition();
            // Toggle the selection only while selecting is enabled
            if(selectionTracker.isSelectable()){
                selectionTracker.setSelected(position, getItemId(), !selectionTracker.isSelected(position, getItemId()));
            }
            if(actionMode != null){
                int selectCount = selectionTracker.getSelectedPositions().size();
                // The count both picks the plural form and fills in the number, so three selected
                // rows give the plural wording with 3.
                actionMode.setTitle(activity.getResources().getQuantityString(R.plurals.podcast_num_selected, selectCount, selectCount));
            }
        }

        @Override
        public final boolean onLongClick(View v) {
            // Starting the mode runs onCreateActionMode, which sets actionMode, so the title
            // update below finds it.
            activity.startSupportActionMode(callback);
            int position = getAdapterPosition();
            selectionTracker.setSelected(position, getItemId(), true);
            if(actionMode != null){
                int selectCount = selectionTracker.getSelectedPositions().size();
                actionMode.setTitle(activity.getResources().getQuantityString(R.plurals.podcast_num_selected, selectCount, selectCount));
            }
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }
}
