/*
 * Turns a chosen app and recognized text into an action. run() normalizes kind, cmd and the
 * display name. It then either opens a deep link directly, or launches the app and, after a delay
 * on the main looper, sends broadcasts or types into a search box. Every path reports exactly one
 * message through Done. Done runs on the main thread for the delayed paths and on the caller's
 * thread otherwise.
 */
package com.dradavia.voiceassist;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * 执行层，按 App 的 kind 分派：
 *   deep：VIEW 深链到 App 内搜索
 *   xiri：启动 App，延迟后补发 XIRI NOTIFY(EXECUTE+name) 和 SEARCH
 *   其他：启动后用无障碍填搜索框
 */
public class Exec {

    public interface Done { void on(String msg); }

    public static void run(final Context ctx, final Cfg.App app, final String text, final Done done) {
        final Handler h = new Handler(Looper.getMainLooper());
        if (app == null) { done.on("后台没有可用 App"); return; }
        // Defaults: a null kind becomes "xiri", a blank cmd becomes "_video", and a blank name
        // falls back to the package.
        final String kind = app.kind == null ? "xiri" : app.kind;
        final String cmd = (app.cmd == null || app.cmd.length() == 0) ? "_video" : app.cmd;
        final String name = app.name != null && app.name.length() > 0 ? app.name : app.pkg;

        try {
            if ("deep".equals(kind)) { done.on(deep(ctx, app, text)); return; }

            launch(ctx, app.pkg);
            if ("xiri".equals(kind)) {
                // The 700 ms wait gives the launched app time to start before the broadcasts go
                // out.
                h.postDelayed(new Runnable() { public void run() {
                    xiriNotify(ctx, app.pkg, cmd, text);
                    done.on("已把「" + text + "」发给 " + name);
                } }, 700);
            } else { // 其他：等它启动后，无障碍填搜索框
                // This path waits longer, 1400 ms, before typing. typeText's result chooses
                // between the success message and the hint.
                h.postDelayed(new Runnable() { public void run() {
                    boolean ok = VoiceKeyService.typeText(text);
                    done.on(ok ? "已打开 " + name + " 并填入「" + text + "」" : "已打开 " + name + "，但没找到搜索框（需开启无障碍）");
                } }, 1400);
            }
        } catch (Exception e) { done.on("执行失败 " + e.getClass().getSimpleName()); }
    }

    // 先发 NOTIFY(EXECUTE)，再发 SEARCH；给了包名就都只发给该包
    static void xiriNotify(Context ctx, String pkg, String cmd, String text) {
        try {
            Intent i = new Intent("com.iflytek.xiri2.app.NOTIFY");
            if (pkg != null && pkg.length() > 0) i.setPackage(pkg);
            i.putExtra("_action", "EXECUTE");
            i.putExtra("_command", cmd);
            // _token is sent as the int 1.
            i.putExtra("_token", 1);
            i.putExtra("name", text);
            i.putExtra("pkgname", ctx.getPackageName());
            ctx.sendBroadcast(i);
            // SEARCH 动作
            Intent s = new Intent("com.iflytek.xiri2.search.SEARCH");
            if (pkg != null && pkg.length() > 0) s.setPackage(pkg);
            s.putExtra("keyword", text);
            s.putExtra("name", text);
            ctx.sendBroadcast(s);
        } catch (Exception ig) {}
    }

    static void launch(Context ctx, String pkg) {
        try {
            Intent li = ctx.getPackageManager().getLaunchIntentForPackage(pkg);
            // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the app. A null launch
            // intent, meaning no launcher entry or no such package, does nothing.
            if (li != null) { li.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); ctx.startActivity(li); }
        } catch (Exception ig) {}
    }

    static String deep(Context ctx, Cfg.App app, String text) {
        try {
            JSONObject t = new JSONObject(app.tpl == null ? "{}" : app.tpl);
            String uri = t.optString("uri", "").replace("{kw}", Uri.encode(text));
            if (uri.length() == 0) { launch(ctx, app.pkg); return "打开 " + app.pkg; }
            Intent i = new Intent(t.optString("action", Intent.ACTION_VIEW));
            i.setData(Uri.parse(uri));
            if (app.pkg != null && app.pkg.length() > 0) i.setPackage(app.pkg);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
            return "深链已打开";
        } catch (Exception e) { launch(ctx, app.pkg); return "打开 " + app.pkg; }
    }
}
