/*
 * Opens the app's SQLite database through a greenDAO open helper and hands out its DaoMaster, a
 * shared DaoSession and the raw SQLiteDatabase. Opening the writable database in the constructor
 * is what runs the nested helper's onCreate or onUpgrade. On a fresh database the helper builds
 * the schema and then seeds one collection row for background images and one for each of three
 * album types. On upgrade it walks each version step in turn, creating tables, adding columns,
 * copying widget and alarm rows read through DatabaseHelper, and calling DatabaseHelper's delete
 * methods afterwards. Later steps lean on tables made by earlier ones, such as step 7 changing the
 * BACKGROUND_ALBUM table created at step 2.
 */
package com.torrira.dashboardcast.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.logging.ErrorReporter;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance holds one open connection plus the master and session built on it; all four fields
 * are set in the constructor and stay non-null after it returns.
 */
public class DaoDatabaseHelper {

    /**
     * File name handed to the open helper; a different name would open a separate database file
     * rather than the existing one.
     */
    public static final String DAO_DATABASE_NAME = "dashboardcast-db";
    private static final String TAG = DaoDatabaseHelper.class.getSimpleName();

    /**
     * Built in a fixed order in the constructor: the helper, then the database it opens, then
     * daoMaster on that database, then the first session from daoMaster.
     */
    private DashboardCastOpenHelper helper;
    private SQLiteDatabase database;
    private DaoMaster daoMaster;
    private DaoSession daoSession;

    private Context context;

    /**
     * getWritableDatabase creates or opens the file and, as SQLiteOpenHelper does, runs onCreate
     * or onUpgrade before returning, so any migration below completes inside this constructor on
     * the calling thread.
     */
    public DaoDatabaseHelper(Context context) {
        this.context = context;
        this.helper = new DashboardCastOpenHelper(context, DAO_DATABASE_NAME, null);
        this.database = this.helper.getWritableDatabase();
        this.daoMaster = new DaoMaster(this.database);
        this.daoSession = this.daoMaster.newSession();
    }

    public DaoMaster getDaoMaster() {
        return daoMaster;
    }

    /**
     * Passing true replaces the stored session with a fresh one from the master; every later call
     * with false then returns that newest session, not the one created in the constructor.
     */
    public DaoSession getDaoSession(final boolean newSession) {
        if (newSession) {
            daoSession = getDaoMaster().newSession();
        }
        return daoSession;
    }

    public SQLiteDatabase getDatabase() {
        return this.database;
    }

    /**
     * An inner, non-static class, so each instance keeps a reference to its enclosing
     * DaoDatabaseHelper; it also keeps its own context so upgrade steps can build DatabaseHelper
     * instances from it.
     */
    public class DashboardCastOpenHelper extends DaoMaster.OpenHelper {

        private Context context;

        public DashboardCastOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory) {
            super(context, name, cursorFactory);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            // super.onCreate lets greenDAO create the schema's tables first, because both seeding
            // calls read BACKGROUND_IMAGE and BACKGROUND_ALBUM and insert into
            // BACKGROUND_ALBUM_COLLECTION; the images collection row is inserted before the three
            // album-type rows.
            super.onCreate(sqLiteDatabase);

            // inserting image album and other base albums
            createBackgroundImagesCollection(sqLiteDatabase);
            createBaseBackgroundAlbumCollections(sqLiteDatabase);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            ErrorReporter.log("On Greendao database upgrade");

            // Each version step runs once, from oldVersion + 1 through newVersion, so going from 3
            // to 6 runs cases 4, 5 and 6 in that order; a version with no case does nothing, and
            // when oldVersion equals newVersion the loop body does not run.
            int basedVersion = oldVersion + 1;
            for (int i = basedVersion; i <= newVersion; i++) {
                switch (i) {
                    case 2:
                        // The true argument lets greenDAO's createTable skip a table that already
                        // exists, so a step can run against a database that has the table already.
                        AlbumDao.createTable(db, true);
                        BackgroundAlbumDao.createTable(db, true);
                        break;
                    case 3:
                        PodcastDao.createTable(db, true);
                        PodcastEpisodeDao.createTable(db, true);
                        break;
                    case 4: {
                        // The widget rows migrated below are read through this DatabaseHelper
                        // built on the helper's stored context.
                        DatabaseHelper oldHelper = new DatabaseHelper(this.context);

                        // first create the tables
                        WidgetDao.createTable(db, true);
                        ClockWidgetDao.createTable(db, true);
                        WeatherWidgetDao.createTable(db, true);
                        RSSWidgetDao.createTable(db, true);
                        CalendarWidgetDao.createTable(db, true);
                        StocksWidgetDao.createTable(db, true);
                        MapWidgetDao.createTable(db, true);
                        AudioWidgetDao.createTable(db, true);
                        BreakWidgetDao.createTable(db, true);

                        // extract the widgets
                        migrateWidgets(db, oldHelper);

                        break;
                    }
                    case 5: {
                        // Alarms are read through this DatabaseHelper and copied into ALARM before
                        // anything is deleted.
                        DatabaseHelper oldHelper = new DatabaseHelper(this.context);

                        AlarmDao.createTable(db, true);

                        // extract alarms
                        migrateAlarms(db, oldHelper);

                        // clean up old database resources
                        DatabaseHelper deleteHelper = new DatabaseHelper(this.context);
                        // deleteAllWidgetTables runs after step 4, which copied the widgets, since
                        // that step runs earlier in this loop or in an earlier upgrade.
                        deleteHelper.deleteAllWidgetTables();

                        break;
                    }
                    case 6: {
                        NoteWidgetDao.createTable(db, true);

                        // clean up old alarm tables if they havent been cleaned already
                        DatabaseHelper deleteHelper = new DatabaseHelper(this.context);
                        // Runs after step 5 has copied the alarms into ALARM, whether in this loop
                        // or an earlier upgrade.
                        deleteHelper.deleteAllAlarms();

                        break;
                    }
                    case 7: {
                        // add collection columns to the BACKGROUND_ALBUM table, unless step 2 made it
                        // with them already
                        if (!hasColumn(db, "BACKGROUND_ALBUM", BackgroundAlbumDao.Properties.Active.columnName)) {
                            // SQLite rejects ADD COLUMN for a column name that already exists,
                            // which is why each add is guarded by hasColumn; a plain ALTER would
                            // abort the upgrade on a table created with these columns.
                            db.execSQL("ALTER TABLE BACKGROUND_ALBUM ADD COLUMN '" + BackgroundAlbumDao.Properties.Active.columnName + "' INTEGER;");
                        }
                        if (!hasColumn(db, "BACKGROUND_ALBUM", BackgroundAlbumDao.Properties.CollectionId.columnName)) {
                            db.execSQL("ALTER TABLE BACKGROUND_ALBUM ADD COLUMN '" + BackgroundAlbumDao.Properties.CollectionId.columnName + "' INTEGER;");
                        }

                        // creating new background album collection table
                        BackgroundAlbumCollectionDao.createTable(db, true);

                        // moving data from ALBUM to BACKGROUND_ALBUM table
                        updateBackgroundAlbumsTable(db);

                        // inserting image album and other base albums
                        createBackgroundImagesCollection(db);
                        // Must follow the column adds and the table creation above, since it
                        // inserts BACKGROUND_ALBUM_COLLECTION rows and writes the CollectionId
                        // column on BACKGROUND_ALBUM rows.
                        createBaseBackgroundAlbumCollections(db);
                        break;
                    }
                    case 8: {
                        // step 4 makes CLOCK_WIDGET with these columns already
                        if (!hasColumn(db, "CLOCK_WIDGET", ClockWidgetDao.Properties.ShowName.columnName)) {
                            // Same duplicate-column guard as step 7, keyed on the CLOCK_WIDGET
                            // columns.
                            db.execSQL("ALTER TABLE CLOCK_WIDGET ADD COLUMN '" + ClockWidgetDao.Properties.ShowName.columnName + "' TEXT;");
                        }
                        if (!hasColumn(db, "CLOCK_WIDGET", ClockWidgetDao.Properties.Timezone.columnName)) {
                            db.execSQL("ALTER TABLE CLOCK_WIDGET ADD COLUMN '" + ClockWidgetDao.Properties.Timezone.columnName + "' TEXT;");
                        }
                        break;
                    }
                }
            }
        }

        /**
         * For each of the three album types it counts the BACKGROUND_ALBUM rows of that type,
         * inserts one collection row and links those albums to it. Example: two flickr albums give
         * a flickr collection with NumItems 2 and Active true, and both albums get its row id as
         * CollectionId; with no imgur albums an imgur collection is still inserted, with NumItems
         * 0 and Active false.
         */
        private void createBaseBackgroundAlbumCollections(final SQLiteDatabase db) {

            String[] types = {"google-photos", "flickr", "imgur"};
            for (String type : types) {
                // fetch the albums of this type
                Cursor selectCursor = db.rawQuery("SELECT * FROM BACKGROUND_ALBUM WHERE " + BackgroundAlbumDao.Properties.AlbumType.columnName + " = ?", new String[]{type});
                // getCount does not move the cursor, so it still sits before the first row and the
                // loop below visits every selected album.
                int numRows = selectCursor.getCount();

                // creating the record
                ContentValues values = new ContentValues();

                values.put(BackgroundAlbumCollectionDao.Properties.Type.columnName, type);
                // Active is true only when at least one album of this type exists.
                values.put(BackgroundAlbumCollectionDao.Properties.Active.columnName, numRows > 0);
                values.put(BackgroundAlbumCollectionDao.Properties.NumItems.columnName, numRows);
                // insert returns the new row's id, which the loop below writes into CollectionId
                // on each album of this type.
                long collectionId = db.insert("BACKGROUND_ALBUM_COLLECTION", null, values);

                // linking the albums to the new collection
                while (selectCursor.moveToNext()) {
                    Long id = selectCursor.getLong(selectCursor.getColumnIndex(BackgroundAlbumDao.Properties.Id.columnName));

                    values = new ContentValues();
                    values.put(BackgroundAlbumDao.Properties.CollectionId.columnName, collectionId);

                    // Each album is updated by its own Id, so only the rows counted above change.
                    db.update("BACKGROUND_ALBUM", values, BackgroundAlbumDao.Properties.Id.columnName + " = ?", new String[]{String.valueOf(id)});
                }
                selectCursor.close();
            }
        }

        /**
         * Inserts a single images collection whose NumItems is the number of BACKGROUND_IMAGE rows
         * and which is active only when that number is above zero; for example 12 images give
         * NumItems 12 and Active true. Unlike the album-type collections, no rows are linked to
         * its id.
         */
        private void createBackgroundImagesCollection(final SQLiteDatabase db) {

            // create the image collection
            Cursor selectCursor = db.rawQuery("SELECT * FROM BACKGROUND_IMAGE", null);
            int numRows = selectCursor.getCount();

            // creating the record
            ContentValues values = new ContentValues();

            values.put(BackgroundAlbumCollectionDao.Properties.Type.columnName, "images");
            values.put(BackgroundAlbumCollectionDao.Properties.Active.columnName, numRows > 0);
            values.put(BackgroundAlbumCollectionDao.Properties.NumItems.columnName, numRows);
            db.insert("BACKGROUND_ALBUM_COLLECTION", null, values);
            selectCursor.close();
        }

        private boolean hasColumn(final SQLiteDatabase db, String table, String column) {
            Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            try {
                while (cursor.moveToNext()) {
                    if (column.equals(cursor.getString(cursor.getColumnIndex("name")))) {
                        return true;
                    }
                }
                return false;
            } finally {
                cursor.close();
            }
        }

        /**
         * This copies the ACTIVE flag from each ALBUM row onto the BACKGROUND_ALBUM rows that link
         * to it. An ALBUM table made at step 2 in today's form has no ACTIVE column.
         */
        private void updateBackgroundAlbumsTable(final SQLiteDatabase db) {
            if (!hasColumn(db, "ALBUM", "ACTIVE")) {
                return;
            }

            // fetch the old and the new album rows
            Cursor cursor = db.rawQuery("SELECT * FROM ALBUM ORDER BY " + AlbumDao.Properties.Id.columnName + " ASC", null);
            Cursor bgAlbumCursor = db.rawQuery("SELECT * FROM BACKGROUND_ALBUM ORDER BY " + BackgroundAlbumDao.Properties.AlbumId.columnName + " ASC", null);

            while (cursor.moveToNext()) {

                Long id = cursor.getLong(cursor.getColumnIndex(AlbumDao.Properties.Id.columnName));

                // updating active albums
                ContentValues values = new ContentValues();

                // Example: an ALBUM row with id 5 and ACTIVE 1 sets Active to 1 on every
                // BACKGROUND_ALBUM row whose AlbumId is 5; an album with no linked rows updates
                // nothing.
                values.put(BackgroundAlbumDao.Properties.Active.columnName, cursor.getLong(cursor.getColumnIndex("ACTIVE")));

                db.update("BACKGROUND_ALBUM", values, BackgroundAlbumDao.Properties.AlbumId.columnName + " = ?", new String[]{String.valueOf(id)});
            }

            cursor.close();
            bgAlbumCursor.close();
        }


        /**
         * Copies each alarm from DatabaseHelper.getAlarms into a new ALARM row field by field. No
         * id is put, so the old alarm ids are not carried over; an empty list inserts nothing but
         * still logs.
         */
        private void migrateAlarms(final SQLiteDatabase db, final DatabaseHelper oldHelper) {

            List<DatabaseAlarm> originalAlarms = oldHelper.getAlarms();
            for (DatabaseAlarm originalAlarm : originalAlarms) {

                // creating the record
                ContentValues values = new ContentValues();

                values.put(AlarmDao.Properties.Name.columnName, originalAlarm.getName());
                values.put(AlarmDao.Properties.Active.columnName, originalAlarm.isActive());
                values.put(AlarmDao.Properties.Days.columnName, originalAlarm.getDays());
                values.put(AlarmDao.Properties.Hour.columnName, originalAlarm.getHour());
                values.put(AlarmDao.Properties.Minute.columnName, originalAlarm.getMinute());
                values.put(AlarmDao.Properties.CastDeviceId.columnName, originalAlarm.getCastDeviceId());
                values.put(AlarmDao.Properties.CastDeviceName.columnName, originalAlarm.getCastDeviceName());
                values.put(AlarmDao.Properties.Vibrate.columnName, originalAlarm.isVibratationActive());
                db.insert("ALARM", null, values);

            }

            ErrorReporter.log("Migrated alarms");
        }

        /**
         * Writes one WIDGET row per old widget, then one type-specific row per old widget of each
         * type. The two levels point at each other: WIDGET.WidgetId holds the type-specific row's
         * id, and each type-specific row's WidgetId holds the WIDGET row's id.
         */
        private void migrateWidgets(final SQLiteDatabase db, final DatabaseHelper oldHelper) {

            // loading up the original widgets
            List<DatabaseWidget> originalWidgets = oldHelper.getWidgets();
            List<DatabaseWidget> originalClockWidgets = new ArrayList<DatabaseWidget>();
            for (DatabaseWidget originalWidget : originalWidgets) {

                // creating the widget record
                ContentValues values = new ContentValues();
                // The WIDGET row keeps the old widget's id, which each type-specific row below
                // stores as its WidgetId.
                values.put(WidgetDao.Properties.Id.columnName, originalWidget.getId());

                // global id == local widget id
                if (originalWidget.getType().equals("clock")) {
                    // A clock's local id is the list size before it is added: 0 for the first
                    // clock, 1 for the second. These ids must line up with the CLOCK_WIDGET ids
                    // handed out in the same list order below.
                    values.put(WidgetDao.Properties.WidgetId.columnName, originalClockWidgets.size());
                    originalClockWidgets.add(originalWidget);
                } else {
                    values.put(WidgetDao.Properties.WidgetId.columnName, originalWidget.getWidgetId());
                }

                values.put(WidgetDao.Properties.Name.columnName, originalWidget.getName());

                values.put(WidgetDao.Properties.Type.columnName, originalWidget.getType());
                values.put(WidgetDao.Properties.Position.columnName, originalWidget.getPosition());
                values.put(WidgetDao.Properties.Height.columnName, originalWidget.getHeight());
                db.insert("WIDGET", null, values);
            }

            ErrorReporter.log("Migrated global widgets");

            // migrating clocks
            int newLocalWidgetId = 0;
            for (DatabaseWidget clockWidget : originalClockWidgets) {

                ContentValues values = new ContentValues();
                // newLocalWidgetId counts through the same list in the same order, so widgets
                // [weather 7, clock 8, rss 9, clock 10] give CLOCK_WIDGET rows (0, 8) and (1, 10),
                // matching WIDGET.WidgetId 0 and 1 for clocks 8 and 10.
                values.put(ClockWidgetDao.Properties.Id.columnName, newLocalWidgetId);
                values.put(ClockWidgetDao.Properties.WidgetId.columnName, clockWidget.getId());
                db.insert("CLOCK_WIDGET", null, values);

                // incrementing
                newLocalWidgetId++;
            }

            ErrorReporter.log("Migrated clock widgets");

            // migrating weather
            List<DatabaseWeather> originalWeatherWidgets = oldHelper.getWeatherWidgets();
            for (DatabaseWeather originalWeatherWidget : originalWeatherWidgets) {

                // The global widget is found by this weather row's own id and the type name, so
                // the new row keeps its old id and points back at the global id.
                DatabaseWidget originalWidget = oldHelper.getWidgetByWidgetType(originalWeatherWidget.getId(), "weather");

                String unit = originalWeatherWidget.getUnit();
                // Starts as metric, so a null unit or any value other than the two names also ends
                // up metric; only fahrenheit becomes imperial.
                String retrofitWeatherUnit = "metric";
                if ("celsius".equals(unit)) {
                    retrofitWeatherUnit = "metric";
                }
                if ("fahrenheit".equals(unit)) {
                    retrofitWeatherUnit = "imperial";
                }

                // creating the weather widget record
                ContentValues values = new ContentValues();
                values.put(WeatherWidgetDao.Properties.Id.columnName, originalWeatherWidget.getId());
                values.put(WeatherWidgetDao.Properties.WidgetId.columnName, originalWidget.getId());
                values.put(WeatherWidgetDao.Properties.Location.columnName, originalWeatherWidget.getLocation());
                // Only the location name carries over; latitude and longitude start empty.
                values.putNull(WeatherWidgetDao.Properties.Latitude.columnName);
                values.putNull(WeatherWidgetDao.Properties.Longitude.columnName);
                values.put(WeatherWidgetDao.Properties.Unit.columnName, retrofitWeatherUnit);
                // A true showForecast becomes five forecast days and false becomes zero.
                values.put(WeatherWidgetDao.Properties.ForecastDays.columnName, originalWeatherWidget.getShowForecast() ? 5 : 0);
                // The single old showDetails flag is copied to all seven detail columns, so the
                // details start either all on or all off.
                values.put(WeatherWidgetDao.Properties.ShowDailyLowHigh.columnName, originalWeatherWidget.getShowDetails());
                values.put(WeatherWidgetDao.Properties.ShowPrecipitation.columnName, originalWeatherWidget.getShowDetails());
                values.put(WeatherWidgetDao.Properties.ShowCloudCover.columnName, originalWeatherWidget.getShowDetails());
                values.put(WeatherWidgetDao.Properties.ShowWind.columnName, originalWeatherWidget.getShowDetails());
                values.put(WeatherWidgetDao.Properties.ShowHumidity.columnName, originalWeatherWidget.getShowDetails());
                values.put(WeatherWidgetDao.Properties.ShowPressure.columnName, originalWeatherWidget.getShowDetails());
                values.put(WeatherWidgetDao.Properties.ShowSunriseSunset.columnName, originalWeatherWidget.getShowDetails());
                db.insert("WEATHER_WIDGET", null, values);
            }

            ErrorReporter.log("Migrated weather widgets");

            // migrating rss
            List<DatabaseRSS> originalRSSWidgets = oldHelper.getRSSWidgets();
            for (DatabaseRSS originalRSSWidget : originalRSSWidgets) {

                // Same linking as the weather rows: old id kept, WidgetId taken from the global
                // widget found by id and the rss type.
                DatabaseWidget originalWidget = oldHelper.getWidgetByWidgetType(originalRSSWidget.getId(), "rss");

                // creating the widget record
                ContentValues values = new ContentValues();
                values.put(RSSWidgetDao.Properties.Id.columnName, originalRSSWidget.getId());
                values.put(RSSWidgetDao.Properties.WidgetId.columnName, originalWidget.getId());
                values.put(RSSWidgetDao.Properties.FeedUrl.columnName, originalRSSWidget.getRssURL());
                values.put(RSSWidgetDao.Properties.ShowImages.columnName, originalRSSWidget.getShowImages());
                values.put(RSSWidgetDao.Properties.StripHtmlTags.columnName, originalRSSWidget.getStripHtmlTags());
                db.insert("RSSWIDGET", null, values);
            }

            ErrorReporter.log("Migrated rss widgets");

            // migrating calendar
            List<DatabaseCalendar> originalCalendarWidgets = oldHelper.getCalendarWidgets();
            for (DatabaseCalendar originalCalendarWidget : originalCalendarWidgets) {

                // Same linking again, looked up with the calendar type; the remaining values copy
                // across one to one.
                DatabaseWidget originalWidget = oldHelper.getWidgetByWidgetType(originalCalendarWidget.getId(), "calendar");

                // creating the widget record
                ContentValues values = new ContentValues();
                values.put(CalendarWidgetDao.Properties.Id.columnName, originalCalendarWidget.getId());
                values.put(CalendarWidgetDao.Properties.WidgetId.columnName, originalWidget.getId());
                values.put(CalendarWidgetDao.Properties.CalendarType.columnName, originalCalendarWidget.getCalendarType());
                values.put(CalendarWidgetDao.Properties.SelectCalendars.columnName, originalCalendarWidget.getUseCustomCalendars());
                values.put(CalendarWidgetDao.Properties.SelectedCalendars.columnName, originalCalendarWidget.getCustomCalendars());
                values.put(CalendarWidgetDao.Properties.DailyCalendarScroll.columnName, originalCalendarWidget.isDailyScroll());
                values.put(CalendarWidgetDao.Properties.DailyCalendarStart.columnName, originalCalendarWidget.getDailyStartHour());
                values.put(CalendarWidgetDao.Properties.DailyCalendarEnd.columnName, originalCalendarWidget.getDailyEndHour());
                db.insert("CALENDAR_WIDGET", null, values);
            }

            ErrorReporter.log("Migrated calendar widgets");

            // migrating stocks
            List<DatabaseStocks> originalStocksWidgets = oldHelper.getStocksWidgets();
            for (DatabaseStocks originalStocksWidget : originalStocksWidgets) {

                // Same linking, with the old stock codes stored as StockSymbols.
                DatabaseWidget originalWidget = oldHelper.getWidgetByWidgetType(originalStocksWidget.getId(), "stocks");

                // creating the widget record
                ContentValues values = new ContentValues();
                values.put(StocksWidgetDao.Properties.Id.columnName, originalStocksWidget.getId());
                values.put(StocksWidgetDao.Properties.WidgetId.columnName, originalWidget.getId());
                values.put(StocksWidgetDao.Properties.StockSymbols.columnName, originalStocksWidget.getStockCodes());
                db.insert("STOCKS_WIDGET", null, values);
            }

            ErrorReporter.log("Migrated stocks widgets");

            // migrating maps
            List<DatabaseMap> originalMapWidgets = oldHelper.getMapWidgets();
            for (DatabaseMap originalMapWidget : originalMapWidgets) {

                DatabaseWidget originalWidget = oldHelper.getWidgetByWidgetType(originalMapWidget.getId(), "map");

                // creating the widget record
                ContentValues values = new ContentValues();
                values.put(MapWidgetDao.Properties.Id.columnName, originalMapWidget.getId());
                values.put(MapWidgetDao.Properties.WidgetId.columnName, originalWidget.getId());
                values.put(MapWidgetDao.Properties.MapType.columnName, originalMapWidget.getMapType());
                values.put(MapWidgetDao.Properties.ShowTraffic.columnName, originalMapWidget.isShowTrafficLayer());
                values.put(MapWidgetDao.Properties.DefaultLocationName.columnName, originalMapWidget.getDefaultLocation());
                String defaultLatlng = originalMapWidget.getDefaultLatlng();
                // Each stored pair is split on a comma followed by a space, so 51.5, -0.12 becomes
                // latitude 51.5 and longitude -0.12, both stored as text; a null pair leaves both
                // null. The start and end pairs below follow the same rule.
                values.put(MapWidgetDao.Properties.DefaultLatitude.columnName, defaultLatlng != null ? defaultLatlng.split(", ")[0] : null);
                values.put(MapWidgetDao.Properties.DefaultLongitude.columnName, defaultLatlng != null ? defaultLatlng.split(", ")[1] : null);
                values.put(MapWidgetDao.Properties.DefaultZoom.columnName, originalMapWidget.getDefaultZoom());
                values.put(MapWidgetDao.Properties.ShowInfoPanel.columnName, originalMapWidget.getShowInfoPanel());
                values.put(MapWidgetDao.Properties.DirectionsMode.columnName, originalMapWidget.getDirectionsMode());
                values.put(MapWidgetDao.Properties.StartLocationName.columnName, originalMapWidget.getStartLocation());
                String startLatlng = originalMapWidget.getStartLatlng();
                values.put(MapWidgetDao.Properties.StartLocationLatitude.columnName, startLatlng != null ? startLatlng.split(", ")[0] : null);
                values.put(MapWidgetDao.Properties.StartLocationLongitude.columnName, startLatlng != null ? startLatlng.split(", ")[1] : null);
                values.put(MapWidgetDao.Properties.EndLocationName.columnName, originalMapWidget.getEndLocation());
                String endLatlng = originalMapWidget.getEndLatlng();
                values.put(MapWidgetDao.Properties.EndLocationLatitude.columnName, endLatlng != null ? endLatlng.split(", ")[0] : null);
                values.put(MapWidgetDao.Properties.EndLocationLongitude.columnName, endLatlng != null ? endLatlng.split(", ")[1] : null);
                values.put(MapWidgetDao.Properties.PathColor.columnName, originalMapWidget.getPathColor());
                values.put(MapWidgetDao.Properties.PathWidth.columnName, originalMapWidget.getPathWidth());
                values.put(MapWidgetDao.Properties.PathOpacity.columnName, originalMapWidget.getPathOpacity());
                values.put(MapWidgetDao.Properties.OverlayType.columnName, originalMapWidget.getOverlayType());
                values.put(MapWidgetDao.Properties.OverlayOpacity.columnName, originalMapWidget.getOverlayOpacity());
                db.insert("MAP_WIDGET", null, values);
            }

            ErrorReporter.log("Migrated map widgets");

            // migrating audio
            List<DatabaseAudio> originalAudioWidgets = oldHelper.getAudioWidgets();
            // Podcasts and episodes are read once from the PODCAST and PODCAST_EPISODE tables made
            // at step 3, then reused for every audio widget.
            List<Podcast> podcasts = getPodcasts(db);
            List<PodcastEpisode> podcastEpisodes = getPodcastEpisodes(db);
            for (DatabaseAudio originalAudioWidget : originalAudioWidgets) {

                DatabaseWidget originalWidget = oldHelper.getWidgetByWidgetType(originalAudioWidget.getId(), "audio");

                // creating the widget record
                ContentValues values = new ContentValues();
                values.put(AudioWidgetDao.Properties.Id.columnName, originalAudioWidget.getId());
                values.put(AudioWidgetDao.Properties.WidgetId.columnName, originalWidget.getId());
                values.put(AudioWidgetDao.Properties.AudioType.columnName, originalAudioWidget.getType());
                values.put(AudioWidgetDao.Properties.Url.columnName, originalAudioWidget.getAudioURL());
                values.put(AudioWidgetDao.Properties.AutoPlay.columnName, originalAudioWidget.isAutoPlay());
                values.put(AudioWidgetDao.Properties.ShowWidget.columnName, originalAudioWidget.isShowWidget());

                Long originalCollectionId = originalAudioWidget.getCollectionId();
                // If several podcasts share the collection id the last match wins; if none match,
                // PodcastId is left out of the row.
                for (Podcast podcast : podcasts) {
                    if (podcast.getCollectionId().equals(originalCollectionId)) {
                        values.put(AudioWidgetDao.Properties.PodcastId.columnName, podcast.getId());
                    }
                }

                String originalPodcastEpisodeUrl = originalAudioWidget.getPodcastEpisodeUrl();
                // Matches episodes by exact URL; again the last match wins, and with none
                // PodcastEpisodeId is left out.
                for (PodcastEpisode podcastEpisode : podcastEpisodes) {
                    if (podcastEpisode.getUrl().equals(originalPodcastEpisodeUrl)) {
                        values.put(AudioWidgetDao.Properties.PodcastEpisodeId.columnName, podcastEpisode.getId());
                    }
                }
                db.insert("AUDIO_WIDGET", null, values);
            }

            ErrorReporter.log("Migrated audio widgets");

            // migrating breaks
            List<DatabaseBreak> originalBreakWidgets = oldHelper.getBreakWidgets();
            for (DatabaseBreak originalBreakWidget : originalBreakWidgets) {

                DatabaseWidget originalWidget = oldHelper.getWidgetByWidgetType(originalBreakWidget.getId(), "break");

                // creating the widget record
                ContentValues values = new ContentValues();
                // Break widgets carry only the two ids across.
                values.put(BreakWidgetDao.Properties.Id.columnName, originalBreakWidget.getId());
                values.put(BreakWidgetDao.Properties.WidgetId.columnName, originalWidget.getId());
                db.insert("BREAK_WIDGET", null, values);
            }

            ErrorReporter.log("Migrated break widgets");
        }

        /**
         * Builds one Podcast per PODCAST row, reading each column by its greenDAO column name; an
         * empty table gives an empty list.
         */
        private List<Podcast> getPodcasts(final SQLiteDatabase db) {

            List<Podcast> podcasts = new ArrayList<>();

            // fetch all podcast rows
            Cursor cursor = db.rawQuery("SELECT * FROM PODCAST", null);
            try {
                while (cursor.moveToNext()) {

                    // creating the podcast object
                    podcasts.add(new Podcast(
                            cursor.getLong(cursor.getColumnIndex(PodcastDao.Properties.Id.columnName)),
                            cursor.getLong(cursor.getColumnIndex(PodcastDao.Properties.CollectionId.columnName)),
                            cursor.getString(cursor.getColumnIndex(PodcastDao.Properties.Title.columnName)),
                            cursor.getString(cursor.getColumnIndex(PodcastDao.Properties.Description.columnName)),
                            cursor.getString(cursor.getColumnIndex(PodcastDao.Properties.Url.columnName)),
                            cursor.getString(cursor.getColumnIndex(PodcastDao.Properties.LatestEpisode.columnName)),
                            cursor.getString(cursor.getColumnIndex(PodcastDao.Properties.ImageRemotePath.columnName))
                    ));
                }
            } finally {
                // The finally block closes the cursor even when a column read throws.
                cursor.close();
            }

            return podcasts;
        }

        /**
         * Builds one PodcastEpisode per PODCAST_EPISODE row; the integer UrlChecked column becomes
         * true for any non-zero value and false for 0.
         */
        private List<PodcastEpisode> getPodcastEpisodes(final SQLiteDatabase db) {

            List<PodcastEpisode> podcastEpisodes = new ArrayList<>();

            // fetch all podcast episode rows
            Cursor cursor = db.rawQuery("SELECT * FROM PODCAST_EPISODE", null);
            try {
                while (cursor.moveToNext()) {
                    // creating the podcast episode object
                    podcastEpisodes.add(new PodcastEpisode(
                            cursor.getLong(cursor.getColumnIndex(PodcastEpisodeDao.Properties.Id.columnName)),
                            cursor.getLong(cursor.getColumnIndex(PodcastEpisodeDao.Properties.PodcastId.columnName)),
                            cursor.getString(cursor.getColumnIndex(PodcastEpisodeDao.Properties.Title.columnName)),
                            cursor.getString(cursor.getColumnIndex(PodcastEpisodeDao.Properties.Description.columnName)),
                            cursor.getString(cursor.getColumnIndex(PodcastEpisodeDao.Properties.Url.columnName)),
                            cursor.getString(cursor.getColumnIndex(PodcastEpisodeDao.Properties.PubDate.columnName)),
                            (cursor.getInt(cursor.getColumnIndex(PodcastEpisodeDao.Properties.UrlChecked.columnName)) != 0)
                    ));
                }
            } finally {
                // Closed in finally for the same reason as in getPodcasts.
                cursor.close();
            }

            return podcastEpisodes;
        }
    }
}
