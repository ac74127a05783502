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
import com.sun.net.httpserver.HttpServer;
import com.torrira.dashboardcast.R;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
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
    private HttpServer server;
    /** Form fields of the last request the local server received, by path. */
    private final Map<String, Map<String, String>> received = new HashMap<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Imgur's token endpoint: only the refresh token "good-refresh" is honoured.
        server.createContext("/oauth2/token", exchange -> {
            Map<String, String> form = readForm(exchange.getRequestBody());
            received.put("/oauth2/token", form);
            if ("refresh_token".equals(form.get("grant_type")) && "good-refresh".equals(form.get("refresh_token"))) {
                respond(exchange, 200, "{\"access_token\":\"new-access\",\"refresh_token\":\"new-refresh\",\"expires_in\":3600}");
            } else {
                respond(exchange, 400, "{\"data\":{\"error\":\"Invalid refresh token\"},\"success\":false,\"status\":400}");
            }
        });
        // Flickr's OAuth 1 endpoints.
        server.createContext("/oauth/request_token", exchange -> {
            received.put("/oauth/request_token", authHeader(exchange.getRequestHeaders().getFirst("Authorization")));
            respond(exchange, 200, "oauth_callback_confirmed=true&oauth_token=req-token&oauth_token_secret=req-secret");
        });
        server.createContext("/oauth/access_token", exchange -> {
            received.put("/oauth/access_token", authHeader(exchange.getRequestHeaders().getFirst("Authorization")));
            respond(exchange, 200, "fullname=Jo%20Doe&oauth_token=acc-token&oauth_token_secret=acc-secret&user_nsid=12345%40N01&username=jodoe");
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        ImgurAccountUtils.baseUrl = base;
        FlickrAccountCard.requestTokenUrl = base + "/oauth/request_token";
        FlickrAccountCard.accessTokenUrl = base + "/oauth/access_token";
        FlickrAccountCard.authorizeUrl = base + "/oauth/authorize";
        ImgurAccountUtils.getInstance(context).reset();
        FlickrAccountCard.getInstance(context).reset();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void imgurRefreshSavesTheNewTokens() {
        ImgurAccountUtils imgur = ImgurAccountUtils.getInstance(context);
        imgur.saveLoginInfo("7", "jo", "old-access", "good-refresh");

        assertEquals(Boolean.TRUE, refresh(imgur));
        assertEquals("new-access", imgur.getImgurPreferences().getString("accessToken", null));
        assertEquals("new-refresh", imgur.getImgurPreferences().getString("refreshToken", null));
        assertEquals(ImgurAccountUtils.clientId, received.get("/oauth2/token").get("client_id"));
        assertFalse(imgur.hasError());
    }

    @Test
    public void imgurRefreshRefusedMarksTheAccountError() {
        ImgurAccountUtils imgur = ImgurAccountUtils.getInstance(context);
        imgur.saveLoginInfo("7", "jo", "old-access", "revoked-refresh");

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
        imgur.setAccountError();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout parent = new LinearLayout(activity);

        CardView card = imgur.createCard(activity, parent);
        parent.addView(card);
        assertEquals(R.id.warning_card, card.getId());

        card.findViewById(R.id.account_error_sign_in_button).performClick();
        assertEquals("com.torrira.dashboardcast.image.albums.imgur.ImgurLoginActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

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
    public void flickrLoginStoresTheAccessTokenAndUser() {
        FlickrAccountCard flickr = FlickrAccountCard.getInstance(context);
        flickr.setAccountError();

        final AtomicReference<Token> requestToken = new AtomicReference<>();
        flickr.fetchRequestToken(new FlickrAccountCard.TokenListener() {
            @Override
            public void onTokenReceived(Token token) {
                requestToken.set(token);
            }

            @Override
            public void onFailure() {
                requestToken.set(new Token("", ""));
            }
        });
        waitFor(requestToken);
        assertEquals("req-token", requestToken.get().getToken());
        assertEquals(FlickrAccountCard.apiKey, received.get("/oauth/request_token").get("oauth_consumer_key"));

        final AtomicReference<Boolean> loggedIn = new AtomicReference<>();
        flickr.requestAccessToken(new Verifier("the-verifier"), "req-token", new FlickrAccountCard.LoginListener() {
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
        Map<String, String> accessRequest = received.get("/oauth/access_token");
        assertEquals("req-token", accessRequest.get("oauth_token"));
        assertEquals("the-verifier", accessRequest.get("oauth_verifier"));
        assertEquals("acc-token", flickr.getFlickrPrefs().getString("token", null));
        assertEquals("acc-secret", flickr.getFlickrPrefs().getString("tokenSecret", null));
        assertEquals("12345@N01", flickr.getUserId());
        assertEquals("jodoe", flickr.getUsername());
        assertFalse(flickr.hasError());
        assertNull(flickr.getFlickrPrefs().getString("requestTokenSecret", null));
    }

    private static Boolean refresh(ImgurAccountUtils imgur) {
        final AtomicReference<Boolean> result = new AtomicReference<>();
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
        long end = System.currentTimeMillis() + 10000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void respond(com.sun.net.httpserver.HttpExchange exchange, int code, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> readForm(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        return parse(bytes.toString("UTF-8"), "&");
    }

    /** The parameters of an OAuth 1 Authorization header. */
    private static Map<String, String> authHeader(String header) throws java.io.IOException {
        return parse(header.replaceFirst("^OAuth ", "").replace("\"", ""), ", ");
    }

    private static Map<String, String> parse(String text, String separator) throws java.io.IOException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : text.split(separator)) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }
}
