/*
 * Keeps the dashboard's widget settings and alarms in a local SQLite file through Android's
 * SQLiteOpenHelper. The constructor names the file and the schema version. The framework then
 * calls onCreate for a new file, or onUpgrade when the stored version is older. onCreate builds
 * the first-version tables and then replays every upgrade step, so new installs and upgraded
 * installs reach the same layout by one path. Each getter opens the database through the helper,
 * selects from one table, copies each row into a model object and returns them as a list, while
 * the delete methods drop whole tables and close the connection.
 */
package com.torrira.dashboardcast.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Every query is built by joining the name constants below into SQL text. Each constant must
 * therefore spell exactly the column that a create or alter statement produced, or the statement
 * that uses it fails at run time.
 */
public class DatabaseHelper extends SQLiteOpenHelper{
    /**
     * The helper keeps the database under this file name in the app's database directory. A
     * different name would open a fresh, empty file and leave the old data where it was.
     */
    private static final String    DATABASE_NAME = "widgets.db";
    /**
     * SQLiteOpenHelper compares this version with the one stored in the file. When it is higher,
     * onUpgrade runs one case for each version from the stored one plus one up to this value. A
     * schema change therefore needs both a higher number here and a matching case in onUpgrade.
     */
    private static final int    SCHEMA = 11; // database version
    /**
     * Columns of the shared widgets table. Each row has its own autoincrement _id and also a
     * separate widgetid, and getWidgetByWidgetType matches on widgetid together with type rather
     * than on _id.
     */
    private final String WIDGETS_TABLE = "widgets";
    private final String WIDGET_ID = "widgetid";
    private final String WIDGET_NAME = "name";
    private final String WIDGET_TYPE = "type";
    private final String WIDGET_COLUMN = "column";
    private final String WIDGET_POSITION = "position";
    private final String WIDGET_HEIGHT = "height";
    private final String WIDGET_WIDTH = "width";
    private final String WIDGET_SCROLL_SPEED = "scrollspeed";

    /**
     * These are public, unlike the other name constants, so code outside this class can name the
     * alarm table and its columns. ALARM_NAME shares the text "name" with WIDGET_NAME without
     * conflict because the two belong to different tables.
     */
    public static final String ALARMS_TABLE = "alarms";
    public static final String ALARM_NAME = "name";
    public static final String ALARM_ACTIVE = "active";
    public static final String ALARM_HOUR = "hour";
    public static final String ALARM_MINUTE = "minute";
    public static final String ALARM_DAYS = "days";
    public static final String ALARM_CAST_DEVICE_ID = "castdeviceid";
    public static final String ALARM_CAST_DEVICE_NAME = "castdevicename";
    public static final String ALARM_VIBRATE = "vibrate";

    /**
     * The clocks table is created in onCreate and dropped in deleteAllWidgetTables, but no getter
     * in this class reads it.
     */
    private final String CLOCKS_TABLE = "clocks";
    private final String CLOCKS_FORMAT = "format";
    private final String CLOCKS_LOCATION = "location";

    /**
     * WEATHER_LOCATION and CLOCKS_LOCATION both name a "location" column, each in its own table.
     * WEATHER_SHOW_FORECAST is added by upgrade step 3 and WEATHER_SHOW_DETAILS by step 10.
     */
    private final String WEATHER_TABLE = "weatherwidgets";
    private final String WEATHER_UNIT = "unit";
    private final String WEATHER_USE_LOCATION = "uselocation";
    private final String WEATHER_LOCATION = "location";
    private final String WEATHER_SHOW_DETAILS = "showdetails";
    private final String WEATHER_SHOW_FORECAST = "forecast";

    /**
     * Both boolean columns are added in step 6 with DEFAULT 1, so RSS rows saved before that step
     * read back with images shown and HTML tags stripped.
     */
    private final String RSS_TABLE = "rsswidgets";
    private final String RSS_URL = "url";
    private final String RSS_SHOW_IMAGE = "showimages";
    private final String RSS_STRIP_HTML_TAGS = "striphtmltags";

    /**
     * Only CALENDAR_TYPE exists in the first schema. The custom-calendar columns come in step 3,
     * and the daily start, end and scroll columns come in step 5.
     */
    private final String CALENDAR_TABLE = "calendarwidgets";
    private final String CALENDAR_TYPE = "calendartype";
    private final String CALENDAR_USE_CUSTOM_CALENDARS = "usecustomcalendars";
    private final String CALENDAR_CUSTOM_CALENDARS = "customcalendars";
    private final String CALENDAR_DAILY_START_HOUR = "calendardailystarthour";
    private final String CALENDAR_DAILY_END_HOUR = "calendardailyendhour";
    private final String CALENDAR_DAILY_SCROLL = "calendardailyscroll";

    private final String STOCKS_TABLE = "stockwidgets";
    private final String STOCK_CODES = "stockcodes";

    /**
     * Mixed-case names such as "mapShowTraffic" still match because SQLite compares identifiers
     * without regard to case. The table is created in step 6, and the zoom and overlay columns are
     * added in step 7.
     */
    private final String MAP_TABLE = "mapWidgets";
    private final String MAP_TYPE = "maptype";
    private final String MAP_SHOW_TRAFFIC = "mapShowTraffic";
    private final String MAP_DEFAULT_LOCATION = "mapDefaultLocation";
    private final String MAP_DEFAULT_LATLNG = "mapDefaultLatLng";
    private final String MAP_DEFAULT_ZOOM = "mapdefaultzoom";
    private final String MAP_SHOW_INFO_PANEL = "mapShowInfoPanel";
    private final String MAP_START_LOCATION = "mapStartLocation";
    /**
     * The constant's name says start, but the stored column is named "mapLatLng". Changing this
     * string would point queries at a column that existing files do not have.
     */
    private final String MAP_START_LATLNG = "mapLatLng";
    private final String MAP_END_LOCATION = "mapEndLocation";
    private final String MAP_END_LATLNG = "mapEndLatLng";
    private final String MAP_DIRECTIONS_MODE = "mapDirectionsMode";
    private final String MAP_PATH_COLOR = "mapPathColor";
    private final String MAP_PATH_WIDTH = "mapPathWidth";
    private final String MAP_PATH_OPACITY = "mapPathOpacity";
    private final String MAP_OVERLAY_TYPE = "mapoverlaytype";
    private final String MAP_OVERLAY_OPACITY = "mapoverlayopacity";

    /**
     * The break table holds only an id and BREAK_ACTIVE, both created together by step 2.
     */
    private final String BREAKS_TABLE = "breakwidgets";
    private final String BREAK_ACTIVE = "breakactive";
    /**
     * AUDIO_URL reuses the text "url" and AUDIO_TYPE reuses "type" from other tables, but each
     * applies only to the audio table. The first three audio columns come in step 4 and the type
     * and podcast columns in step 9.
     */
    private final String AUDIO_TABLE = "audiowidgets";
    private final String AUDIO_URL = "url";
    private final String AUDIO_AUTO_PLAY = "autoplay";
    private final String AUDIO_SHOW_WIDGET = "showwidget";
    private final String AUDIO_TYPE = "type";
    private final String AUDIO_PODCAST_TITLE = "podcasttitle";
    private final String AUDIO_PODCAST_EPISODE_TITLE = "episodetitle";
    private final String AUDIO_PODCAST_EPISODE_URL = "episode_url";
    private final String AUDIO_PODCAST_COLLECTION_ID = "collectionId";

    /**
     * The null argument means cursors come from the default factory. The helper opens the file on
     * the first getReadableDatabase call, and onCreate or onUpgrade run at that moment, not here.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, SCHEMA);
    }

    /**
     * When the database is created set up the alarms table and the widget tables
     * @param db the database to create
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when no database file exists yet, and the new file is stamped with SCHEMA
        // right away, so the upgrade steps are run from here once.
        db.execSQL("CREATE TABLE " + ALARMS_TABLE +"(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                ALARM_NAME + " TEXT, " +
                ALARM_ACTIVE + " INTEGER, " +
                ALARM_HOUR + " IMTEGER, " +
                ALARM_MINUTE + " INTEGER, " +
                ALARM_DAYS + " TEXT, " +
                ALARM_CAST_DEVICE_ID + " TEXT, " +
                ALARM_CAST_DEVICE_NAME + " TEXT, " +
                ALARM_VIBRATE + " INTEGER)");
        // The tables of the first schema, brought up to SCHEMA by the upgrade steps
        db.execSQL("CREATE TABLE " + WIDGETS_TABLE + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " + WIDGET_ID + " INTEGER, " +
                WIDGET_NAME + " TEXT, " + WIDGET_TYPE + " TEXT, " + WIDGET_COLUMN + " INTEGER, " + WIDGET_POSITION + " INTEGER, " +
                WIDGET_HEIGHT + " INTEGER, " + WIDGET_WIDTH + " INTEGER, " + WIDGET_SCROLL_SPEED + " INTEGER)");
        // The clocks table keeps this two-column layout, since no upgrade step alters it.
        db.execSQL("CREATE TABLE " + CLOCKS_TABLE + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " + CLOCKS_FORMAT + " TEXT, " + CLOCKS_LOCATION + " TEXT)");
        db.execSQL("CREATE TABLE " + WEATHER_TABLE + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " + WEATHER_UNIT + " TEXT, " +
                WEATHER_USE_LOCATION + " INTEGER, " + WEATHER_LOCATION + " TEXT)");
        // The RSS table starts with only the url; the image and tag flags are added by step 6.
        db.execSQL("CREATE TABLE " + RSS_TABLE + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " + RSS_URL + " TEXT)");
        db.execSQL("CREATE TABLE " + CALENDAR_TABLE + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " + CALENDAR_TYPE + " TEXT)");
        // Stock codes stay a single text column, since no upgrade step touches this table.
        db.execSQL("CREATE TABLE " + STOCKS_TABLE + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " + STOCK_CODES + " TEXT)");
        // Starting from version 1 replays every step. With SCHEMA at 11, the loop runs versions 2
        // through 11, adding the break, audio and map tables and all later columns on top of the
        // tables made above.
        onUpgrade(db, 1, SCHEMA);
    }

    /**
     * Apply every schema step between the old and the new version, adding the tables and columns each one introduced
     * @param db the database we are upgrading
     * @param oldVersion
     * @param newVersion
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps run in ascending order, starting just after the stored version. For example, a
        // file at version 7 opened with SCHEMA 11 runs i = 8, 9, 10 and 11. If oldVersion equals
        // newVersion, the body never runs.
        for (int i = oldVersion+1; i <= newVersion; i++)
        {
            // Each case holds the whole change for one version, and later cases rely on earlier
            // ones: step 7 alters the map table that step 6 creates, and step 9 alters the audio
            // table from step 4. Each break leaves only the switch, so the loop goes on to the
            // next version.
            switch(i)
            {
                case 2:
                    // IF NOT EXISTS lets this statement run without error against a file where the
                    // break table is already present.
                    db.execSQL("CREATE TABLE IF NOT EXISTS " + BREAKS_TABLE +" (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + BREAK_ACTIVE + " INTEGER)");
                    break;
                case 3:
                    // These statements alter tables that onCreate makes in the first schema.
                    // DEFAULT 0 fills existing rows, so older weather widgets read back with the
                    // forecast off and older calendar widgets with custom calendars off. The
                    // custom list itself gets no default and starts as NULL.
                    db.execSQL("ALTER TABLE " + WEATHER_TABLE + " ADD COLUMN " + WEATHER_SHOW_FORECAST + " INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE " + CALENDAR_TABLE + " ADD COLUMN " + CALENDAR_USE_CUSTOM_CALENDARS + " INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE " + CALENDAR_TABLE + " ADD COLUMN " + CALENDAR_CUSTOM_CALENDARS + " TEXT");
                    break;
                case 4:
                    // This is a plain CREATE TABLE without IF NOT EXISTS, so it throws if an audio
                    // table already exists when step 4 runs.
                    db.execSQL("CREATE TABLE " + AUDIO_TABLE +"(_id INTEGER PRIMARY KEY AUTOINCREMENT, " + AUDIO_URL + " TEXT, " + AUDIO_AUTO_PLAY + " INTEGER, " + AUDIO_SHOW_WIDGET + " INTEGER)");
                    break;
                case 5:
                    // Calendar rows saved before step 5 pick up a daily view from hour 0 to hour
                    // 23 with scrolling on, which are the values these defaults supply.
                    db.execSQL("ALTER TABLE " + CALENDAR_TABLE + " ADD COLUMN " + CALENDAR_DAILY_START_HOUR + " INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE " + CALENDAR_TABLE + " ADD COLUMN " + CALENDAR_DAILY_END_HOUR + " INTEGER DEFAULT 23");
                    db.execSQL("ALTER TABLE " + CALENDAR_TABLE + " ADD COLUMN " + CALENDAR_DAILY_SCROLL + " INTEGER DEFAULT 1");
                    break;
                case 6:
                    db.execSQL("ALTER TABLE " + RSS_TABLE + " ADD COLUMN " + RSS_SHOW_IMAGE + " INTEGER DEFAULT 1");
                    db.execSQL("ALTER TABLE " + RSS_TABLE + " ADD COLUMN " + RSS_STRIP_HTML_TAGS + " INTEGER DEFAULT 1");
                    // The map table is created in the same step that alters the RSS table. Its
                    // zoom and overlay columns are not part of this statement and are added by
                    // step 7.
                    db.execSQL("CREATE TABLE IF NOT EXISTS " + MAP_TABLE + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            MAP_TYPE + " TEXT, " +
                            MAP_SHOW_TRAFFIC + " INTEGER, " +
                            MAP_DEFAULT_LOCATION + " TEXT, " +
                            MAP_DEFAULT_LATLNG + " TEXT, " +
                            MAP_SHOW_INFO_PANEL + " INTEGER, " +
                            MAP_START_LOCATION + " TEXT, " +
                            MAP_START_LATLNG + " TEXT, " +
                            MAP_END_LOCATION + " TEXT, " +
                            MAP_END_LATLNG + " TEXT, " +
                            MAP_DIRECTIONS_MODE + " TEXT, " +
                            MAP_PATH_COLOR + " INTEGER, " +
                            MAP_PATH_WIDTH + " INTEGER, " +
                            MAP_PATH_OPACITY + " INTEGER)");
                    break;
                case 7:
                    // These columns have no DEFAULT clause, so map rows that existed before step 7
                    // hold NULL in all three.
                    db.execSQL("ALTER TABLE " + MAP_TABLE + " ADD COLUMN " + MAP_DEFAULT_ZOOM + " INTEGER");
                    db.execSQL("ALTER TABLE " + MAP_TABLE + " ADD COLUMN " + MAP_OVERLAY_TYPE + " TEXT");
                    db.execSQL("ALTER TABLE " + MAP_TABLE + " ADD COLUMN " + MAP_OVERLAY_OPACITY + " INTEGER");
                    break;
                case 8:
                    // On a new file, onCreate has already made the alarms table, so this statement
                    // does nothing there. On a file upgraded from version 7 or below, it creates
                    // the table with the same column names.
                    db.execSQL("CREATE TABLE IF NOT EXISTS "+ ALARMS_TABLE +"(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            ALARM_NAME + " TEXT, " +
                            ALARM_ACTIVE + " INTEGER, " +
                            ALARM_HOUR + " INTEGER, " +
                            ALARM_MINUTE + " INTEGER, " +
                            ALARM_DAYS + " TEXT, " +
                            ALARM_CAST_DEVICE_ID + " TEXT, " +
                            ALARM_CAST_DEVICE_NAME + " TEXT, " +
                            ALARM_VIBRATE + " INTEGER)");
                    break;
                case 9:
                    // These columns extend the table from step 4. collectionId is declared INTEGER
                    // and is read back with getLong in getAudioWidgets.
                    db.execSQL("ALTER TABLE " + AUDIO_TABLE + " ADD COLUMN " + AUDIO_TYPE + " TEXT");
                    db.execSQL("ALTER TABLE " + AUDIO_TABLE + " ADD COLUMN " + AUDIO_PODCAST_TITLE + " TEXT");
                    db.execSQL("ALTER TABLE " + AUDIO_TABLE + " ADD COLUMN " + AUDIO_PODCAST_EPISODE_TITLE + " TEXT");
                    db.execSQL("ALTER TABLE " + AUDIO_TABLE + " ADD COLUMN " + AUDIO_PODCAST_EPISODE_URL + " TEXT");
                    db.execSQL("ALTER TABLE " + AUDIO_TABLE + " ADD COLUMN " + AUDIO_PODCAST_COLLECTION_ID + " INTEGER");
                    break;
                case 10:
                    // DEFAULT 1 means weather widgets saved before step 10 read back with details
                    // shown, unlike the forecast column from step 3, whose default is 0.
                    db.execSQL("ALTER TABLE " + WEATHER_TABLE + " ADD COLUMN " + WEATHER_SHOW_DETAILS + " INTEGER DEFAULT 1");
                    break;
                // Versions with no schema change, such as 11, land here and change nothing.
                default:
                    break;
            }
        }
    }

    /**
     * Retrieve a widget from the database matching the parameters
     * @param widgetId
     * @param widgetType
     * @return DatabaseWidget
     */
    public DatabaseWidget getWidgetByWidgetType(int widgetId, String widgetType)
    {
        // widgetId is an int, so joining it into the SQL can add only digits and a minus sign. The
        // type text is bound through the ? placeholder instead.
        SQLiteDatabase db = getReadableDatabase();
        String query = "SELECT * FROM " + WIDGETS_TABLE+ " WHERE " + WIDGET_ID + " = " + widgetId +" AND " + WIDGET_TYPE + " = ?";
        // String.valueOf turns a null widgetType into the text "null", so a null type matches only
        // rows whose type is literally that word.
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(widgetType)});

        // moveToFirst returns false on an empty result, so found is false when no row has both the
        // given id and the given type.
        boolean found = cursor != null && cursor.moveToFirst();

        // A new object is built before the lookup result is checked, so callers get a non-null
        // widget whether or not a row matched.
        DatabaseWidget selectedWidget = new DatabaseWidget();
        selectedWidget.setWidgetId(widgetId);
        // Only the first matching row is read. Width is not copied here, while getWidgets does
        // copy it. With no matching row only the widget id is set.
        if (found) {
            selectedWidget.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            selectedWidget.setType(cursor.getString(cursor.getColumnIndex(WIDGET_TYPE)));
            selectedWidget.setName(cursor.getString(cursor.getColumnIndex(WIDGET_NAME)));
            selectedWidget.setPosition(cursor.getInt(cursor.getColumnIndex(WIDGET_POSITION)));
            selectedWidget.setColumn(cursor.getInt(cursor.getColumnIndex(WIDGET_COLUMN)));
            selectedWidget.setHeight(cursor.getInt(cursor.getColumnIndex(WIDGET_HEIGHT)));
        }

        // This method closes the database as well as the cursor. The list getters below close only
        // their cursor and leave the database open.
        db.close();
        cursor.close();
        return selectedWidget;
    }

    /**
     * Get all of the widgets stored in the WIDGETS_TABLE
     * @return list of all the widgets
     */
    public List<DatabaseWidget> getWidgets(){

        List<DatabaseWidget> widgets = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();

        // Rows come back by ascending position. Rows that share a position have no defined order
        // between them.
        String selectQuery = "SELECT * FROM " + WIDGETS_TABLE + " ORDER BY " + WIDGET_POSITION;
        Cursor cursor = db.rawQuery(selectQuery, null);

        // The first row is read here and the rest in the loop below, and an empty table skips both
        // and yields an empty list. The two blocks set the same fields, so a new widget column
        // must be read in both.
        if (cursor.moveToFirst()) {
            DatabaseWidget widget = new DatabaseWidget();
            widget.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            widget.setWidgetId(cursor.getInt(cursor.getColumnIndex(WIDGET_ID)));
            widget.setName(cursor.getString(cursor.getColumnIndex(WIDGET_NAME)));
            widget.setType(cursor.getString(cursor.getColumnIndex(WIDGET_TYPE)));
            widget.setPosition(cursor.getInt(cursor.getColumnIndex(WIDGET_POSITION)));
            widget.setColumn(cursor.getInt(cursor.getColumnIndex(WIDGET_COLUMN)));
            widget.setHeight(cursor.getInt(cursor.getColumnIndex(WIDGET_HEIGHT)));
            widget.setWidth(cursor.getInt(cursor.getColumnIndex(WIDGET_WIDTH)));
            widgets.add(widget);

            while (cursor.moveToNext()) {
                widget = new DatabaseWidget();
                widget.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                widget.setWidgetId(cursor.getInt(cursor.getColumnIndex(WIDGET_ID)));
                widget.setName(cursor.getString(cursor.getColumnIndex(WIDGET_NAME)));
                widget.setType(cursor.getString(cursor.getColumnIndex(WIDGET_TYPE)));
                widget.setColumn(cursor.getInt(cursor.getColumnIndex(WIDGET_COLUMN)));
                widget.setPosition(cursor.getInt(cursor.getColumnIndex(WIDGET_POSITION)));
                widget.setHeight(cursor.getInt(cursor.getColumnIndex(WIDGET_HEIGHT)));
                widget.setWidth(cursor.getInt(cursor.getColumnIndex(WIDGET_WIDTH)));
                widgets.add(widget);
            }
        }
        // Only the cursor is closed here; the database connection stays open for later calls.
        cursor.close();
        return widgets;
    }

    /**
     * Get the list of all of the weather widgets stored in the database
     * @return list of weather widgets
     */
    public List<DatabaseWeather> getWeatherWidgets()
    {
        List<DatabaseWeather> weatherWidgets = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // There is no ORDER BY, so weather widgets come back in whatever order SQLite returns
        // them.
        String selectQuery = "SELECT * FROM " + WEATHER_TABLE;
        Cursor cursor = db.rawQuery(selectQuery, null);

        // This uses the same first-row-then-loop pattern as getWidgets, so any new weather column
        // needs reading in both copies.
        if(cursor.moveToFirst()){
            DatabaseWeather  weatherData = new DatabaseWeather();
            weatherData.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            // The use-location flag counts only positive values as true, while the other flags
            // test != 0. A stored -1 would read as false here but as true for the details flag.
            weatherData.setUseLocation(cursor.getInt(cursor.getColumnIndex(WEATHER_USE_LOCATION))>0);
            weatherData.setLocation(cursor.getString(cursor.getColumnIndex(WEATHER_LOCATION)));
            weatherData.setUnit(cursor.getString(cursor.getColumnIndex(WEATHER_UNIT)));
            weatherData.setShowDetails(cursor.getInt(cursor.getColumnIndex(WEATHER_SHOW_DETAILS)) != 0);
            weatherData.setShowForecast(cursor.getInt(cursor.getColumnIndex(WEATHER_SHOW_FORECAST)) != 0);
            weatherWidgets.add(weatherData);

            while (cursor.moveToNext()) {
                weatherData = new DatabaseWeather();
                weatherData.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                weatherData.setUseLocation(cursor.getInt(cursor.getColumnIndex(WEATHER_USE_LOCATION))>0);
                weatherData.setLocation(cursor.getString(cursor.getColumnIndex(WEATHER_LOCATION)));
                weatherData.setUnit(cursor.getString(cursor.getColumnIndex(WEATHER_UNIT)));
                weatherData.setShowDetails(cursor.getInt(cursor.getColumnIndex(WEATHER_SHOW_DETAILS)) != 0);
                weatherData.setShowForecast(cursor.getInt(cursor.getColumnIndex(WEATHER_SHOW_FORECAST)) != 0);
                weatherWidgets.add(weatherData);
            }
        }

        cursor.close();
        return weatherWidgets;
    }

    /**
     * Get the list of all of the RSS widgets stored in the database
     * @return list of rss widgets
     */
    public List<DatabaseRSS> getRSSWidgets()
    {
        List<DatabaseRSS> rssWidgets = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        String selectQuery = "SELECT * FROM " + RSS_TABLE;
        Cursor cursor = db.rawQuery(selectQuery, null);

        // With no ORDER BY, row order is whatever SQLite yields. The first-row block and the loop
        // must stay in step when a column is added.
        if(cursor.moveToFirst()){
            DatabaseRSS  rssData = new DatabaseRSS();
            rssData.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            rssData.setRssURL(cursor.getString(cursor.getColumnIndex(RSS_URL)));
            rssData.setShowImages(cursor.getInt(cursor.getColumnIndex(RSS_SHOW_IMAGE)) != 0);
            rssData.setStripHtmlTags(cursor.getInt(cursor.getColumnIndex(RSS_STRIP_HTML_TAGS)) != 0);
            rssWidgets.add(rssData);

            while (cursor.moveToNext()) {
                rssData = new DatabaseRSS();
                rssData.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                rssData.setRssURL(cursor.getString(cursor.getColumnIndex(RSS_URL)));
                rssData.setShowImages(cursor.getInt(cursor.getColumnIndex(RSS_SHOW_IMAGE)) != 0);
                rssData.setStripHtmlTags(cursor.getInt(cursor.getColumnIndex(RSS_STRIP_HTML_TAGS)) != 0);
                rssWidgets.add(rssData);
            }
        }

        cursor.close();
        return rssWidgets;
    }

    /**
     * Get the list of all of the calendar widgets stored in the database
     * @return list of calendar widgets
     */
    public List<DatabaseCalendar> getCalendarWidgets()
    {
        List<DatabaseCalendar> calendarWidgets = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        String selectQuery = "SELECT * FROM " + CALENDAR_TABLE;
        Cursor cursor = db.rawQuery(selectQuery, null);

        // Each calendar row fills seven fields. Any new calendar column has to be read in this
        // block and again in the loop.
        if(cursor.moveToFirst()){
            DatabaseCalendar  calendarData = new DatabaseCalendar();
            calendarData.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            calendarData.setCalendarType(cursor.getString(cursor.getColumnIndex(CALENDAR_TYPE)));
            calendarData.setUseCustomCalendars(cursor.getInt(cursor.getColumnIndex(CALENDAR_USE_CUSTOM_CALENDARS)) != 0);
            // The custom calendar list comes back as one raw text value. This method neither
            // splits nor checks it.
            calendarData.setCustomCalendars(cursor.getString(cursor.getColumnIndex(CALENDAR_CUSTOM_CALENDARS)));
            // The hours are copied as plain ints with no check that the start hour is below the
            // end hour.
            calendarData.setDailyStartHour(cursor.getInt(cursor.getColumnIndex(CALENDAR_DAILY_START_HOUR)));
            calendarData.setDailyEndHour(cursor.getInt(cursor.getColumnIndex(CALENDAR_DAILY_END_HOUR)));
            calendarData.setDailyScroll(cursor.getInt(cursor.getColumnIndex(CALENDAR_DAILY_SCROLL)) != 0);
            calendarWidgets.add(calendarData);

            while (cursor.moveToNext()) {
                calendarData = new DatabaseCalendar();
                calendarData.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                calendarData.setCalendarType(cursor.getString(cursor.getColumnIndex(CALENDAR_TYPE)));
                calendarData.setUseCustomCalendars(cursor.getInt(cursor.getColumnIndex(CALENDAR_USE_CUSTOM_CALENDARS)) != 0);
                calendarData.setCustomCalendars(cursor.getString(cursor.getColumnIndex(CALENDAR_CUSTOM_CALENDARS)));
                calendarData.setDailyStartHour(cursor.getInt(cursor.getColumnIndex(CALENDAR_DAILY_START_HOUR)));
                calendarData.setDailyEndHour(cursor.getInt(cursor.getColumnIndex(CALENDAR_DAILY_END_HOUR)));
                calendarData.setDailyScroll(cursor.getInt(cursor.getColumnIndex(CALENDAR_DAILY_SCROLL)) != 0);
                calendarWidgets.add(calendarData);
            }
        }

        cursor.close();
        return calendarWidgets;
    }

    /**
     * Get the list of all of the stocks widgets stored in the database
     * @return list of stocks widgets
     */
    public List<DatabaseStocks> getStocksWidgets()
    {
        List<DatabaseStocks> stocksWidgets = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        String selectQuery = "SELECT * FROM " + STOCKS_TABLE;
        Cursor cursor = db.rawQuery(selectQuery, null);


        // Each stock widget's codes are returned as the single stored text value, unparsed.
        if(cursor.moveToFirst()){
            DatabaseStocks  stockData = new DatabaseStocks();
            stockData.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            stockData.setStockCodes(cursor.getString(cursor.getColumnIndex(STOCK_CODES)));
            stocksWidgets.add(stockData);

            while (cursor.moveToNext()) {
                stockData = new DatabaseStocks();
                stockData.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                stockData.setStockCodes(cursor.getString(cursor.getColumnIndex(STOCK_CODES)));
                stocksWidgets.add(stockData);
            }
        }
        cursor.close();

        return stocksWidgets;
    }

    /**
     * Get all of the audio player widgets stored in the database
     * @return list of audio widgets
     */
    public List<DatabaseAudio> getAudioWidgets()
    {
        List<DatabaseAudio> audioWidgets = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        String selectQuery = "SELECT * FROM " + AUDIO_TABLE;
        Cursor cursor = db.rawQuery(selectQuery, null);


        // The podcast fields exist only after step 9, which adds them without defaults, so audio
        // rows from before that step hold NULL in those columns.
        if(cursor.moveToFirst()){
            DatabaseAudio  audioData = new DatabaseAudio();
            audioData.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            audioData.setAudioURL(cursor.getString(cursor.getColumnIndex(AUDIO_URL)));
            audioData.setAutoPlay(cursor.getInt(cursor.getColumnIndex(AUDIO_AUTO_PLAY)) != 0);
            audioData.setShowWidget(cursor.getInt(cursor.getColumnIndex(AUDIO_SHOW_WIDGET)) != 0);
            audioData.setType(cursor.getString(cursor.getColumnIndex(AUDIO_TYPE)));
            audioData.setPodcastTitle(cursor.getString(cursor.getColumnIndex(AUDIO_PODCAST_TITLE)));
            audioData.setPodcastEpisodeTitle(cursor.getString(cursor.getColumnIndex(AUDIO_PODCAST_EPISODE_TITLE)));
            audioData.setPodcastEpisodeUrl(cursor.getString(cursor.getColumnIndex(AUDIO_PODCAST_EPISODE_URL)));
            // collectionId is read with getLong, so values beyond the int range come back whole.
            audioData.setCollectionId(cursor.getLong(cursor.getColumnIndex(AUDIO_PODCAST_COLLECTION_ID)));
            audioWidgets.add(audioData);

            while (cursor.moveToNext()) {
                audioData = new DatabaseAudio();
                audioData.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                audioData.setAudioURL(cursor.getString(cursor.getColumnIndex(AUDIO_URL)));
                audioData.setAutoPlay(cursor.getInt(cursor.getColumnIndex(AUDIO_AUTO_PLAY)) != 0);
                audioData.setShowWidget(cursor.getInt(cursor.getColumnIndex(AUDIO_SHOW_WIDGET)) != 0);
                audioData.setType(cursor.getString(cursor.getColumnIndex(AUDIO_TYPE)));
                audioData.setPodcastTitle(cursor.getString(cursor.getColumnIndex(AUDIO_PODCAST_TITLE)));
                audioData.setPodcastEpisodeTitle(cursor.getString(cursor.getColumnIndex(AUDIO_PODCAST_EPISODE_TITLE)));
                audioData.setPodcastEpisodeUrl(cursor.getString(cursor.getColumnIndex(AUDIO_PODCAST_EPISODE_URL)));
                audioData.setCollectionId(cursor.getLong(cursor.getColumnIndex(AUDIO_PODCAST_COLLECTION_ID)));
                audioWidgets.add(audioData);
            }
        }
        cursor.close();

        return audioWidgets;
    }

    /**
     * Get the list of all of the map widgets stored in the database
     * @return list of map widgets
     */
    public List<DatabaseMap> getMapWidgets()
    {
        List<DatabaseMap> mapWidgets = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        String selectQuery = "SELECT * FROM " + MAP_TABLE;
        Cursor cursor = db.rawQuery(selectQuery, null);

        // Each row fills 17 fields of DatabaseMap, in the same order in both blocks. The lat/lng
        // values are returned as stored text, not as parsed coordinates.
        if(cursor.moveToFirst()){
            DatabaseMap mapData = new DatabaseMap();
            mapData.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            mapData.setMapType(cursor.getString(cursor.getColumnIndex(MAP_TYPE)));
            mapData.setShowTrafficLayer(cursor.getInt(cursor.getColumnIndex(MAP_SHOW_TRAFFIC))!= 0);
            mapData.setDefaultLocation(cursor.getString(cursor.getColumnIndex(MAP_DEFAULT_LOCATION)));
            mapData.setDefaultLatlng(cursor.getString(cursor.getColumnIndex(MAP_DEFAULT_LATLNG)));
            mapData.setDefaultZoom(cursor.getInt(cursor.getColumnIndex(MAP_DEFAULT_ZOOM)));
            mapData.setShowInfoPanel(cursor.getInt(cursor.getColumnIndex(MAP_SHOW_INFO_PANEL)) != 0);
            mapData.setStartLocation(cursor.getString(cursor.getColumnIndex(MAP_START_LOCATION)));
            mapData.setStartLatlng(cursor.getString(cursor.getColumnIndex(MAP_START_LATLNG)));
            mapData.setEndLocation(cursor.getString(cursor.getColumnIndex(MAP_END_LOCATION)));
            mapData.setEndLatlng(cursor.getString(cursor.getColumnIndex(MAP_END_LATLNG)));
            mapData.setDirectionsMode(cursor.getString(cursor.getColumnIndex(MAP_DIRECTIONS_MODE)));
            // Path colour, width and opacity are copied as raw ints with no range check.
            mapData.setPathColor(cursor.getInt(cursor.getColumnIndex(MAP_PATH_COLOR)));
            mapData.setPathWidth(cursor.getInt(cursor.getColumnIndex(MAP_PATH_WIDTH)));
            mapData.setPathOpacity(cursor.getInt(cursor.getColumnIndex(MAP_PATH_OPACITY)));
            mapData.setOverlayType(cursor.getString(cursor.getColumnIndex(MAP_OVERLAY_TYPE)));
            mapData.setOverlayOpacity(cursor.getInt(cursor.getColumnIndex(MAP_OVERLAY_OPACITY)));
            mapWidgets.add(mapData);

            while (cursor.moveToNext()) {
                mapData = new DatabaseMap();
                mapData.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                mapData.setMapType(cursor.getString(cursor.getColumnIndex(MAP_TYPE)));
                mapData.setShowTrafficLayer(cursor.getInt(cursor.getColumnIndex(MAP_SHOW_TRAFFIC))!= 0);
                mapData.setDefaultLocation(cursor.getString(cursor.getColumnIndex(MAP_DEFAULT_LOCATION)));
                mapData.setDefaultLatlng(cursor.getString(cursor.getColumnIndex(MAP_DEFAULT_LATLNG)));
                mapData.setDefaultZoom(cursor.getInt(cursor.getColumnIndex(MAP_DEFAULT_ZOOM)));
                mapData.setShowInfoPanel(cursor.getInt(cursor.getColumnIndex(MAP_SHOW_INFO_PANEL)) != 0);
                mapData.setStartLocation(cursor.getString(cursor.getColumnIndex(MAP_START_LOCATION)));
                mapData.setStartLatlng(cursor.getString(cursor.getColumnIndex(MAP_START_LATLNG)));
                mapData.setEndLocation(cursor.getString(cursor.getColumnIndex(MAP_END_LOCATION)));
                mapData.setEndLatlng(cursor.getString(cursor.getColumnIndex(MAP_END_LATLNG)));
                mapData.setDirectionsMode(cursor.getString(cursor.getColumnIndex(MAP_DIRECTIONS_MODE)));
                mapData.setPathColor(cursor.getInt(cursor.getColumnIndex(MAP_PATH_COLOR)));
                mapData.setPathWidth(cursor.getInt(cursor.getColumnIndex(MAP_PATH_WIDTH)));
                mapData.setPathOpacity(cursor.getInt(cursor.getColumnIndex(MAP_PATH_OPACITY)));
                mapData.setOverlayType(cursor.getString(cursor.getColumnIndex(MAP_OVERLAY_TYPE)));
                mapData.setOverlayOpacity(cursor.getInt(cursor.getColumnIndex(MAP_OVERLAY_OPACITY)));
                mapWidgets.add(mapData);
            }
        }
        cursor.close();

        return mapWidgets;
    }

    /**
     * Get all of the break widgets stored in the database
     * @return list of break widgets
     */
    public List<DatabaseBreak> getBreakWidgets() {
        // Break widgets, like the other widget types, are returned in no defined order.
        List<DatabaseBreak> breakWidgets = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        String selectQuery = "SELECT * FROM " + BREAKS_TABLE;
        Cursor cursor = db.rawQuery(selectQuery, null);


        // Only the row id is copied. BREAK_ACTIVE is left unread, so each returned object carries
        // just its id.
        if (cursor.moveToFirst()) {
            DatabaseBreak breakData = new DatabaseBreak();
            breakData.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            breakWidgets.add(breakData);

            while (cursor.moveToNext()) {
                breakData = new DatabaseBreak();
                breakData.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                breakWidgets.add(breakData);
            }
        }
        cursor.close();
        return breakWidgets;
    }

    /**
     * Get all of the saved alarms
     * @return returns the list of alarms
     */
    public List<DatabaseAlarm> getAlarms(){

        List<DatabaseAlarm> alarms = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();

        // ASC applies to the minute key, and the hour key sorts ascending by default, so alarms
        // come back in time-of-day order. For example, alarms at 7:30, 6:45 and 7:05 are returned
        // as 6:45, 7:05, 7:30.
        String selectQuery = "SELECT * FROM " + ALARMS_TABLE + " ORDER BY " + ALARM_HOUR + ", " + ALARM_MINUTE + " ASC";
        Cursor cursor = db.rawQuery(selectQuery, null);

        // A new cursor sits before its first row, so moveToNext alone visits every row, and an
        // empty table leaves the loop at once with an empty list.
        while (cursor.moveToNext()) {
            DatabaseAlarm alarm = new DatabaseAlarm();
            alarm.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            alarm.setName(cursor.getString(cursor.getColumnIndex(ALARM_NAME)));
            alarm.setActive(cursor.getInt(cursor.getColumnIndex(ALARM_ACTIVE)) != 0);
            alarm.setDays(cursor.getString(cursor.getColumnIndex(ALARM_DAYS)));
            alarm.setHour(cursor.getInt(cursor.getColumnIndex(ALARM_HOUR)));
            alarm.setMinute(cursor.getInt(cursor.getColumnIndex(ALARM_MINUTE)));
            String deviceId = cursor.getString(cursor.getColumnIndex(ALARM_CAST_DEVICE_ID));
            alarm.setCastDeviceId(deviceId);
            alarm.setCastDeviceName(cursor.getString(cursor.getColumnIndex(ALARM_CAST_DEVICE_NAME)));
            alarm.setVibrate(cursor.getInt(cursor.getColumnIndex(ALARM_VIBRATE)) != 0);
            alarms.add(alarm);
        }

        cursor.close();
        return alarms;
    }

    /**
     * This will delete all stored alarms by dropping the alarms table
     */
    public void deleteAllAlarms(){
        SQLiteDatabase db = getReadableDatabase();
        // Dropping removes the table itself, not just its rows. Nothing in this class recreates it
        // afterwards, because onCreate and onUpgrade run only for a new file or a higher version.
        db.execSQL("DROP TABLE IF EXISTS "+ALARMS_TABLE);
        // The connection is closed, so the next getter opens the database again through the
        // helper.
        closeDB();
    }

    /**
     * Deletes all of the widget tables in the database effectively resetting them all
     */
    public void deleteAllWidgetTables() {
        // Every statement uses IF EXISTS, so a table that is absent, for example one already
        // dropped by an earlier call, does not stop the run.
        SQLiteDatabase db = getReadableDatabase();

        db.execSQL("DROP TABLE IF EXISTS " + CLOCKS_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + WEATHER_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + RSS_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + CALENDAR_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + STOCKS_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + AUDIO_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + MAP_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + BREAKS_TABLE);
        // The shared widgets table goes last. The alarms table is left in place; only
        // deleteAllAlarms removes it.
        db.execSQL("DROP TABLE IF EXISTS " + WIDGETS_TABLE);
        closeDB();
    }

    /**
     * Close the selected database
     */
    public void closeDB(){
        // getReadableDatabase reopens the database if it was already closed, so this call can open
        // a connection only to close it again right after.
        SQLiteDatabase db = getReadableDatabase();
        if(db!=null && db.isOpen()) {
            db.close();
        }
    }
}
