/*
 * Defines the schema version and the 18 entity tables, and creates DaoSession objects over one
 * open SQLiteDatabase. An OpenHelper subclass opens the database and builds every table in
 * onCreate. Constructing DaoMaster on that database registers a config per DAO class in
 * daoConfigMap, and newSession passes that map to DaoSession to build the DAOs. The same 18 DAO
 * classes are listed in createAllTables, dropAllTables and the constructor, so a new entity must
 * be added to all three.
 */
package com.torrira.dashboardcast.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * This file containts the creation and deletion of the tables used and setting up registering them for use by the DAO's.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Handed to SQLiteOpenHelper as the stored version; raising it from 8 to 9 makes Android call
     * onUpgrade(db, 8, 9) the next time an older database is opened.
     */
    public static final int SCHEMA_VERSION = 8;

    /**
     * With ifNotExists false each table is created without IF NOT EXISTS, so a table that already
     * exists makes the call throw. With true, present tables are skipped and only missing ones are
     * added.
     */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        AlbumDao.createTable(db, ifNotExists);
        BackgroundAlbumDao.createTable(db, ifNotExists);
        ImageDao.createTable(db, ifNotExists);
        BackgroundImageDao.createTable(db, ifNotExists);
        PodcastDao.createTable(db, ifNotExists);
        PodcastEpisodeDao.createTable(db, ifNotExists);
        WidgetDao.createTable(db, ifNotExists);
        ClockWidgetDao.createTable(db, ifNotExists);
        WeatherWidgetDao.createTable(db, ifNotExists);
        RSSWidgetDao.createTable(db, ifNotExists);
        CalendarWidgetDao.createTable(db, ifNotExists);
        StocksWidgetDao.createTable(db, ifNotExists);
        MapWidgetDao.createTable(db, ifNotExists);
        AudioWidgetDao.createTable(db, ifNotExists);
        BreakWidgetDao.createTable(db, ifNotExists);
        AlarmDao.createTable(db, ifNotExists);
        NoteWidgetDao.createTable(db, ifNotExists);
        BackgroundAlbumCollectionDao.createTable(db, ifNotExists);
    }

    /**
     * With ifExists true a missing table is skipped rather than raising an error.
     */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        AlbumDao.dropTable(db, ifExists);
        BackgroundAlbumDao.dropTable(db, ifExists);
        ImageDao.dropTable(db, ifExists);
        BackgroundImageDao.dropTable(db, ifExists);
        PodcastDao.dropTable(db, ifExists);
        PodcastEpisodeDao.dropTable(db, ifExists);
        WidgetDao.dropTable(db, ifExists);
        ClockWidgetDao.dropTable(db, ifExists);
        WeatherWidgetDao.dropTable(db, ifExists);
        RSSWidgetDao.dropTable(db, ifExists);
        CalendarWidgetDao.dropTable(db, ifExists);
        StocksWidgetDao.dropTable(db, ifExists);
        MapWidgetDao.dropTable(db, ifExists);
        AudioWidgetDao.dropTable(db, ifExists);
        BreakWidgetDao.dropTable(db, ifExists);
        AlarmDao.dropTable(db, ifExists);
        NoteWidgetDao.dropTable(db, ifExists);
        BackgroundAlbumCollectionDao.dropTable(db, ifExists);
    }

    /**
     * Abstract because SQLiteOpenHelper's onUpgrade is left unimplemented here; each subclass
     * decides how stored data moves to a new SCHEMA_VERSION.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // SQLiteOpenHelper calls onCreate only for a database with no stored version, so no
            // table exists yet and the strict create form applies.
            createAllTables(db, false);
        }
    }

    /** WARNING: Drops all table on Upgrade! Use only during development. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            new StringBuilder("Upgrading schema from version ").append(oldVersion).append(" to ").append(newVersion)
                    .append(" by dropping all tables");
            // Dropping must come before onCreate, because onCreate uses the strict create form and
            // would throw on any table left behind.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    /**
     * Each registration builds one DaoConfig for that DAO class and stores it in daoConfigMap. No
     * tables are touched, so the helper must have created them before any DAO runs a query.
     */
    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(AlbumDao.class);
        registerDaoClass(BackgroundAlbumDao.class);
        registerDaoClass(ImageDao.class);
        registerDaoClass(BackgroundImageDao.class);
        registerDaoClass(PodcastDao.class);
        registerDaoClass(PodcastEpisodeDao.class);
        registerDaoClass(WidgetDao.class);
        registerDaoClass(ClockWidgetDao.class);
        registerDaoClass(WeatherWidgetDao.class);
        registerDaoClass(RSSWidgetDao.class);
        registerDaoClass(CalendarWidgetDao.class);
        registerDaoClass(StocksWidgetDao.class);
        registerDaoClass(MapWidgetDao.class);
        registerDaoClass(AudioWidgetDao.class);
        registerDaoClass(BreakWidgetDao.class);
        registerDaoClass(AlarmDao.class);
        registerDaoClass(NoteWidgetDao.class);
        registerDaoClass(BackgroundAlbumCollectionDao.class);
    }

    @Override
    public DaoSession newSession() {
        // With the Session scope, loading the same key twice within one session yields the same
        // entity instance.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

}
