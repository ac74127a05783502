// Local replacement for the photo services' web APIs the app calls: Imgur (API v3 account albums,
// album by hash, OAuth token refresh, direct image links), Google Photos (the Picasa Web Albums
// user feed, Atom XML) and Flickr (REST flickr.photosets.getList). Every answer is computed from
// the request and the data in stubs/data/photo-services/photo-services.json; images are the files in
// files/ beside it.
package localservers;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PhotoServicesServer {

    private static PhotoServicesServer running;

    private final File dataDir;
    private final JsonObject data;
    /** Imgur access and refresh tokens, each mapped to its account's user name. */
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    /** Flickr OAuth 1: request token to its verifier, handed out by the authorize page. */
    private final Map<String, String> flickrVerifiers = new HashMap<>();
    private final Map<String, String> flickrCallbacks = new HashMap<>();
    private int issued;
    private final HttpServer server;

    private PhotoServicesServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        try (Reader reader = Files.newBufferedReader(new File(dataDir, "photo-services.json").toPath(), StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(reader, JsonObject.class);
        }
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("imgurAccessTokens").entrySet()) {
            accessTokens.put(e.getKey(), e.getValue().getAsString());
        }
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("imgurRefreshTokens").entrySet()) {
            refreshTokens.put(e.getKey(), e.getValue().getAsString());
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts the server once (data from stubs/data/photo-services) and returns its base URL,
     * http://127.0.0.1:port. It is started from a daemon thread, so its threads are daemons too and
     * don't keep the process alive.
     */
    public static synchronized String start() throws IOException {
        if (running == null) {
            final IOException[] failure = new IOException[1];
            Thread starter = new Thread(() -> {
                try {
                    running = new PhotoServicesServer(new File("stubs/data/photo-services"));
                } catch (IOException e) {
                    failure[0] = e;
                }
            });
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            if (failure[0] != null) {
                throw failure[0];
            }
        }
        return running.baseUrl();
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    private String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            String[] parts = path.substring(1).split("/");
            if (parts.length == 4 && parts[0].equals("3") && parts[1].equals("account") && parts[3].equals("albums")) {
                imgurAccountAlbums(exchange, parts[2]);
            } else if (parts.length == 3 && parts[0].equals("3") && parts[1].equals("album")) {
                imgurAlbum(exchange, parts[2]);
            } else if (path.equals("/oauth2/token") && "POST".equals(exchange.getRequestMethod())) {
                imgurToken(exchange, parseForm(readBody(exchange.getRequestBody())));
            } else if (path.startsWith("/data/feed/api/user/")) {
                googleUserFeed(exchange, path.substring("/data/feed/api/user/".length()), query);
            } else if (path.startsWith("/oauth/")) {
                flickrOAuth(exchange, path.substring("/oauth/".length()), query);
            } else if (path.equals("/services/rest")) {
                flickrRest(exchange, query);
            } else if (parts.length == 2 && parts[0].equals("files")) {
                file(exchange, parts[1]);
            } else if (parts.length == 1 && path.endsWith(".jpg")) {
                // Imgur's direct image link: i.imgur.com/<image id>.jpg
                file(exchange, parts[0].substring(0, parts[0].length() - 4) + ".png");
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    // Flickr sign-in (OAuth 1): a request token, the page that approves it, then the access token of
    // the account in the data file

    private void flickrOAuth(HttpExchange exchange, String step, Map<String, String> query) throws IOException {
        Map<String, String> oauth = new HashMap<>();
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null) {
            for (String part : header.replaceFirst("^OAuth ", "").split(",\\s*")) {
                String[] pair = part.split("=", 2);
                if (pair.length == 2) {
                    oauth.put(pair[0].trim(), URLDecoder.decode(pair[1].replace("\"", ""), "UTF-8"));
                }
            }
        }
        JsonObject user = data.getAsJsonObject("flickrUser");
        if (step.equals("request_token")) {
            String token = "req-" + Long.toHexString(System.nanoTime());
            flickrVerifiers.put(token, "ver-" + Long.toHexString(System.nanoTime()));
            flickrCallbacks.put(token, oauth.get("oauth_callback"));
            // Any call to request_token gets a token here, because no consumer key or signature is
            // checked. Flickr rejects OAuth calls that are not signed with a known key. The only
            // value this server reads from the Authorization header is oauth_callback.
            send(exchange, 200, "text/plain", ("oauth_token=" + token
                    + "&oauth_token_secret=" + token + "-secret").getBytes(StandardCharsets.UTF_8));
        } else if (step.equals("authorize") && flickrVerifiers.containsKey(query.get("oauth_token"))) {
            // On Flickr the authorize step is a sign-in and approval page. Here it is a bare Allow
            // link back to the stored callback and needs no login.
            String token = query.get("oauth_token");
            String back = flickrCallbacks.get(token);
            send(exchange, 200, "text/html", ("<a href=\"" + back + "?oauth_token=" + token + "&oauth_verifier="
                    + flickrVerifiers.get(token) + "\">Allow</a>").getBytes(StandardCharsets.UTF_8));
        } else if (step.equals("access_token") && oauth.get("oauth_verifier") != null
                && oauth.get("oauth_verifier").equals(flickrVerifiers.remove(oauth.get("oauth_token")))) {
            // The access token is granted once the verifier matches the one issued for this
            // request token, again with no signature check. The full name, NSID and username
            // always come from the single flickrUser entry in the data file.
            String nsid = user.get("nsid").getAsString();
            send(exchange, 200, "text/plain", ("fullname=" + user.get("fullname").getAsString().replace(" ", "%20")
                    + "&oauth_token=acc-" + oauth.get("oauth_token") + "&oauth_token_secret=acc-secret"
                    + "&user_nsid=" + nsid.replace("@", "%40") + "&username=" + user.get("username").getAsString())
                    .getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 401, "text/plain", "oauth_problem=token_rejected".getBytes(StandardCharsets.UTF_8));
        }
    }

    private List<JsonObject> albums(String service, String owner) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("albums")) {
            JsonObject album = e.getAsJsonObject();
            if (album.get("service").getAsString().equals(service)
                    && (owner == null || album.get("owner").getAsString().equals(owner))) {
                found.add(album);
            }
        }
        return found;
    }

    private String imageUrl(String image) {
        return baseUrl() + "/files/" + image + ".png";
    }

    // Imgur

    private JsonObject imgurAlbumJson(JsonObject album) {
        JsonArray images = album.getAsJsonArray("images");
        JsonObject json = new JsonObject();
        json.addProperty("id", album.get("id").getAsString());
        json.addProperty("title", album.get("title").getAsString());
        json.addProperty("description", album.get("description").getAsString());
        json.addProperty("cover", images.get(0).getAsString());
        json.addProperty("account_url", album.get("owner").getAsString());
        json.addProperty("account_id", Long.parseLong(album.get("ownerId").getAsString()));
        json.addProperty("images_count", images.size());
        json.addProperty("link", "https://imgur.com/a/" + album.get("id").getAsString());
        return json;
    }

    private void imgurAccountAlbums(HttpExchange exchange, String username) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        // Any Client-ID value is accepted here, while Imgur answers only registered client IDs. A
        // Bearer token must still be one that is mapped to the named account.
        if (auth == null || !(auth.startsWith("Client-ID ") || auth.startsWith("Bearer "))) {
            send(exchange, 401, "text/plain", "Authentication required".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (auth.startsWith("Bearer ") && !username.equals(accessTokens.get(auth.substring(7)))) {
            send(exchange, 403, "text/plain", "Invalid access token".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonArray list = new JsonArray();
        for (JsonObject album : albums("imgur", username)) {
            list.add(imgurAlbumJson(album));
        }
        imgurAnswer(exchange, list);
    }

    private void imgurAlbum(HttpExchange exchange, String hash) throws IOException {
        for (JsonObject album : albums("imgur", null)) {
            if (album.get("id").getAsString().equals(hash)) {
                imgurAnswer(exchange, imgurAlbumJson(album));
                return;
            }
        }
        send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    private void imgurToken(HttpExchange exchange, Map<String, String> form) throws IOException {
        // Imgur's token endpoint also requires client_id and client_secret in the form. This one
        // checks only grant_type and whether the refresh token is known.
        String user = refreshTokens.get(form.get("refresh_token"));
        if (!"refresh_token".equals(form.get("grant_type")) || user == null) {
            send(exchange, 400, "text/plain", "Invalid refresh token".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String token;
        synchronized (this) {
            token = user + "-access-" + (++issued);
        }
        accessTokens.put(token, user);
        JsonObject json = new JsonObject();
        json.addProperty("access_token", token);
        json.addProperty("refresh_token", form.get("refresh_token"));
        json.addProperty("expires_in", 3600);
        json.addProperty("account_username", user);
        send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void imgurAnswer(HttpExchange exchange, JsonElement payload) throws IOException {
        JsonObject json = new JsonObject();
        json.add("data", payload);
        json.addProperty("success", true);
        json.addProperty("status", 200);
        send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    // Google Photos

    private void googleUserFeed(HttpExchange exchange, String userId, Map<String, String> query) throws IOException {
        String token = query.get("access_token");
        // Any non-empty access_token passes here, whereas Google checks that the token is valid.
        if (token == null || token.isEmpty()) {
            send(exchange, 403, "text/plain", "Token invalid".getBytes(StandardCharsets.UTF_8));
            return;
        }
        List<JsonObject> found = "album".equals(query.get("kind")) ? albums("google-photos", userId) : new ArrayList<JsonObject>();
        StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>")
                .append("<feed xmlns='http://www.w3.org/2005/Atom' xmlns:openSearch='http://a9.com/-/spec/opensearch/1.1/'")
                .append(" xmlns:gphoto='http://schemas.google.com/photos/2007' xmlns:media='http://search.yahoo.com/mrss/'>")
                .append("<id>").append(baseUrl()).append("/data/feed/api/user/").append(escape(userId)).append("</id>")
                .append("<openSearch:totalResults>").append(found.size()).append("</openSearch:totalResults>");
        for (JsonObject album : found) {
            String id = album.get("id").getAsString();
            String title = escape(album.get("title").getAsString());
            JsonArray images = album.getAsJsonArray("images");
            xml.append("<entry><id>").append(baseUrl()).append("/data/entry/api/user/").append(escape(userId))
                    .append("/albumid/").append(id).append("</id>")
                    .append("<title>").append(title).append("</title>")
                    .append("<gphoto:id>").append(id).append("</gphoto:id>")
                    .append("<gphoto:name>").append(title.replace(" ", "")).append("</gphoto:name>");
            if (album.has("albumType")) {
                xml.append("<gphoto:albumType>").append(escape(album.get("albumType").getAsString())).append("</gphoto:albumType>");
            }
            xml.append("<gphoto:numphotos>").append(images.size()).append("</gphoto:numphotos>")
                    .append("<media:group><media:title type='plain'>").append(title).append("</media:title>")
                    .append("<media:description type='plain'>").append(escape(album.get("description").getAsString())).append("</media:description>")
                    .append("<media:thumbnail url='").append(imageUrl(images.get(0).getAsString())).append("' height='160' width='160'/>")
                    .append("</media:group></entry>");
        }
        xml.append("</feed>");
        send(exchange, 200, "application/atom+xml; charset=UTF-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
    }

    // Flickr

    private void flickrRest(HttpExchange exchange, Map<String, String> query) throws IOException {
        JsonObject json = new JsonObject();
        // Any non-empty api_key is accepted, and flickr.photosets.getList is the only method
        // handled. A failure here carries only stat, with no code or message, unlike Flickr's
        // error answers.
        if (query.get("api_key") == null || query.get("api_key").isEmpty()
                || !"flickr.photosets.getList".equals(query.get("method"))
                || albums("flickr", null).stream().noneMatch(a -> a.get("owner").getAsString().equals(query.get("user_id")))) {
            json.addProperty("stat", "fail");
        } else {
            JsonArray sets = new JsonArray();
            for (JsonObject album : albums("flickr", query.get("user_id"))) {
                JsonArray images = album.getAsJsonArray("images");
                JsonObject set = new JsonObject();
                set.addProperty("id", album.get("id").getAsString());
                set.addProperty("primary", images.get(0).getAsString());
                set.addProperty("photos", images.size());
                set.add("title", content(album.get("title").getAsString()));
                set.add("description", content(album.get("description").getAsString()));
                if ("url_m".equals(query.get("primary_photo_extras"))) {
                    JsonObject extras = new JsonObject();
                    extras.addProperty("url_m", imageUrl(images.get(0).getAsString()));
                    set.add("primary_photo_extras", extras);
                }
                sets.add(set);
            }
            JsonObject photosets = new JsonObject();
            // All sets come on a single page, and page and per_page are ignored, whereas Flickr
            // pages this list.
            photosets.addProperty("page", 1);
            photosets.addProperty("pages", 1);
            photosets.addProperty("total", sets.size());
            photosets.add("photoset", sets);
            json.add("photosets", photosets);
            json.addProperty("stat", "ok");
        }
        // The reply is always bare JSON. Flickr wraps format=json replies in a jsonFlickrApi(...)
        // callback unless nojsoncallback=1 is sent, and this server reads neither parameter.
        send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject content(String text) {
        JsonObject json = new JsonObject();
        json.addProperty("_content", text);
        return json;
    }

    // Files

    private void file(HttpExchange exchange, String name) throws IOException {
        File file = new File(new File(dataDir, "files"), name);
        if (name.contains("..") || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".html") ? "text/html; charset=UTF-8" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    // Plumbing

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                values.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }
}
