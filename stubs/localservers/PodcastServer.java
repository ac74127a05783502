/*
 * Local replacement for the podcast search API and the podcast feeds: an HTTP server over the data
 * files in stubs/data/podcasts. GET /search/?term=... filters catalog.json by the term (every
 * word must occur, case-insensitive, in the collection or artist name) and answers in the search
 * API's JSON shape, with feed and artwork URLs pointing back at this server. GET /feeds/NAME
 * serves feeds/NAME with each @BASE@ replaced by the server's base URL and a slash; GET
 * /moved/NAME answers 301 to /feeds/NAME; GET /loop/a and /loop/b answer 302 to each other; GET
 * /artwork/NAME serves artwork/NAME.
 */
package localservers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class PodcastServer {
    /** Folder of catalog.json, feeds/ and artwork/. */
    public static File dataDir = new File("stubs/data/podcasts");

    private static HttpServer server;
    private static ExecutorService executor;
    private static String baseUrl;

    private PodcastServer() {
    }

    /**
     * Starts the server on 127.0.0.1 (a free port) if it is not running, and returns its base URL,
     * http://127.0.0.1:port. The search API's base URL is this plus "/search/".
     */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/search/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    search(exchange);
                }
            });
            server.createContext("/feeds/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    serveFile(exchange, new File(dataDir, "feeds"), "application/rss+xml; charset=utf-8", true);
                }
            });
            server.createContext("/artwork/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    serveFile(exchange, new File(dataDir, "artwork"), "image/png", false);
                }
            });
            server.createContext("/moved/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    String name = lastSegment(exchange);
                    if (name == null || !new File(new File(dataDir, "feeds"), name).isFile()) {
                        send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                    exchange.getResponseHeaders().set("Location", baseUrl + "/feeds/" + name);
                    send(exchange, 301, "text/plain", "moved".getBytes(StandardCharsets.UTF_8));
                }
            });
            server.createContext("/loop/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    exchange.getResponseHeaders().set("Location", baseUrl + "/loop/" + ("a".equals(lastSegment(exchange)) ? "b" : "a"));
                    send(exchange, 302, "text/plain", "moved".getBytes(StandardCharsets.UTF_8));
                }
            });
            executor = Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "podcast-server");
                    t.setDaemon(true);
                    return t;
                }
            });
            server.setExecutor(executor);
            server.start();
            baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        return baseUrl;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
            baseUrl = null;
        }
    }

    private static void search(HttpExchange exchange) throws IOException {
        // Only term is read. The media, entity, limit and country parameters are ignored, whereas
        // the iTunes Search API filters by them and caps results (by default at 50).
        String term = queryParam(exchange.getRequestURI().getRawQuery(), "term");
        String[] words = term == null ? new String[0] : term.trim().toLowerCase(Locale.ROOT).split("\\s+");
        JsonArray results = new JsonArray();
        if (term != null && term.trim().length() > 0) {
            JsonArray catalog;
            try (Reader reader = new InputStreamReader(Files.newInputStream(new File(dataDir, "catalog.json").toPath()), StandardCharsets.UTF_8)) {
                catalog = new JsonParser().parse(reader).getAsJsonArray();
            }
            for (JsonElement element : catalog) {
                JsonObject entry = element.getAsJsonObject();
                String artist = entry.get("artistName").getAsString();
                String name = entry.get("collectionName").getAsString();
                String haystack = (name + " " + artist).toLowerCase(Locale.ROOT);
                boolean match = true;
                for (String word : words) {
                    match &= haystack.contains(word);
                }
                // A result needs every word as a substring of the name or the artist. Results come
                // in catalog order rather than ranked by relevance.
                if (match) {
                    JsonObject result = new JsonObject();
                    result.addProperty("wrapperType", "track");
                    result.addProperty("kind", "podcast");
                    result.addProperty("collectionId", entry.get("collectionId").getAsLong());
                    result.addProperty("artistName", artist);
                    result.addProperty("collectionName", name);
                    result.addProperty("feedUrl", baseUrl + "/" + entry.get("feedPath").getAsString());
                    // Only artworkUrl30 is given. The iTunes API also returns larger artwork URLs,
                    // such as artworkUrl100 and artworkUrl600, along with many more fields.
                    result.addProperty("artworkUrl30", baseUrl + "/artwork/" + entry.get("artwork").getAsString());
                    results.add(result);
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("resultCount", results.size());
        answer.add("results", results);
        send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void serveFile(HttpExchange exchange, File dir, String type, boolean text) throws IOException {
        String name = lastSegment(exchange);
        File file = name == null ? null : new File(dir, name);
        if (file == null || !file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            byte[] body = Files.readAllBytes(file.toPath());
            if (text) {
                body = new String(body, StandardCharsets.UTF_8).replace("@BASE@", baseUrl + "/").getBytes(StandardCharsets.UTF_8);
            }
            send(exchange, 200, type, body);
        }
    }

    /** The file name after the context path, or null when it is empty or leaves the folder. */
    private static String lastSegment(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(exchange.getHttpContext().getPath().length());
        if (name.length() == 0 || name.contains("/") || name.contains("\\") || name.startsWith(".")) {
            return null;
        }
        return name;
    }

    private static String queryParam(String rawQuery, String key) throws UnsupportedEncodingException {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            if (k.equals(key)) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }
}
