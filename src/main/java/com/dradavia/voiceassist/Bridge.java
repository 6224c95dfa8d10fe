/*
 * Keeps a timestamped event log shared across the process, shows it in whichever TextView is
 * attached, and appends each line to the private file bridge.log. log() may be called from any
 * thread: the buffer is guarded by synchronizing on SB, and the view refresh is posted to the main
 * looper.
 */
package com.dradavia.voiceassist;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 把关键事件写成带时间的日志，显示在已挂上的 TextView 上，
 * 同时追加一份到 bridge.log。
 */
public class Bridge {

    static TextView view;
    static final Handler UI = new Handler(Looper.getMainLooper());
    static final StringBuilder SB = new StringBuilder();
    /**
     * Holds the latest set() text, which is shown as the headline.
     */
    static String lastLine = "还没收到讯飞的广播";

    public static void attach(TextView v) { view = v; refresh(); }
    /**
     * Clears only when the same view is passed, so a late detach from an old screen cannot unhook
     * a newer one.
     */
    public static void detach(TextView v) { if (view == v) view = null; }

    public static void log(final Context ctx, String s) {
        String line = new SimpleDateFormat("HH:mm:ss").format(new Date()) + "  " + s;
        synchronized (SB) {
            SB.append(line).append('\n');
            // Once the buffer passes 20000 chars, it is trimmed to the newest 15000. At 20050, the
            // first 5050 are dropped.
            if (SB.length() > 20000) SB.delete(0, SB.length() - 15000);
        }
        UI.post(new Runnable() { public void run() { refresh(); } });
        save(ctx, line);
    }

    public static void set(Context ctx, String s) {
        lastLine = s;
        log(ctx, "【" + s + "】");
    }

    static void refresh() {
        if (view != null) view.setText(all());
    }

    static void save(Context ctx, String line) {
        try (FileOutputStream fos = ctx.openFileOutput("bridge.log", Context.MODE_PRIVATE | Context.MODE_APPEND)) {
            fos.write((line + "\n").getBytes("UTF-8"));
        } catch (Throwable ignore) {}
    }

    public static String all() {
        synchronized (SB) { return SB.toString(); }
    }
}
