/*
 * Turns the dashboard's stored state (greenDAO widget tables, shared preferences and linked
 * account preferences) into JSON for a cast receiver. compileWidgets is the main path: it builds
 * the per-type widget arrays with org.json, adds a header, and builds a Gson settings object from
 * theme, layout and server data. It then waits for compileAccounts, whose Google step is
 * asynchronous, before it attaches the settings, sends the payload through CastManager and
 * broadcasts it locally. The class is a lazily created singleton whose DAOs, preferences and
 * sender are fixed at first construction, while its context is replaced on every getInstance call.
 * buildBackgroundSettings and the static credential and server helpers can also be called on their
 * own.
 */
package com.torrira.dashboardcast.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.torrira.dashboardcast.DashboardCastApplication;
import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.database.AlbumDao;
import com.torrira.dashboardcast.database.AudioWidget;
import com.torrira.dashboardcast.database.AudioWidgetDao;
import com.torrira.dashboardcast.database.BackgroundAlbum;
import com.torrira.dashboardcast.database.BackgroundAlbumCollection;
import com.torrira.dashboardcast.database.BackgroundAlbumCollectionDao;
import com.torrira.dashboardcast.database.BackgroundAlbumDao;
import com.torrira.dashboardcast.database.BreakWidget;
import com.torrira.dashboardcast.database.BreakWidgetDao;
import com.torrira.dashboardcast.database.CalendarWidget;
import com.torrira.dashboardcast.database.CalendarWidgetDao;
import com.torrira.dashboardcast.database.ClockWidget;
import com.torrira.dashboardcast.database.ClockWidgetDao;
import com.torrira.dashboardcast.database.DaoSession;
import com.torrira.dashboardcast.database.ImageDao;
import com.torrira.dashboardcast.database.MapWidget;
import com.torrira.dashboardcast.database.MapWidgetDao;
import com.torrira.dashboardcast.database.NoteWidget;
import com.torrira.dashboardcast.database.NoteWidgetDao;
import com.torrira.dashboardcast.database.Podcast;
import com.torrira.dashboardcast.database.PodcastEpisode;
import com.torrira.dashboardcast.database.RSSWidget;
import com.torrira.dashboardcast.database.RSSWidgetDao;
import com.torrira.dashboardcast.database.StocksWidget;
import com.torrira.dashboardcast.database.StocksWidgetDao;
import com.torrira.dashboardcast.database.WeatherWidget;
import com.torrira.dashboardcast.database.WeatherWidgetDao;
import com.torrira.dashboardcast.database.Widget;
import com.torrira.dashboardcast.database.WidgetDao;
import com.torrira.dashboardcast.retrofit.ApiClient;
import com.torrira.dashboardcast.server.DashboardServer;
import com.torrira.dashboardcast.utils.accounts.FlickrAccountCard;
import com.torrira.dashboardcast.utils.accounts.GoogleAccountUtils;
import com.torrira.dashboardcast.utils.accounts.ImgurAccountUtils;

import de.greenrobot.dao.query.QueryBuilder;

import app.logging.ErrorReporter;

import java.lang.reflect.Type;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WidgetSettingsCompiler {

    /**
     * Copied from the application's static fields when the singleton is first built, then stamped
     * into every widgets payload as appVersion and appVersionCode.
     */
    private String appVersion = DashboardCastApplication.versionName;
    private int appVersionCode = DashboardCastApplication.versionCode;

    public interface EmptyMarker {
    }

    /**
     * Receives the finished accounts object from compileAccounts, whether or not Google
     * credentials were obtained.
     */
    public interface SettingsCallback {
        void onResult(JsonObject json);
    }

    /**
     * Used only inside compileWidgets to hand over the completed settings object, which is then
     * attached to the payload and sent.
     */
    public interface WidgetsCallback {
        void onReceived(JsonObject json);
    }

    /**
     * onSuccess carries the Google account object. onFailure means no account is stored or the
     * token fetch failed, and compileAccounts treats both outcomes as completion.
     */
    public interface CredentialsCallback {
        void onSuccess(JsonObject json);
        void onFailure();
    }

    /**
     * Taken once from the application DaoSession in the constructor. Every compile calls loadAll,
     * so each payload reflects the whole table at that moment.
     */
    private WidgetDao widgetDao;
    private ClockWidgetDao clockWidgetDao;
    private WeatherWidgetDao weatherWidgetDao;
    private RSSWidgetDao rssWidgetDao;
    private CalendarWidgetDao calendarWidgetDao;
    private StocksWidgetDao stocksWidgetDao;
    private AudioWidgetDao audioWidgetDao;
    private MapWidgetDao mapWidgetDao;
    private BreakWidgetDao breakWidgetDao;
    private NoteWidgetDao noteWidgetDao;
    private AlbumDao albumDao;
    private ImageDao imageDao;


    /**
     * Default shared preferences of the context given at first creation. Every theme, layout,
     * widget and background setting is read from here with a hard-coded default.
     */
    private SharedPreferences preferences;

    /**
     * Replaced on each getInstance call, so resources, colors, account helpers and the broadcast
     * use the most recent caller's context.
     */
    Context context;
    /**
     * The cast sender, obtained once. compileWidgets checks isConnected on it before each send.
     */
    CastManager sender;

    /**
     * Created on the first getInstance call and shared by all later callers.
     */
    public static WidgetSettingsCompiler instance;

    /**
     * The first call runs the constructor. Later calls only swap the context, so a second caller
     * gets the same DAOs, preferences and sender, but resources are now resolved through its own
     * context.
     */
    public static WidgetSettingsCompiler getInstance(Context context) {
        if (instance == null) {
            instance = new WidgetSettingsCompiler(context);
        } else {
            instance.context = context;
        }
        return instance;
    }

    /**
     * Wires every widget DAO from one DaoSession, so DashboardCastApplication.getDaoSession must
     * already return a session when the first getInstance call happens.
     */
    private WidgetSettingsCompiler(Context context) {
        this.context = context;
        sender = CastManager.getInstance();

        DaoSession daoSession = DashboardCastApplication.getDaoSession();
        widgetDao = daoSession.getWidgetDao();
        clockWidgetDao = daoSession.getClockWidgetDao();
        weatherWidgetDao = daoSession.getWeatherWidgetDao();
        rssWidgetDao = daoSession.getRSSWidgetDao();
        calendarWidgetDao = daoSession.getCalendarWidgetDao();
        stocksWidgetDao = daoSession.getStocksWidgetDao();
        audioWidgetDao = daoSession.getAudioWidgetDao();
        mapWidgetDao = daoSession.getMapWidgetDao();
        breakWidgetDao = daoSession.getBreakWidgetDao();
        noteWidgetDao = daoSession.getNoteWidgetDao();
        albumDao = daoSession.getAlbumDao();
        imageDao = daoSession.getImageDao();

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }


    /*
     *  WIDGETS
     */

    public final void refresh() {
        // Equivalent to compileWidgets(true): the payload is pushed to the receiver if the sender
        // is connected.
        ErrorReporter.debug("Refresh widgets");
        compileWidgets(true);
    }

    /**
     * Builds the widget arrays and header synchronously and the settings object synchronously
     * except for the accounts. The send and the local broadcast happen only inside the
     * compileAccounts callback, so they can run after this method returns. With sendToCast false
     * the payload is still fully built and broadcast, but never sent.
     */
    public final void compileWidgets(final boolean sendToCast) {
        ErrorReporter.debug("Compile widgets");

        // Starts as an empty object so that, if buildWidgetsJson throws, the header and settings
        // still go out without widget arrays.
        JSONObject json = new JSONObject();
        try {
            json = buildWidgetsJson();
        } catch (JSONException e) {
            ErrorReporter.error(e, null);
        }

        try {
            json.put("name", "widgets");
            json.put("appVersion", appVersion);
            json.put("appVersionCode", appVersionCode);
            // org.json stores the Locale object and writes it through its toString when
            // serialized, e.g. "en_US".
            json.put("locale", context.getResources().getConfiguration().locale);
            json.put("type", "widgets");
        } catch (JSONException e) {
            ErrorReporter.error(e, null);
        }

        // A final copy is needed because json was reassigned above and the anonymous callback must
        // capture it.
        final JSONObject widgetsJson = json;
        WidgetsCallback callback = new WidgetsCallback() {
            @Override
            public void onReceived(JsonObject settings) {
                try {
                    // The Gson settings object is round-tripped through its string form into
                    // org.json, the payload's own type. If that parse fails, the error is logged
                    // and the payload is sent without "settings".
                    widgetsJson.put("settings", new JSONObject(settings.toString()));
                } catch (JSONException e) {
                    ErrorReporter.error(e, null);
                }

                // Stays false when the sender is disconnected or sendToCast is false; the
                // broadcast reports this value.
                boolean refreshed = false;
                if (sender.isConnected() && sendToCast) {
                    refreshed = sender.sendMessage(widgetsJson.toString());
                }


                // Always sent, even when nothing reached the receiver. Listeners registered for
                // "extra-widget-data-sent" get the full payload string and the boolean send
                // result.
                LocalBroadcastManager
                        .getInstance(context.getApplicationContext())
                        .sendBroadcast(
                                new Intent("extra-widget-data-sent")
                                        .putExtra("extra-widget-data", widgetsJson.toString())
                                        .putExtra("extra-widget-send-result", refreshed)
                        );
            }
        };


        /*
         *  WIDGET SETTINGS
         */
        final JsonObject settingsJson = new JsonObject();

        // Defaults apply when a key was never saved: scrolling on at speed 20, time-format flag
        // true, auto refresh off with interval 20.
        boolean scrollWidgets = preferences.getBoolean("pref_scroll_widgets", true);
        int widgetScrollSpeed = preferences.getInt("pref_widget_scroll_speed", 20);

        boolean prefTimeFormat = preferences.getBoolean("prefered_time_format", true);

        boolean autoRefresh = preferences.getBoolean("chromecast_widget_refresh_toggle", false);
        int autoRefreshInterval = preferences.getInt("chromecast_widget_refresh_interval", 20);

        settingsJson.addProperty("scrollWidgets", scrollWidgets);
        settingsJson.addProperty("widgetScrollSpeed", widgetScrollSpeed);
        settingsJson.add("themeSettings", buildThemeSettings());
        settingsJson.add("layoutSettings", buildLayoutSettings());
        // Sent as the string "true" or "false" through String.valueOf, unlike the other flags,
        // which are JSON booleans.
        settingsJson.addProperty("time_format", String.valueOf(prefTimeFormat));
        settingsJson.addProperty("autoRefresh", autoRefresh);
        settingsJson.addProperty("autoRefreshInterval", autoRefreshInterval);
        settingsJson.add("serverInfo", compileServerInfo(context));

        // "userCredentials" is the last settings key, added when compileAccounts completes. Only
        // then does the widgets callback attach settings and send, so nothing is sent before the
        // accounts step reports back.
        compileAccounts(new SettingsCallback() {
            @Override
            public void onResult(JsonObject result) {
                settingsJson.add("userCredentials", result);
                callback.onReceived(settingsJson);
            }
        });
    }

    /**
     * "widgets" is always present, even as an empty array. Each typed array is added only when it
     * has at least one row, so the receiver must treat a missing key as "no widgets of that type".
     */
    public final JSONObject buildWidgetsJson() throws JSONException {
        JSONObject json = new JSONObject();

        JSONArray widgetsArray = widgetsArray();
        JSONArray clockWidgetsArray = clockWidgetsArray();
        JSONArray weatherWidgetsArray = weatherWidgetsArray();
        JSONArray rssWidgetsArray = rssWidgetsArray();
        JSONArray calendarWidgetsArray = calendarWidgetsArray();
        JSONArray stocksWidgetsArray = stocksWidgetsArray();
        JSONArray breakWidgetsArray = breakWidgetsArray();
        JSONArray audioWidgetsArray = audioWidgetsArray();
        JSONArray mapWidgetsArray = mapWidgetsArray();
        JSONArray noteWidgetsArray = noteWidgetsArray();

        json.put("widgets", widgetsArray);
        if (clockWidgetsArray.length() > 0) json.put("clockWidgets", clockWidgetsArray);
        if (weatherWidgetsArray.length() > 0) json.put("weatherWidgets", weatherWidgetsArray);
        if (rssWidgetsArray.length() > 0) json.put("rssWidgets", rssWidgetsArray);
        if (calendarWidgetsArray.length() > 0) json.put("calendarWidgets", calendarWidgetsArray);
        // The key is spelled "stockWidgets" here, and the receiver must read that exact name.
        if (stocksWidgetsArray.length() > 0) json.put("stockWidgets", stocksWidgetsArray);
        if (audioWidgetsArray.length() > 0) json.put("audioWidgets", audioWidgetsArray);
        if (mapWidgetsArray.length() > 0) json.put("mapWidgets", mapWidgetsArray);
        if (noteWidgetsArray.length() > 0) json.put("noteWidgets", noteWidgetsArray);

        if (breakWidgetsArray.length() > 0) json.put("breakWidgets", breakWidgetsArray);

        return json;
    }

    /**
     * Serializes every generic Widget row with the shared ApiClient Gson, so that Gson's
     * configuration decides the field names. The string is then re-parsed into an org.json array;
     * on a parse error the method logs it and returns an empty array.
     */
    private JSONArray widgetsArray() {
        JSONArray jsonArray;

        List<Widget> widgetList = widgetDao.loadAll();
        Gson gson = ApiClient.getInstance().gson;
        String json = gson.toJson(widgetList);

        try {
            jsonArray = new JSONArray(json);
        } catch (JSONException e) {
            ErrorReporter.error(e, null);
            jsonArray = new JSONArray();
        }

        return jsonArray;
    }


    /**
     * Clock rows have no custom serializer, so every field the shared Gson exposes on ClockWidget
     * is sent.
     */
    private JSONArray clockWidgetsArray() {
        JSONArray jsonArray;

        List<ClockWidget> clockWidgetList = clockWidgetDao.loadAll();
        Gson gson = ApiClient.getInstance().gson;
        String json = gson.toJson(clockWidgetList);
        try {
            jsonArray = new JSONArray(json);
        } catch (JSONException e) {
            ErrorReporter.error(e, null);
            jsonArray = new JSONArray();
        }
        return jsonArray;
    }

    /**
     * A custom serializer picks and renames the fields. Gson's addProperty stores a null value as
     * JSON null, so a missing unit or location still appears as a key.
     */
    private JSONArray weatherWidgetsArray() {
        JSONArray jsonArray;

        List<WeatherWidget> weatherWidgetList = weatherWidgetDao.loadAll();
        GsonBuilder gsonBuilder = new GsonBuilder().registerTypeAdapter(WeatherWidget.class, new JsonSerializer() {
            @Override
            public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
                WeatherWidget weatherWidget = (WeatherWidget) src;
                JsonObject json = new JsonObject();
                json.addProperty("id", weatherWidget.getId());
                json.addProperty("widgetId", weatherWidget.getWidgetId());
                json.addProperty("unit", weatherWidget.getUnit());
                json.addProperty("location", weatherWidget.getLocation());
                // Latitude and longitude are written only when set, so the receiver sees them as
                // absent rather than null.
                if (weatherWidget.getLatitude() != null) {
                    json.addProperty("latitude", weatherWidget.getLatitude());
                }
                if (weatherWidget.getLongitude() != null) {
                    json.addProperty("longitude", weatherWidget.getLongitude());
                }
                // Without coordinates, two extra keys are added: "details" mirrors
                // showDailyLowHigh, and "forecast" is true when forecastDays is above zero. For
                // example, forecastDays 3 gives true and forecastDays 0 gives false.
                if (weatherWidget.getLatitude() == null) {
                    json.addProperty("details", weatherWidget.getShowDailyLowHigh());
                    json.addProperty("forecast", weatherWidget.getForecastDays() > 0);
                }
                json.addProperty("showLowHigh", weatherWidget.getShowDailyLowHigh());
                json.addProperty("showPrecipitation", weatherWidget.getShowPrecipitation());
                json.addProperty("showWind", weatherWidget.getShowWind());
                json.addProperty("showCloudCover", weatherWidget.getShowCloudCover());
                json.addProperty("showHumidity", weatherWidget.getShowHumidity());
                json.addProperty("showPressure", weatherWidget.getShowPressure());
                json.addProperty("showSunriseSunset", weatherWidget.getShowSunriseSunset());
                json.addProperty("forecastDays", weatherWidget.getForecastDays());
                return json;
            }
        });
        gsonBuilder.disableHtmlEscaping();
        Gson gson = gsonBuilder.create();


        String json = gson.toJson(weatherWidgetList);
        try {
            jsonArray = new JSONArray(json);
        } catch (JSONException e) {
            ErrorReporter.error(e, null);
            jsonArray = new JSONArray();
        }
        return jsonArray;
    }

    /**
     * Only five keys go out per feed, and the stored feed URL is sent under "url".
     */
    private JSONArray rssWidgetsArray() {
        JSONArray jsonArray;

        List<RSSWidget> rssWidgetList = rssWidgetDao.loadAll();
        GsonBuilder gsonBuilder = new GsonBuilder().registerTypeAdapter(RSSWidget.class, new JsonSerializer() {
            @Override
            public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
                RSSWidget urlWidget = (RSSWidget) src;
                JsonObject json = new JsonObject();
                json.addProperty("id", urlWidget.getId());
                json.addProperty("widgetId", urlWidget.getWidgetId());
                json.addProperty("url", urlWidget.getFeedUrl());
                json.addProperty("showImages", urlWidget.getShowImages());
                json.addProperty("stripHtmlTags", urlWidget.getStripHtmlTags());
                return json;
            }
        });
        gsonBuilder.disableHtmlEscaping();
        Gson gson = gsonBuilder.create();

        String json = gson.toJson(rssWidgetList);
        try {
            jsonArray = new JSONArray(json);
        } catch (JSONException e) {
            ErrorReporter.error(e, null);
            jsonArray = new JSONArray();
        }
        return jsonArray;
    }

    /**
     * Calendar getters are renamed on the wire: calendar type becomes "type", getSelectCalendars
     * becomes "useCustomCalendars", getSelectedCalendars becomes "customCalendars", and the daily
     * start, end and scroll values become startHour, endHour and scrollCalendar.
     */
    private JSONArray calendarWidgetsArray() {
        JSONArray jsonArray;

        List<CalendarWidget> calendarWidgetList = calendarWidgetDao.loadAll();
        GsonBuilder gsonBuilder = new GsonBuilder().registerTypeAdapter(CalendarWidget.class, new JsonSerializer() {
            @Override
            public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
                CalendarWidget calendarWidget = (CalendarWidget) src;
                JsonObject json = new JsonObject();
                json.addProperty("id", calendarWidget.getId());
                json.addProperty("widgetId", calendarWidget.getWidgetId());
                json.addProperty("type", calendarWidget.getCalendarType());
                json.addProperty("useCustomCalendars", calendarWidget.getSelectCalendars());
                json.addProperty("customCalendars", calendarWidget.getSelectedCalendars());
                json.addProperty("startHour", calendarWidget.getDailyCalendarStart());
                json.addProperty("endHour", calendarWidget.getDailyCalendarEnd());
                json.addProperty("scrollCalendar", calendarWidget.getDailyCalendarScroll());
                return json;
            }
        });
        gsonBuilder.disableHtmlEscaping();
        Gson gson = gsonBuilder.create();

        String json = gson.toJson(calendarWidgetList);
        try {
            jsonArray = new JSONArray(json);
        } catch (JSONException e) {
            ErrorReporter.error(e, null);
            jsonArray = new JSONArray();
        }
        return jsonArray;
    }

    /**
     * The symbols value is sent exactly as getStockSymbols stores it, without splitting or
     * validation.
     */
    private JSONArray stocksWidgetsArray() {
        JSONArray jsonArray;

        List<StocksWidget> stocksWidgetList = stocksWidgetDao.loadAll();
        GsonBuilder gsonBuilder = new GsonBuilder().registerTypeAdapter(StocksWidget.class, new JsonSerializer() {
            @Override
            public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
                StocksWidget stocksWidget = (StocksWidget) src;
                JsonObject json = new JsonObject();
                json.addProperty("id", stocksWidget.getId());
                json.addProperty("widgetId", stocksWidget.getWidgetId());
                json.addProperty("symbols", stocksWidget.getStockSymbols());
                return json;
            }
        });
        gsonBuilder.disableHtmlEscaping();
        Gson gson = gsonBuilder.create();

        String json = gson.toJson(stocksWidgetList);
        try {
            jsonArray = new JSONArray(json);
        } catch (JSONException e) {
            ErrorReporter.error(e, null);
            jsonArray = new JSONArray();
        }
        return jsonArray;
    }

    /**
     * Each audio row gets a nested "audioOptions" object whose keys depend on the audio type. A
     * null type is treated as "url".
     */
    private JSONArray audioWidgetsArray() {
        JSONArray jsonArray;

        List<AudioWidget> audioWidgetList = audioWidgetDao.loadAll();
        GsonBuilder gsonBuilder = new GsonBuilder().registerTypeAdapter(AudioWidget.class, new JsonSerializer() {
            @Override
            public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
                AudioWidget audioWidget = (AudioWidget) src;
                JsonObject json = new JsonObject();
                json.addProperty("id", audioWidget.getId());
                json.addProperty("widgetId", audioWidget.getWidgetId());
                json.addProperty("autoPlay", audioWidget.getAutoPlay());
                json.addProperty("showWidget", audioWidget.getShowWidget());

                JsonObject audioOptionsJson = new JsonObject();

                String audioType = audioWidget.getAudioType();
                if (audioType == null) {
                    audioType = "url";
                }

                audioOptionsJson.addProperty("type", audioType);

                String key;
                String value;

                // The comparison ignores case, so "URL" also takes the URL branch. Any other
                // value, whatever it is, is handled as a podcast and then requires getPodcast to
                // return an object.
                if (audioType.equalsIgnoreCase("url")) {
                    key = "url";
                    value = audioWidget.getUrl();
                } else {
                    Podcast podcast = audioWidget.getPodcast();
                    PodcastEpisode podcastEpisode = audioWidget.getPodcastEpisode();

                    audioOptionsJson.addProperty("podcast_title", podcast.getTitle());
                    audioOptionsJson.addProperty("collectionId", podcast.getCollectionId());

                    key = "episode_title";
                    // With no episode selected, the episode title is an empty string and the URL
                    // written below is "-1". For example, a podcast with no episode yields
                    // episode_title "" and url "-1".
                    value = (podcastEpisode != null) ? podcastEpisode.getTitle() : "";

                    audioOptionsJson.addProperty("url", (podcastEpisode != null) ? podcastEpisode.getUrl() : "-1");
                }

                // Adds the branch-specific pair last: "url" in the URL branch, or "episode_title"
                // in the podcast branch, where "url" was already set.
                audioOptionsJson.addProperty(key, value);
                json.add("audioOptions", audioOptionsJson);

                return json;
            }
        });
        gsonBuilder.disableHtmlEscaping();
        Gson gson = gsonBuilder.create();

        String json = gson.toJson(audioWidgetList);
        try {
            jsonArray = new JSONArray(json);
        } catch (JSONException e) {
            ErrorReporter.error(e, null);
            jsonArray = new JSONArray();
        }
        return jsonArray;
    }

    /**
     * Every map gets the common location, zoom and panel keys. A "directions" map adds
     * directionsOptions, a "weather" map adds overlayOptions, and any other type gets neither.
     * getMapType must not be null, because equals is called on it.
     */
    private JSONArray mapWidgetsArray() {
        JSONArray jsonArray;

        List<MapWidget> mapWidgetList = mapWidgetDao.loadAll();
        GsonBuilder gsonBuilder = new GsonBuilder()
                .registerTypeAdapter(MapWidget.class, new JsonSerializer() {
                    @Override
                    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
                        MapWidget mapWidget = (MapWidget) src;
                        JsonObject json = new JsonObject();
                        json.addProperty("id", mapWidget.getId());
                        json.addProperty("widgetId", mapWidget.getWidgetId());
                        json.addProperty("type", mapWidget.getMapType());
                        json.addProperty("defaultLocation", mapWidget.getDefaultLocationName());
                        json.addProperty("defaultLatitude", mapWidget.getDefaultLatitude());
                        json.addProperty("defaultLongitude", mapWidget.getDefaultLongitude());
                        json.addProperty("defaultZoom", mapWidget.getDefaultZoom());
                        json.addProperty("showInfoPanel", mapWidget.getShowInfoPanel());
                        json.addProperty("showTraffic", mapWidget.getShowTraffic());

                        if (mapWidget.getMapType().equals("directions")) {
                            JsonObject directionsOptions = new JsonObject();
                            directionsOptions.addProperty("startPoint", mapWidget.getStartLocationName());
                            directionsOptions.addProperty("startLatitude", mapWidget.getStartLocationLatitude());
                            directionsOptions.addProperty("startLongitude", mapWidget.getStartLocationLongitude());

                            directionsOptions.addProperty("endPoint", mapWidget.getEndLocationName());
                            directionsOptions.addProperty("endLatitude", mapWidget.getEndLocationLatitude());
                            directionsOptions.addProperty("endLongitude", mapWidget.getEndLocationLongitude());

                            directionsOptions.addProperty("directionsMode", mapWidget.getDirectionsMode());

                            directionsOptions.addProperty("pathColor", AdsState.toHexColor(mapWidget.getPathColor()));
                            // Path width and opacity go out one higher than stored. For example,
                            // stored width 0 is sent as 1, and stored opacity 4 is sent as 5.
                            directionsOptions.addProperty("pathWidth", mapWidget.getPathWidth() + 1);
                            directionsOptions.addProperty("pathOpacity", mapWidget.getPathOpacity() + 1);
                            json.add("directionsOptions", directionsOptions);
                        } else if (mapWidget.getMapType().equals("weather")) {
                            JsonObject overlayOptions = new JsonObject();
                            overlayOptions.addProperty("type", mapWidget.getOverlayType());
                            overlayOptions.addProperty("opacity", mapWidget.getOverlayOpacity());
                            json.add("overlayOptions", overlayOptions);
                        }

                        return json;
                    }
                });
        gsonBuilder.disableHtmlEscaping();
        Gson gson = gsonBuilder.create();

        String json = gson.toJson(mapWidgetList);
        try {
            jsonArray = new JSONArray(json);
        } catch (JSONException e) {
            ErrorReporter.error(e, null);
            jsonArray = new JSONArray();
        }
        return jsonArray;
    }

    /**
     * Break rows use the shared Gson with no custom serializer, like clock rows.
     */
    private JSONArray breakWidgetsArray() {
        JSONArray jsonArray;

        List<BreakWidget> breakWidgetList = breakWidgetDao.loadAll();
        Gson gson = ApiClient.getInstance().gson;
        String json = gson.toJson(breakWidgetList);

        try {
            jsonArray = new JSONArray(json);
        } catch (JSONException e) {
            ErrorReporter.error(e, null);
            jsonArray = new JSONArray();
        }

        return jsonArray;
    }

    /**
     * The "name" key comes from the linked Widget row through getWidget, not from the note row
     * itself, so each note must have a parent widget.
     */
    private JSONArray noteWidgetsArray() {
        JSONArray jsonArray;

        List<NoteWidget> noteWidgetList = noteWidgetDao.loadAll();

        Gson gson = new GsonBuilder().registerTypeAdapter(NoteWidget.class, new JsonSerializer() {
            @Override
            public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
                NoteWidget noteWidget = (NoteWidget) src;
                JsonObject json = new JsonObject();
                json.addProperty("id", noteWidget.getId());
                json.addProperty("widgetId", noteWidget.getWidgetId());
                json.addProperty("name", noteWidget.getWidget().getName());

                json.addProperty("fontSize", noteWidget.getFontSize());
                json.addProperty("scrollSpeed", noteWidget.getScrollSpeed());
                return json;
            }
        }).create();

        String json = gson.toJson(noteWidgetList);
        try {
            jsonArray = new JSONArray(json);
        } catch (JSONException e) {
            ErrorReporter.error(e, null);
            jsonArray = null;
        }
        return jsonArray;
    }


    /*
     *  THEME
     */
    public final JsonObject buildThemeSettings() {
        // String and color defaults come from app resources, numeric defaults are literals. The
        // preference keys, including "seperator", must stay spelled exactly as written, or saved
        // values are no longer found.
        String theme = preferences.getString("chromecast_theme", context.getResources().getString(R.string.chromecast_theme_light_val));
        int themeBackgroundOpacity = preferences.getInt("chromecast_theme_background_opacity", 90);
        String fontSize = preferences.getString("chromecast_font_size", context.getResources().getString(R.string.chromecast_font_size_medium_val));
        boolean widgetShadow = preferences.getBoolean("chromecast_widget_shadow", true);
        int widgetBorderRadius = preferences.getInt("chromecast_theme_border_radius", 2);
        int widgetBackgroundColor = preferences.getInt("chromecast_theme_widget_background_color", ContextCompat.getColor(context, R.color.theme_widget_background_color_default));
        boolean showListSeparator = preferences.getBoolean("chromecast_theme_show_list_seperator", true);
        int listSeparatorColor = preferences.getInt("chromecast_theme_list_separator_color", ContextCompat.getColor(context, R.color.theme_list_separator_color_default));
        int iconColor = preferences.getInt("chromecast_theme_icon_color", ContextCompat.getColor(context, R.color.theme_icon_color_default));

        int primaryTitleFontColor = preferences.getInt("chromecast_theme_primary_title_font_color", ContextCompat.getColor(context, R.color.theme_primary_title_color_default));
        int secondaryTitleFontColor = preferences.getInt("chromecast_theme_secondary_title_font_color", ContextCompat.getColor(context, R.color.theme_secondary_title_color_default));
        // The primary content color is stored under "chromecast_theme_content_font_color", which
        // has no "primary" in it, and is sent as primaryContentFontColor.
        int primaryContentFontColor = preferences.getInt("chromecast_theme_content_font_color", ContextCompat.getColor(context, R.color.theme_primary_content_color_default));
        int secondaryContentFontColor = preferences.getInt("chromecast_theme_secondary_content_font_color", ContextCompat.getColor(context, R.color.theme_secondary_content_color_default));
        int positiveFontColor = preferences.getInt("chromecast_theme_positive_font_color", ContextCompat.getColor(context, R.color.theme_positive_color_default));
        int negativeFontColor = preferences.getInt("chromecast_theme_negative_font_color", ContextCompat.getColor(context, R.color.theme_negative_color_default));
        int errorFontColor = preferences.getInt("chromecast_theme_error_font_color", ContextCompat.getColor(context, R.color.theme_error_color_default));

        int loadingBackgroundColor = preferences.getInt("chromecast_theme_loading_background_color", ContextCompat.getColor(context, R.color.theme_loading_background_color_default));
        int loadingHighlightColor = preferences.getInt("chromecast_theme_loading_highlight_color", ContextCompat.getColor(context, R.color.theme_loading_highlight_color_default));

        JsonObject themeSettings = new JsonObject();
        themeSettings.addProperty("theme", theme);
        themeSettings.addProperty("themeBackgroundOpacity", themeBackgroundOpacity);
        themeSettings.addProperty("fontSize", fontSize);
        themeSettings.addProperty("widgetShadow", widgetShadow);
        themeSettings.addProperty("widgetBorderRadius", widgetBorderRadius);
        // Every color int is converted with toHexColor before sending, so the receiver always gets
        // strings for colors.
        themeSettings.addProperty("widgetBackgroundColor", AdsState.toHexColor(widgetBackgroundColor));
        themeSettings.addProperty("showListSeparator", showListSeparator);
        themeSettings.addProperty("listSeparatorColor", AdsState.toHexColor(listSeparatorColor));
        themeSettings.addProperty("iconColor", AdsState.toHexColor(iconColor));
        themeSettings.addProperty("primaryTitleFontColor", AdsState.toHexColor(primaryTitleFontColor));
        themeSettings.addProperty("secondaryTitleFontColor", AdsState.toHexColor(secondaryTitleFontColor));
        themeSettings.addProperty("primaryContentFontColor", AdsState.toHexColor(primaryContentFontColor));
        themeSettings.addProperty("secondaryContentFontColor", AdsState.toHexColor(secondaryContentFontColor));
        themeSettings.addProperty("positiveFontColor", AdsState.toHexColor(positiveFontColor));
        themeSettings.addProperty("negativeFontColor", AdsState.toHexColor(negativeFontColor));
        themeSettings.addProperty("errorFontColor", AdsState.toHexColor(errorFontColor));
        themeSettings.addProperty("loadingBackgroundColor", AdsState.toHexColor(loadingBackgroundColor));
        themeSettings.addProperty("loadingHighlightColor", AdsState.toHexColor(loadingHighlightColor));

        return themeSettings;
    }


    /*
     *  LAYOUT
     */
    public final JsonObject buildLayoutSettings() {
        // Padding preferences are sent under "Margin" names. The column count is stored as a
        // string and parsed, so a non-numeric value throws NumberFormatException out of this
        // method.
        int horizontalPadding = preferences.getInt("dashboard_layout_padding_horizontal", 5);
        int verticalPadding = preferences.getInt("dashboard_layout_padding_vertical", 5);
        int widgetHorizontalPadding = preferences.getInt("dashboard_layout_widget_padding_horizontal", 5);
        int widgetVerticalPadding = preferences.getInt("dashboard_layout_widget_padding_vertical", 5);

        int numColumns = Integer.parseInt(preferences.getString("dashboard_layout_num_columns", "3"));
        boolean equalColumnWidth = preferences.getBoolean("dashboard_layout_equal_columns", true);

        JsonObject layoutSettings = new JsonObject();
        layoutSettings.addProperty("layoutHorizontalMargin", horizontalPadding);
        layoutSettings.addProperty("layoutVerticalMargin", verticalPadding);
        layoutSettings.addProperty("widgetHorizontalMargin", widgetHorizontalPadding);
        layoutSettings.addProperty("widgetVerticalMargin", widgetVerticalPadding);
        layoutSettings.addProperty("numColumns", numColumns);
        layoutSettings.addProperty("equalColumnWidth", equalColumnWidth);

        JsonArray columnArray = new JsonArray();
        // Adds one entry per column, reading keys _1 to _numColumns, each defaulting to 33. For
        // example, "3" with nothing saved gives three objects of width 33. A count of zero or less
        // gives an empty "columns" array.
        for (int column = 1; column <= numColumns; column++) {
            String key = "dashboard_layout_column_width_" + column;
            int columnWidth = preferences.getInt(key, 33);

            JsonObject columnJson = new JsonObject();
            columnJson.addProperty("width", columnWidth);
            columnArray.add(columnJson);
        }
        layoutSettings.add("columns", columnArray);

        return layoutSettings;
    }


    /*
     *  BACKGROUND IMAGES
     */
    public final JSONObject buildBackgroundSettings() {
        // Only active collections are sent. The payload also carries the display flags, the
        // default background color and the change speed.
        BackgroundAlbumCollectionDao collectionDao = DashboardCastApplication.getDaoSession()
                .getBackgroundAlbumCollectionDao();

        Gson gson = ApiClient.getInstance().gson;

        JSONArray collections = new JSONArray();
        List<BackgroundAlbumCollection> collectionList = collectionDao.queryBuilder()
                .where(BackgroundAlbumCollectionDao.Properties.Active.eq(true))
                .list();
        for (BackgroundAlbumCollection collection : collectionList) {
            JSONArray items = new JSONArray();
            // "images".equals also handles a null type, which goes to the album branch.
            boolean images = "images".equals(collection.getType());
            boolean send = true;


            if (images) {
                try {
                    ImageDao imageDao = DashboardCastApplication.getDaoSession().getImageDao();
                    // This loads every Image row, not only rows tied to this collection. If
                    // parsing fails, items stays an empty array and the collection is still sent.
                    items = new JSONArray(gson.toJson(imageDao.loadAll()));
                } catch (JSONException e) {
                    ErrorReporter.error(e, null);
                }

            } else {
                BackgroundAlbumDao albumDao = DashboardCastApplication.getDaoSession()
                        .getBackgroundAlbumDao();

                QueryBuilder<BackgroundAlbum> qb = albumDao.queryBuilder();
                qb.where(BackgroundAlbumDao.Properties.CollectionId.eq(collection.getId()));
                qb.where(BackgroundAlbumDao.Properties.Active.eq(true));

                List<BackgroundAlbum> backgroundAlbums = qb.list();
                // A non-image collection with no active albums is dropped from the output
                // entirely.
                send = backgroundAlbums.size() > 0;
                GsonBuilder backgroundGsonBuilder = new GsonBuilder().registerTypeAdapter(BackgroundAlbum.class, new JsonSerializer() {
                    @Override
                    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
                        BackgroundAlbum album = (BackgroundAlbum) src;
                        JsonObject json = new JsonObject();

                        // "id" carries the linked album id, while the BackgroundAlbum row's own id
                        // goes under "backgroundAlbumId". Every Album field is read through
                        // getAlbum, so each active row must have a linked album.
                        json.addProperty("id", album.getAlbumId());
                        json.addProperty("backgroundAlbumId", album.getId());
                        json.addProperty("active", album.getActive());
                        json.addProperty("collectionId", album.getCollectionId());

                        json.addProperty("type", album.getAlbumType());
                        json.addProperty("albumId", album.getAlbum().getAlbumId());
                        json.addProperty("ownerId", album.getAlbum().getOwnerId());
                        json.addProperty("username", album.getAlbum().getUsername());
                        json.addProperty("title", album.getAlbum().getTitle());
                        json.addProperty("description", album.getAlbum().getDescription());
                        json.addProperty("primaryPhotoUrl", album.getAlbum().getPrimaryPhotoUrl());
                        json.addProperty("numPhotos", album.getAlbum().getNumPhotos());
                        json.addProperty("usersAlbum", album.getAlbum().getUsersAlbum());

                        return json;
                    }
                });
                backgroundGsonBuilder.disableHtmlEscaping();
                Gson backgroundGson = backgroundGsonBuilder.create();
                String json = backgroundGson.toJson(backgroundAlbums);
                try {
                    items = new JSONArray(json);
                } catch (JSONException e) {
                    ErrorReporter.error(e, null);
                }
            }

            if (send) {
                JSONObject json;
                try {
                    // The collection entity is serialized with the shared Gson, and its "items"
                    // key is then set, replacing any "items" that serialization produced.
                    json = new JSONObject(gson.toJson(collection));
                    json.put("items", items);
                    collections.put(json);
                } catch (JSONException e) {
                    ErrorReporter.error(e, null);
                }
            }
        }

        boolean showImages = preferences.getBoolean("background_prefs_show_images", true);
        int backgroundColor = preferences.getInt("background_prefs_default_background_color", ContextCompat.getColor(context, R.color.background_prefs_default_background_color));
        boolean includeDefaultImages = preferences.getBoolean("background_prefs_include_default_images", true);
        // The change speed is stored as a string, default "60", and parsed, so a non-numeric value
        // throws out of this method.
        int scrollSpeed = Integer.parseInt(preferences.getString("background_image_change_speed", "60"));

        JSONObject json = new JSONObject();
        try {
            json.put("showImages", showImages);
            json.put("backgroundColor", AdsState.toHexColor(backgroundColor));
            json.put("includeDefaultImages", includeDefaultImages);
            json.put("scrollSpeed", scrollSpeed);
            json.put("collections", collections);
        } catch (JSONException e) {
            ErrorReporter.error(e, null);
        }

        return json;
    }


    /*
     *  ACCOUNTS
     */
    public final void compileAccounts(final SettingsCallback callback) {
        // Flickr and Imgur are added synchronously before the Google step, so root already holds
        // them when either callback runs. "google" appears only after a successful token fetch.
        final JsonObject root = new JsonObject();

        SharedPreferences flickrPrefs = FlickrAccountCard.getInstance(context).getFlickrPrefs();
        String flickrUsername = flickrPrefs.getString("username", "");
        String flickrUserId = flickrPrefs.getString("userId", "");
        // Flickr is included only when both username and userId are non-empty. The token and
        // secret are copied even when they are empty strings.
        if (!flickrUsername.isEmpty() && !flickrUserId.isEmpty()) {
            String flickrToken = flickrPrefs.getString("token", "");
            String flickrTokenSecret = flickrPrefs.getString("tokenSecret", "");

            JsonObject flickrJson = new JsonObject();
            flickrJson.addProperty("username", flickrUsername);
            flickrJson.addProperty("userId", flickrUserId);
            flickrJson.addProperty("token", flickrToken);
            flickrJson.addProperty("tokenSecret", flickrTokenSecret);

            root.add("flickr", flickrJson);
        }

        JsonObject imgurJson = compileImgurCredentials(context);
        if (imgurJson != null) {
            root.add("imgur", imgurJson);
        }

        // callback.onResult is called from both outcomes with the same root, so credentials are
        // still delivered when Google fails.
        compileGoogleCredentials(context, new CredentialsCallback() {
            @Override
            public void onSuccess(JsonObject json) {
                root.add("google", json);
                callback.onResult(root);
            }

            @Override
            public void onFailure() {
                callback.onResult(root);
            }
        });
    }

    /**
     * With no stored account id, onFailure runs at once on the calling thread. Otherwise, the
     * result comes through fetchAccessToken's listener for the stored email.
     */
    public static void compileGoogleCredentials(Context context, final CredentialsCallback callback) {
        ErrorReporter.debug("Compile Google credentials");
        SharedPreferences googlePrefs = GoogleAccountUtils.getInstance(context).getAccountPreferences();
        final String googleAccountId = googlePrefs.getString("google-account-id", "");
        if (!googleAccountId.isEmpty()) {
            final String accountEmail = googlePrefs.getString("google-account-email", "");
            final String displayName = googlePrefs.getString("google-account-display-name", "");
            GoogleAccountUtils.getInstance(context).fetchAccessToken(accountEmail, new GoogleAccountUtils.GoogleTokenListener() {
                @Override
                public void onTokenReceived(String token) {
                    // The stored email is sent as "username", and the freshly fetched token is
                    // sent as "accessToken".
                    JsonObject googleJson = new JsonObject();
                    googleJson.addProperty("username", accountEmail);
                    googleJson.addProperty("userId", googleAccountId);
                    googleJson.addProperty("displayName", displayName);
                    googleJson.addProperty("accessToken", token);
                    callback.onSuccess(googleJson);
                    ErrorReporter.debug("Compile Google credentials complete");
                }

                @Override
                public void onTokenFailed() {
                    callback.onFailure();
                }
            });
        } else {
            callback.onFailure();
        }
    }

    /**
     * Returns null unless both username and userId are non-empty. Otherwise it returns all four
     * fields, with tokens defaulting to "".
     */
    public static JsonObject compileImgurCredentials(Context context) {
        JsonObject imgurJson = null;

        SharedPreferences imgurPrefs = ImgurAccountUtils.getInstance(context).getImgurPreferences();
        String imgurUsername = imgurPrefs.getString("username", "");
        String imgurUserId = imgurPrefs.getString("userId", "");
        if (!imgurUsername.isEmpty() && !imgurUserId.isEmpty()) {
            String imgurRefreshToken = imgurPrefs.getString("refreshToken", "");
            String imgurAccessToken = imgurPrefs.getString("accessToken", "");

            imgurJson = new JsonObject();
            imgurJson.addProperty("username", imgurUsername);
            imgurJson.addProperty("userId", imgurUserId);
            imgurJson.addProperty("refreshToken", imgurRefreshToken);
            imgurJson.addProperty("accessToken", imgurAccessToken);
        }

        return imgurJson;
    }

    /**
     * "started" is true only when a server instance exists and its running flag is set. The IP
     * address comes from DashboardServer.getIpAddress, and the port comes from the instance.
     */
    public static JsonObject compileServerInfo(Context context) {
        DashboardServer server = DashboardServer.getInstance(context);

        JsonObject json = new JsonObject();
        json.addProperty("started", (server != null && server.running));
        json.addProperty("ipAddress", DashboardServer.getIpAddress(context));
        json.addProperty("port", server.port);
        return json;
    }
}
