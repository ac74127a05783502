package com.torrira.dashboardcast.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.a.f;
import com.google.a.g;
import com.google.a.l;
import com.google.a.o;
import com.google.a.s;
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

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gathers widget rows, dashboard preferences and linked account credentials into the JSON payloads
 * the cast receiver reads. The widget payload is delivered twice: as a cast message when a session
 * is connected, and always as a local broadcast.
 */
public final class WidgetSettingsCompiler {

    private String appVersion = DashboardCastApplication.versionName;
    private int appVersionCode = DashboardCastApplication.versionCode;

    public interface EmptyMarker {
    }

    public interface SettingsCallback {
        void onResult(o json);
    }

    public interface WidgetsCallback {
        void onReceived(o json);
    }

    public interface CredentialsCallback {
        void onSuccess(o json);
        void onFailure();
    }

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


    private SharedPreferences preferences;

    Context context;
    CastManager sender;

    public static WidgetSettingsCompiler instance;

    /**
     * Single shared instance. Later calls only swap in the new context; the DAOs, the preferences
     * handle and the sender from the first construction are kept.
     */
    public static WidgetSettingsCompiler getInstance(Context context) {
        if (instance == null) {
            instance = new WidgetSettingsCompiler(context);
        } else {
            instance.context = context;
        }
        return instance;
    }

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
        com.c.a.a_2.a("Refresh widgets");
        compileWidgets(true);
    }

    /**
     * The widget arrays and the envelope fields are built at once, but the payload is finished and
     * sent only from the callback. That callback runs once compileAccounts reports back, which may
     * happen after a Google token fetch, so nothing is sent before the credentials step ends.
     */
    public final void compileWidgets(final boolean sendToCast) {
        com.c.a.a_2.a("Compile widgets");

        // Starts as an empty object so that a failed buildWidgetsJson still yields an envelope
        // with name, type and version fields.
        JSONObject json = new JSONObject();
        try {
            json = buildWidgetsJson();
        } catch (JSONException e) {
            c.a.a_2.a(e, null);
        }

        try {
            json.put("name", "widgets");
            json.put("appVersion", appVersion);
            json.put("appVersionCode", appVersionCode);
            // The locale is put as the Locale object, so its string form is what ends up in the
            // payload.
            json.put("locale", context.getResources().getConfiguration().locale);
            json.put("type", "widgets");
        } catch (JSONException e) {
            c.a.a_2.a(e, null);
        }

        final JSONObject widgetsJson = json;
        WidgetsCallback callback = new WidgetsCallback() {
            @Override
            public void onReceived(o json2) {
                try {
                    // The settings object is written out as text and parsed again so it can nest
                    // inside the org.json payload.
                    widgetsJson.put("settings", new JSONObject(json2.toString()));
                } catch (JSONException e) {
                    c.a.a_2.a(e, null);
                }

                // refreshed stays false when no session is connected or sendToCast is false. The
                // broadcast below still goes out, so local listeners get the payload either way
                // and learn from the flag whether the cast send happened.
                boolean refreshed = false;
                if (sender.isConnected() && sendToCast) {
                    refreshed = sender.sendMessage(widgetsJson.toString());
                }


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
        final o json2 = new o();

        // Defaults apply until the user changes them: scrolling on at speed 20, auto refresh off
        // with interval 20.
        boolean scrollWidgets = preferences.getBoolean("pref_scroll_widgets", true);
        int widgetScrollSpeed = preferences.getInt("pref_widget_scroll_speed", 20);

        boolean prefTimeFormat = preferences.getBoolean("prefered_time_format", true);

        boolean autoRefresh = preferences.getBoolean("chromecast_widget_refresh_toggle", false);
        int autoRefreshInterval = preferences.getInt("chromecast_widget_refresh_interval", 20);

        json2.a("scrollWidgets", scrollWidgets);
        json2.a("widgetScrollSpeed", widgetScrollSpeed);
        json2.a("themeSettings", buildThemeSettings());
        json2.a("layoutSettings", buildLayoutSettings());
        // The time format goes out as the string "true" or "false", not as a boolean, unlike the
        // other flags here.
        json2.a("time_format", String.valueOf(prefTimeFormat));
        json2.a("autoRefresh", autoRefresh);
        json2.a("autoRefreshInterval", autoRefreshInterval);
        json2.a("serverInfo", compileServerInfo(context));

        // compileAccounts always calls back exactly once, with or without Google credentials, so
        // the widget payload is always finished.
        final o finalJson = json2;
        compileAccounts(new SettingsCallback() {
            @Override
            public void onResult(o result) {
                finalJson.a("userCredentials", result);
                callback.onReceived(finalJson);
            }
        });
    }

    /**
     * "widgets" is always present, even when empty. Each per-type key appears only when that type
     * has rows, so the receiver must treat a missing key as no widgets of that type. Note the
     * stocks key is "stockWidgets", not "stocksWidgets".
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

        // Break widgets are built with the rest but added last.
        json.put("widgets", widgetsArray);
        if (clockWidgetsArray.length() > 0) json.put("clockWidgets", clockWidgetsArray);
        if (weatherWidgetsArray.length() > 0) json.put("weatherWidgets", weatherWidgetsArray);
        if (rssWidgetsArray.length() > 0) json.put("rssWidgets", rssWidgetsArray);
        if (calendarWidgetsArray.length() > 0) json.put("calendarWidgets", calendarWidgetsArray);
        if (stocksWidgetsArray.length() > 0) json.put("stockWidgets", stocksWidgetsArray);
        if (audioWidgetsArray.length() > 0) json.put("audioWidgets", audioWidgetsArray);
        if (mapWidgetsArray.length() > 0) json.put("mapWidgets", mapWidgetsArray);
        if (noteWidgetsArray.length() > 0) json.put("noteWidgets", noteWidgetsArray);

        if (breakWidgetsArray.length() > 0) json.put("breakWidgets", breakWidgetsArray);

        return json;
    }

    /**
     * Serialises every base widget row with the shared ApiClient serializer. If the text cannot be
     * parsed back, an empty array is returned, so the payload keeps a "widgets" key.
     */
    private JSONArray widgetsArray() {
        JSONArray jsonArray;

        List<Widget> widgetList = widgetDao.loadAll();
        f gson = ApiClient.getInstance().gson;
        String json = gson.a(widgetList);

        try {
            jsonArray = new JSONArray(json);
        } catch (JSONException e) {
            c.a.a_2.a(e, null);
            jsonArray = new JSONArray();
        }

        return jsonArray;
    }


    private JSONArray clockWidgetsArray() {
        JSONArray jsonArray;

        List<ClockWidget> clockWidgetList = clockWidgetDao.loadAll();
        f gson = ApiClient.getInstance().gson;
        String json = gson.a(clockWidgetList);
        try {
            jsonArray = new JSONArray(json);
        } catch (JSONException e) {
            c.a.a_2.a(e, null);
            jsonArray = new JSONArray();
        }
        return jsonArray;
    }

    private JSONArray weatherWidgetsArray() {
        JSONArray jsonArray;

        List<WeatherWidget> weatherWidgetList = weatherWidgetDao.loadAll();
        // Each typed builder below writes a fixed set of fields per row instead of the entity's
        // own fields, so the key names the receiver sees are set here.
        g gsonBuilder = new g().a(WeatherWidget.class, new s() {
            @Override
            public l a(Object src) {
                WeatherWidget weatherWidget = (WeatherWidget) src;
                o json = new o();
                json.a("id", weatherWidget.getId());
                json.a("widgetId", weatherWidget.getWidgetId());
                json.a("unit", weatherWidget.getUnit());
                json.a("location", weatherWidget.getLocation());
                // Latitude and longitude are each added only when set.
                if (weatherWidget.getLatitude() != null) {
                    json.a("latitude", weatherWidget.getLatitude());
                }
                if (weatherWidget.getLongitude() != null) {
                    json.a("longitude", weatherWidget.getLongitude());
                }
                // "details" and "forecast" are sent only when latitude is unset. forecast is
                // derived from the day count: forecastDays 3 gives true, 0 gives false.
                if (weatherWidget.getLatitude() == null) {
                    json.a("details", weatherWidget.getShowDailyLowHigh());
                    json.a("forecast", weatherWidget.getForecastDays() > 0);
                }
                json.a("showLowHigh", weatherWidget.getShowDailyLowHigh());
                json.a("showPrecipitation", weatherWidget.getShowPrecipitation());
                json.a("showWind", weatherWidget.getShowWind());
                json.a("showCloudCover", weatherWidget.getShowCloudCover());
                json.a("showHumidity", weatherWidget.getShowHumidity());
                json.a("showPressure", weatherWidget.getShowPressure());
                json.a("showSunriseSunset", weatherWidget.getShowSunriseSunset());
                json.a("forecastDays", weatherWidget.getForecastDays());
                return json;
            }
        });
        gsonBuilder.a = false;
        f gson = gsonBuilder.a();


        String json = gson.a(weatherWidgetList);
        try {
            jsonArray = new JSONArray(json);
        } catch (JSONException e) {
            c.a.a_2.a(e, null);
            jsonArray = new JSONArray();
        }
        return jsonArray;
    }

    private JSONArray rssWidgetsArray() {
        JSONArray jsonArray;

        List<RSSWidget> rssWidgetList = rssWidgetDao.loadAll();
        g gsonBuilder = new g().a(RSSWidget.class, new s() {
            @Override
            public l a(Object src) {
                RSSWidget urlWidget = (RSSWidget) src;
                o json = new o();
                json.a("id", urlWidget.getId());
                json.a("widgetId", urlWidget.getWidgetId());
                // The feed address is sent under "url", not under the entity's field name.
                json.a("url", urlWidget.getFeedUrl());
                json.a("showImages", urlWidget.getShowImages());
                json.a("stripHtmlTags", urlWidget.getStripHtmlTags());
                return json;
            }
        });
        gsonBuilder.a = false;
        f gson = gsonBuilder.a();

        String json = gson.a(rssWidgetList);
        try {
            jsonArray = new JSONArray(json);
        } catch (JSONException e) {
            c.a.a_2.a(e, null);
            jsonArray = new JSONArray();
        }
        return jsonArray;
    }

    private JSONArray calendarWidgetsArray() {
        JSONArray jsonArray;

        List<CalendarWidget> calendarWidgetList = calendarWidgetDao.loadAll();
        g gsonBuilder = new g().a(CalendarWidget.class, new s() {
            @Override
            public l a(Object src) {
                CalendarWidget calendarWidget = (CalendarWidget) src;
                o json = new o();
                json.a("id", calendarWidget.getId());
                json.a("widgetId", calendarWidget.getWidgetId());
                json.a("type", calendarWidget.getCalendarType());
                json.a("useCustomCalendars", calendarWidget.getSelectCalendars());
                // Both the on/off switch and the chosen calendars are sent; the receiver decides
                // whether to use the list.
                json.a("customCalendars", calendarWidget.getSelectedCalendars());
                // The daily view's start and end hours and its scroll setting are sent as stored.
                json.a("startHour", calendarWidget.getDailyCalendarStart());
                json.a("endHour", calendarWidget.getDailyCalendarEnd());
                json.a("scrollCalendar", calendarWidget.getDailyCalendarScroll());
                return json;
            }
        });
        gsonBuilder.a = false;
        f gson = gsonBuilder.a();

        String json = gson.a(calendarWidgetList);
        try {
            jsonArray = new JSONArray(json);
        } catch (JSONException e) {
            c.a.a_2.a(e, null);
            jsonArray = new JSONArray();
        }
        return jsonArray;
    }

    private JSONArray stocksWidgetsArray() {
        JSONArray jsonArray;

        List<StocksWidget> stocksWidgetList = stocksWidgetDao.loadAll();
        g gsonBuilder = new g().a(StocksWidget.class, new s() {
            @Override
            public l a(Object src) {
                StocksWidget stocksWidget = (StocksWidget) src;
                o json = new o();
                json.a("id", stocksWidget.getId());
                json.a("widgetId", stocksWidget.getWidgetId());
                json.a("symbols", stocksWidget.getStockSymbols());
                return json;
            }
        });
        gsonBuilder.a = false;
        f gson = gsonBuilder.a();

        String json = gson.a(stocksWidgetList);
        try {
            jsonArray = new JSONArray(json);
        } catch (JSONException e) {
            c.a.a_2.a(e, null);
            jsonArray = new JSONArray();
        }
        return jsonArray;
    }

    private JSONArray audioWidgetsArray() {
        JSONArray jsonArray;

        List<AudioWidget> audioWidgetList = audioWidgetDao.loadAll();
        g gsonBuilder = new g().a(AudioWidget.class, new s() {
            @Override
            public l a(Object src) {
                AudioWidget audioWidget = (AudioWidget) src;
                o json = new o();
                json.a("id", audioWidget.getId());
                json.a("widgetId", audioWidget.getWidgetId());
                json.a("autoPlay", audioWidget.getAutoPlay());
                json.a("showWidget", audioWidget.getShowWidget());

                o audioOptionsJson = new o();

                String audioType = audioWidget.getAudioType();
                // A missing audio type is treated as "url", so older rows without a type still
                // serialise.
                if (audioType == null) {
                    audioType = "url";
                }

                audioOptionsJson.a("type", audioType);

                String key;
                String value;

                // The match ignores case. Any type other than "url" takes the podcast branch.
                if (audioType.equalsIgnoreCase("url")) {
                    key = "url";
                    value = audioWidget.getUrl();
                } else {
                    Podcast podcast = audioWidget.getPodcast();
                    PodcastEpisode podcastEpisode = audioWidget.getPodcastEpisode();

                    audioOptionsJson.a("podcast_title", podcast.getTitle());
                    audioOptionsJson.a("collectionId", podcast.getCollectionId());

                    key = "episode_title";
                    // Without a chosen episode, the title is sent as "" and the episode url as the
                    // string "-1".
                    value = (podcastEpisode != null) ? podcastEpisode.getTitle() : "";

                    audioOptionsJson.a("url", (podcastEpisode != null) ? podcastEpisode.getUrl() : "-1");
                }

                // The key depends on the branch: "url" for direct audio, "episode_title" for
                // podcasts.
                audioOptionsJson.a(key, value);
                json.a("audioOptions", audioOptionsJson);

                return json;
            }
        });
        gsonBuilder.a = false;
        f gson = gsonBuilder.a();

        String json = gson.a(audioWidgetList);
        try {
            jsonArray = new JSONArray(json);
        } catch (JSONException e) {
            c.a.a_2.a(e, null);
            jsonArray = new JSONArray();
        }
        return jsonArray;
    }

    private JSONArray mapWidgetsArray() {
        JSONArray jsonArray;

        List<MapWidget> mapWidgetList = mapWidgetDao.loadAll();
        g gsonBuilder = new g()
                .a(MapWidget.class, new s() {
                    @Override
                    public l a(Object src) {
                        MapWidget mapWidget = (MapWidget) src;
                        o json = new o();
                        json.a("id", mapWidget.getId());
                        json.a("widgetId", mapWidget.getWidgetId());
                        json.a("type", mapWidget.getMapType());
                        json.a("defaultLocation", mapWidget.getDefaultLocationName());
                        json.a("defaultLatitude", mapWidget.getDefaultLatitude());
                        json.a("defaultLongitude", mapWidget.getDefaultLongitude());
                        json.a("defaultZoom", mapWidget.getDefaultZoom());
                        json.a("showInfoPanel", mapWidget.getShowInfoPanel());
                        json.a("showTraffic", mapWidget.getShowTraffic());

                        // Only "directions" and "weather" maps get an extra options object; other
                        // map types send the base fields only.
                        if (mapWidget.getMapType().equals("directions")) {
                            o directionsOptions = new o();
                            directionsOptions.a("startPoint", mapWidget.getStartLocationName());
                            directionsOptions.a("startLatitude", mapWidget.getStartLocationLatitude());
                            directionsOptions.a("startLongitude", mapWidget.getStartLocationLongitude());

                            directionsOptions.a("endPoint", mapWidget.getEndLocationName());
                            directionsOptions.a("endLatitude", mapWidget.getEndLocationLatitude());
                            directionsOptions.a("endLongitude", mapWidget.getEndLocationLongitude());

                            directionsOptions.a("directionsMode", mapWidget.getDirectionsMode());

                            // The stored color int is sent as a hex string, as with the theme
                            // colors.
                            directionsOptions.a("pathColor", ColorUtils.colorToHex(mapWidget.getPathColor()));
                            // Width and opacity go out one higher than stored. For example, a
                            // stored width of 4 is sent as 5 and a stored opacity of 0 as 1.
                            directionsOptions.a("pathWidth", mapWidget.getPathWidth() + 1);
                            directionsOptions.a("pathOpacity", mapWidget.getPathOpacity() + 1);
                            json.a("directionsOptions", directionsOptions);
                        } else if (mapWidget.getMapType().equals("weather")) {
                            o overlayOptions = new o();
                            overlayOptions.a("type", mapWidget.getOverlayType());
                            overlayOptions.a("opacity", mapWidget.getOverlayOpacity());
                            json.a("overlayOptions", overlayOptions);
                        }

                        return json;
                    }
                });
        gsonBuilder.a = false;
        f gson = gsonBuilder.a();

        String json = gson.a(mapWidgetList);
        try {
            jsonArray = new JSONArray(json);
        } catch (JSONException e) {
            c.a.a_2.a(e, null);
            jsonArray = new JSONArray();
        }
        return jsonArray;
    }

    /**
     * Break widgets use the shared serializer, so their keys are the entity's own field names.
     */
    private JSONArray breakWidgetsArray() {
        JSONArray jsonArray;

        List<BreakWidget> breakWidgetList = breakWidgetDao.loadAll();
        f gson = ApiClient.getInstance().gson;
        String json = gson.a(breakWidgetList);

        try {
            jsonArray = new JSONArray(json);
        } catch (JSONException e) {
            c.a.a_2.c(null, e);
            jsonArray = new JSONArray();
        }

        return jsonArray;
    }

    private JSONArray noteWidgetsArray() {
        JSONArray jsonArray;

        List<NoteWidget> noteWidgetList = noteWidgetDao.loadAll();

        // The name comes from the parent widget row, reached through the note's link.
        f gson = new g().a(NoteWidget.class, new s() {
            @Override
            public l a(Object src) {
                NoteWidget noteWidget = (NoteWidget) src;
                o json = new o();
                json.a("id", noteWidget.getId());
                json.a("widgetId", noteWidget.getWidgetId());
                json.a("name", noteWidget.getWidget().getName());

                json.a("fontSize", noteWidget.getFontSize());
                json.a("scrollSpeed", noteWidget.getScrollSpeed());
                return json;
            }
        }).a();

        String json = gson.a(noteWidgetList);
        try {
            jsonArray = new JSONArray(json);
        } catch (JSONException e) {
            c.a.a_2.a(e, null);
            jsonArray = null;
        }
        return jsonArray;
    }


    /*
     *  THEME
     */
    public final o buildThemeSettings() {
        // Every theme value falls back to a resource default when the user has not set one.
        String theme = preferences.getString("chromecast_theme", context.getResources().getString(R.string.chromecast_theme_light_val));
        // The background opacity defaults to 90 and the border radius to 2.
        int themeBackgroundOpacity = preferences.getInt("chromecast_theme_background_opacity", 90);
        String fontSize = preferences.getString("chromecast_font_size", context.getResources().getString(R.string.chromecast_font_size_medium_val));
        boolean widgetShadow = preferences.getBoolean("chromecast_widget_shadow", true);
        int widgetBorderRadius = preferences.getInt("chromecast_theme_border_radius", 2);
        int widgetBackgroundColor = preferences.getInt("chromecast_theme_widget_background_color", ContextCompat.getColor(context, R.color.theme_widget_background_color_default));
        // The preference key is spelled "seperator" while the color key below uses "separator";
        // both must stay as they are to match the stored values.
        boolean showListSeparator = preferences.getBoolean("chromecast_theme_show_list_seperator", true);
        int listSeparatorColor = preferences.getInt("chromecast_theme_list_separator_color", ContextCompat.getColor(context, R.color.theme_list_separator_color_default));
        int iconColor = preferences.getInt("chromecast_theme_icon_color", ContextCompat.getColor(context, R.color.theme_icon_color_default));

        int primaryTitleFontColor = preferences.getInt("chromecast_theme_primary_title_font_color", ContextCompat.getColor(context, R.color.theme_primary_title_color_default));
        int secondaryTitleFontColor = preferences.getInt("chromecast_theme_secondary_title_font_color", ContextCompat.getColor(context, R.color.theme_secondary_title_color_default));
        int primaryContentFontColor = preferences.getInt("chromecast_theme_content_font_color", ContextCompat.getColor(context, R.color.theme_primary_content_color_default));
        int secondaryContentFontColor = preferences.getInt("chromecast_theme_secondary_content_font_color", ContextCompat.getColor(context, R.color.theme_secondary_content_color_default));
        int positiveFontColor = preferences.getInt("chromecast_theme_positive_font_color", ContextCompat.getColor(context, R.color.theme_positive_color_default));
        int negativeFontColor = preferences.getInt("chromecast_theme_negative_font_color", ContextCompat.getColor(context, R.color.theme_negative_color_default));
        int errorFontColor = preferences.getInt("chromecast_theme_error_font_color", ContextCompat.getColor(context, R.color.theme_error_color_default));

        int loadingBackgroundColor = preferences.getInt("chromecast_theme_loading_background_color", ContextCompat.getColor(context, R.color.theme_loading_background_color_default));
        int loadingHighlightColor = preferences.getInt("chromecast_theme_loading_highlight_color", ContextCompat.getColor(context, R.color.theme_loading_highlight_color_default));

        o themeSettings = new o();
        themeSettings.a("theme", theme);
        themeSettings.a("themeBackgroundOpacity", themeBackgroundOpacity);
        themeSettings.a("fontSize", fontSize);
        themeSettings.a("widgetShadow", widgetShadow);
        themeSettings.a("widgetBorderRadius", widgetBorderRadius);
        // Every color int is converted with colorToHex before sending, so the receiver always gets
        // strings for colors.
        themeSettings.a("widgetBackgroundColor", ColorUtils.colorToHex(widgetBackgroundColor));
        themeSettings.a("showListSeparator", showListSeparator);
        themeSettings.a("listSeparatorColor", ColorUtils.colorToHex(listSeparatorColor));
        themeSettings.a("iconColor", ColorUtils.colorToHex(iconColor));
        themeSettings.a("primaryTitleFontColor", ColorUtils.colorToHex(primaryTitleFontColor));
        themeSettings.a("secondaryTitleFontColor", ColorUtils.colorToHex(secondaryTitleFontColor));
        themeSettings.a("primaryContentFontColor", ColorUtils.colorToHex(primaryContentFontColor));
        themeSettings.a("secondaryContentFontColor", ColorUtils.colorToHex(secondaryContentFontColor));
        themeSettings.a("positiveFontColor", ColorUtils.colorToHex(positiveFontColor));
        themeSettings.a("negativeFontColor", ColorUtils.colorToHex(negativeFontColor));
        themeSettings.a("errorFontColor", ColorUtils.colorToHex(errorFontColor));
        themeSettings.a("loadingBackgroundColor", ColorUtils.colorToHex(loadingBackgroundColor));
        themeSettings.a("loadingHighlightColor", ColorUtils.colorToHex(loadingHighlightColor));

        return themeSettings;
    }


    /*
     *  LAYOUT
     */
    public final o buildLayoutSettings() {
        // The stored keys say padding but the payload names them margins. All four default to 5.
        int horizontalPadding = preferences.getInt("dashboard_layout_padding_horizontal", 5);
        int verticalPadding = preferences.getInt("dashboard_layout_padding_vertical", 5);
        int widgetHorizontalPadding = preferences.getInt("dashboard_layout_widget_padding_horizontal", 5);
        int widgetVerticalPadding = preferences.getInt("dashboard_layout_widget_padding_vertical", 5);

        // The column count is stored as a string and parsed here; a non-numeric value throws
        // NumberFormatException out of this method.
        int numColumns = Integer.parseInt(preferences.getString("dashboard_layout_num_columns", "3"));
        boolean equalColumnWidth = preferences.getBoolean("dashboard_layout_equal_columns", true);

        o layoutSettings = new o();
        layoutSettings.a("layoutHorizontalMargin", horizontalPadding);
        layoutSettings.a("layoutVerticalMargin", verticalPadding);
        layoutSettings.a("widgetHorizontalMargin", widgetHorizontalPadding);
        layoutSettings.a("widgetVerticalMargin", widgetVerticalPadding);
        layoutSettings.a("numColumns", numColumns);
        layoutSettings.a("equalColumnWidth", equalColumnWidth);

        com.google.a.i columnArray = new com.google.a.i();
        // Emits one entry per column, reading keys numbered from 1. For example, 3 columns read
        // "_1" to "_3", each defaulting to 33. A count of 0 or less yields an empty array.
        for (int column = 1; column <= numColumns; column++) {
            String key = "dashboard_layout_column_width_" + column;
            int columnWidth = preferences.getInt(key, 33);

            o columnJson = new o();
            columnJson.a("width", columnWidth);
            columnArray.a(columnJson);
        }
        layoutSettings.a("columns", columnArray);

        return layoutSettings;
    }


    /*
     *  BACKGROUND IMAGES
     */
    public final JSONObject buildBackgroundSettings() {
        // Builds the background payload from active collections only.
        BackgroundAlbumCollectionDao collectionDao = DashboardCastApplication.getDaoSession()
                .getBackgroundAlbumCollectionDao();

        f gson = ApiClient.getInstance().gson;

        JSONArray collections = new JSONArray();
        List<BackgroundAlbumCollection> collectionList = collectionDao.queryBuilder()
                .where(BackgroundAlbumCollectionDao.Properties.Active.eq(true))
                .list();
        for (BackgroundAlbumCollection collection : collectionList) {
            JSONArray items = new JSONArray();
            // An "images" collection always carries every stored image, whatever collection it was
            // saved under, and is sent even when empty.
            boolean images = "images".equals(collection.getType());
            boolean send = true;


            if (images) {
                try {
                    ImageDao imageDao = DashboardCastApplication.getDaoSession().getImageDao();
                    items = new JSONArray(gson.a(imageDao.loadAll()));
                } catch (JSONException e) {
                    c.a.a_2.a(e, null);
                }

            } else {
                BackgroundAlbumDao albumDao = DashboardCastApplication.getDaoSession()
                        .getBackgroundAlbumDao();

                QueryBuilder<BackgroundAlbum> qb = albumDao.queryBuilder();
                qb.where(BackgroundAlbumDao.Properties.CollectionId.eq(collection.getId()));
                qb.where(BackgroundAlbumDao.Properties.Active.eq(true));

                List<BackgroundAlbum> backgroundAlbums = qb.list();
                // An album collection is dropped from the payload when it has no active albums in
                // it.
                send = backgroundAlbums.size() > 0;
                g backgroundGsonBuilder = new g().a(BackgroundAlbum.class, new s() {
                    @Override
                    public l a(Object src) {
                        BackgroundAlbum album = (BackgroundAlbum) src;
                        o json = new o();

                        // "id" carries the linked album's id while "backgroundAlbumId" carries
                        // this row's own key; the remaining album fields come from the linked
                        // album.
                        json.a("id", album.getAlbumId());
                        json.a("backgroundAlbumId", album.getId());
                        json.a("active", album.getActive());
                        json.a("collectionId", album.getCollectionId());

                        json.a("type", album.getAlbumType());
                        json.a("albumId", album.getAlbum().getAlbumId());
                        json.a("ownerId", album.getAlbum().getOwnerId());
                        json.a("username", album.getAlbum().getUsername());
                        json.a("title", album.getAlbum().getTitle());
                        json.a("description", album.getAlbum().getDescription());
                        json.a("primaryPhotoUrl", album.getAlbum().getPrimaryPhotoUrl());
                        json.a("numPhotos", album.getAlbum().getNumPhotos());
                        json.a("usersAlbum", album.getAlbum().getUsersAlbum());

                        return json;
                    }
                });
                backgroundGsonBuilder.a = false;
                f backgroundGson = backgroundGsonBuilder.a();
                String json = backgroundGson.a(backgroundAlbums);
                try {
                    items = new JSONArray(json);
                } catch (JSONException e) {
                    c.a.a_2.a(e, null);
                }
            }

            if (send) {
                JSONObject json;
                try {
                    // The collection's own fields come from the shared serializer, with the items
                    // array added beside them.
                    json = new JSONObject(gson.a(collection));
                    json.put("items", items);
                    collections.put(json);
                } catch (JSONException e) {
                    c.a.a_2.a(e, null);
                }
            }
        }

        boolean showImages = preferences.getBoolean("background_prefs_show_images", true);
        int backgroundColor = preferences.getInt("background_prefs_default_background_color", ContextCompat.getColor(context, R.color.background_prefs_default_background_color));
        boolean includeDefaultImages = preferences.getBoolean("background_prefs_include_default_images", true);
        // The change speed is stored as a string and parsed, defaulting to "60"; a non-numeric
        // value throws NumberFormatException.
        int scrollSpeed = Integer.parseInt(preferences.getString("background_image_change_speed", "60"));

        JSONObject json = new JSONObject();
        try {
            json.put("showImages", showImages);
            json.put("backgroundColor", ColorUtils.colorToHex(backgroundColor));
            json.put("includeDefaultImages", includeDefaultImages);
            json.put("scrollSpeed", scrollSpeed);
            json.put("collections", collections);
        } catch (JSONException e) {
            c.a.a_2.a(e, null);
        }

        return json;
    }


    /*
     *  ACCOUNTS
     */
    public final void compileAccounts(final SettingsCallback callback) {
        // Flickr and Imgur entries are added synchronously. The result is handed back only after
        // the Google step answers, on success or failure.
        final o root = new o();

        SharedPreferences flickrPrefs = FlickrAccountCard.getInstance(context).getFlickrPrefs();
        String flickrUsername = flickrPrefs.getString("username", "");
        String flickrUserId = flickrPrefs.getString("userId", "");
        // Flickr is included only when both username and user id are non-empty; the token fields
        // may still be empty strings.
        if (!flickrUsername.isEmpty() && !flickrUserId.isEmpty()) {
            String flickrToken = flickrPrefs.getString("token", "");
            String flickrTokenSecret = flickrPrefs.getString("tokenSecret", "");

            o flickrJson = new o();
            flickrJson.a("username", flickrUsername);
            flickrJson.a("userId", flickrUserId);
            flickrJson.a("token", flickrToken);
            flickrJson.a("tokenSecret", flickrTokenSecret);

            root.a("flickr", flickrJson);
        }

        o imgurJson = compileImgurCredentials(context);
        if (imgurJson != null) {
            root.a("imgur", imgurJson);
        }

        // On failure the accounts collected so far are still delivered, just without a "google"
        // key.
        compileGoogleCredentials(context, new CredentialsCallback() {
            @Override
            public void onSuccess(o json) {
                root.a("google", json);
                callback.onResult(root);
            }

            @Override
            public void onFailure() {
                callback.onResult(root);
            }
        });
    }

    /**
     * Reports through the callback exactly once. With no stored account id it fails at once,
     * without fetching a token.
     */
    public static void compileGoogleCredentials(Context context, final CredentialsCallback callback) {
        com.c.a.a_2.a("Compile Google credentials");
        SharedPreferences googlePrefs = GoogleAccountUtils.getInstance(context).getAccountPreferences();
        final String googleAccountId = googlePrefs.getString("google-account-id", "");
        if (!googleAccountId.isEmpty()) {
            final String accountEmail = googlePrefs.getString("google-account-email", "");
            final String displayName = googlePrefs.getString("google-account-display-name", "");
            // The token is fetched for the stored email each time, so each payload carries
            // whatever token the fetch returns.
            GoogleAccountUtils.getInstance(context).fetchAccessToken(accountEmail, new GoogleAccountUtils.GoogleTokenListener() {
                @Override
                public void onTokenReceived(String token) {
                    o googleJson = new o();
                    googleJson.a("username", accountEmail);
                    googleJson.a("userId", googleAccountId);
                    googleJson.a("displayName", displayName);
                    googleJson.a("accessToken", token);
                    callback.onSuccess(googleJson);
                    com.c.a.a_2.a("Compile Google credentials complete");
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
     * Returns null when Imgur is not linked, meaning username or user id is empty; callers leave
     * the "imgur" key out in that case.
     */
    public static o compileImgurCredentials(Context context) {
        o imgurJson = null;

        SharedPreferences imgurPrefs = ImgurAccountUtils.getInstance(context).getImgurPreferences();
        String imgurUsername = imgurPrefs.getString("username", "");
        String imgurUserId = imgurPrefs.getString("userId", "");
        if (!imgurUsername.isEmpty() && !imgurUserId.isEmpty()) {
            String imgurRefreshToken = imgurPrefs.getString("refreshToken", "");
            String imgurAccessToken = imgurPrefs.getString("accessToken", "");

            imgurJson = new o();
            imgurJson.a("username", imgurUsername);
            imgurJson.a("userId", imgurUserId);
            imgurJson.a("refreshToken", imgurRefreshToken);
            imgurJson.a("accessToken", imgurAccessToken);
        }

        return imgurJson;
    }

    /**
     * "started" is false when there is no server instance or it is not running. The address and
     * port are still added.
     */
    public static o compileServerInfo(Context context) {
        DashboardServer server = DashboardServer.getInstance(context);

        o json = new o();
        json.a("started", (server != null && server.running));
        json.a("ipAddress", DashboardServer.getIpAddress(context));
        json.a("port", server.port);
        return json;
    }
}
