/*
 * Minimal blocking HTTP helpers over HttpURLConnection that return the response body as UTF-8
 * text. Both use an 8 s connect timeout and a 12 s read timeout. Both return "" on any failure,
 * including error status codes, so an empty body looks the same as an error. They block the
 * calling thread.
 */
package com.dradavia.voiceassist;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** 极简 HTTP（无三方库）。 */
public class Net {
    public static String get(String url) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(8000); c.setReadTimeout(12000);
            c.setRequestProperty("cache-control", "no-cache");
            InputStream in = c.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] tmp = new byte[4096]; int n;
            while ((n = in.read(tmp)) > 0) buf.write(tmp, 0, n);
            in.close();
            return new String(buf.toByteArray(), "UTF-8");
        } catch (Exception e) { if (c != null) c.disconnect(); return ""; }
    }
    public static String post(String url, String body) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(8000); c.setReadTimeout(12000);
            // setDoOutput must be set before getOutputStream so the request can carry a body.
            c.setRequestMethod("POST"); c.setDoOutput(true);
            c.setRequestProperty("content-type", "application/json");
            OutputStream os = c.getOutputStream(); os.write(body.getBytes("UTF-8")); os.flush(); os.close();
            // Reading the response sends the request. A non-2xx status throws here and yields "".
            InputStream in = c.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] tmp = new byte[4096]; int n;
            while ((n = in.read(tmp)) > 0) buf.write(tmp, 0, n);
            in.close();
            return new String(buf.toByteArray(), "UTF-8");
        } catch (Exception e) { if (c != null) c.disconnect(); return ""; }
    }
}
