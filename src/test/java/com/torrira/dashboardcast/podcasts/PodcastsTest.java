/*
 * Runs the podcast search, subscribe and manage screens end to end under Robolectric, against a
 * local podcast server that is started before each case and stopped after it. search builds the
 * search activity, types a term into its SearchView and polls with waitFor until the results list
 * has rows. subscribe then clicks the first row and waits until the activity finishes or shows a
 * snackbar. The flow cases build and stop the manage activity first, then restart it so it can
 * take up what each search screen left behind. The remaining cases call PodcastLoader.fixUrl and
 * loadPodcast directly, with fixUrl run on a worker thread bounded to twenty seconds.
 */
package com.torrira.dashboardcast.podcasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrira.dashboardcast.DashboardCastApplication;
import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.database.Podcast;
import com.torrira.dashboardcast.database.PodcastDao;
import com.torrira.dashboardcast.retrofit.AppleSearchClient;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import localservers.PodcastServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastsTest {

    /**
     * Root address returned by PodcastServer.start; cases append paths to it to build the feed
     * URLs they expect.
     */
    private String base;

    @Before
    public void startServer() throws Exception {
        base = PodcastServer.start();
        // This static field is set before any activity is built, so every search in the case goes
        // to the local server's /search/ path.
        AppleSearchClient.baseUrl = base + "/search/";
    }

    @After
    public void stopServer() {
        PodcastServer.stop();
    }

    /** Idles the main looper until the condition holds; network answers arrive on other threads. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 200 rounds with a 25 ms sleep each, so about five seconds of sleeping before the
        // wait gives up.
        for (int i = 0; i < 200; i++) {
            // Idling first runs whatever the background threads have posted to the main thread, so
            // the condition sees their results.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        // An AssertionError makes a timeout fail the case like any other assertion.
        throw new AssertionError("timed out");
    }

    /**
     * Searches depth first and returns the root itself if it matches, otherwise the first match in
     * child order, or null when nothing matches.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static RecyclerView list(android.app.Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // Measuring and laying out at a fixed 1080 by 1920 makes the RecyclerView attach its rows
        // as children, so getChildCount and getChildAt reflect the adapter. Only rows that fit in
        // that height are attached.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** Types the term into the search screen and waits for the results list. */
    private static ActivityController<PodcastSearchActivity> search(String term) throws Exception {
        ActivityController<PodcastSearchActivity> controller = Robolectric.buildActivity(PodcastSearchActivity.class).setup();
        final PodcastSearchActivity activity = controller.get();
        // Lets posted start-up work finish before the SearchView is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // Passing false does not submit the query, so the results come from the activity reacting
        // to the typed text.
        find(activity.getWindow().getDecorView(), SearchView.class).setQuery(term, false);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list(activity).getChildCount() > 0;
            }
        });
        return controller;
    }

    private static PodcastSearchActivity subscribe(String term) throws Exception {
        ActivityController<PodcastSearchActivity> controller = search(term);
        final PodcastSearchActivity activity = controller.get();
        // Subscribes to whatever the first result row is.
        list(activity).getChildAt(0).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The wait ends on whichever comes first, the activity finishing or a snackbar
                // appearing. feedWithoutEpisodesIsRefusedWithItsMessage relies on the snackbar
                // branch.
                return activity.isFinishing() || find(activity.getWindow().getDecorView(), Snackbar.SnackbarLayout.class) != null;
            }
        });
        // Stopping the search screen lets the manage screen, restarted next, come back to the
        // front.
        controller.pause().stop();
        return activity;
    }

    @Test
    public void searchSubscribeThenManageAndDeleteASelection() throws Exception {
        // The manage screen is created and then stopped, so it sits behind the search screens that
        // are opened afterwards.
        ActivityController<ManagePodcastsActivity> manage = Robolectric.buildActivity(ManagePodcastsActivity.class).setup();
        manage.pause().stop();

        ActivityController<PodcastSearchActivity> searching = search("SCIENCE");
        RecyclerView results = list(searching.get());
        // The local server gives two results for SCIENCE, and the first is titled Kitchen Table
        // Science.
        assertEquals(2, results.getChildCount());
        assertEquals("Kitchen Table Science", ((TextView) results.getChildAt(0).findViewById(R.id.podcast_description)).getText());
        searching.pause().stop();
        // each subscription is made from the manage screen, which takes it when it comes back
        subscribe("kitchen");
        // Resuming here lets the manage screen take the kitchen subscription before the garden
        // search starts.
        manage.restart().resume();
        manage.pause().stop();
        subscribe("garden");

        PodcastDao podcastDao = DashboardCastApplication.getDaoSession().getPodcastDao();
        List<Podcast> stored = podcastDao.loadAll();
        assertEquals(2, stored.size());
        // The collection id and the three episodes both come from the local server's data for the
        // kitchen result.
        assertEquals(Long.valueOf(1001), stored.get(0).getCollectionId());
        assertEquals(3, stored.get(0).getPodcastEpisodeList().size());
        // the garden feed is reached through a redirect
        assertEquals(base + "/feeds/garden-hour.xml", stored.get(1).getUrl());

        manage.restart().resume();
        RecyclerView list = list(manage.get());
        assertEquals(2, list.getChildCount());
        // A long click on the first row starts a selection and a click on the second row adds to
        // it, so both stored podcasts are chosen for deletion.
        list.getChildAt(0).performLongClick();
        list.getChildAt(1).performClick();
        // Idling lets the action menu appear before its delete item is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        manage.get().getWindow().getDecorView().findViewById(R.id.menu_item_delete_podcast).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Both the store and the list's adapter must end up empty.
        assertEquals(0, podcastDao.loadAll().size());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void feedWithoutEpisodesIsRefusedWithItsMessage() throws Exception {
        ActivityController<ManagePodcastsActivity> manage = Robolectric.buildActivity(ManagePodcastsActivity.class).setup();
        manage.pause().stop();

        // The quiet search leads to a feed without episodes, so the activity shows a snackbar.
        PodcastSearchActivity activity = subscribe("quiet");
        TextView message = (TextView) find(activity.getWindow().getDecorView(), Snackbar.SnackbarLayout.class)
                .findViewById(android.support.design.R.id.snackbar_text);
        // The expected text is built from the same string resource, formatted with the podcast's
        // title.
        assertEquals(activity.getString(R.string.podcast_no_episodes_message, "Quiet Channel"), message.getText().toString());

        // the manage screen drops the refused podcast when it comes back
        manage.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, DashboardCastApplication.getDaoSession().getPodcastDao().loadAll().size());
    }

    @Test
    public void failedSearchHidesTheSpinnerAndSaysSo() throws Exception {
        // With the server stopped before the search, the request cannot connect.
        PodcastServer.stop();
        ActivityController<PodcastSearchActivity> controller = Robolectric.buildActivity(PodcastSearchActivity.class).setup();
        final PodcastSearchActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        find(activity.getWindow().getDecorView(), SearchView.class).setQuery("science", false);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return find(activity.getWindow().getDecorView(), Snackbar.SnackbarLayout.class) != null;
            }
        });
        // After a failure the progress view must be GONE, not just hidden from view.
        assertEquals(View.GONE, activity.findViewById(R.id.search_progress).getVisibility());
        controller.pause().stop();
    }

    /** Runs fixUrl on another thread, so a loop that never ends fails the case instead of hanging it. */
    private static String fixUrlInTime(final String url) throws Exception {
        // A single worker thread, so fixUrl can be abandoned if it does not return in time.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            return worker.submit(new Callable<String>() {
                public String call() throws Exception {
                    return PodcastLoader.fixUrl(url);
                }
            }).get(20, TimeUnit.SECONDS);
        } finally {
            // shutdownNow interrupts the worker if it is still running.
            worker.shutdownNow();
        }
    }

    @Test
    public void urlsAndTitlesAreCleanedUpAndRedirectLoopsEnd() throws Exception {
        String url = base + "/feeds/garden-hour.xml?a=1&b=2;c=3";
        // A query string with & and ; separators comes back unchanged.
        assertEquals(url, fixUrlInTime(url));
        assertEquals("Don't Panic", PodcastUtils.decodeHtmlEntities("Don&rsquo;t Panic"));
        try {
            // The loop path keeps redirecting, so fixUrl gives up with an exception.
            fixUrlInTime(base + "/loop/a");
            fail("expected PodcastException");
        } catch (ExecutionException e) {
            // getCause is the exception fixUrl threw inside the worker.
            assertEquals("ResolveURL: Too many redirects: " + base + "/loop/a", e.getCause().getMessage());
        }
    }

    @Test
    public void fixUrlFollowsRedirectsAndLoadErrorsAreReported() throws Exception {
        // The /moved/ path redirects to the /feeds/ path, and fixUrl returns the final address.
        assertEquals(base + "/feeds/garden-hour.xml", PodcastLoader.fixUrl(base + "/moved/garden-hour.xml"));
        // loadPodcast reports errors through getValue: an empty URL gives "No URL", and a feed the
        // server lacks gives "Could Not Load URL".
        assertEquals("No URL", PodcastLoader.loadPodcast("").getValue());
        assertEquals("Could Not Load URL", PodcastLoader.loadPodcast(base + "/feeds/missing.xml").getValue());
    }
}
