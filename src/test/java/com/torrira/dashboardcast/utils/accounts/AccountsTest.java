/*
 * Checks Imgur and Flickr account handling against a local photo services server. Both accounts'
 * endpoints are pointed at the server and their state is reset before each case. Network calls
 * finish on background threads and report through listeners on the main looper. Each result is
 * therefore held in an AtomicReference, and waitFor idles the looper until it is set or ten
 * seconds pass. The Imgur cases cover a refused token refresh and the error card's buttons. The
 * Flickr case runs the whole OAuth exchange: request token, the verifier read from the authorize
 * page, then the access token.
 */
package com.torrira.dashboardcast.utils.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.CardView;
import android.widget.LinearLayout;
import com.torrira.dashboardcast.R;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import localservers.PhotoServicesServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.scribe.model.Token;
import org.scribe.model.Verifier;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private String base;

    @Before
    public void pointAtPhotoServices() throws Exception {
        base = PhotoServicesServer.start();
        // These static endpoints must be set before any request is made, so every call in the case
        // reaches the local server.
        ImgurAccountUtils.baseUrl = base;
        FlickrAccountCard.requestTokenUrl = base + "/oauth/request_token";
        FlickrAccountCard.accessTokenUrl = base + "/oauth/access_token";
        FlickrAccountCard.authorizeUrl = base + "/oauth/authorize";
        // Reset forgets the account and its error, as the end of errorCardDismissesAndSignsInAgain
        // shows, so no state carries over between cases.
        ImgurAccountUtils.getInstance(context).reset();
        FlickrAccountCard.getInstance(context).reset();
    }

    @Test
    public void imgurRefreshRefusedMarksTheAccountError() {
        ImgurAccountUtils imgur = ImgurAccountUtils.getInstance(context);
        imgur.saveLoginInfo("7", "jo", "old-access", "revoked-refresh");

        // The refresh fails. The old access token stays stored, the error is set, and it is not
        // yet dismissed.
        assertEquals(Boolean.FALSE, refresh(imgur));
        assertEquals("old-access", imgur.getImgurPreferences().getString("accessToken", null));
        assertTrue(imgur.hasError());
        assertFalse(imgur.isDismissed());

        // A new login clears the error.
        imgur.saveLoginInfo("7", "jo", "access", "good-refresh");
        assertFalse(imgur.hasError());
    }

    @Test
    public void errorCardDismissesAndSignsInAgain() {
        ImgurAccountUtils imgur = ImgurAccountUtils.getInstance(context);
        imgur.saveLoginInfo("7", "jo", "access", "refresh");
        // With an error set, createCard gives the warning card.
        imgur.setAccountError();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout parent = new LinearLayout(activity);

        CardView card = imgur.createCard(activity, parent);
        parent.addView(card);
        assertEquals(R.id.warning_card, card.getId());

        card.findViewById(R.id.account_error_sign_in_button).performClick();
        // The sign-in button starts the Imgur login activity.
        assertEquals("com.torrira.dashboardcast.image.albums.imgur.ImgurLoginActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Dismiss keeps the error but marks it dismissed and removes the card from its parent.
        card.findViewById(R.id.account_error_dismiss_button).performClick();
        assertTrue(imgur.hasError());
        assertTrue(imgur.isDismissed());
        assertEquals(0, parent.getChildCount());

        // A new error shows again; a reset forgets the account and its error.
        imgur.setAccountError();
        assertFalse(imgur.isDismissed());
        imgur.reset();
        assertFalse(imgur.hasError());
        assertFalse(imgur.hasAccount());
    }

    @Test
    public void flickrLoginStoresTheAccessTokenAndUser() throws Exception {
        FlickrAccountCard flickr = FlickrAccountCard.getInstance(context);
        // The error is set first, so the end of the case can check that a successful login clears
        // it.
        flickr.setAccountError();

        final AtomicReference<Token> requestToken = new AtomicReference<>();
        flickr.fetchRequestToken(new FlickrAccountCard.TokenListener() {
            @Override
            public void onTokenReceived(Token token) {
                requestToken.set(token);
            }

            @Override
            public void onFailure() {
                // A failure stores an empty token so that the wait ends.
                requestToken.set(new Token("", ""));
            }
        });
        waitFor(requestToken);
        // the approval page links back to the app with the verifier
        String page;
        // Fetches the authorize page the way a browser would, with the request token as the
        // oauth_token parameter.
        try (InputStream in = new URL(FlickrAccountCard.authorizeUrl + "?oauth_token=" + requestToken.get().getToken()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The verifier runs up to the next quote or ampersand in the page's link.
        Matcher verifier = Pattern.compile("oauth_verifier=([^\"&]+)").matcher(page);
        // The page text is the failure message, so a mismatch shows what the server returned.
        assertTrue(page, verifier.find());

        final AtomicReference<Boolean> loggedIn = new AtomicReference<>();
        flickr.requestAccessToken(new Verifier(verifier.group(1)), requestToken.get().getToken(), new FlickrAccountCard.LoginListener() {
            @Override
            public void onLoginSuccess() {
                loggedIn.set(true);
            }

            @Override
            public void onLoginFailure() {
                loggedIn.set(false);
            }
        });
        waitFor(loggedIn);
        assertEquals(Boolean.TRUE, loggedIn.get());
        // The local server builds the access token from "acc-" and the request token.
        assertEquals("acc-" + requestToken.get().getToken(), flickr.getFlickrPrefs().getString("token", null));
        assertEquals("acc-secret", flickr.getFlickrPrefs().getString("tokenSecret", null));
        assertEquals("12345@N01", flickr.getUserId());
        assertEquals("jodoe", flickr.getUsername());
        assertFalse(flickr.hasError());
        // The request-token secret is cleared once the exchange succeeds.
        assertNull(flickr.getFlickrPrefs().getString("requestTokenSecret", null));
    }

    private static Boolean refresh(ImgurAccountUtils imgur) {
        final AtomicReference<Boolean> result = new AtomicReference<>();
        // The listener stores true or false, and refresh returns that value once it arrives.
        imgur.refreshToken(new ImgurAccountUtils.ImgurRefreshListener() {
            @Override
            public void onRefreshSuccess() {
                result.set(true);
            }

            @Override
            public void onRefreshFailure() {
                result.set(false);
            }
        });
        waitFor(result);
        return result.get();
    }

    /** Runs the main looper until the background work has answered on it. */
    private static void waitFor(AtomicReference<?> result) {
        // waitFor does not throw on timeout. It returns with the reference still null, and the
        // caller's next assertion or dereference then fails.
        long end = System.currentTimeMillis() + 10000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            // Each idle runs any listener calls that have been posted since the last pass.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
