/*
 * Shows the dashboard of saved cast widgets and lets the user add, edit and delete them.
 * onCreateView builds the add-widget picker dialog, then refreshWidgets reads every stored widget
 * ordered by position, inflates a card for each into the container, and records the audio, map and
 * note cards in fields that onResume and the event-bus handlers later walk to sync with the cast
 * receiver or forward cast messages. Each overflow button carries its Widget in its view tag, and
 * onClick stores that widget in selectedWidget so onMenuItemClick can open the matching editor or
 * the delete dialog. The fragment registers on the default EventBus at the end of onCreateView and
 * unregisters in onDestroyView, so the subscribe methods run only between those two calls.
 */
package com.torrira.dashboardcast;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RemoteControlClient;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.admarvel.android.ads.AdMarvelView;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.torrira.dashboardcast.activity.MainActivity;
import com.torrira.dashboardcast.database.Widget;
import com.torrira.dashboardcast.database.WidgetDao;
import com.torrira.dashboardcast.dialogs.DeleteWidgetDialog;
import com.torrira.dashboardcast.events.Event;
import com.torrira.dashboardcast.events.EventDetails;
import com.torrira.dashboardcast.events.EventPair;
import com.torrira.dashboardcast.events.PurchaseEvent;
import com.torrira.dashboardcast.utils.AppRater;
import com.torrira.dashboardcast.utils.CastManager;
import com.torrira.dashboardcast.utils.AdsState;
import com.torrira.dashboardcast.utils.accounts.FlickrAccountCard;
import com.torrira.dashboardcast.utils.accounts.GoogleAccountUtils;
import com.torrira.dashboardcast.utils.accounts.ImgurAccountUtils;
import com.torrira.dashboardcast.widgets.WidgetMessage;
import com.torrira.dashboardcast.widgets.cards.AudioWidgetCard;
import com.torrira.dashboardcast.widgets.cards.MapWidgetCard;
import com.torrira.dashboardcast.widgets.cards.NoteWidgetCard;
import com.torrira.dashboardcast.widgets.cards.WidgetCard;
import com.torrira.dashboardcast.widgets.editors.EditAudioWidgetActivity;
import com.torrira.dashboardcast.widgets.editors.EditBreakWidgetActivity;
import com.torrira.dashboardcast.widgets.editors.EditCalendarWidgetActivity;
import com.torrira.dashboardcast.widgets.editors.EditClockWidgetActivity;
import com.torrira.dashboardcast.widgets.editors.EditMapWidgetActivity;
import com.torrira.dashboardcast.widgets.editors.EditNoteWidgetActivity;
import com.torrira.dashboardcast.widgets.editors.EditRSSWidgetActivity;
import com.torrira.dashboardcast.widgets.editors.EditStockWidgetActivity;
import com.torrira.dashboardcast.widgets.editors.EditWeatherWidgetActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.scribe.model.Verifier;

import app.logging.ErrorReporter;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for both add buttons and for every widget overflow button, and as
 * the popup's menu listener, so onClick and onMenuItemClick share state through selectedWidget.
 */
public final class DashboardFragment extends Fragment implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {
    /**
     * Layout elements
     */
    CoordinatorLayout contentLayout;
    /**
     * welcomeView is shown only when the database holds no widgets; cloudErrorCard keeps the last
     * card created for the Google cloud account error.
     */
    CardView welcomeView, cloudErrorCard;
    /**
     * Holds the account error cards; updateErrorCards empties and rebuilds it on every call.
     */
    LinearLayout accountErrorsContainer;
    private LinearLayout currentWidgetsContainer, mainFragmentLayout;
    private Button addNewWidgetButton;
    private FloatingActionButton newWidgetButton;
    private AdMarvelView adView;
    /**
     * Account manager for errors
     */
    private GoogleAccountUtils cloudErrorManager;
    private FlickrAccountCard flickrErrorManager;
    private ImgurAccountUtils imgurErrorManager;
    /**
     * Kept so the Flickr and Imgur login handlers can remove their error card from the container
     * after a successful login; null while no such card is shown.
     */
    private CardView accountErrorCard, imgurErrorCard;
    /**
     * CastManager for media remote
     */
    private CastManager castManager;
    /**
     * Widget structure stuff
     */
    private WidgetDao widgetDao;
    /**
     * Widget whose overflow button was pressed last; set in onClick and read in onMenuItemClick,
     * so the popup menu acts on the most recently tapped card.
     */
    private Widget selectedWidget;
    /**
     * Built once in onCreateView, so whether it lists the audio entry is fixed at that moment and
     * does not follow later changes to mediaRemoteEnabled until the view is created again.
     */
    private MaterialDialog widgetTypeDialog;
    /**
     * Card for the stored audio widget, or null when none is loaded; refreshWidgets turns the cast
     * media remote on or off from whether this is set.
     */
    private AudioWidgetCard audioWidgetView;
    /**
     * Widgets view
     */
    private List<WidgetCard> widgetViews;
    /**
     * Subsets of widgetViews that onResume asks for their current state on the receiver.
     */
    private List<MapWidgetCard> mapWidgetViews;
    private List<NoteWidgetCard> noteWidgetViews;
    public boolean pendingRefresh = false;
    private boolean isLoaded = false;
    /**
     * Registered only when the delete menu item is chosen, and it unregisters itself after
     * handling one "dialog-complete" broadcast, so each deletion triggers a single refresh.
     */
    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast is expected to carry the deleted widget's type under "widget_type";
            // deleting the audio widget also turns off the cast media remote and drops it.
            if (intent.getExtras().getString("widget_type").equals("audio")) {
                audioWidgetView = null;
                if (castManager != null) {
                    castManager.mediaRemoteEnabled = false;
                    castManager.dropRemote();
                }
            }
            showSnackbar(R.string.delete_dialog_success, Snackbar.LENGTH_SHORT);
            // Rebuilds every card from the database so the deleted card disappears and the lists
            // that receive cast events match what is stored.
            refreshWidgets();
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deleteReceiver);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_dashboard_cast, container, false);
        // UI elements
        mainFragmentLayout = (LinearLayout) v.findViewById(R.id.main_fragment_layout);
        welcomeView = (CardView) v.findViewById(R.id.welcome_view);
        contentLayout = (CoordinatorLayout) v.findViewById(R.id.content_layout);
        accountErrorsContainer = (LinearLayout) v.findViewById(R.id.account_errors_container);
        currentWidgetsContainer = (LinearLayout) v.findViewById(R.id.current_widgets_container);
        newWidgetButton = (FloatingActionButton) v.findViewById(R.id.new_widget_button);
        // The floating button and the large intro button both end up in onClick and open the same
        // type dialog.
        newWidgetButton.setOnClickListener(this);
        addNewWidgetButton = (Button) v.findViewById(R.id.add_new_widget_large);
        addNewWidgetButton.setOnClickListener(this);
        // Get account error managers
        flickrErrorManager = FlickrAccountCard.getInstance(getActivity());
        imgurErrorManager = ImgurAccountUtils.getInstance(getActivity());
        cloudErrorManager = GoogleAccountUtils.getInstance(getActivity());

        // Get cast client
        castManager = CastManager.getInstance();
        // Get widget dao
        widgetDao = DashboardCastApplication.getDaoSession().getWidgetDao();
        // Generate dialog
        final boolean showAudio = castManager == null || !castManager.mediaRemoteEnabled;

        // The adapter positions are fixed by the order of the adapter.add calls below, and this
        // switch has to follow that order. Clock, weather, RSS, calendar and stocks are always at
        // positions 0 to 4. With the audio entry shown, 5 to 8 are audio, map, note and break.
        // Without it, 5 to 7 are map, note and break, and position 8 is never reached.
        MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter(new MaterialSimpleListAdapter.Callback() {
            @Override
            public void onMaterialListItemSelected(MaterialDialog dialog, int which, MaterialSimpleListItem item) {
                // which is the position of the tapped row; every branch opens an editor in create
                // mode by setting "edit" to false.
                switch (which) {
                    case 0:
                        Intent clockIntent = new Intent(getActivity(), EditClockWidgetActivity.class);
                        clockIntent.putExtra("edit", false);
                        startActivity(clockIntent);
                        break;
                    case 1:
                        Intent weatherIntent = new Intent(getActivity(), EditWeatherWidgetActivity.class);
                        weatherIntent.putExtra("edit", false);
                        startActivity(weatherIntent);
                        break;
                    case 2:
                        Intent rssIntent = new Intent(getActivity(), EditRSSWidgetActivity.class);
                        rssIntent.putExtra("edit", false);
                        startActivity(rssIntent);
                        break;
                    case 3:
                        Intent calendarIntent = new Intent(getActivity(), EditCalendarWidgetActivity.class);
                        calendarIntent.putExtra("edit", false);
                        startActivity(calendarIntent);
                        break;
                    case 4:
                        Intent stockWidgetIntent = new Intent(getActivity(), EditStockWidgetActivity.class);
                        stockWidgetIntent.putExtra("edit", false);
                        startActivity(stockWidgetIntent);
                        break;
                    // For example, with the audio entry hidden, row 5 is the map entry, so the map
                    // editor opens here.
                    case 5:
                        Intent sixthIntent;
                        if (showAudio)
                            sixthIntent = new Intent(getActivity(), EditAudioWidgetActivity.class);
                        else
                            sixthIntent = new Intent(getActivity(), EditMapWidgetActivity.class);
                        sixthIntent.putExtra("edit", false);
                        startActivity(sixthIntent);
                        break;
                    case 6:
                        Intent seventhIntent;
                        if (showAudio)
                            seventhIntent = new Intent(getActivity(), EditMapWidgetActivity.class);
                        else
                            seventhIntent = new Intent(getActivity(), EditNoteWidgetActivity.class);
                        seventhIntent.putExtra("edit", false);
                        startActivity(seventhIntent);
                        break;
                    case 7:
                        Intent eighthIntent;
                        if (showAudio)
                            eighthIntent = new Intent(getActivity(), EditNoteWidgetActivity.class);
                        else
                            eighthIntent = new Intent(getActivity(), EditBreakWidgetActivity.class);
                        eighthIntent.putExtra("edit", false);
                        startActivity(eighthIntent);
                        break;
                    case 8:
                        Intent breakWidgetIntent = new Intent(getActivity(), EditBreakWidgetActivity.class);
                        breakWidgetIntent.putExtra("edit", false);
                        startActivity(breakWidgetIntent);
                        break;
                }
                // The dialog is dismissed after any row, including a position no case matches.
                dialog.dismiss();
            }
        }
        );

        MaterialSimpleListItem.Builder clockTitle = new MaterialSimpleListItem.Builder(getActivity()).content(R.string.clock_widget_title).icon(R.drawable.ic_dialog_widget_clock);
        // Every entry gets the same id of -1, so selection is resolved only by position in the
        // adapter.
        clockTitle.id(-1);
        adapter.add(clockTitle.build());

        MaterialSimpleListItem.Builder weatherTitle = new MaterialSimpleListItem.Builder(getActivity()).content(R.string.weather_widget_title).icon(R.drawable.ic_dialog_widget_weather);
        weatherTitle.id(-1);
        adapter.add(weatherTitle.build());

        MaterialSimpleListItem.Builder rssTitle = new MaterialSimpleListItem.Builder(getActivity()).content(R.string.rss_widget_title).icon(R.drawable.ic_dialog_widget_rss);
        rssTitle.id(-1);
        adapter.add(rssTitle.build());

        MaterialSimpleListItem.Builder calendarTitle = new MaterialSimpleListItem.Builder(getActivity()).content(R.string.calendar_widget_title).icon(R.drawable.ic_dialog_widget_calendar);
        calendarTitle.id(-1);
        adapter.add(calendarTitle.build());

        MaterialSimpleListItem.Builder stocksTitle = new MaterialSimpleListItem.Builder(getActivity()).content(R.string.stocks_widget_title).icon(R.drawable.ic_dialog_widget_stocks);
        stocksTitle.id(-1);
        adapter.add(stocksTitle.build());

        if (showAudio) {
            MaterialSimpleListItem.Builder audioTitle = new MaterialSimpleListItem.Builder(getActivity()).content(R.string.audio_widget_title).icon(R.drawable.ic_dialog_widget_audio);
            audioTitle.id(-1);
            adapter.add(audioTitle.build());
        }

        MaterialSimpleListItem.Builder mapTitle = new MaterialSimpleListItem.Builder(getActivity()).content(R.string.map_widget_title).icon(R.drawable.ic_dialog_widget_map);
        mapTitle.id(-1);
        adapter.add(mapTitle.build());

        MaterialSimpleListItem.Builder noteTitle = new MaterialSimpleListItem.Builder(getActivity()).content(R.string.note_widget_title).icon(R.drawable.ic_dialog_widget_note);
        noteTitle.id(-1);
        adapter.add(noteTitle.build());

        MaterialSimpleListItem.Builder breakTitle = new MaterialSimpleListItem.Builder(getActivity()).content(R.string.break_widget_title).icon(R.drawable.ic_dialog_widget_skip_column);
        breakTitle.id(-1);
        adapter.add(breakTitle.build());

        // Built but not shown here; onClick shows it from either add button.
        widgetTypeDialog = new MaterialDialog.Builder(getActivity()).limitIconToDefaultSize().adapter(adapter, null).build();

        //refresh widgets
        refreshWidgets();
        // Preference default value at startup, if values are already set don't set them
        PreferenceManager.setDefaultValues(getActivity(), R.xml.preferences_display, false);
        // Check for app rating
        AppRater.checkAppRater(getActivity());
        // Registering for a sticky event delivers the latest PurchaseEvent at once, so the ad view
        // can be added during this call.
        org.greenrobot.eventbus.EventBus.getDefault().register(DashboardFragment.this);
        // Done
        return v;
    }

    /**
     * Rebuilds the whole widget list and the error cards from scratch; it touches views, so it has
     * to run on the main thread.
     */
    public void refreshWidgets() {
        ErrorReporter.debug("Refresh widgets in main fragment");
        //Reload widgets
        List<Widget> widgets = widgetDao.queryBuilder().orderAsc(WidgetDao.Properties.Position).list();

        // If necessary show error message and dismiss it in case of refresh
        updateErrorCards();

        //Prepare for widget creation
        currentWidgetsContainer.removeAllViews();
        // Set widgetviews
        widgetViews = new ArrayList<>();
        audioWidgetView = null;
        mapWidgetViews = new ArrayList<>();
        noteWidgetViews = new ArrayList<>();
        // Set number of displayed widgets
        AdsState.widgetCount = widgets.size();
        //Start widget creation
        if (widgets.size() > 0) {
            welcomeView.setVisibility(View.GONE);
            CardView currentViewElement;
            for (Widget currentWidget : widgets) {
                TextView widgetViewType;
                // Detect the type and inflate
                if (currentWidget.getType().equals("audio")) {
                    audioWidgetView = new AudioWidgetCard(getActivity(), currentWidget.getWidgetId(), currentWidgetsContainer);
                    widgetViews.add(audioWidgetView);
                    currentViewElement = audioWidgetView.getCardView();
                } else if (currentWidget.getType().equalsIgnoreCase("map")) {
                    MapWidgetCard widgetCard = new MapWidgetCard(getActivity(), currentWidget.getWidgetId(), currentWidgetsContainer);
                    widgetViews.add(widgetCard);
                    mapWidgetViews.add(widgetCard);
                    currentViewElement = widgetCard.getCardView();
                } else if (currentWidget.getType().equalsIgnoreCase("note")) {
                    NoteWidgetCard cardView = new NoteWidgetCard(getActivity(), currentWidget.getWidgetId(), currentWidgetsContainer);
                    widgetViews.add(cardView);
                    noteWidgetViews.add(cardView);
                    currentViewElement = cardView.getCardView();
                } else {
                    // Any other type gets the generic layout with no card object behind it, so it
                    // is never sent cast events.
                    currentViewElement = (CardView) getActivity().getLayoutInflater().inflate(R.layout.widget_element_layout, currentWidgetsContainer, false);
                }
                // Set title of the widget
                TextView widgetViewTitle = (TextView) currentViewElement.findViewById(R.id.widget_element_title);
                // Falls back to the upper-cased type when the name is null or empty; for example,
                // an unnamed "rss" widget is titled "RSS".
                if (widgetViewTitle != null) {
                    if (currentWidget.getName() != null && !currentWidget.getName().equals("")) {
                        widgetViewTitle.setText(currentWidget.getName());
                    } else {
                        widgetViewTitle.setText(currentWidget.getType().toUpperCase(Locale.getDefault()));
                    }
                }
                // Set overflow button listener
                ImageButton overflowButton = (ImageButton) currentViewElement.findViewById(R.id.widget_contextual_menu);
                // The card layout must contain this button; any clicked view whose id is not one
                // of the two add buttons lands in onClick's default branch, which treats it as an
                // overflow button.
                overflowButton.setOnClickListener(this);
                // The tag is how onClick recovers which widget the pressed button belongs to.
                overflowButton.setTag(currentWidget);
                // Set type
                widgetViewType = (TextView) currentViewElement.findViewById(R.id.widget_type);
                String type = "";
                // Types not listed here leave the label as the empty string.
                switch (currentWidget.getType()) {
                    case "clock":
                        type = getResources().getString(R.string.widget_type_clock);
                        break;
                    case "weather":
                        type = getResources().getString(R.string.widget_type_weather);
                        break;
                    case "rss":
                        type = getResources().getString(R.string.widget_type_rss);
                        break;
                    case "calendar":
                        type = getResources().getString(R.string.widget_type_calendar);
                        break;
                    case "stocks":
                        type = getResources().getString(R.string.widget_type_stocks);
                        break;
                    case "audio":
                        type = getResources().getString(R.string.widget_type_audio);
                        break;
                    case "map":
                        type = getResources().getString(R.string.widget_type_map);
                        break;
                    case "break":
                        type = getResources().getString(R.string.widget_type_break);
                        break;
                    case "note":
                        type = getResources().getString(R.string.widget_type_note);
                        break;
                }
                if (widgetViewType != null) {
                    widgetViewType.setText(type);
                } else ErrorReporter.debug("widgetViewType is null");
                //save the widget in the view tag
                currentViewElement.setTag(currentWidget);
                // Add the view to the one with all the widget
                currentWidgetsContainer.addView(currentViewElement);
                // If the audio widget is present enable castManager remote control
                if (castManager != null) {
                    // Assigned on each pass, so once the audio card has been built the flag stays
                    // true for the rest of the loop; for example, with audio at position 0 it
                    // becomes true on the first pass.
                    castManager.mediaRemoteEnabled = audioWidgetView != null;
                    // If no audioremote has been initialized do it, and notify the state
                    if (castManager.mediaRemoteEnabled) {
                        // Playback is reset to stopped here, so updateRemoteControl is called with
                        // false on this path.
                        castManager.playbackState = RemoteControlClient.PLAYSTATE_STOPPED;
                        if (castManager.playbackState == RemoteControlClient.PLAYSTATE_PLAYING)
                            castManager.updateRemoteControl(true);
                        else
                            castManager.updateRemoteControl(false);
                    }
                }
            }
        } else {
            welcomeView.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe
    public void onEvent(Event event) {
        // Forwards cast events to every card in widgetViews; events of other types or with other
        // actions are ignored.
        if ("cast-event".equals(event.getEventType())) {
            if ("cast-disconnected".equals(event.getAction())) {
                for (WidgetCard card : widgetViews) {
                    card.onDisconnect();
                }
            } else if ("cast-message-received".equals(event.getAction())) {
                // The payload is a JSON string parsed once for all cards; a malformed message is
                // reported and reaches no card.
                String strMsg = (String) event.getData("cast-message");
                try {
                    JSONObject message = new JSONObject(strMsg);
                    for (WidgetCard card : widgetViews) {
                        card.onMessage(message);
                    }
                } catch (JSONException e) {
                    ErrorReporter.error(e, null);
                }
            }
        }
    }

    private void updateErrorCards() {
        // Cards are rebuilt on each call; a service shows a card only while it has an error and
        // its card was not dismissed, in the order Flickr, Imgur, Google cloud.
        accountErrorsContainer.removeAllViews();
        //Check if errors in flickr login
        if (flickrErrorManager.hasError() && !flickrErrorManager.isDismissed()) {
            // The reference is kept so onFlickrLoginEvent can remove this card after a successful
            // login.
            accountErrorCard = flickrErrorManager.createCard(getActivity(), accountErrorsContainer);
            accountErrorsContainer.addView(accountErrorCard);
        }
        //Check if errors in imgur login
        if (imgurErrorManager.hasError() && !imgurErrorManager.isDismissed()) {
            imgurErrorCard = imgurErrorManager.createCard(getActivity(), accountErrorsContainer);
            accountErrorsContainer.addView(imgurErrorCard);
        }
        //Check if errors in google cloud login
        if (cloudErrorManager.hasError() && !cloudErrorManager.isDismissed()) {
            cloudErrorCard = cloudErrorManager.createCard(getActivity(), accountErrorsContainer);
            accountErrorsContainer.addView(cloudErrorCard);
        }
    }

    //EventBus Methods
    @Subscribe
    public void onImgurLoginEvent(EventDetails eventDetails) {
        // The EventDetails fields are passed to saveLoginInfo in the order fourth, third, first,
        // second; the error card is then removed if one is shown.
        imgurErrorManager.saveLoginInfo(eventDetails.fourth, eventDetails.third, eventDetails.first, eventDetails.second);
        if (imgurErrorCard != null) {
            accountErrorsContainer.removeView(imgurErrorCard);
            imgurErrorCard = null;
        }
        // Anchored to welcomeView, whereas showSnackbar uses contentLayout.
        Snackbar.make(welcomeView, R.string.imgur_login_successful, Snackbar.LENGTH_SHORT).show();
    }

    @Subscribe
    public void onFlickrLoginEvent(EventPair pair) {
        String verifier = pair.second;
        // pair.second is wrapped as the verifier and pair.first, the request token, is passed
        // alongside it. The card for the Flickr error is removed only on success.
        flickrErrorManager.requestAccessToken(new Verifier(verifier), pair.first, new FlickrAccountCard.LoginListener() {
            @Override
            public void onLoginSuccess() {
                if (accountErrorCard != null) {
                    accountErrorsContainer.removeView(accountErrorCard);
                    accountErrorCard = null;
                }
                Snackbar.make(welcomeView, R.string.flickr_login_successful, Snackbar.LENGTH_SHORT).show();
            }

            @Override
            public void onLoginFailure() {
                // On failure the Flickr error card is left in place and only the message is shown.
                Snackbar.make(welcomeView, R.string.flickr_login_fail, Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetched again because the manager may have been created or replaced while the fragment
        // was paused; a null or disconnected manager skips all syncing.
        castManager = CastManager.getInstance();
        if (castManager != null && castManager.isConnected()) {
            //Sync to let know the audiocard status
            if (castManager.mediaRemoteEnabled) {
                // Current audio info is requested only while an audio widget has turned on the
                // media remote.
                castManager.sendMediaCommand(AdsState.ACTION_GET_INFO);
            }
            //for mapcards
            for (MapWidgetCard card : mapWidgetViews) {
                // One request per map card, addressed by its widget id and with no extra payload.
                castManager.sendMapMessage(AdsState.GET_MAP_INFO, card.getWidgetId(), null);
            }
            //for notecards
            if (noteWidgetViews != null) {
                for (NoteWidgetCard card : noteWidgetViews) {
                    // Each note card is asked for its state through a "note" WidgetMessage with
                    // the "get-info" action, sent as JSON text.
                    CastManager.getInstance().sendMessage(new WidgetMessage("note", card.getWidgetId(), "get-info").toJSONString());
                }
            }
        }
        // Error cards are rebuilt on every resume so a login or dismissal done elsewhere is
        // reflected.
        updateErrorCards();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onClick(View v) {
        // Only the two add buttons have fixed ids here; every other clicked view is handled as a
        // widget overflow button.
        switch (v.getId()) {
            case (R.id.new_widget_button):
                ErrorReporter.debug("New widget fab button clicked");
                widgetTypeDialog.show();
                break;
            case (R.id.add_new_widget_large):
                ErrorReporter.debug("Intro new widget button clicked");
                widgetTypeDialog.show();
                break;
            default:
                ErrorReporter.debug("Widget overflow options button pressed");
                //set selected widget
                selectedWidget = (Widget) v.getTag();
                // instantiate the popup
                PopupMenu popup = new PopupMenu(getActivity(), v);
                popup.setOnMenuItemClickListener(this);
                //inflate the popup
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.widget_contextual_menu, popup.getMenu());
                popup.show();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.edit_widget:
                ErrorReporter.debug("Edit widget overflow menu button pressed");
                Intent intent = new Intent();
                //Start activity and pass parameters
                if (selectedWidget.getType().equals("clock")) {
                    intent = new Intent(getActivity(), EditClockWidgetActivity.class);
                } else if (selectedWidget.getType().equals("weather")) {
                    intent = new Intent(getActivity(), EditWeatherWidgetActivity.class);
                } else if (selectedWidget.getType().equals("rss")) {
                    intent = new Intent(getActivity(), EditRSSWidgetActivity.class);
                } else if (selectedWidget.getType().equals("calendar")) {
                    intent = new Intent(getActivity(), EditCalendarWidgetActivity.class);
                } else if (selectedWidget.getType().equals("stocks")) {
                    intent = new Intent(getActivity(), EditStockWidgetActivity.class);
                } else if (selectedWidget.getType().equals("audio")) {
                    intent = new Intent(getActivity(), EditAudioWidgetActivity.class);
                } else if (selectedWidget.getType().equals("map")) {
                    intent = new Intent(getActivity(), EditMapWidgetActivity.class);
                } else if (selectedWidget.getType().equals("break")) {
                    intent = new Intent(getActivity(), EditBreakWidgetActivity.class);
                } else if (selectedWidget.getType().equals("note")) {
                    intent = new Intent(getActivity(), EditNoteWidgetActivity.class);
                }
                // Editors receive edit set to true, the database row id as "edit_id" and the typed
                // widget id as "widget_id".
                intent.putExtra("edit", true);
                intent.putExtra("edit_id", selectedWidget.getId());
                intent.putExtra("widget_id", selectedWidget.getWidgetId());
                startActivity(intent);
                return true;
            case R.id.delete_widget:
                ErrorReporter.debug("Delete widget overflow menu button pressed");
                //Register listener for deletion complete
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deleteReceiver, new IntentFilter("dialog-complete"));
                //Launch deletion dialog
                Bundle bundle = new Bundle();
                // The delete dialog uses different keys from the editors: "widgetid" for the row
                // id and "typedwidgetid" for the typed widget id.
                bundle.putLong("widgetid", selectedWidget.getId());
                bundle.putLong("typedwidgetid", selectedWidget.getWidgetId());
                bundle.putString("widget_type", selectedWidget.getType());
                DeleteWidgetDialog dialog = new DeleteWidgetDialog();
                dialog.setArguments(bundle);
                dialog.show(getFragmentManager(), "DeleteWidgetDialog");
                return true;
            default:
                // Returning false leaves any other menu item unhandled by this listener.
                return false;
        }
    }


    /**
     * message is a string resource id and duration a Snackbar length such as LENGTH_SHORT;
     * contentLayout must already be inflated.
     */
    public void showSnackbar(int message, int duration) {
        Snackbar.make(contentLayout, message, duration).show();
    }

    /**
     * Sticky delivery hands over the latest purchase state as soon as the fragment registers, and
     * MAIN mode runs this on the main thread, which adding a view requires.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onPurchaseEvent(PurchaseEvent event) {
        // The ad view is added only when the remove-ads entry maps to FALSE, the fragment is
        // attached, and no ad view was added before, so repeated events add it at most once.
        if (event.getData(AdsState.REMOVE_ADS_SKU) == Boolean.FALSE && getActivity() != null && adView == null) {
            adView = ((MainActivity) getActivity()).getAdView();
            if (adView != null)
                mainFragmentLayout.addView(adView);
        }
    }

    @Override
    public void onDestroyView() {
        // Unregistering before the view is torn down stops event handlers from touching destroyed
        // views; the next onCreateView registers again.
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

}
