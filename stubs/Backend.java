/*
 * Stand-in for the app's backend (Cfg.BASE), which can't be had here: an HTTP server on
 * 127.0.0.1 that answers GET /api/voice?ch=CH with that channel's config from stubs/voice.json
 * (404 for an unknown channel) and records the body of every POST /api/vlog, in order.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class Backend {
    /** Each POST /api/vlog body, in the order received. */
    public static final List<String> VLOG = Collections.synchronizedList(new ArrayList<String>());
    /** The data file: channel name to config. */
    public static JSONObject channels;
    static HttpServer http;

    /** Starts the server once, on a free port, and points Cfg.BASE (property voice.base) at it. */
    public static synchronized void up() throws Exception {
        if (http != null) return;
        channels = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/voice.json")), StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/api/voice", x -> {
            JSONObject c = null;
            String q = x.getRequestURI().getRawQuery();
            if (q != null) for (String p : q.split("&"))
                if (p.startsWith("ch=")) c = channels.optJSONObject(URLDecoder.decode(p.substring(3), "UTF-8"));
            reply(x, c == null ? 404 : 200, c == null ? "{\"error\":\"no such channel\"}" : c.toString());
        });
        http.createContext("/api/vlog", x -> {
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            VLOG.add(body);
            System.out.println("[backend] vlog <- " + body);
            reply(x, 200, "{\"ok\":true}");
        });
        http.start();
        System.setProperty("voice.base", "http://127.0.0.1:" + http.getAddress().getPort());
    }

    static void reply(HttpExchange x, int code, String body) throws java.io.IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("content-type", "application/json; charset=utf-8");
        x.sendResponseHeaders(code, b.length);
        try (OutputStream os = x.getResponseBody()) { os.write(b); }
    }
}
