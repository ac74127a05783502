/*
 * Lists the podcasts stored in the database and keeps that list in step with podcast events
 * delivered over EventBus. onCreate loads every Podcast row once into a PodcastAdapter and
 * switches between the welcome card and the list. After that, the list changes only through
 * onEvent, which appends added or subscribed podcasts and removes deleted ones, also deleting them
 * from the database. The subscriber is registered only between onStart and onStop, and because it
 * takes sticky events it also receives the last sticky Event when it registers. Both search
 * buttons open PodcastSearchActivity.
 */
package com.torrira.dashboardcast.podcasts;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;

import app.logging.ErrorReporter;

import com.torrira.dashboardcast.DashboardCastApplication;
import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.activity.BaseActivity;
import com.torrira.dashboardcast.database.Podcast;
import com.torrira.dashboardcast.database.PodcastDao;
import com.torrira.dashboardcast.events.Event;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Activity for managing current podcast subscriptions
 */
public class ManagePodcastsActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = ManagePodcastsActivity.class.getSimpleName();

    private PodcastDao podcastDao;
    private PodcastAdapter adapter;
    private RecyclerView recyclerView;
    private CardView welcomeCard;

    @Override
    @SuppressLint("MissingSuperCall")
    protected void onCreate(Bundle savedInstanceState) {
        // Layout and title are set through setupActivity instead of super.onCreate, which is what
        // the lint suppression above covers.
        super.setupActivityWithResId(savedInstanceState, R.layout.manage_podcasts, R.string.manage_podcasts_title);
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        findViewById(R.id.search_button).setOnClickListener(this);
        welcomeCard = (CardView)findViewById(R.id.welcome_card);
        // The toolbar search button and the welcome card's button share this activity's onClick.
        welcomeCard.findViewById(R.id.search_podcasts_button).setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The false flag marks this as the subscription list; PodcastSearchActivity builds its
        // adapter with true.
        adapter = new PodcastAdapter(this, false);

        podcastDao = DashboardCastApplication.getDaoSession().getPodcastDao();

        // The database is read only here; later changes arrive only through onEvent, so the list
        // must take additions (greenDAO answers an empty table with a list that does not).
        List<Podcast> podcasts = new ArrayList<>(podcastDao.loadAll());
        adapter.setPodcasts(podcasts);

        recyclerView.setAdapter(adapter);

        updateEmptyState();

    }

    /**
     * Updates appearance based on the number of podcasts in the adapter
     */
    private void updateEmptyState() {

        // An empty adapter shows the welcome card in place of the list, for example after the last
        // podcast has been deleted.
        if (adapter.getItemCount() <= 0) {
            welcomeCard.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            welcomeCard.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Events are handled only while the screen is started. With sticky delivery, an event
        // posted while the screen was stopped still arrives at the next onStart.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(sticky = true)
    public void onEvent(Event event) {

        ErrorReporter.debug("Got event " + event);

        // Other event types are ignored and leave the empty state untouched.
        if (PodcastUtils.PODCAST_EVENT_ACTION.equalsIgnoreCase(event.getEventType())) {

            Podcast podcast;
            if (PodcastUtils.PODCAST_ADDED_ACTION.equalsIgnoreCase(event.getAction()) ||
                    PodcastUtils.SUBSCRIBE_ACTION.equalsIgnoreCase(event.getAction())) {

                // Add new podcast to adapter
                podcast = (Podcast) event.getData(PodcastUtils.PODCAST_EXTRA);
                if (podcast != null && !adapter.podcasts.contains(podcast)) {

                    ErrorReporter.debug("Adding podcast");
                    // Appends to the adapter's own list and notifies the last index. With four
                    // podcasts shown, the new one goes to position 4. No database write happens on
                    // this path.
                    adapter.podcasts.add(podcast);
                    adapter.notifyItemInserted(adapter.podcasts.size() - 1);
                }

            } else if (PodcastUtils.DELETE_ACTION.equalsIgnoreCase(event.getAction())) {

                // Remove deleted podcast from adapter
                podcast = (Podcast) event.getData(PodcastUtils.PODCAST_EXTRA);
                if (podcast != null) {
                    ErrorReporter.debug("Deleting podcast");

                    // Delete from database
                    podcastDao.delete(podcast);
                    // Unlike the add path, a delete event removes the database row and also
                    // updates the adapter.
                    adapter.removePodcast(podcast);
                }
            }

            // Runs after every podcast event, so the welcome card reappears when the list empties
            // and hides once the first podcast arrives.
            updateEmptyState();
        }

    }

    @Override
    public void onClick(View v) {

        // Every click target leads to the search screen, so the clicked view is not inspected.
        startActivity(new Intent(this, PodcastSearchActivity.class));
    }

}
