/*
 * Fetches a channel's config from the backend with one GET and parses it into recognizer
 * credentials and an ordered app list. Any network or parse failure keeps the defaults: empty
 * credentials and no apps.
 */
package com.dradavia.voiceassist;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 从后台 voice 接口拉取渠道配置：识别参数和 App 列表。 */
public class Cfg {
    /** The backend address: the JVM system property voice.base, else the given address. */
    public static final String BASE = System.getProperty("voice.base", "https://voice.example");

    public String ch = "YLT";
    public String appid = "", key = "", secret = "";
    /**
     * kind chooses the path in Exec, and cmd and tpl feed that path.
     */
    public static class App { public String pkg, name, kind, cmd, tpl; }
    public List<App> apps = new ArrayList<App>();

    public static Cfg load(String ch) {
        Cfg c = new Cfg(); c.ch = ch;
        // Net.get returns "" on failure, which makes the JSONObject constructor throw, so control
        // lands in the catch.
        String body = Net.get(BASE + "/api/voice?ch=" + ch);
        try {
            JSONObject j = new JSONObject(body);
            JSONObject a = j.optJSONObject("asr");
            if (a != null) { c.appid = a.optString("appid", ""); c.key = a.optString("key", ""); c.secret = a.optString("secret", ""); }
            JSONArray arr = j.optJSONArray("apps");
            if (arr != null) for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                App p = new App();
                p.pkg = o.optString("pkg", ""); p.name = o.optString("name", "");
                // A missing kind defaults to "xiri" and a missing cmd to "_video".
                p.kind = o.optString("kind", "xiri"); p.cmd = o.optString("cmd", "_video");
                p.tpl = o.optString("tpl", "");
                // Entries without pkg are dropped, so every listed app has a package. Order is
                // kept, which matters because pick falls back to the first entry.
                if (p.pkg.length() > 0) c.apps.add(p);
            }
        } catch (Exception e) { /* 配置拉不到就保持默认值 */ }
        return c;
    }
}
