/*
 * Drives the app's background settings under Robolectric against a local photo services server:
 * the collections list, the Imgur, Google Photos and Flickr album pickers, their sign-in pages,
 * and images added by URL. setUp points ApiClient and the account helpers at that server and
 * resets accounts, the media route and the record of sent cast messages; tearDown tears down the
 * CastManager. Results are checked in the database through the DaoSession and in the rows the
 * lists render. Network answers arrive on other threads, so waitFor polls while idling the main
 * looper.
 */
package com.torrira.dashboardcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.media.MediaRouter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.torrira.dashboardcast.database.Album;
import com.torrira.dashboardcast.database.AlbumDao;
import com.torrira.dashboardcast.database.BackgroundAlbum;
import com.torrira.dashboardcast.database.BackgroundAlbumCollection;
import com.torrira.dashboardcast.database.BackgroundAlbumCollectionDao;
import com.torrira.dashboardcast.database.DaoSession;
import com.torrira.dashboardcast.events.EventPair;
import com.torrira.dashboardcast.image.albums.flickr.FlickrAlbumSelectActivity;
import com.torrira.dashboardcast.image.albums.flickr.FlickrLoginActivity;
import com.torrira.dashboardcast.image.albums.google.GooglePhotosAlbumSelectActivity;
import com.torrira.dashboardcast.image.albums.imgur.ImgurAlbumSelectActivity;
import com.torrira.dashboardcast.image.albums.imgur.ImgurLoginActivity;
import com.torrira.dashboardcast.image.images.FullScreenImageActivity;
import com.torrira.dashboardcast.image.images.ImageSelectActivity;
import com.torrira.dashboardcast.retrofit.ApiClient;
import com.torrira.dashboardcast.settings.background.BackgroundSettingsActivity;
import com.torrira.dashboardcast.utils.CastManager;
import com.torrira.dashboardcast.utils.accounts.FlickrAccountCard;
import com.torrira.dashboardcast.utils.accounts.GoogleAccountUtils;
import com.torrira.dashboardcast.utils.accounts.ImgurAccountUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import localservers.PhotoServicesServer;
import okhttp3.OkHttpClient;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Backgrounds: the collections tab, the album pickers against the local photo services, the custom images. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundsTest {

    /**
     * The picker extra for background albums; aPickerForAnotherCollectionTypeShowsNoAlbums passes
     * "other" instead.
     */
    private static final String BACKGROUND = "album-collections-type-background";
    private String base;
    /**
     * Taken from the application; the tests read through it the tables the screens write.
     */
    private final DaoSession session = DashboardCastApplication.getDaoSession();

    @Before
    public void setUp() throws Exception {
        base = PhotoServicesServer.start();
        ApiClient.imgurApiUrl = base + "/3/";
        ApiClient.imgurImageHost = base.substring("http://".length());
        ApiClient.googlePhotosUrl = base;
        ApiClient.flickrApiUrl = base + "/services/";
        ImgurAccountUtils.baseUrl = base;
        ImgurAccountUtils.getInstance(RuntimeEnvironmentHolder.app()).reset();
        GoogleAccountUtils.getInstance(RuntimeEnvironmentHolder.app()).reset();
        FlickrAccountCard.getInstance(RuntimeEnvironmentHolder.app()).reset();
        // unselect(0) drops any selected route, and clearing sentMessages lets each test count
        // only the messages it causes.
        MediaRouter.getInstance(RuntimeEnvironmentHolder.app()).unselect(0);
        Cast.sentMessages.clear();
    }

    @After
    public void tearDown() {
        CastManager.getInstance().teardown();
    }

    /** Idles the main looper until the condition holds (the answers come from another thread). */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // At most 250 rounds of 20 ms, about five seconds, before the final assert fails with the
        // condition's name.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /**
     * Every activity opened this way gets the background type extra; CastTest.idle then runs the
     * work its setup posted.
     */
    private <T extends android.app.Activity> T open(Class<T> type) {
        Intent intent = new Intent(RuntimeEnvironmentHolder.app(), type).putExtra("album-collections-type-key", BACKGROUND);
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        CastTest.idle();
        return activity;
    }

    /**
     * unique() expects at most one collection row of each type.
     */
    private BackgroundAlbumCollection collection(String type) {
        return session.getBackgroundAlbumCollectionDao().queryBuilder()
                .where(BackgroundAlbumCollectionDao.Properties.Type.eq(type)).unique();
    }

    private List<String> titles(String type) {
        List<String> titles = new ArrayList<>();
        for (BackgroundAlbum row : session.getBackgroundAlbumDao().loadAll()) {
            if (type.equals(row.getAlbumType())) {
                // Rows come in load order, and inactive ones get " (off)", so a comparison also
                // checks each row's active flag.
                titles.add(row.getAlbum().getTitle() + (row.getActive() ? "" : " (off)"));
            }
        }
        return titles;
    }

    /**
     * Measures and lays out the list at 1080 by 1920 so the RecyclerView creates its child rows;
     * rowTexts and the clicks on getChildAt rely on them.
     */
    private static void layOut(RecyclerView list) {
        list.requestLayout();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    private static List<String> rowTexts(RecyclerView list, int id) {
        layOut(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /**
     * Fills the input of the newest dialog and presses OK, then returns that dialog so callers can
     * read its error text or press its other buttons.
     */
    private static AlertDialog submit(String text, int inputId) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(inputId)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void collectionsTabListsTheFourCollectionsAndASwitchSendsTheBackgrounds() throws Exception {
        // Connecting first gives a switch change somewhere to send to; clearing afterwards drops
        // the messages the connect sent.
        CastTest.connect();
        Cast.sentMessages.clear();
        BackgroundSettingsActivity activity = open(BackgroundSettingsActivity.class);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.collections_list);

        assertEquals("[Images, Google Photos, Flickr, Imgur]", rowTexts(list, R.id.collection_title).toString());
        assertEquals("[Off, Off, Off, Off]", rowTexts(list, R.id.collection_num_items).toString());
        assertEquals("binding sends nothing", 0, Cast.sentMessages.size());

        // Row 3 is Imgur; its switch activates the collection, which then shows its album count
        // and sends the backgrounds message.
        list.getChildAt(3).findViewById(R.id.collection_switch).performClick();

        assertTrue(collection("imgur").getActive());
        assertEquals("0 albums", rowTexts(list, R.id.collection_num_items).get(3));
        JSONObject sent = CastTest.lastSent("backgrounds");
        assertNotNull("backgrounds sent", sent);
    }

    @Test
    public void imgurSignInSyncsTheAccountAlbumsAfterRenewingAStaleTokenAndAnAlbumSwitchesOff() throws Exception {
        ImgurAlbumSelectActivity picker = open(ImgurAlbumSelectActivity.class);
        assertEquals(View.VISIBLE, picker.findViewById(R.id.welcome_view).getVisibility());

        // The sign-in page redirects to the callback with a token the service no longer accepts.
        ImgurLoginActivity login = Robolectric.buildActivity(ImgurLoginActivity.class).setup().get();
        WebView webView = (WebView) login.findViewById(R.id.webview);
        // The test calls the WebView client directly with the callback URL, as a redirect would;
        // the token values sit in the URL fragment.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://www.app-host.example/app_utils/imgur_callback.html"
                + "#access_token=stale&expires_in=3600&token_type=bearer&refresh_token=jodoe-refresh&account_username=jodoe&account_id=7", null);
        assertTrue(login.isFinishing());

        // The stale token is renewed with the refresh token, so the stored access token starts
        // with "jodoe-access-" and the two account albums load.
        waitFor("account albums stored", () -> titles("imgur").size() == 2);
        assertEquals("[Beach days, Winter]", titles("imgur").toString());
        assertTrue(ImgurAccountUtils.getInstance(picker).getImgurPreferences().getString("accessToken", "").startsWith("jodoe-access-"));
        assertEquals(2, collection("imgur").getNumItems().intValue());
        Album beach = session.getAlbumDao().queryBuilder().where(AlbumDao.Properties.AlbumId.eq("aB1cD")).unique();
        assertEquals(base + "/sunrise.jpg", beach.getPrimaryPhotoUrl());
        RecyclerView list = (RecyclerView) picker.findViewById(R.id.albums_list);
        assertEquals("[Beach days, Winter]", rowTexts(list, R.id.album_title).toString());
        assertEquals("[2 images, 1 image]", rowTexts(list, R.id.album_num_images).toString());

        // Clicking an album row turns its background row off; the album stays listed, marked
        // (off).
        list.getChildAt(1).findViewById(R.id.album_container).performClick();
        assertEquals("[Beach days, Winter (off)]", titles("imgur").toString());
    }

    @Test
    public void imgurAlbumAddedByUrlSurvivesTheSyncAndIsDeletedOnConfirm() throws Exception {
        // Login info is stored as id, username, access token and refresh token, so the picker
        // starts signed in.
        ImgurAccountUtils.getInstance(RuntimeEnvironmentHolder.app()).saveLoginInfo("7", "jodoe", "jodoe-access", "jodoe-refresh");
        // Gone from the account and stored without a background row.
        session.getAlbumDao().insert(new Album(null, "imgur", "gOnE1", "Old", "", "7", "jodoe", "", 0, true));
        ImgurAlbumSelectActivity picker = open(ImgurAlbumSelectActivity.class);

        picker.findViewById(R.id.add_album_url).performClick();
        CastTest.idle();
        // An empty URL fails the format check at once; a well-formed URL of an unknown album fails
        // only after the server answers, hence waitFor.
        AlertDialog dialog = submit("", R.id.album_url_input);
        TextView error = (TextView) dialog.findViewById(R.id.album_error_text);
        assertEquals(picker.getString(R.string.album_url_invalid), error.getText().toString());
        submit("https://imgur.com/a/nOnE", R.id.album_url_input);
        waitFor("not found shown", () -> picker.getString(R.string.album_not_found).equals(error.getText().toString()));
        // A query string after the album id is accepted.
        submit("https://imgur.com/a/pUb42?share=1", R.id.album_url_input);
        waitFor("album added", () -> titles("imgur").contains("City lights"));
        assertFalse(dialog.isShowing());

        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(picker.findViewById(R.id.refresh_layout), "mListener")).onRefresh();
        // The refresh above runs the layout's private mListener through reflection, as a swipe
        // would; after the sync, the URL-added album stays first and Old, gone from the account
        // and without a background row, is deleted.
        waitFor("account albums synced", () -> titles("imgur").size() == 3);
        assertEquals("[City lights, Beach days, Winter]", titles("imgur").toString());
        assertEquals(0, session.getAlbumDao().queryBuilder().where(AlbumDao.Properties.AlbumId.eq("gOnE1")).count());

        RecyclerView list = (RecyclerView) picker.findViewById(R.id.albums_list);
        layOut(list);
        // A long click asks to delete the album; confirming removes both its background row and
        // its album row.
        list.getChildAt(0).findViewById(R.id.album_container).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        CastTest.idle();
        assertEquals("[Beach days, Winter]", titles("imgur").toString());
        assertEquals(0, session.getAlbumDao().queryBuilder().where(AlbumDao.Properties.AlbumId.eq("pUb42")).count());
    }

    @Test
    public void googleSignInSyncsTheUsersOwnAlbumsIntoTheGoogleCollection() throws Exception {
        // An album owned by this user's id that the service doesn't return; the sync below removes
        // it.
        session.getAlbumDao().insert(new Album(null, "google-photos", "4000", "Old", "", "1234567890", "jo", "", 0, true));
        GooglePhotosAlbumSelectActivity picker = open(GooglePhotosAlbumSelectActivity.class);
        picker.findViewById(R.id.authorize).performClick();
        // The sign-in activity isn't run; the test answers its result with an account whose id
        // matches the stored album's owner.
        Intent signIn = shadowOf(picker).getNextStartedActivityForResult().intent;
        shadowOf(picker).receiveResult(signIn, android.app.Activity.RESULT_OK,
                GoogleSignInApi.resultIntent(new GoogleSignInAccount("1234567890", "jo@example.com", "Jo")));

        // Hangout and special (albumType) albums are left out.
        waitFor("albums stored", () -> titles("google-photos").size() == 2);
        assertEquals("[Family, Garden]", titles("google-photos").toString());
        // Every background row must belong to the google-photos collection.
        for (BackgroundAlbum row : session.getBackgroundAlbumDao().loadAll()) {
            assertEquals(collection("google-photos").getId(), row.getCollectionId());
        }
        Album family = session.getAlbumDao().queryBuilder().where(AlbumDao.Properties.AlbumId.eq("5001")).unique();
        assertEquals(4, family.getNumPhotos().intValue());
        // The cover URL points at the local server, so the expected value is built from base.
        assertEquals(base + "/files/sunrise.png", family.getPrimaryPhotoUrl());
        assertEquals(0, session.getAlbumDao().queryBuilder().where(AlbumDao.Properties.AlbumId.eq("4000")).count());
    }

    @Test
    public void aPickerForAnotherCollectionTypeShowsNoAlbums() {
        ImgurAccountUtils.getInstance(RuntimeEnvironmentHolder.app()).saveLoginInfo("7", "jodoe", "jodoe-access", "jodoe-refresh");
        // With the extra set to "other", the picker lists nothing even though an Imgur account is
        // signed in.
        Intent intent = new Intent(RuntimeEnvironmentHolder.app(), ImgurAlbumSelectActivity.class).putExtra("album-collections-type-key", "other");
        ActivityController<ImgurAlbumSelectActivity> controller = Robolectric.buildActivity(ImgurAlbumSelectActivity.class, intent).setup();
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.no_albums_found).getVisibility());
        // Closed, so it stops listening for sign-ins that later tests make.
        controller.destroy();
    }

    @Test
    public void flickrPickerSyncsTheAccountPhotosetsOnRefresh() throws Exception {
        FlickrAccountCard.getInstance(RuntimeEnvironmentHolder.app()).getFlickrPrefs().edit()
                .putString("userId", "12345@N01").putString("username", "jodoe").putString("token", "t").apply();
        FlickrAlbumSelectActivity picker = open(FlickrAlbumSelectActivity.class);
        // Stored Flickr credentials count as signed in, so the welcome view is hidden; the refresh
        // below then syncs two photosets.
        assertEquals(View.GONE, picker.findViewById(R.id.welcome_view).getVisibility());

        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(picker.findViewById(R.id.refresh_layout), "mListener")).onRefresh();

        waitFor("photosets stored", () -> titles("flickr").size() == 2);
        assertEquals("[Mountains, Harbour]", titles("flickr").toString());
        assertEquals(2, collection("flickr").getNumItems().intValue());
    }

    /**
     * Set by onFlickrLogin while this test object is registered on the default EventBus; it stays
     * null until a verifier arrives.
     */
    private EventPair flickrLogin;

    /** Ahead of the pickers left registered by other tests. */
    @Subscribe(priority = 2)
    public void onFlickrLogin(EventPair pair) {
        flickrLogin = pair;
    }

    @Test
    public void flickrSignInPageHandsOnTheApprovedTokenAndVerifier() {
        Intent intent = new Intent(RuntimeEnvironmentHolder.app(), FlickrLoginActivity.class).putExtra("oauth-token-extra", "req-1");
        FlickrLoginActivity login = Robolectric.buildActivity(FlickrLoginActivity.class, intent).setup().get();
        WebView webView = (WebView) login.findViewById(R.id.webview);
        // The sign-in page loads the authorize URL with the request token and read permission.
        assertEquals(FlickrAccountCard.authorizeUrl + "?oauth_token=req-1&perms=read", shadowOf(webView).getLastLoadedUrl());

        EventBus.getDefault().register(this);
        try {
            // A callback without oauth_verifier is ignored: nothing is posted and the page stays
            // open.
            shadowOf(webView).getWebViewClient().onPageStarted(webView, FlickrAccountCard.callbackUrl + "?oauth_token=req-1", null);
            assertEquals(null, flickrLogin);
            assertFalse(login.isFinishing());
            shadowOf(webView).getWebViewClient().onPageStarted(webView, FlickrAccountCard.callbackUrl + "?oauth_token=req-1&oauth_verifier=v-9", null);
        } finally {
            EventBus.getDefault().unregister(this);
        }
        assertEquals("req-1 v-9", flickrLogin.first + " " + flickrLogin.second);
        assertTrue(login.isFinishing());
    }

    @Test
    public void anImageAddedByUrlShowsInTheGridAndFullScreenDeleteRemovesIt() throws Exception {
        ImageSelectActivity screen = open(ImageSelectActivity.class);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.background_images_intro_text).getVisibility());

        screen.findViewById(R.id.add_image_button).performClick();
        CastTest.idle();
        // Three refusals in turn: a string that isn't a URL fails at once, an HTML page fails on
        // its content type, and a missing file fails the download; none of them stores an image.
        AlertDialog dialog = submit("not a url", R.id.background_pref_image_url);
        TextView error = (TextView) dialog.findViewById(R.id.background_pref_url_error_text);
        assertEquals(screen.getString(R.string.image_url_format_error), error.getText().toString());
        submit(base + "/files/about.html", R.id.background_pref_image_url);
        waitFor("page refused", () -> screen.getString(R.string.image_url_type_error).equals(error.getText().toString()));
        submit(base + "/files/nothing.png", R.id.background_pref_image_url);
        waitFor("missing file refused", () -> screen.getString(R.string.image_url_download_error).equals(error.getText().toString()));
        assertEquals(0, session.getImageDao().count());

        submit(base + "/files/sunrise.png", R.id.background_pref_image_url);
        waitFor("image stored", () -> session.getBackgroundImageDao().count() == 1);
        // The stored content type comes from the answer's Content-Type header; the next test
        // removes that header.
        assertEquals("image/png", session.getImageDao().loadAll().get(0).getContentType());
        assertEquals(1, collection("images").getNumItems().intValue());
        RecyclerView grid = (RecyclerView) screen.findViewById(R.id.images_grid);
        assertEquals(View.VISIBLE, grid.getVisibility());
        layOut(grid);
        grid.getChildAt(0).findViewById(R.id.clickableView).performClick();

        // Clicking a grid cell records an intent for FullScreenImageActivity, and the test builds
        // that activity from it.
        Intent fullScreen = shadowOf(screen).getNextStartedActivity();
        FullScreenImageActivity viewer = Robolectric.buildActivity(FullScreenImageActivity.class, fullScreen).setup().get();
        // Choosing delete and confirming removes both the image and its background row.
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        CastTest.idle();
        assertEquals(0, session.getImageDao().count());
        assertEquals(0, session.getBackgroundImageDao().count());
    }

    @Test
    public void anImageUrlCancelledWhileDownloadingOrAnsweredWithoutAContentTypeStoresNothing() throws Exception {
        // The original client is kept so it can be put back at the end; its dispatcher is also
        // what the wait below checks.
        ApiClient api = ApiClient.getInstance();
        OkHttpClient client = api.httpClient;
        // With no permits at first, each intercepted download waits until the test releases one,
        // and its answer loses the Content-Type header.
        Semaphore answers = new Semaphore(0);
        api.httpClient = client.newBuilder().addInterceptor(chain -> {
            answers.acquireUninterruptibly();
            return chain.proceed(chain.request()).newBuilder().removeHeader("Content-Type").build();
        }).build();
        Throwable[] crash = new Throwable[1];
        // An exception thrown on a background thread is recorded here rather than lost, so the
        // null check shows that the late answer to the cancelled dialog was handled.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        ImageSelectActivity screen = open(ImageSelectActivity.class);

        screen.findViewById(R.id.add_image_button).performClick();
        CastTest.idle();
        // Cancels the dialog while its download is held, then lets the answer through; newBuilder
        // keeps the original dispatcher, so its running-call count covers the held call.
        submit(base + "/files/sunrise.png", R.id.background_pref_image_url).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        CastTest.idle();
        answers.release();
        waitFor("answer handled", () -> client.dispatcher().runningCallsCount() == 0);
        assertNull(crash[0]);

        screen.findViewById(R.id.add_image_button).performClick();
        CastTest.idle();
        // This time the dialog stays open, so the answer without Content-Type is refused with the
        // type error.
        TextView error = (TextView) submit(base + "/files/sunrise.png", R.id.background_pref_image_url).findViewById(R.id.background_pref_url_error_text);
        answers.release();
        waitFor("untyped answer refused", () -> screen.getString(R.string.image_url_type_error).equals(error.getText().toString()));
        assertEquals(0, session.getImageDao().count());
        api.httpClient = client;
        Thread.setDefaultUncaughtExceptionHandler(null);
    }
}
