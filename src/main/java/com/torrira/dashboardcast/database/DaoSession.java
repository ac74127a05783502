/*
 * Holds one working session over the database. The constructor copies each DAO config from
 * DaoMaster's map, gives each copy an identity scope of the requested type, builds the matching
 * DAO on that copy and registers it by entity class. Callers then take a DAO from the getters, or
 * use the base class's generic entity methods, which find the DAO through that registration.
 * Because the configs are copies, each session keeps its own entity caches, and clear() empties
 * only this session's caches. DaoMaster.newSession supplies the map this constructor reads.
 */
package com.torrira.dashboardcast.database;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Adding an entity means adding a config field, a DAO field, the clone-and-init pair,
 * construction, registration, a clear() line and a getter, matching DaoMaster's lists.
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * One config per entity, cloned from the master's map. Each copy carries this session's
     * identity scope, which the DAO below reads and clear() empties.
     */
    private final DaoConfig albumDaoConfig;
    private final DaoConfig backgroundAlbumDaoConfig;
    private final DaoConfig imageDaoConfig;
    private final DaoConfig backgroundImageDaoConfig;
    private final DaoConfig podcastDaoConfig;
    private final DaoConfig podcastEpisodeDaoConfig;
    private final DaoConfig widgetDaoConfig;
    private final DaoConfig clockWidgetDaoConfig;
    private final DaoConfig weatherWidgetDaoConfig;
    private final DaoConfig rSSWidgetDaoConfig;
    private final DaoConfig calendarWidgetDaoConfig;
    private final DaoConfig stocksWidgetDaoConfig;
    private final DaoConfig mapWidgetDaoConfig;
    private final DaoConfig audioWidgetDaoConfig;
    private final DaoConfig breakWidgetDaoConfig;
    private final DaoConfig alarmDaoConfig;
    private final DaoConfig noteWidgetDaoConfig;
    private final DaoConfig backgroundAlbumCollectionDaoConfig;

    /**
     * One DAO per entity, built once in the constructor and shared by every caller of this
     * session. Because they are final, a session never swaps its DAOs.
     */
    private final AlbumDao albumDao;
    private final BackgroundAlbumDao backgroundAlbumDao;
    private final ImageDao imageDao;
    private final BackgroundImageDao backgroundImageDao;
    private final PodcastDao podcastDao;
    private final PodcastEpisodeDao podcastEpisodeDao;
    private final WidgetDao widgetDao;
    private final ClockWidgetDao clockWidgetDao;
    private final WeatherWidgetDao weatherWidgetDao;
    private final RSSWidgetDao rSSWidgetDao;
    private final CalendarWidgetDao calendarWidgetDao;
    private final StocksWidgetDao stocksWidgetDao;
    private final MapWidgetDao mapWidgetDao;
    private final AudioWidgetDao audioWidgetDao;
    private final BreakWidgetDao breakWidgetDao;
    private final AlarmDao alarmDao;
    private final NoteWidgetDao noteWidgetDao;
    private final BackgroundAlbumCollectionDao backgroundAlbumCollectionDao;

    /**
     * daoConfigMap must hold an entry for each of the 18 DAO classes. For a class DaoMaster did
     * not register, the lookup finds nothing, and clone() then throws a NullPointerException
     * before any DAO is built.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        // The base class keeps this database for the session's own work, such as running
        // transactions.
        super(db);

        // Cloning before initIdentityScope matters. Initializing the master's config itself would
        // attach this session's cache to the shared template, so two sessions from newSession()
        // would hand out the same cached Album objects.
        albumDaoConfig = daoConfigMap.get(AlbumDao.class).clone();
        albumDaoConfig.initIdentityScope(type);

        backgroundAlbumDaoConfig = daoConfigMap.get(BackgroundAlbumDao.class).clone();
        backgroundAlbumDaoConfig.initIdentityScope(type);

        imageDaoConfig = daoConfigMap.get(ImageDao.class).clone();
        imageDaoConfig.initIdentityScope(type);

        backgroundImageDaoConfig = daoConfigMap.get(BackgroundImageDao.class).clone();
        backgroundImageDaoConfig.initIdentityScope(type);

        podcastDaoConfig = daoConfigMap.get(PodcastDao.class).clone();
        podcastDaoConfig.initIdentityScope(type);

        podcastEpisodeDaoConfig = daoConfigMap.get(PodcastEpisodeDao.class).clone();
        podcastEpisodeDaoConfig.initIdentityScope(type);

        widgetDaoConfig = daoConfigMap.get(WidgetDao.class).clone();
        widgetDaoConfig.initIdentityScope(type);

        clockWidgetDaoConfig = daoConfigMap.get(ClockWidgetDao.class).clone();
        clockWidgetDaoConfig.initIdentityScope(type);

        weatherWidgetDaoConfig = daoConfigMap.get(WeatherWidgetDao.class).clone();
        weatherWidgetDaoConfig.initIdentityScope(type);

        rSSWidgetDaoConfig = daoConfigMap.get(RSSWidgetDao.class).clone();
        rSSWidgetDaoConfig.initIdentityScope(type);

        calendarWidgetDaoConfig = daoConfigMap.get(CalendarWidgetDao.class).clone();
        calendarWidgetDaoConfig.initIdentityScope(type);

        stocksWidgetDaoConfig = daoConfigMap.get(StocksWidgetDao.class).clone();
        stocksWidgetDaoConfig.initIdentityScope(type);

        mapWidgetDaoConfig = daoConfigMap.get(MapWidgetDao.class).clone();
        mapWidgetDaoConfig.initIdentityScope(type);

        audioWidgetDaoConfig = daoConfigMap.get(AudioWidgetDao.class).clone();
        audioWidgetDaoConfig.initIdentityScope(type);

        breakWidgetDaoConfig = daoConfigMap.get(BreakWidgetDao.class).clone();
        breakWidgetDaoConfig.initIdentityScope(type);

        alarmDaoConfig = daoConfigMap.get(AlarmDao.class).clone();
        alarmDaoConfig.initIdentityScope(type);

        noteWidgetDaoConfig = daoConfigMap.get(NoteWidgetDao.class).clone();
        noteWidgetDaoConfig.initIdentityScope(type);

        // All 18 config fields are final, so each must be assigned here. Leaving a pair out would
        // leave its field unassigned, and the class would not compile.
        backgroundAlbumCollectionDaoConfig = daoConfigMap.get(BackgroundAlbumCollectionDao.class).clone();
        backgroundAlbumCollectionDaoConfig.initIdentityScope(type);

        // DAOs are built only after every config is ready, since each DAO takes its config,
        // including the identity scope, when it is constructed.
        albumDao = new AlbumDao(albumDaoConfig, this);
        backgroundAlbumDao = new BackgroundAlbumDao(backgroundAlbumDaoConfig, this);
        imageDao = new ImageDao(imageDaoConfig, this);
        backgroundImageDao = new BackgroundImageDao(backgroundImageDaoConfig, this);
        podcastDao = new PodcastDao(podcastDaoConfig, this);
        podcastEpisodeDao = new PodcastEpisodeDao(podcastEpisodeDaoConfig, this);
        widgetDao = new WidgetDao(widgetDaoConfig, this);
        clockWidgetDao = new ClockWidgetDao(clockWidgetDaoConfig, this);
        weatherWidgetDao = new WeatherWidgetDao(weatherWidgetDaoConfig, this);
        rSSWidgetDao = new RSSWidgetDao(rSSWidgetDaoConfig, this);
        calendarWidgetDao = new CalendarWidgetDao(calendarWidgetDaoConfig, this);
        stocksWidgetDao = new StocksWidgetDao(stocksWidgetDaoConfig, this);
        mapWidgetDao = new MapWidgetDao(mapWidgetDaoConfig, this);
        audioWidgetDao = new AudioWidgetDao(audioWidgetDaoConfig, this);
        breakWidgetDao = new BreakWidgetDao(breakWidgetDaoConfig, this);
        alarmDao = new AlarmDao(alarmDaoConfig, this);
        noteWidgetDao = new NoteWidgetDao(noteWidgetDaoConfig, this);
        backgroundAlbumCollectionDao = new BackgroundAlbumCollectionDao(backgroundAlbumCollectionDaoConfig, this);

        // Registration maps each entity class to its DAO, so the base class's generic calls such
        // as insert(entity) or load(Class, key) can find the right DAO. If an entity class is left
        // out here, those calls fail for it, while its getter still works.
        registerDao(Album.class, albumDao);
        registerDao(BackgroundAlbum.class, backgroundAlbumDao);
        registerDao(Image.class, imageDao);
        registerDao(BackgroundImage.class, backgroundImageDao);
        registerDao(Podcast.class, podcastDao);
        registerDao(PodcastEpisode.class, podcastEpisodeDao);
        registerDao(Widget.class, widgetDao);
        registerDao(ClockWidget.class, clockWidgetDao);
        registerDao(WeatherWidget.class, weatherWidgetDao);
        registerDao(RSSWidget.class, rSSWidgetDao);
        registerDao(CalendarWidget.class, calendarWidgetDao);
        registerDao(StocksWidget.class, stocksWidgetDao);
        registerDao(MapWidget.class, mapWidgetDao);
        registerDao(AudioWidget.class, audioWidgetDao);
        registerDao(BreakWidget.class, breakWidgetDao);
        registerDao(Alarm.class, alarmDao);
        registerDao(NoteWidget.class, noteWidgetDao);
        registerDao(BackgroundAlbumCollection.class, backgroundAlbumCollectionDao);
    }
    
    /**
     * Empties each config's cache, so later reads of already-loaded keys go back to the database
     * and return new objects instead of the instances held before. Entity objects the caller
     * already holds are left as they are.
     */
    public void clear() {
        albumDaoConfig.getIdentityScope().clear();
        backgroundAlbumDaoConfig.getIdentityScope().clear();
        imageDaoConfig.getIdentityScope().clear();
        backgroundImageDaoConfig.getIdentityScope().clear();
        podcastDaoConfig.getIdentityScope().clear();
        podcastEpisodeDaoConfig.getIdentityScope().clear();
        widgetDaoConfig.getIdentityScope().clear();
        clockWidgetDaoConfig.getIdentityScope().clear();
        weatherWidgetDaoConfig.getIdentityScope().clear();
        rSSWidgetDaoConfig.getIdentityScope().clear();
        calendarWidgetDaoConfig.getIdentityScope().clear();
        stocksWidgetDaoConfig.getIdentityScope().clear();
        mapWidgetDaoConfig.getIdentityScope().clear();
        audioWidgetDaoConfig.getIdentityScope().clear();
        breakWidgetDaoConfig.getIdentityScope().clear();
        alarmDaoConfig.getIdentityScope().clear();
        noteWidgetDaoConfig.getIdentityScope().clear();
        backgroundAlbumCollectionDaoConfig.getIdentityScope().clear();
    }

    /**
     * Returns the DAO created in the constructor; repeated calls give the same object, which uses
     * this session's cache.
     */
    public AlbumDao getAlbumDao() {
        return albumDao;
    }

    public BackgroundAlbumDao getBackgroundAlbumDao() {
        return backgroundAlbumDao;
    }

    public ImageDao getImageDao() {
        return imageDao;
    }

    public BackgroundImageDao getBackgroundImageDao() {
        return backgroundImageDao;
    }

    public PodcastDao getPodcastDao() {
        return podcastDao;
    }

    public PodcastEpisodeDao getPodcastEpisodeDao() {
        return podcastEpisodeDao;
    }

    public WidgetDao getWidgetDao() {
        return widgetDao;
    }

    public ClockWidgetDao getClockWidgetDao() {
        return clockWidgetDao;
    }

    public WeatherWidgetDao getWeatherWidgetDao() {
        return weatherWidgetDao;
    }

    public RSSWidgetDao getRSSWidgetDao() {
        return rSSWidgetDao;
    }

    public CalendarWidgetDao getCalendarWidgetDao() {
        return calendarWidgetDao;
    }

    public StocksWidgetDao getStocksWidgetDao() {
        return stocksWidgetDao;
    }

    public MapWidgetDao getMapWidgetDao() {
        return mapWidgetDao;
    }

    public AudioWidgetDao getAudioWidgetDao() {
        return audioWidgetDao;
    }

    public BreakWidgetDao getBreakWidgetDao() {
        return breakWidgetDao;
    }

    public AlarmDao getAlarmDao() {
        return alarmDao;
    }

    public NoteWidgetDao getNoteWidgetDao() {
        return noteWidgetDao;
    }

    public BackgroundAlbumCollectionDao getBackgroundAlbumCollectionDao() {
        return backgroundAlbumCollectionDao;
    }
}
