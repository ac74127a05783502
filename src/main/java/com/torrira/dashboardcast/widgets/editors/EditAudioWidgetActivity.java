/*
 * Lets the user create or edit an audio widget that plays either a typed stream URL or a podcast
 * episode chosen from the stored podcasts. onCreate builds the form, fills the podcast spinner
 * from the database through loadPodcasts and, when editing, loads the stored AudioWidget and
 * copies it into the views with populateFields. Spinner callbacks keep audioTypeIndex and the
 * audioWidget's podcast and episode in step with the screen. onEvent rebuilds the podcast list
 * when podcasts are added, subscribed or deleted. Saving checks the chosen source, then writes the
 * audio row and the shared widget row, each holding the other's key.
 */
package com.torrira.dashboardcast.widgets.editors;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.logging.ErrorReporter;

import com.google.android.gms.internal.zzaue;
import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.database.AudioWidget;
import com.torrira.dashboardcast.database.AudioWidgetDao;
import com.torrira.dashboardcast.database.Podcast;
import com.torrira.dashboardcast.database.PodcastDao;
import com.torrira.dashboardcast.database.PodcastEpisode;
import com.torrira.dashboardcast.database.PodcastEpisodeDao;
import com.torrira.dashboardcast.events.Event;
import com.torrira.dashboardcast.podcasts.LoadResult;
import com.torrira.dashboardcast.podcasts.ManagePodcastsActivity;
import com.torrira.dashboardcast.podcasts.PodcastLoader;
import com.torrira.dashboardcast.podcasts.PodcastUtils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Serves as its own click listener for the suggestion and manage buttons and as the item-selected
 * listener for all three spinners, so each callback branches on the view id.
 */
public class EditAudioWidgetActivity extends EditWidgetActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    private SwitchCompat autoPlaySwitch;
    private SwitchCompat showWidgetSwitch;
    
    private Spinner audioTypeSpinner;
    private LinearLayout audioUrlFields;
    private EditText urlEditText;
    private Button urlSuggestionButton;

    private LinearLayout podcastFields;
    private LinearLayout podcastSelectOptions;
    private Spinner podcastSpinner;
    private Spinner episodeSpinner;
    private TextView podcastIntro;
    private Button managePodcastsButton;
    /**
     * Holds Podcast objects: every stored podcast, or one placeholder with id -1 when none exist.
     * It is assigned only in loadPodcasts, so populateFields depends on that having run.
     */
    private ArrayAdapter podcastAdapter;
    /**
     * Items are either one plain String or PodcastEpisode objects led by a latest-episode entry,
     * so readers test each item's class before casting.
     */
    private ArrayAdapter episodeAdapter;

    /**
     * Parallel to bbcStationUrls: the suggestion dialog shows name i and writes URL i, so both
     * arrays must keep the same length and order.
     */
    private String[] bbcStationNames;
    private String[] bbcStationUrls;

    /**
     * 0 means a stream URL and 1 a podcast; saving maps only these two values to an audio type
     * string.
     */
    private int audioTypeIndex;

    /**
     * Loaded by widgetId when editing and created empty otherwise; the spinner callbacks write the
     * chosen podcast and episode into it before save.
     */
    private AudioWidget audioWidget;
    private AudioWidgetDao audioWidgetDao;
    private PodcastDao podcastDao;
    private PodcastEpisodeDao podcastEpisodeDao;


    /**
     * The station lists are fixed here, and audioTypeIndex starts at 0, so a new widget opens in
     * URL mode.
     */
    public EditAudioWidgetActivity() {
        super();
        bbcStationNames = new String[] {
                "BBC - Radio 1",
                "BBC - Radio 2",
                "BBC - Radio 3",
                "BBC - Radio 4",
                "BBC - Radio 5 live",
                "BBC - Radio 6",
                "BBC - Radio 1 Extra",
                "BBC - Radio 4 Extra",
                "BBC - Radio 5 Live sports extra",
                "BBC - Radio Asian Network"
        };
        bbcStationUrls = new String[] {
                "http://www.radiofeeds.co.uk/bbcradio1.pls",
                "http://www.radiofeeds.co.uk/bbcradio2.pls",
                "http://www.radiofeeds.co.uk/bbcradio3.pls",
                "http://www.radiofeeds.co.uk/bbcradio4fm.pls",
                "http://www.radiofeeds.co.uk/bbc5live.pls",
                "http://www.radiofeeds.co.uk/bbc6music.pls",
                "http://www.radiofeeds.co.uk/bbc1xtra.pls",
                "http://www.radiofeeds.co.uk/bbcradio4extra.pls",
                "http://www.radiofeeds.co.uk/bbc5livesportsextra.pls",
                "http://www.radiofeeds.co.uk/bbcasiannetwork.pls",
        };
        audioTypeIndex = 0;
    }

    /**
     * super.onCreate is not called here; the saved state is handed to initLayout instead.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The launching intent must carry extras, because getExtras returns null without them and
        // getBoolean is then called on the result.
        Bundle extras = getIntent().getExtras();
        editing = extras.getBoolean("edit");
        // Base-class members used below, such as daoSession and nameField, are read only after
        // initLayout returns.
        super.initLayout(savedInstanceState, editing, R.layout.edit_audio_widget, R.string.audio_widget_edit_title);

        audioWidgetDao = daoSession.getAudioWidgetDao();
        podcastDao = daoSession.getPodcastDao();
        podcastEpisodeDao = daoSession.getPodcastEpisodeDao();
        nameField.setHint(getResources().getString(R.string.audio_widget_name_hint));
        autoPlaySwitch =  (SwitchCompat) findViewById(R.id.change_auto_play_audio);
        showWidgetSwitch =  (SwitchCompat) findViewById(R.id.change_show_audio_widget);
        audioTypeSpinner = (Spinner) findViewById(R.id.audio_type_choice_spinner);
        audioUrlFields = (LinearLayout) findViewById(R.id.audio_url_fields);
        urlEditText = (EditText) findViewById(R.id.audio_url);
        urlSuggestionButton = (Button) findViewById(R.id.audio_custom_url_suggestion_button);
        podcastFields = (LinearLayout) findViewById(R.id.audio_podcast_fields);
        podcastSelectOptions = (LinearLayout) findViewById(R.id.podcast_select_options);
        podcastSpinner = (Spinner) findViewById(R.id.podcast_select_spinner);
        episodeSpinner = (Spinner) findViewById(R.id.podcast_episode_select_spinner);
        podcastIntro = (TextView) findViewById(R.id.podcast_intro);
        managePodcastsButton = (Button) findViewById(R.id.manage_podcasts_button);
        urlSuggestionButton.setOnClickListener(this);
        managePodcastsButton.setOnClickListener(this);
        audioTypeSpinner.setOnItemSelectedListener(this);
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(this, R.layout.spinner_closed_row, getResources().getStringArray(R.array.audio_widget_type_options));
        adapter.setDropDownViewResource(R.layout.spinner_simple_row);
        audioTypeSpinner.setAdapter(adapter);
        podcastSpinner.setOnItemSelectedListener(this);
        // Starts with a single latest-episode String so the spinner is never empty; loadPodcasts
        // may replace this adapter.
        episodeAdapter = new ArrayAdapter<>(this, R.layout.spinner_closed_row, new String[] {getString(R.string.latest_episode)});
        episodeAdapter.setDropDownViewResource(R.layout.spinner_simple_row);
        episodeSpinner.setAdapter(episodeAdapter);
        episodeSpinner.setOnItemSelectedListener(this);

        // Must run before populateFields, which searches podcastAdapter and would find it unset
        // otherwise.
        loadPodcasts();

        if (editing) {
            audioWidget = audioWidgetDao.load(widgetId);
            populateFields();
        } else {
            // A new widget starts as type audio with height 1, plus a blank AudioWidget that is
            // first stored on save. It is attached to the session so its podcast episode reads as
            // null until one is chosen.
            widget.setType("audio");
            widget.setHeight(1);
            audioWidget = new AudioWidget();
            audioWidget.__setDaoSession(daoSession);
        }
    }

    /**
     * Populate all the view fields when editing an existing audio widget
     */
    @Override
    protected final void populateFields() {
        // Stays -1 unless a podcast in the adapter matches the stored one by title.
        int selectedPodcast = -1;

        // A missing audio type is treated as URL and written back as url, so a row with no type
        // opens in URL mode and saves as url.
        if (audioWidget.getAudioType() == null || audioWidget.getAudioType().equals("url")) {
            audioTypeIndex = 0;
            if (audioWidget.getAudioType() == null) {
                audioWidget.setAudioType("url");
            }
            audioUrlFields.setVisibility(View.VISIBLE);
            podcastFields.setVisibility(View.GONE);
        } else if (audioWidget.getAudioType().equals("podcast")) {
            audioTypeIndex = 1;
            audioUrlFields.setVisibility(View.GONE);
            podcastFields.setVisibility(View.VISIBLE);

            // find position of selected podcast in list
            String podcastTitle = audioWidget.getPodcast().getTitle();
            // Matching is by title ignoring case, not by id. For example, a stored "My Show"
            // matches a list item "my show", and the first match wins.
            int count = podcastAdapter.getCount();
            for (int i = 0; i < count; i++) {
                Podcast podcast = (Podcast) podcastAdapter.getItem(i);
                if (podcastTitle.equalsIgnoreCase(podcast.getTitle())) {
                    selectedPodcast = i;
                    break;
                }
            }
            // If no title matches, the podcast spinner keeps its current item and no episodes are
            // loaded here.
            if (selectedPodcast != -1) {
                podcastSpinner.setSelection(selectedPodcast);
                Podcast selectPodcast = (Podcast) podcastAdapter.getItem(selectedPodcast);
                // load the episodes in the background, then fill the episode list
                @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, LoadResult> loadEpisodesTask = new AsyncTask<Void, Void, LoadResult>() {
                    @Override
                    protected LoadResult doInBackground(Void... voids) {
                        ErrorReporter.debug("Loading Episodes");
                        // Runs off the UI thread; its result reaches onPostExecute on the UI
                        // thread, which touches the views.
                        return PodcastLoader.loadEpisodes(selectPodcast);
                    }
                    @Override
                    protected void onPostExecute(LoadResult result) {
                        ErrorReporter.debug("Finished Loading Episodes");

                        //need to check activity state since asynctask can complete after activity destroyed
                        boolean showToast;
                        // isDestroyed exists only from API 17, so older devices check isFinishing
                        // alone.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            showToast = !isFinishing() && !isDestroyed();
                        } else {
                            showToast = !isFinishing();
                        }
                        if (showToast) {

                            // A String value is passed to Snackbar as a message. Any other value,
                            // including null, means the load finished, and the episode list is
                            // rebuilt from the database.
                            Object value = result.getValue();
                            if (value != null && value instanceof String) {
                                Snackbar.make(nameField, (String) value, Snackbar.LENGTH_SHORT).show();
                            } else {
                                ErrorReporter.debug("addCurrentPodcastEpisodes");
                                loadPodcastEpisodes(selectPodcast);
                            }
                        }
                    }
                };
                loadEpisodesTask.execute();
            }
        }

        autoPlaySwitch.setChecked(audioWidget.getAutoPlay());
        showWidgetSwitch.setChecked(audioWidget.getShowWidget());
        audioTypeSpinner.setSelection(audioTypeIndex);
        // The URL is copied even for podcast widgets, so the field is filled if the user switches
        // back to URL mode.
        if (audioWidget.getUrl() != null) {
            urlEditText.setText(audioWidget.getUrl());
        }
        super.populateFields();
    }

    /**
     * Find the position of an episode in the list by title
     *
     * @param title episode title
     * @return position episode position, or -1 if not found
     */
    private int findEpisodePosition(String title) {
        int selectedEpisode = -1;
        int count = episodeAdapter.getCount();
        // Linear scan ignoring case. For example, with items [latest entry, "Ep 5", "Ep 4"] and
        // title "ep 4", it returns 2; duplicate titles resolve to the first.
        for (int i = 0; i < count; i++) {
            Object o = episodeAdapter.getItem(i);
            // adapter could have default "latest episode" string, or Podcast Episode
            if ((o instanceof String && title.equalsIgnoreCase((String) o))
                    || (o instanceof PodcastEpisode && title.equalsIgnoreCase(((PodcastEpisode) o).getTitle()))) {
                selectedEpisode = i;
                break;
            }
        }
        return selectedEpisode;
    }

    /**
     * Populate the episode list for a particular podcast
     *
     * @param podcast the podcast
     */
    private void loadPodcastEpisodes(Podcast podcast) {
        ErrorReporter.debug("addCurrentPodcastEpisodes loading podcast " + podcast.getTitle()
                + " with id " + podcast.getId());
        // Reads only episodes already stored for this podcast id; nothing is fetched over the
        // network here.
        List<PodcastEpisode> episodeList = podcastEpisodeDao._queryPodcast_PodcastEpisodeList(podcast.getId());
        ErrorReporter.debug("Found " + episodeList.size() + " Episodes");
        PodcastEpisode defaultEpisode = new PodcastEpisode();
        defaultEpisode.setTitle(getString(R.string.latest_episode));
        // The latest-episode entry goes at index 0 and shifts stored episodes down by one, so
        // position 0 always means latest.
        episodeList.add(0, defaultEpisode);
        // A new adapter replaces the old one, so episodeAdapter and the spinner always refer to
        // the same list.
        episodeAdapter = new ArrayAdapter<>(this, R.layout.spinner_closed_row, episodeList);
        episodeAdapter.setDropDownViewResource(R.layout.spinner_simple_row);
        episodeSpinner.setAdapter(episodeAdapter);
        int selectedEpisode;

        // During onCreate, audioWidget is still null here because loadPodcasts runs before it is
        // assigned. A widget with no stored episode also skips this, and the spinner keeps
        // position 0.
        if (audioWidget != null && audioWidget.getPodcastEpisode() != null) {
            // find position of selected episode in list
            String episodeTitle = audioWidget.getPodcastEpisode().getTitle();
            if (episodeTitle != null) {
                ErrorReporter.debug("Looking for episode title " + episodeTitle);
                selectedEpisode = findEpisodePosition(episodeTitle);
            } else {
                // An episode without a title cannot be matched and falls back to position 0.
                selectedEpisode = -1;
            }
            if (selectedEpisode != -1) {
                ErrorReporter.debug("Found position " + selectedEpisode);
                episodeSpinner.setSelection(selectedEpisode);
            } else {
                ErrorReporter.debug("Didn't find position for " + episodeTitle);
                // Position 0 is the latest-episode entry added above.
                episodeSpinner.setSelection(0);
            }
        }
    }

    /**
     * Load the existing list of podcasts.
     */
    private void loadPodcasts() {
        List<Podcast> podcastList = podcastDao.loadAll();
        // With stored podcasts, the first one's episodes load at once, so the episode spinner
        // matches the podcast spinner's initial item.
        if (podcastList.size() > 0) {
            podcastIntro.setVisibility(View.GONE);
            podcastSelectOptions.setVisibility(View.VISIBLE);
            podcastAdapter = new ArrayAdapter<>(this, R.layout.spinner_closed_row, podcastList);
            podcastAdapter.setDropDownViewResource(R.layout.spinner_simple_row);
            podcastSpinner.setAdapter(podcastAdapter);
            loadPodcastEpisodes(podcastList.get(0));
        } else {
            podcastIntro.setVisibility(View.VISIBLE);
            podcastSelectOptions.setVisibility(View.GONE);

            // add one placeholder item
            Podcast podcast = new Podcast();
            podcast.setTitle(getString(R.string.default_podcast));
            podcast.setUrl(getString(R.string.default_podcast_url));
            // Id -1 marks the no-podcasts entry: onItemSelected ignores it, and saving rejects it
            // by its title.
            podcast.setId(-1L);

            podcastAdapter = new ArrayAdapter<>(this, R.layout.spinner_closed_row, new Podcast[]{podcast});
            podcastAdapter.setDropDownViewResource(R.layout.spinner_simple_row);
            podcastSpinner.setAdapter(podcastAdapter);

            // Episodes reset to the single latest-episode String, since there is no podcast to
            // read them from.
            episodeAdapter = new ArrayAdapter<>(this, R.layout.spinner_closed_row, new String[]{getString(R.string.latest_episode)});
            episodeAdapter.setDropDownViewResource(R.layout.spinner_simple_row);
            episodeSpinner.setAdapter(episodeAdapter);
        }
    }

    /**
     * Receives podcast events.
     *
     * @param event Posted event.
     */
    @Subscribe(sticky = true)
    @SuppressWarnings("unused")
    public void onEvent(Event event) {
        ErrorReporter.debug("Got event " + event);

        // If a podcast was added or deleted, reload the podcast selections
        if (PodcastUtils.PODCAST_EVENT_ACTION.equalsIgnoreCase(event.getEventType())
                && (PodcastUtils.PODCAST_ADDED_ACTION.equalsIgnoreCase(event.getAction()) || PodcastUtils.SUBSCRIBE_ACTION.equalsIgnoreCase(event.getAction()))) {
            ErrorReporter.debug("Got Podcast Added event");
            EventBus.getDefault().removeStickyEvent(event);
            // Add and subscribe actions reload only when the event type is the podcast type;
            // loadPodcasts rebuilds both adapters from the database.
            loadPodcasts();
        } else if (PodcastUtils.DELETE_ACTION.equalsIgnoreCase(event.getAction())) {
            ErrorReporter.debug("Got Podcast delete event");
            EventBus.getDefault().removeStickyEvent(event);
            // This branch checks only the action, not the event type.
            loadPodcasts();
        } else {
            // Every branch makes the same call with the event, so no event skips it.
            EventBus.getDefault().removeStickyEvent(event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Long widgetId;
        switch (item.getItemId()) {
            case R.id.confirm_screen: {
                ErrorReporter.log("Save widget button pressed");
                String message;
                ErrorReporter.log("Save audio widget start");

                // All inputs are read first. The type string comes from audioTypeIndex: 1 gives
                // podcast, and any value other than 0 or 1 leaves it empty, so neither check below
                // runs.
                final String url = String.valueOf(urlEditText.getText());
                final boolean autoPlay = autoPlaySwitch.isChecked();
                final boolean showWidget = showWidgetSwitch.isChecked();
                String audioType = "";
                switch (audioTypeIndex) {
                    case 0:
                        audioType = "url";
                        break;
                    case 1:
                        audioType = "podcast";
                        break;
                }
                // Type and switches are set on audioWidget before the checks, so they stay changed
                // in memory even when an error stops the save.
                audioWidget.setAudioType(audioType);
                audioWidget.setAutoPlay(autoPlay);
                audioWidget.setShowWidget(showWidget);
                int error = 0;
                if (audioType.equals("url")) {
                    // An empty URL shows an error and blocks saving; the previous URL on
                    // audioWidget is kept.
                    if (url.isEmpty()) {
                        Snackbar.make(audioTypeSpinner, R.string.audio_url_not_entered_error, Snackbar.LENGTH_LONG).show();
                        error = 1;
                    } else {
                        audioWidget.setUrl(url);
                    }
                } else if (audioType.equals("podcast")) {
                    Object selectedItemPodcast = podcastSpinner.getSelectedItem();
                    // If the selected item is not a Podcast, nothing podcast-related is set and
                    // the save goes ahead.
                    if (selectedItemPodcast instanceof Podcast) {
                        Podcast selectedPodcast = (Podcast) selectedItemPodcast;
                        // The no-podcasts entry is recognised by its title, not its id.
                        if (!getString(R.string.default_podcast).equals(selectedPodcast.getTitle())) {
                            Object selectedItemPodcastEpisode = episodeSpinner.getSelectedItem();
                            PodcastEpisode selectedPodcastEpisode;
                            // A String item means no episode list was loaded, so a new episode
                            // titled latest episode with URL -1 is saved instead.
                            if (selectedItemPodcastEpisode instanceof PodcastEpisode) {
                                selectedPodcastEpisode = (PodcastEpisode) selectedItemPodcastEpisode;
                            } else {
                                // use latest episode
                                selectedPodcastEpisode = new PodcastEpisode();
                                selectedPodcastEpisode.setTitle(getString(R.string.latest_episode));
                                selectedPodcastEpisode.setUrl("-1");
                            }
                            ErrorReporter.debug("Saving selectedPodcast title " + selectedPodcast.getTitle());
                            ErrorReporter.debug("Saving podcastEpisode title " + selectedPodcastEpisode.getTitle());
                            audioWidget.setPodcast(selectedPodcast);
                            audioWidget.setPodcastEpisode(selectedPodcastEpisode);
                        } else {
                            Snackbar.make(audioTypeSpinner, R.string.audio_podcast_not_added_error, Snackbar.LENGTH_LONG).show();
                            error = 1;
                        }
                    }
                }
                // Nothing is written unless every check passed.
                if (error == 0) {
                    final String newName = String.valueOf(nameField.getText());
                    // An empty name falls back to the default audio widget name.
                    final String widName = newName.isEmpty() ? getResources().getString(R.string.audio_widget_default_name) : newName;
                    widget.setName(widName);
                    widget.setHeight(1);
                    if (editing) {
                        message = getResources().getString(R.string.widget_update_success);
                    } else {
                        message = getResources().getString(R.string.widget_created_success);
                        zzaue.zzbM(this).zzMw().a("created_widget_audio");
                    }
                    // Save order: the audio row is written first so its key can go into the
                    // widget. The base saveWidget then returns the widget's key, and a second
                    // update stores that key back in the audio row.
                    widgetId = audioWidgetDao.insertOrReplace(audioWidget);
                    widget.setWidgetId(widgetId);
                    widgetId = super.saveWidget();
                    audioWidget.setWidgetId(widgetId);
                    audioWidgetDao.update(audioWidget);
                    finishWithMessage(message);
                }
                break;
            }
        }
        // The base handler runs for every item, including after a successful save.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View callerView) {
        if (callerView.getId() == R.id.audio_type_choice_spinner) {
            ErrorReporter.log("Audio type choice button pressed");
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.StyledDialog);
            dialogBuilder.setTitle(getString(R.string.audio_widget_type_dialog_title))
                    .setSingleChoiceItems(R.array.audio_widget_type_options, audioTypeIndex, null)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ListView choiceList = ((AlertDialog) dialog).getListView();
                            // The dialog opens with audioTypeIndex checked, and the row checked on
                            // OK becomes the new index. A value other than 0 or 1 leaves both
                            // sections as they were.
                            audioTypeIndex = choiceList.getCheckedItemPosition();
                            switch (audioTypeIndex) {
                                case 0:
                                    audioUrlFields.setVisibility(View.VISIBLE);
                                    podcastFields.setVisibility(View.GONE);
                                    break;
                                case 1:
                                    podcastFields.setVisibility(View.VISIBLE);
                                    audioUrlFields.setVisibility(View.GONE);
                                    break;
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, null);
            dialogBuilder.show();

        } else if (callerView.getId() == R.id.audio_custom_url_suggestion_button) {
            ErrorReporter.log("Audio url suggestion button pressed");
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.StyledDialog);
            dialogBuilder.setTitle(getResources().getString(R.string.audio_url_suggestions_dialog_title))
                    .setItems(bbcStationNames,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int selectedItemPosition) {
                                    // The tapped row's position indexes the URL array, which
                                    // relies on it matching the name array.
                                    urlEditText.setText(bbcStationUrls[selectedItemPosition]);
                                }
                            });
            dialogBuilder.show();
        } else if (callerView.getId() == R.id.manage_podcasts_button) {
            ErrorReporter.log("Manage podcasts button pressed");
            Intent intent = new Intent(callerView.getContext(), ManagePodcastsActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int selectedItemPosition, long l) {
        if (adapterView.getId() == R.id.podcast_select_spinner) {
            Object item = podcastAdapter.getItem(selectedItemPosition);
            if (item instanceof Podcast) {
                Podcast selectedPodcast = (Podcast) item;
                // The id -1 entry is skipped, leaving audioWidget and the episode list untouched.
                if (selectedPodcast.getId() != -1) {
                    ErrorReporter.debug("Setting podcast title " + selectedPodcast.getTitle());
                    audioWidget.setPodcast(selectedPodcast);
                    // Rebuilds the episode list and reselects the stored episode if its title is
                    // present.
                    loadPodcastEpisodes(selectedPodcast);
                }
            }
        } else if (adapterView.getId() == R.id.podcast_episode_select_spinner) {
            Object item = episodeAdapter.getItem(selectedItemPosition);
            if (item instanceof PodcastEpisode) {
                PodcastEpisode selectedEpisode = (PodcastEpisode) item;
                ErrorReporter.debug("Setting podcastEpisode title " + selectedEpisode.getTitle());
                audioWidget.setPodcastEpisode(selectedEpisode);
            } else {
                // A String item clears the episode, so no episode is kept while only the default
                // list is shown.
                audioWidget.setPodcastEpisode(null);
            }
        } else if (adapterView.getId() == R.id.audio_type_choice_spinner) {
            // Keeps audioTypeIndex in step with the type spinner and shows only the matching
            // section.
            audioTypeIndex = selectedItemPosition;
            switch (audioTypeIndex) {
                case 0:
                    audioUrlFields.setVisibility(View.VISIBLE);
                    podcastFields.setVisibility(View.GONE);
                    break;
                case 1:
                    podcastFields.setVisibility(View.VISIBLE);
                    audioUrlFields.setVisibility(View.GONE);
                    break;
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
