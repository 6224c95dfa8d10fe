/*
 * Blocking client of iFlytek's IAT streaming WebSocket API (v2). It signs the request with the
 * key and secret, sends the PCM in 1280-byte frames (status 0, 1, then 2) and joins the words of
 * the answers until data.status is 2. Progress and errors go through Log; a failure returns null.
 * The address is the JVM system property xfyun.iat, else the service's.
 */
package com.dradavia.voiceassist;

import android.net.Uri;
import android.util.Base64;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;

/** 讯飞听写（流式 WebSocket v2）：签名 → 分帧发音频 → 拼出识别结果。 */
public class XfyunIat {
    /**
     * Read once when the class initialises, so xfyun.iat must be set before XfyunIat is first
     * used; a later change is not seen.
     */
    public static final String URL = System.getProperty("xfyun.iat", "wss://iat-api.xfyun.cn/v2/iat");

    /**
     * Calls may come from the WebSocket client's own thread (open, message, error) as well as from
     * the caller's.
     */
    public interface Log { void on(String s); }

    /**
     * Blocks for up to 8 s to connect, 40 ms per frame to send, then up to 20 s for the answer.
     * pcm must be 16 kHz mono 16-bit; with empty pcm only the status 2 frame is sent, so no app_id
     * goes out.
     */
    public static String recognize(byte[] pcm, String appid, String key, String secret, final Log log) {
        try {
            URI u = new URI(URL);
            // Formats the date in English and in GMT. The same string is signed and sent in the
            // query, so the server can rebuild the signed text.
            SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("GMT"));
            String date = f.format(new Date());
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256"));
            // The request line uses the URL's path, for example /v2/iat, and must match the
            // server's rebuilt text byte for byte.
            String sig = b64(mac.doFinal(("host: " + u.getHost() + "\ndate: " + date + "\nGET " + u.getPath() + " HTTP/1.1").getBytes("UTF-8")));
            String auth = b64(("api_key=\"" + key + "\", algorithm=\"hmac-sha256\", headers=\"host date request-line\", signature=\"" + sig + "\"").getBytes("UTF-8"));

            final StringBuilder text = new StringBuilder();
            // Anonymous-class callbacks can only capture final locals, so the flag lives in an
            // array. The latch count of 1 means the first final event wakes the waiter.
            final boolean[] ok = {false};
            final CountDownLatch end = new CountDownLatch(1);
            // Uri.encode escapes the '+', '/' and '=' of base64 and the spaces, commas and colons
            // of the date.
            WebSocketClient ws = new WebSocketClient(new URI(URL + "?authorization=" + Uri.encode(auth) + "&date=" + Uri.encode(date) + "&host=" + Uri.encode(u.getHost()))) {
                public void onOpen(ServerHandshake h) { log.on("识别中…"); }
                public void onMessage(String m) {
                    try {
                        JSONObject j = new JSONObject(m);
                        // A missing code reads as -1 and fails like any non-zero code.
                        if (j.optInt("code", -1) != 0) { log.on("识别出错 " + j.optInt("code", -1) + " " + j.optString("message")); end.countDown(); return; }
                        JSONObject d = j.getJSONObject("data");
                        JSONArray w = d.getJSONObject("result").getJSONArray("ws");
                        // Takes the first candidate of each word and appends across messages, so
                        // partial answers build one string.
                        for (int i = 0; i < w.length(); i++) text.append(w.getJSONObject(i).getJSONArray("cw").getJSONObject(0).getString("w"));
                        // Only a status 2 answer sets ok; a close or error before it returns null
                        // even if text was gathered.
                        if (d.optInt("status") == 2) { ok[0] = true; end.countDown(); }
                    } catch (Exception e) { log.on("识别结果看不懂"); end.countDown(); }
                }
                public void onClose(int code, String reason, boolean remote) { end.countDown(); }
                public void onError(Exception e) { log.on("连不上识别服务 " + e); end.countDown(); }
            };
            // On timeout or refused connection, null is returned; onError may already have logged.
            if (!ws.connectBlocking(8, TimeUnit.SECONDS)) return null;
            // 每 40ms 发一帧 1280 字节，第一帧带 common/business。
            try {
                // Stops early once the latch has been counted down. For 16000 bytes, frames start
                // at 0, 1280 … 15360: 13 frames, the last 640 bytes, about 520 ms of sending.
                for (int off = 0; off < pcm.length && end.getCount() > 0; off += 1280) {
                    // Math.min clamps the last slice to the bytes left.
                    JSONObject fr = new JSONObject().put("data", frame(off == 0 ? 0 : 1, Arrays.copyOfRange(pcm, off, Math.min(pcm.length, off + 1280))));
                    if (off == 0) fr.put("common", new JSONObject().put("app_id", appid))
                            .put("business", new JSONObject().put("language", "zh_cn").put("domain", "iat").put("accent", "mandarin"));
                    ws.send(fr.toString());
                    Thread.sleep(40);
                }
                // The closing empty frame is skipped if the service already ended the exchange.
                if (end.getCount() > 0) ws.send(new JSONObject().put("data", frame(2, new byte[0])).toString());
            } catch (WebsocketNotConnectedException e) { /* the service answered and closed first */ }
            // The await result is ignored, so a timeout leaves ok false and yields null.
            end.await(20, TimeUnit.SECONDS);
            ws.close();
            return ok[0] ? text.toString() : null;
        } catch (Exception e) { log.on("识别失败 " + e); return null; }
    }

    /**
     * 1280 bytes in this format are 640 samples, 40 ms at 16 kHz.
     */
    static JSONObject frame(int status, byte[] audio) throws Exception {
        return new JSONObject().put("status", status).put("format", "audio/L16;rate=16000").put("encoding", "raw").put("audio", b64(audio));
    }

    /**
     * NO_WRAP keeps line breaks out of the JSON and the signature, which must match a server that
     * encodes without them.
     */
    static String b64(byte[] b) { return Base64.encodeToString(b, Base64.NO_WRAP); }
}
