/*
 * Stand-in for iFlytek's IAT streaming WebSocket service (v2), which can't be had here: a
 * WebSocket server on 127.0.0.1 that checks the signed URL and the app_id against one account
 * (YLT's "asr" in stubs/voice.json), answering a wrong one with a non-zero code and its message.
 * It gathers the audio frames and, on the last (status 2), hands the PCM to Debian's pocketsphinx
 * (en-us model) and answers with the words it recognised, data.status 2.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

public class IatServer extends WebSocketServer {
    static IatServer running;
    final JSONObject account;
    final CountDownLatch started = new CountDownLatch(1);

    IatServer(JSONObject account) { super(new InetSocketAddress("127.0.0.1", 0)); this.account = account; }

    /** Starts the server once, on a free port, and points XfyunIat (property xfyun.iat) at it. */
    public static synchronized void up() throws Exception {
        if (running != null) return;
        Backend.up();
        running = new IatServer(Backend.channels.getJSONObject("YLT").getJSONObject("asr"));
        running.start();
        running.started.await();
        System.setProperty("xfyun.iat", "ws://127.0.0.1:" + running.getPort() + "/v2/iat");
    }

    @Override public void onStart() { started.countDown(); }

    @Override public void onOpen(WebSocket ws, ClientHandshake h) {
        try {
            String[] url = h.getResourceDescriptor().split("\\?", 2);
            Map<String, String> q = new HashMap<>();
            for (String p : url.length > 1 ? url[1].split("&") : new String[0]) {
                String[] kv = p.split("=", 2);
                q.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8"));
            }
            String auth = new String(Base64.getDecoder().decode(q.getOrDefault("authorization", "")), StandardCharsets.UTF_8);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(account.getString("secret").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String sig = Base64.getEncoder().encodeToString(mac.doFinal(("host: " + q.get("host") + "\ndate: " + q.get("date")
                    + "\nGET " + url[0] + " HTTP/1.1").getBytes(StandardCharsets.UTF_8)));
            if (!auth.contains("api_key=\"" + account.getString("key") + "\"")) fail(ws, 10403, "invalid api_key");
            else if (!auth.contains("signature=\"" + sig + "\"")) fail(ws, 10403, "HMAC signature cannot be verified");
            else ws.setAttachment(new ByteArrayOutputStream());
        } catch (Exception e) { fail(ws, 10160, "bad request: " + e); }
    }

    @Override public void onMessage(WebSocket ws, String m) {
        ByteArrayOutputStream pcm = ws.getAttachment();
        if (pcm == null) return;
        try {
            JSONObject f = new JSONObject(m), d = f.getJSONObject("data");
            if (d.getInt("status") == 0 && !account.getString("appid").equals(f.getJSONObject("common").optString("app_id"))) {
                fail(ws, 10313, "invalid app_id");
                return;
            }
            pcm.write(Base64.getDecoder().decode(d.optString("audio", "")));
            if (d.getInt("status") != 2) return;
            JSONArray words = new JSONArray();
            String[] w = sphinx(pcm.toByteArray()).split(" ");
            for (int i = 0; i < w.length; i++)
                words.put(new JSONObject().put("cw", new JSONArray().put(new JSONObject().put("w", (i > 0 ? " " : "") + w[i]))));
            ws.send(new JSONObject().put("code", 0).put("message", "success")
                    .put("data", new JSONObject().put("status", 2).put("result", new JSONObject().put("ws", words))).toString());
            ws.close();
        } catch (Exception e) { fail(ws, 10160, "bad frame: " + e); }
    }

    /** The words pocketsphinx hears in 16 kHz mono 16-bit PCM, one line of text. */
    static String sphinx(byte[] pcm) throws Exception {
        File raw = File.createTempFile("iat", ".raw");
        try {
            Files.write(raw.toPath(), pcm);
            Process p = new ProcessBuilder("pocketsphinx_continuous", "-infile", raw.getPath(), "-samprate", "16000", "-logfn", "/dev/null").start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            p.waitFor();
            return out.trim().replaceAll("\\s+", " ");
        } finally { raw.delete(); }
    }

    static void fail(WebSocket ws, int code, String message) {
        ws.send(new JSONObject(Map.of("code", code, "message", message)).toString());
        ws.close();
    }

    @Override public void onClose(WebSocket ws, int code, String reason, boolean remote) {}
    @Override public void onError(WebSocket ws, Exception e) { if (ws == null) started.countDown(); }
}
