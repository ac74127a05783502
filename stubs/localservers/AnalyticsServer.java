/*
 * Local replacement for the analytics endpoint (com.obrovio's AdSettings.endpoint): an HTTP server
 * over stubs/data/analytics/params.json. POST /collect with a param request (it names an event,
 * "e") answers {"tp":[{n,v}]} with the params listed for that event or for "*"; POST /collect with
 * an event batch (requests, impressions or clicks) stores it. Every body posted is kept in
 * received, in order.
 */
package localservers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class AnalyticsServer {
    /** The params file. */
    public static File paramsFile = new File("stubs/data/analytics/params.json");
    public static final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<JSONObject>();

    private static HttpServer server;
    private static String baseUrl;

    private AnalyticsServer() {
    }

    /** Starts the server on 127.0.0.1 if it is not running; returns its base URL (the endpoint is this plus "/collect"). */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/collect", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    collect(exchange);
                }
            });
            server.start();
            baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        return baseUrl;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    static void collect(HttpExchange exchange) throws IOException {
        int code = 200;
        String reply;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new IllegalArgumentException("POST only");
            }
            JSONObject body = new JSONObject(read(exchange.getRequestBody()));
            if (body.has("e")) {
                JSONArray tp = new JSONArray();
                JSONArray params = new JSONObject(new String(Files.readAllBytes(paramsFile.toPath()), StandardCharsets.UTF_8)).getJSONArray("params");
                for (int i = 0; i < params.length(); i++) {
                    JSONObject param = params.getJSONObject(i);
                    String event = param.getString("event");
                    if (event.equals("*") || event.equals(body.getString("e"))) {
                        tp.put(new JSONObject().put("n", param.getString("n")).put("v", param.getString("v")));
                    }
                }
                reply = new JSONObject().put("tp", tp).toString();
            } else if (body.has("requests") || body.has("impressions") || body.has("clicks")) {
                reply = "{\"stored\":true}";
            } else {
                throw new IllegalArgumentException("neither a param request nor an event batch");
            }
            received.add(body);
        } catch (Exception e) {
            code = 400;
            reply = "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
