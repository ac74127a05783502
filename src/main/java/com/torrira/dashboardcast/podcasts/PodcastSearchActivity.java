/*
 * Searches a remote podcast directory as the user types, and turns a subscribe event into a
 * stored, fully loaded podcast. Each text change cancels every call still in pendingCalls, builds
 * a Retrofit search call and enqueues it with this activity as the callback. onResponse maps each
 * result to an unsaved Podcast and fills the results adapter. A sticky SUBSCRIBE event, received
 * while registered between onStart and onStop, shows a progress dialog and loads the feed on an
 * AsyncTask. onPostExecute then shows a failure message, or drops a podcast with no episodes and
 * posts DELETE, or updates the database, posts PODCAST_ADDED and finishes.
 */
package com.torrira.dashboardcast.podcasts;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.logging.ErrorReporter;

import com.torrira.dashboardcast.DashboardCastApplication;
import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.activity.BaseActivity;
import com.torrira.dashboardcast.activity.KeyboardHelper;
import com.torrira.dashboardcast.database.Podcast;
import com.torrira.dashboardcast.database.PodcastDao;
import com.torrira.dashboardcast.events.Event;
import com.torrira.dashboardcast.retrofit.ApiClient;
import com.torrira.dashboardcast.retrofit.AppleSearchClient;
import com.torrira.dashboardcast.retrofit.api.AppleSearchApi;
import com.torrira.dashboardcast.retrofit.response.AppleSearchResponse;
import com.torrira.dashboardcast.utils.AdsState;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Activity responsible for searching for Podcasts and adding / removing them from the user's
 * subscriptions.
 */
public class PodcastSearchActivity extends BaseActivity implements Callback<AppleSearchResponse> {

    public static final String TAG = PodcastSearchActivity.class.getSimpleName();

    /**
     * Shown only from the offline branch of onQueryTextChange, and only once text has been typed.
     */
    TextView noConnectionText;
    private TextView searchPromptText;
    private TextView noResultsText;
    private ProgressBar progressBar;
    RecyclerView resultsView;
    private SearchView searchView;
    PodcastAdapter resultsAdapter;

    /**
     * Holds the last text seen by onQueryTextChange; the search call is built from this field, not
     * from the listener argument.
     */
    String query = "";

    /**
     * Calls that have been sent but not yet cleared. Each keystroke cancels every entry and
     * empties the list, so only the latest query's call stays tracked.
     */
    List<Call<AppleSearchResponse>> pendingCalls = new ArrayList<>();
    static OkHttpClient httpClient = ApiClient.getInstance().httpClient;

    ProgressDialog progressDialog;
    /**
     * Set once in onCreate and not changed anywhere else in the class, so it reflects connectivity
     * at the time the screen was created.
     */
    boolean online = false;

    @Override
    @SuppressLint("MissingSuperCall")
    protected void onCreate(Bundle savedInstanceState) {
        // Passes a null title, unlike the manage screen, which passes a string resource.
        super.setupActivity(savedInstanceState, R.layout.activity_podcast_search, null);

        // Locate view elements
        progressBar = (ProgressBar)findViewById(R.id.search_progress);
        noResultsText = (TextView)findViewById(R.id.no_results_text);
        searchPromptText = (TextView)findViewById(R.id.search_prompt_text);
        // The prompt is the starting state; the results list stays hidden until a response fills
        // it.
        searchPromptText.setVisibility(View.VISIBLE);

        // Text view shown when there is no connection
        noConnectionText = (TextView)findViewById(R.id.no_connection_text);

        // Setup recycler view
        resultsView = (RecyclerView)findViewById(R.id.recycler_view);
        resultsView.setLayoutManager(new LinearLayoutManager(this));
        resultsView.setVisibility(View.GONE);
        // The true flag marks these as search results, not subscriptions.
        resultsAdapter = new PodcastAdapter(this, true);
        resultsView.setAdapter(resultsAdapter);

        // Check for a network connection
        online = AdsState.isNetworkConnected(this);
    }

    @Override
    public void onBackPressed() {

        // Hides the keyboard first, so it is closed before the activity goes away.
        KeyboardHelper.hideKeyboard(this);
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    // Receive events from other listeners
    @Subscribe(sticky = true)
    public void onEvent(Event event) {

        ErrorReporter.debug("Got event " + event);
        if (PodcastUtils.PODCAST_EVENT_ACTION.equalsIgnoreCase(event.getEventType())) {

            // Only SUBSCRIBE is handled here; the PODCAST_ADDED and DELETE events that this
            // activity posts itself do not match and fall through.
            if (PodcastUtils.SUBSCRIBE_ACTION.equalsIgnoreCase(event.getAction())) {
                Podcast podcast = (Podcast) event.getData(PodcastUtils.PODCAST_EXTRA);

                if (podcast != null) {
                    // Add new podcast to adapter
                    ErrorReporter.debug("Got Podcast Added event");

                    // Process RSS feed
                    if (podcast == null) {
                        Snackbar.make(resultsView, getString(R.string.no_podcast_error), Snackbar.LENGTH_SHORT);

                    } else {

                        KeyboardHelper.hideKeyboard(this);

                        // Kept in a field so onPostExecute can dismiss it, and cleared there
                        // afterwards.
                        progressDialog = new ProgressDialog(this);
                        progressDialog.setMessage(getString(R.string.adding_podcast));
                        progressDialog.setIndeterminate(true);
                        progressDialog.show();

                        // Load the podcast feed in the background
                        new AsyncTask<Void, Void, LoadResult>() {
                            @Override
                            protected LoadResult doInBackground(Void[] params) {
                                return resolveFeed();
                            }

                            @Override
                            protected void onPostExecute(LoadResult result) {

                                // Only continue while the activity is still alive
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                                        ? isFinishing() || isDestroyed() :
                                        isFinishing()) {

                                    // Can not dismiss
                                    return;
                                }

                                progressDialog.dismiss();
                                progressDialog = null;

                                // A null result, for example from resolveFeed when the URL came
                                // back null, ends processing once the dialog is gone.
                                if (result == null) {
                                    ErrorReporter.warn("No Result");
                                    return;
                                }

                                Object object = result.getValue();

                                // Result can either be a failure message or a new Podcast
                                if (object != null && object instanceof String) {
                                    Snackbar.make(resultsView, (String) object, Snackbar.LENGTH_SHORT).show();

                                } else if (object instanceof Podcast) {

                                    // Database
                                    PodcastDao podcastDao = DashboardCastApplication.getDaoSession().getPodcastDao();

                                    Podcast loadedPodcast = (Podcast) object;
                                    // Remove any podcasts with no episodes
                                    if (loadedPodcast.getEpisodes().size() == 0) {
                                        ErrorReporter.debug("No episodes");
                                        Snackbar.make(resultsView, getString(R.string.podcast_no_episodes_message,
                                                loadedPodcast.getTitle()), Snackbar.LENGTH_LONG).show();

                                        resultsAdapter.removePodcast(loadedPodcast);

                                        // Send event to remove the podcast
                                        Event event = new Event(PodcastUtils.PODCAST_EVENT_ACTION,
                                                PodcastUtils.DELETE_ACTION);
                                        event.setSender(PodcastSearchActivity.this.getClass().getName());
                                        event.putData(PodcastUtils.PODCAST_EXTRA, loadedPodcast);
                                        // Sticky events are cleared first, so the SUBSCRIBE event
                                        // that started this load is not delivered again when a
                                        // subscriber next registers. The DELETE event is sticky,
                                        // so the stopped screens below get it when they restart.
                                        EventBus.getDefault().removeAllStickyEvents();
                                        EventBus.getDefault().postSticky(event);

                                    } else {

                                        // Copy the collection ID from the search result
                                        loadedPodcast.setCollectionId(podcast.getCollectionId());

                                        // Written with update, which applies to a row that already
                                        // exists under the podcast's key.
                                        podcastDao.update(loadedPodcast);
                                        // Removes the search-result object from the list, not the
                                        // loaded one.
                                        resultsAdapter.removePodcast(podcast);

                                        // Send event to subscribe to new podcast
                                        Event event = new Event(PodcastUtils.PODCAST_EVENT_ACTION,
                                                PodcastUtils.PODCAST_ADDED_ACTION);
                                        event.setSender(PodcastSearchActivity.class.getName());
                                        // ManagePodcastsActivity appends exactly this object to
                                        // its list.
                                        event.putData(PodcastUtils.PODCAST_EXTRA, loadedPodcast);
                                        ErrorReporter.debug("Sending event " + event);
                                        EventBus.getDefault().postSticky(event);

                                        // Reports success to the caller and closes the search
                                        // screen after one podcast has been added.
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                }
                            }

                            private LoadResult resolveFeed() {

                                // Starts from the URL of the podcast taken from the event. If
                                // fixUrl throws, the unfixed URL is kept and loading goes on with
                                // it.
                                String uri = podcast.getUrl();

                                try {
                                    uri = PodcastLoader.fixUrl(uri);
                                } catch (PodcastException e) {
                                    ErrorReporter.warnException("addPodcast: Problems fixing url", e);
                                }

                                // Only a null URL stops loading here, either because the podcast
                                // had none or because fixUrl returned null.
                                if (uri == null) {
                                    return null;
                                }

                                return PodcastLoader.loadPodcast(uri);
                            }
                        }.execute();
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.search_podcasts, menu);

        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.search_podcasts);
        searchView = (SearchView) searchMenuItem.getActionView();

        // The searchable configuration for this component comes from the SearchManager.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        searchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // The flags are combined with bitwise OR: no fullscreen editor and no action key.
        searchView.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_ACTION_NONE);
        // Not iconified, so the field is expanded and can take focus straight away.
        searchView.setIconifiedByDefault(false);
        searchView.requestFocus();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Ignore
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String newText) {

                // Stored first, because the search call below reads this field.
                query = newText;

                if (!online) {
                    // Offline, non-empty text shows the list, still holding any earlier results,
                    // together with the no-connection text; no request is made.
                    updateVisibility(!newText.equals(""), false, false);
                    noConnectionText.setVisibility(View.VISIBLE);
                    ErrorReporter.log(TAG + " : No internet connection while typing in query");

                } else {

                    // Cancel any pending operations in case other existing query is waiting
                    // in queue
                    for (final Call<AppleSearchResponse> call : pendingCalls) {

                        // Each cancel is submitted as a Runnable instead of being called inline;
                        // the loop variable is final so the Runnable can capture it.
                        httpClient.dispatcher().executorService()
                                .execute(new Runnable() {

                                    public void run() {
                                        call.cancel();
                                    }
                                });
                    }

                    // Cleared at once, even though the cancellations run in the submitted
                    // Runnables.
                    pendingCalls.clear();

                    // Empty text shows only the prompt and sends nothing; for example, deleting
                    // the last character returns the screen to its starting state.
                    if (newText.equals("")) {

                        updateVisibility(false, false, true);

                    } else {

                        // Hides the list and shows the spinner until onResponse fills the adapter.
                        updateVisibility(false, true, false);

                        // Create the search API lazily
                        AppleSearchClient client = new AppleSearchClient();
                        // A new client is made on every keystroke; when it has no searchApi, one
                        // is built from the client's HTTP client and converter factory.
                        if (client.searchApi == null) {
                            client.searchApi = new Retrofit.Builder()
                                    .baseUrl(AppleSearchClient.baseUrl)
                                    .client(client.httpClient)
                                    .addConverterFactory(client.converterFactory)
                                    .build().create(AppleSearchApi.class);
                        }
                        // query equals newText at this point, since it was assigned just above.
                        Call<AppleSearchResponse> call = client.searchApi.search(query);
                        if (call != null) {
                            ErrorReporter.warn("Found podcast " + call);
                            pendingCalls.add(call);

                            // Retrofit runs enqueued calls asynchronously and reports back to this
                            // activity's onResponse or onFailure.
                            call.enqueue(PodcastSearchActivity.this);

                            ErrorReporter.log(TAG + " : Query sent : " + query);
                        }
                    }
                }

                // Returning false lets the SearchView apply its default handling as well.
                return false;
            }
        });

        // Automatically launch the soft keyboard after a short delay
        searchView.postDelayed(new Runnable() {
            @Override
            public void run() {

                Method showSoftInputUnchecked = null;
                InputMethodManager inputManager =
                        (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

                if (inputManager != null) {
                    try {
                        // Looks the method up by name through reflection, with an int and
                        // ResultReceiver signature. If the method is absent, the error is logged
                        // and the keyboard is not shown.
                        showSoftInputUnchecked = inputManager.getClass().getMethod(
                                "showSoftInputUnchecked", int.class, ResultReceiver.class);
                    } catch (NoSuchMethodException e) {
                        ErrorReporter.warn("Could not find showSoftInputUnchecked method");
                    }

                    if (showSoftInputUnchecked != null) {

                        try {
                            // Called with flags 0 and no result receiver; a failed call is only
                            // logged.
                            showSoftInputUnchecked.invoke(inputManager, 0, null);
                        } catch (IllegalAccessException | InvocationTargetException e) {
                            ErrorReporter.warn("Could not access showSoftInputUnchecked method");
                        }
                    }
                }
            }
        }, 100);

        // Returning true makes the menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Home finishes this activity and then still passes the item on to the superclass
            // handler.
            case android.R.id.home:
                ErrorReporter.log("Home button pressed");
                finish();
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Updates visibility of UI elements based on the state passed as parameters
     * @param resultsVisible whether the results list is shown
     * @param loading whether the progress bar is shown
     * @param showPrompt whether the search prompt is shown
     */
    private void updateVisibility(boolean resultsVisible, boolean loading, boolean showPrompt) {

        // noResultsText is hidden in every state; nothing in this class shows it.
        resultsView.setVisibility(resultsVisible ? View.VISIBLE : View.GONE);
        searchPromptText.setVisibility(showPrompt ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        noResultsText.setVisibility(View.GONE);
    }

    @Override
    public void onResponse(Call<AppleSearchResponse> call, Response<AppleSearchResponse> response) {

        // Process each result
        if (response.isSuccessful()) {

            AppleSearchResponse searchResponse = response.body();
            if (searchResponse != null) {

                List<AppleSearchResponse.Result> results = searchResponse.getResults();
                List<Podcast> podcasts = null;
                if (results != null) {

                    podcasts = new ArrayList<>();

                    Podcast podcast;
                    for (AppleSearchResponse.Result result : results) {

                        podcast = new Podcast();
                        // Each result becomes an unsaved Podcast: the artist name becomes the
                        // title, the collection name the description, the feed URL the URL, and
                        // getArtworkUrl30 the image path.
                        podcast.setCollectionId(result.getCollectionId());
                        podcast.setTitle(result.getArtistName());
                        podcast.setDescription(result.getCollectionName());
                        podcast.setUrl(result.getFeedUrl());
                        podcast.setImageRemotePath(result.getArtworkUrl30());

                        podcasts.add(podcast);
                    }

                    // Replaces the adapter contents; an empty result list shows an empty list, not
                    // noResultsText.
                    resultsAdapter.setPodcasts(podcasts);
                    updateVisibility(true, false, false);
                }
            }
        }
    }

    @Override
    public void onFailure(Call<AppleSearchResponse> call, Throwable t) {
        // Failures are logged. A cancelled call leaves the views to the newer query; any other
        // failure hides the spinner and shows the no-connection message.
        ErrorReporter.warnException("Failure getting podcasts", t);
        if (!call.isCanceled()) {
            updateVisibility(false, false, false);
            Snackbar.make(resultsView, R.string.podcast_no_connection, Snackbar.LENGTH_SHORT).show();
        }
    }
}
