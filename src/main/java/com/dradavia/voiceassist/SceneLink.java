/*
 * Registers a voice scene when the voice service queries the foreground app, then turns its later
 * execute or notify broadcasts into a keyword-driven action. onReceive logs every extra, then
 * sends QUERY to commit and EXECUTE or NOTIFY to handle; other actions are only logged. commit
 * sends the same registration twice: once as an explicit service start and once as a broadcast
 * limited to the voice package, echoing the caller's token. handle takes a title from a fixed list
 * of extra keys, then picks a configured app and runs it on a background thread. Each stage is
 * also posted as JSON by logv, which reads the same "ylt" preference key "ch" as handle.
 */
package com.dradavia.voiceassist;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * 讯飞链路（隐式广播）：收 QUERY 回 COMMIT 注册场景，收 EXECUTE/NOTIFY 取片名去执行。
 */
public class SceneLink extends BroadcastReceiver {

    static final String QUERY   = "com.iflytek.xiri2.topActivity.QUERY";    // 查前台
    static final String COMMIT  = "com.iflytek.xiri2.topActivity.COMMIT";   // 回注册
    static final String EXECUTE = "com.iflytek.xiri2.scenes.EXECUTE";       // 执行指令（重点）
    static final String NOTIFY  = "com.iflytek.xiri2.app.NOTIFY";           // 通知
    static final String XIRI_PKG = "com.iflytek.xiri";

    /**
     * Class name paired with XIRI_PKG in commit to address the service directly instead of relying
     * on action resolution.
     */
    static final String XIRI_SVC = "tv.yuyin.XiriService";
    // 登记给讯飞的句柄，EXECUTE 时会带回来
    static final String HASH = "ylt-voice-bridge-2026";
    // 注册用的场景 JSON
    static final String SCENE = "{\"scenes\":[{\"name\":\"ylt_search\",\"examples\":[\"\u6211\u60f3\u770b\u300a\u5e86\u4f59\u5e74\u300b\",\"\u641c\u7d22\u6218\u72fc\",\"\u64ad\u653e\u65b0\u95fb\u8054\u64ad\"],\"commands\":{\"_video\":[\"\u770b\",\"\u6211\u8981\u770b\",\"\u6211\u60f3\u770b\",\"\u64ad\u653e\",\"\u641c\u7d22\",\"\u641c\u4e00\u4e0b\"],\"_search\":[\"\u641c\u7d22\",\"\u641c\u4e00\u4e0b\",\"\u627e\"]}}]}";


    @Override
    public void onReceive(Context ctx, Intent it) {
        // Returns before dump, so intents without an action leave no log line at all.
        if (it == null || it.getAction() == null) return;
        String a = it.getAction();
        Bridge.log(ctx, "收到广播 " + a);
        dump(ctx, it);                       // 把所有字段名/值全打出来
        try {
            if (QUERY.equals(a)) {
                commit(ctx, it);             // 回注册
            } else if (EXECUTE.equals(a) || NOTIFY.equals(a)) {
                handle(ctx, it, a);          // 真正的业务
            }
        } catch (Throwable t) {
            // Catching Throwable keeps a failure in commit or handle from escaping onReceive; it
            // is only logged.
            Bridge.log(ctx, "处理异常 " + t);
        }
    }

    /** 日志打印 extras 全部键值 */
    static void dump(Context ctx, Intent it) {
        Bundle b = it.getExtras();
        if (b == null) { Bridge.log(ctx, "  (无 extras)"); return; }
        for (String k : b.keySet()) {
            Object v = b.get(k);
            Bridge.log(ctx, "  " + k + " = " + (v == null ? "null" : String.valueOf(v)));
        }
    }

    /** 回注册：带 _token / _package / _objhash / _scene */
    static void commit(Context ctx, Intent q) {
        // Read as Object because the query may carry the token as an Integer or a String, and that
        // type is kept when it is echoed back.
        Object token = (q.getExtras() != null) ? q.getExtras().get("_token") : null;
        // 先直接发给讯飞的服务（com.iflytek.xiri/tv.yuyin.XiriService），没有 _token 时填 1
        Intent svc = new Intent(COMMIT);
        svc.setComponent(new ComponentName(XIRI_PKG, XIRI_SVC));
        svc.putExtra("_package", ctx.getPackageName());
        svc.putExtra("_objhash", HASH);
        svc.putExtra("_scene", SCENE);
        // Only the service intent falls back to token 1 when the token is missing or of another
        // type, such as a Long; the broadcast below omits it in that case.
        if (token instanceof Integer) svc.putExtra("_token", ((Integer) token).intValue());
        else if (token instanceof String) svc.putExtra("_token", (String) token);
        else svc.putExtra("_token", 1);
        // Records only whether startService threw, not whether the service accepted the
        // registration.
        boolean svcOk = true;
        try { ctx.startService(svc); } catch (Throwable t) {
            Bridge.log(ctx, "startService 失败 " + t); svcOk = false;
        }
        // 再以广播发给讯飞包一次
        try {
            Intent c = new Intent(COMMIT);
            // setPackage limits delivery to receivers in the voice package.
            c.setPackage(XIRI_PKG);
            c.putExtra("_package", ctx.getPackageName());
            c.putExtra("_objhash", HASH);
            c.putExtra("_scene", SCENE);
            if (token instanceof Integer) c.putExtra("_token", ((Integer) token).intValue());
            else if (token instanceof String) c.putExtra("_token", (String) token);
            ctx.sendBroadcast(c);
        } catch (Throwable t) {
            Bridge.log(ctx, "sendBroadcast 失败 " + t);
        }
        Bridge.log(ctx, "已回 COMMIT（startService=" + svcOk + "，_objhash=" + HASH + "）");
        Bridge.set(ctx, "已向讯飞注册：等待它把片名发过来");
        logv(ctx, "COMMIT", "startService=" + svcOk);
    }

    /** 处理一次点播：取片名，后台线程选应用并执行 */
    static void handle(Context ctx, Intent it, String action) {
        // 校验一下句柄：不是自己登记的只记日志，仍继续执行
        Object oh = (it.getExtras() != null) ? it.getExtras().get("_objhash") : null;
        // Compares string forms, so a non-string handle whose text equals HASH passes; a mismatch
        // is only logged and execution continues.
        if (oh != null && !HASH.equals(String.valueOf(oh))) {
            Bridge.log(ctx, "句柄不匹配（收到 "+oh+"，自己是 "+HASH+"），仍尝试执行");
        }
        // Key order sets priority: extras with "keyword"="A" and "name"="B" give "B", and a blank
        // "name" falls through to "keyword".
        String name = first(it, "name","keyword","mvname","text","query");
        String command = first(it, "_command","command","intent","action");
        if (name == null || name.trim().length() == 0) {
            Bridge.log(ctx, "EXECUTE 里没有片名，放弃");
            Bridge.set(ctx, "收到指令但没片名（字段名见日志）");
            return;
        }
        final String kw = name.trim();
        Bridge.log(ctx, "拿到片名：" + kw + "  (命令 " + command + ")");
        Bridge.set(ctx, "讯飞说：要找《" + kw + "》");
        logv(ctx, "EXECUTE", kw + " / " + command);

        // The application context stays valid after onReceive returns, which the background thread
        // relies on.
        final Context c = ctx.getApplicationContext();
        new Thread(new Runnable(){ public void run(){
            try {
                SharedPreferences sp = c.getSharedPreferences("ylt", Context.MODE_PRIVATE);
                // The channel defaults to "YLT" when unset, the same default logv uses.
                Cfg cfg = Cfg.load(sp.getString("ch", "YLT"));
                // Returns null when there is no config or no apps, and that null goes to Exec.run
                // unchanged.
                Cfg.App app = pick(cfg, kw);
                Exec.run(c, app, kw, new Exec.Done() { public void on(String r){
                    Bridge.log(c, "执行结果：" + r);
                    Bridge.set(c, r);
                    logv(c, "RESULT", r);
                }});
            } catch (Throwable t){ Bridge.log(c, "执行异常 " + t); }
        }}).start();
    }

    /** 按 keys 顺序取第一个非空字符串值 */
    static String first(Intent it, String... keys) {
        Bundle b = it.getExtras();
        if (b == null) return null;
        for (String k : keys) {
            Object v = b.get(k);
            // Non-string values such as numbers are skipped even when present.
            if (v instanceof String && ((String) v).trim().length() > 0) return (String) v;
        }
        return null;
    }

    /** 取名字出现在片名里的应用，都不匹配就用第一个 */
    static Cfg.App pick(Cfg cfg, String kw) {
        if (cfg == null || cfg.apps.isEmpty()) return null;
        for (Cfg.App a : cfg.apps) {
            // With app names ["", "Alpha", "Beta"] and kw "Beta news", the blank entry is skipped,
            // "Alpha" fails and "Beta" is returned; kw "Gamma" falls back to the blank first
            // entry.
            if (a.name == null || a.name.length()==0) continue;
            if (kw.contains(a.name)) return a;
        }
        return cfg.apps.get(0);
    }

    /**
     * Posts {"ch","text","res","mac"} on a new thread; "mac" is "bridge-" plus the device model.
     * Any exception, including JSON errors, is swallowed so logging never disturbs the caller.
     */
    static void logv(Context c, String t, String r) {
        try {
            String ch = c.getSharedPreferences("ylt", Context.MODE_PRIVATE).getString("ch", "YLT");
            JSONObject o = new JSONObject();
            o.put("ch", ch); o.put("text", t); o.put("res", r); o.put("mac", "bridge-"+Build.MODEL);
            final String body = o.toString();
            new Thread(new Runnable(){ public void run(){ Net.post(Cfg.BASE + "/api/vlog", body); }}).start();
        } catch (Throwable ignored) {}
    }
}
