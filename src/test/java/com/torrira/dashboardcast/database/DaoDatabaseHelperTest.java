/*
 * Checks the dashboard database: the tables a fresh install creates, and upgrades from older
 * schema versions into the current one. The upgrade tests write an old database by hand or through
 * the older DatabaseHelper and close it. They then open a new DaoDatabaseHelper on the same
 * context, whose getDaoSession runs the upgrade, and read the results through the generated DAOs
 * and raw counts. The old database must be closed before the new helper opens it.
 */
package com.torrira.dashboardcast.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.torrira.dashboardcast.DashboardCastApplication;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DaoDatabaseHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Returns column 0 of the first row of a single-value query; the cursor is closed even if
     * reading fails.
     */
    private static long count(SQLiteDatabase db, String sql) {
        Cursor cursor = db.rawQuery(sql, null);
        try {
            cursor.moveToFirst();
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    /** An empty dashboard database at the given schema version, holding only the given tables. */
    private SQLiteDatabase oldDatabase(int version, String... createStatements) {
        // Deleting first drops any database already under that name, so the file holds only what
        // this method creates.
        context.deleteDatabase(DaoDatabaseHelper.DAO_DATABASE_NAME);
        SQLiteDatabase db = context.openOrCreateDatabase(DaoDatabaseHelper.DAO_DATABASE_NAME, 0, null);
        // The two image tables are created at every old version built here, before the tables
        // passed in.
        ImageDao.createTable(db, false);
        BackgroundImageDao.createTable(db, false);
        for (String sql : createStatements) {
            db.execSQL(sql);
        }
        // Stamping the version makes the next helper that opens the file upgrade from this number.
        db.setVersion(version);
        return db;
    }

    @Test
    public void freshInstallHasEveryTable() {
        DaoSession session = DashboardCastApplication.getDaoSession();
        SQLiteDatabase db = session.getDatabase();
        // 18 tables, not counting the two bookkeeping tables that Android and SQLite add
        // themselves.
        assertEquals(18, count(db, "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name NOT IN ('android_metadata', 'sqlite_sequence')"));
        // Four background album collections are seeded, each inactive and empty.
        assertEquals(4, count(db, "SELECT COUNT(*) FROM BACKGROUND_ALBUM_COLLECTION WHERE ACTIVE = 0 AND NUM_ITEMS = 0"));
    }

    @Test
    public void upgradeFromSchemaOneImportsOlderWidgetsAndAlarms() {
        // The older store is filled through its own helper and closed. An empty dashboard database
        // at version 1 is then placed beside it, so opening the new helper upgrades from 1 and
        // imports these rows.
        DatabaseHelper legacy = new DatabaseHelper(context);
        SQLiteDatabase old = legacy.getWritableDatabase();
        old.execSQL("INSERT INTO widgets (_id, widgetid, name, type, position, height) VALUES (1, 0, 'Home', 'clock', 0, 200)");
        old.execSQL("INSERT INTO widgets (_id, widgetid, name, type, position, height) VALUES (2, 7, 'Rain', 'weather', 1, 300)");
        old.execSQL("INSERT INTO clocks (_id, format, location) VALUES (0, '24', 'Home')");
        old.execSQL("INSERT INTO weatherwidgets (_id, unit, uselocation, location, forecast, showdetails) VALUES (7, 'fahrenheit', 0, 'Boston', 1, 0)");
        old.execSQL("INSERT INTO alarms (name, active, hour, minute, days, castdeviceid, castdevicename, vibrate) VALUES ('Wake', 1, 6, 30, '1;1;1;1;1;0;0', 'dev-1', 'Living Room', 1)");
        legacy.close();
        oldDatabase(1).close();

        DaoSession session = new DaoDatabaseHelper(context).getDaoSession(false);

        List<Widget> widgets = session.getWidgetDao().queryBuilder().orderAsc(WidgetDao.Properties.Position).list();
        assertEquals(2, widgets.size());
        assertEquals("clock", widgets.get(0).getType());
        assertEquals(Long.valueOf(0), widgets.get(0).getWidgetId());
        // The clock keeps its old id 0, and its widget id becomes 1, the old widgets row id, so
        // the two are linked in both directions.
        assertEquals(Long.valueOf(1), session.getClockWidgetDao().load(0L).getWidgetId());
        WeatherWidget weather = session.getWeatherWidgetDao().load(widgets.get(1).getWidgetId());
        assertEquals("Boston", weather.getLocation());
        // The old unit fahrenheit comes out as imperial, and the old flags come out as 5 forecast
        // days and no wind.
        assertEquals("imperial", weather.getUnit());
        assertEquals(Integer.valueOf(5), weather.getForecastDays());
        assertFalse(weather.getShowWind());

        List<Alarm> alarms = session.getAlarmDao().loadAll();
        assertEquals(1, alarms.size());
        assertEquals("Wake", alarms.get(0).getName());
        assertEquals(Integer.valueOf(30), alarms.get(0).getMinute());
        assertEquals("Living Room", alarms.get(0).getCastDeviceName());
        assertTrue(alarms.get(0).getVibrate());
        // the new columns of later steps are there once, and the older store's tables are gone
        assertEquals(4, count(session.getDatabase(), "SELECT COUNT(*) FROM BACKGROUND_ALBUM_COLLECTION"));
        // Reopening the older helper shows that its widgets and alarms tables were dropped by the
        // upgrade.
        SQLiteDatabase after = new DatabaseHelper(context).getReadableDatabase();
        assertEquals(0, count(after, "SELECT COUNT(*) FROM sqlite_master WHERE name IN ('widgets', 'alarms')"));
    }

    @Test
    public void upgradeFromSchemaSixCopiesActiveFlagToTheLinkedBackgroundAlbum() {
        SQLiteDatabase db = oldDatabase(6,
                "CREATE TABLE ALBUM (_id INTEGER PRIMARY KEY, TYPE TEXT, ALBUM_ID TEXT, TITLE TEXT, DESCRIPTION TEXT, OWNER_ID TEXT,"
                        + " USERNAME TEXT, PRIMARY_PHOTO_URL TEXT, NUM_PHOTOS INTEGER, USERS_ALBUM INTEGER, ACTIVE INTEGER)",
                "CREATE TABLE BACKGROUND_ALBUM (_id INTEGER PRIMARY KEY, ALBUM_ID INTEGER, ALBUM_TYPE TEXT)",
                "CREATE TABLE CLOCK_WIDGET (_id INTEGER PRIMARY KEY, WIDGET_ID INTEGER)");
        // Background album 1 links to the active album 2, and background album 2 links to the
        // inactive album 1. The crossed ids mean the flag must be copied through the link, not by
        // matching row ids.
        db.execSQL("INSERT INTO ALBUM (_id, TYPE, TITLE, ACTIVE) VALUES (1, 'imgur', 'Off', 0)");
        db.execSQL("INSERT INTO ALBUM (_id, TYPE, TITLE, ACTIVE) VALUES (2, 'imgur', 'On', 1)");
        db.execSQL("INSERT INTO BACKGROUND_ALBUM (_id, ALBUM_ID, ALBUM_TYPE) VALUES (1, 2, 'imgur')");
        db.execSQL("INSERT INTO BACKGROUND_ALBUM (_id, ALBUM_ID, ALBUM_TYPE) VALUES (2, 1, 'imgur')");
        db.close();

        DaoSession session = new DaoDatabaseHelper(context).getDaoSession(false);

        BackgroundAlbum linkedToOn = session.getBackgroundAlbumDao().load(1L);
        assertTrue(linkedToOn.getActive());
        assertEquals("On", linkedToOn.getAlbum().getTitle());
        assertFalse(session.getBackgroundAlbumDao().load(2L).getActive());
        BackgroundAlbumCollection imgur = session.getBackgroundAlbumCollectionDao().queryBuilder()
                .where(BackgroundAlbumCollectionDao.Properties.Type.eq("imgur")).unique();
        // Both imgur background albums are counted in the imgur collection, and each is linked to
        // it.
        assertEquals(Integer.valueOf(2), imgur.getNumItems());
        assertEquals(imgur.getId(), linkedToOn.getCollectionId());
    }

    @Test
    public void legacyWidgetLookupWithNoRowKeepsOnlyTheId() {
        // No weather row exists for id 5, yet the lookup still returns a widget with the id set
        // and no type, rather than null.
        DatabaseWidget widget = new DatabaseHelper(context).getWidgetByWidgetType(5, "weather");
        assertEquals(5, widget.getWidgetId());
        assertEquals(null, widget.getType());
    }
}
