/*
 * Runs the app's launcher activity under Robolectric with native graphics, after pointing the
 * app's web clients at local servers. It then prints the visible text of the window and saves a
 * PNG of it. main runs the class through JUnitCore, prints any failure traces and exits with 0 on
 * success and 1 otherwise.
 */
package com.torrira.dashboardcast;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.torrira.dashboardcast.retrofit.ApiClient;
import com.torrira.dashboardcast.retrofit.AppleSearchClient;
import com.torrira.dashboardcast.utils.accounts.FlickrAccountCard;
import com.torrira.dashboardcast.utils.accounts.ImgurAccountUtils;

import java.io.File;
import java.io.FileOutputStream;

import localservers.PhotoServicesServer;
import localservers.PodcastServer;
import localservers.StockLookupServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: runs the launcher activity in Robolectric, prints what the screen shows and
 * saves it to target/screenshots/launch.png. Not a Surefire test (its name matches no pattern).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    public static void main(String[] args) {
        // JUnitCore honours the RunWith annotation, so the Robolectric runner still sets up the
        // Android environment.
        Result result = JUnitCore.runClasses(AppLauncher.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.out.println("app run " + (result.wasSuccessful() ? "OK" : "FAILED"));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        // the web services the app calls are the local replacements in stubs/
        AppleSearchClient.baseUrl = PodcastServer.start() + "/search/";
        ApiClient.yahooBaseUrl = StockLookupServer.start();
        String photos = PhotoServicesServer.start();
        ApiClient.imgurApiUrl = photos + "/3/";
        ApiClient.imgurImageHost = photos.substring("http://".length());
        ApiClient.googlePhotosUrl = photos;
        ApiClient.flickrApiUrl = photos + "/services/";
        ImgurAccountUtils.baseUrl = photos;
        FlickrAccountCard.requestTokenUrl = photos + "/oauth/request_token";
        FlickrAccountCard.accessTokenUrl = photos + "/oauth/access_token";
        FlickrAccountCard.authorizeUrl = photos + "/oauth/authorize";
        // setup takes the activity through create, start and resume; idling the main looper then
        // runs the work it posted, so the screen is complete before it is printed.
        DashboardCastActivity activity = Robolectric.buildActivity(DashboardCastActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("started " + activity.getComponentName().flattenToShortString());
        printTexts(activity.getWindow().getDecorView());
        saveWindow(activity.getWindow(), "launch.png");
    }

    /**
     * Walks the view tree depth first; a view that isn't VISIBLE is skipped along with all its
     * children, and only non-empty TextView text is printed, indented by two spaces.
     */
    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    static void saveWindow(Window window, String name) throws Exception {
        View root = window.getDecorView();
        // The bitmap takes the decor view's laid-out size, which must be non-zero for createBitmap
        // to succeed.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // result starts at -1 so the assertion fails if the callback never ran; the callback is
        // posted to the main looper, which is idled next.
        int[] result = {-1};
        PixelCopy.request(window, bitmap, r -> result[0] = r, new Handler(Looper.getMainLooper()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("PixelCopy result " + result[0], result[0] == PixelCopy.SUCCESS);
        // The screenshot.dir system property can change the output directory, and mkdirs creates
        // it when needed.
        File out = new File(System.getProperty("screenshot.dir", "target/screenshots"), name);
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("screenshot: " + out.getPath());
    }
}
