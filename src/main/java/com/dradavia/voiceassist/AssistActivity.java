/*
 * Runs one voice command from start to finish in a dim full-screen window. It loads the channel
 * config, then takes text from the "text" extra or records speech until a pause. It sends the
 * audio to the recognizer, picks an app from the config and hands it to Exec, then logs the
 * outcome. The work runs on one background thread started by start(), and every view update goes
 * through the ui handler. Every exit path ends in later(), which closes the activity after a
 * delay.
 */
package com.dradavia.voiceassist;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

/**
 * 语音助手界面。
 * 做法：全屏 → 录音(能量法) → 讯飞识别 → 匹配 App → 通知/启动 → 提示 → 退出。
 */
public class AssistActivity extends Activity {

    TextView tv, sub;
    final Handler ui = new Handler();
    /**
     * Set by the first start() call, so the pipeline runs at most once per activity instance.
     */
    volatile boolean done = false;
    /**
     * ch is the channel read from preferences, with "YLT" as the default. When pre is not blank,
     * recording and recognition are skipped.
     */
    String ch, pre;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().setBackgroundDrawable(new ColorDrawable(0xF0000000));
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER);
        ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        tv = new TextView(this); tv.setText("正在听你说…");
        tv.setTextSize(34); tv.setTextColor(Color.parseColor("#00E0FF")); tv.setGravity(Gravity.CENTER);
        sub = new TextView(this); sub.setTextSize(16); sub.setTextColor(Color.parseColor("#9AA7B2"));
        sub.setGravity(Gravity.CENTER); sub.setPadding(0, 18, 0, 0);
        ll.addView(tv); ll.addView(sub);
        setContentView(ll);

        ch = getSharedPreferences("ylt", MODE_PRIVATE).getString("ch", "YLT");
        pre = getIntent() == null ? null : getIntent().getStringExtra("text");

        // 有 WRITE_SECURE_SETTINGS 权限时，把自己写成系统默认助手。
        setAsAssistant();

        // From API 23 RECORD_AUDIO must be granted at runtime. Below that it is granted at
        // install, so start() runs directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        } else start();
    }

    @Override public void onRequestPermissionsResult(int code, String[] p, int[] g) {
        // Request code 1 matches the request made in onCreate. A denial shows a hint and closes
        // the screen after 1.5 s.
        if (code == 1 && g.length > 0 && g[0] == PackageManager.PERMISSION_GRANTED) start();
        else { setSub("没有录音权限，去设置里允许麦克风"); later(1500); }
    }

    /**
     * Writes "package/.AssistActivity" to the secure "assistant" setting, but only when the
     * permission is held and the current value does not already contain this package. Any failure
     * is ignored, so startup continues.
     */
    void setAsAssistant() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS") != PackageManager.PERMISSION_GRANTED) return;
            ContentResolver r = getContentResolver();
            String cur = Settings.Secure.getString(r, "assistant");
            String mine = getPackageName() + "/.AssistActivity";
            if (cur == null || !cur.contains(getPackageName()))
                Settings.Secure.putString(r, "assistant", mine);
        } catch (Exception ignore) {}
    }

    /**
     * These helpers are called from the worker thread. Posting to ui, which was created on the
     * main thread, keeps all view access on the main thread.
     */
    void setSub(final String s) { ui.post(new Runnable() { public void run() { sub.setText(s); } }); }
    void setTitle(final String s) { ui.post(new Runnable() { public void run() { tv.setText(s); } }); }
    void later(long ms) { ui.postDelayed(new Runnable() { public void run() { finish(); } }, ms); }

    void start() {
        if (done) return; done = true;
        new Thread(new Runnable() { public void run() {
            Cfg cfg = Cfg.load(ch);
            setSub("渠道 " + ch + " · 识别" + (cfg.appid.length() > 0 ? "已配置" : "未配置") + " · 包名库 " + cfg.apps.size() + " 个");
            // An empty appid is also what a failed config fetch leaves behind, so an unreachable
            // backend shows this message too.
            if (cfg.appid.length() == 0) { setTitle("后台还没配识别服务"); setSub("去后台「语音识别(ASR)」填 APPID/Key/Secret"); later(2500); return; }

            String text;
            if (pre != null && pre.trim().length() > 0) text = pre.trim();
            else {
                setTitle("正在听…");
                byte[] pcm = record();
                // 16 kHz mono 16-bit audio is 32000 bytes per second, so under 8000 bytes means
                // less than a quarter second was captured. This includes the empty array returned
                // when the mic fails to initialise.
                if (pcm.length < 8000) { setTitle("没听到声音"); setSub("检查麦克风（USB 麦是否插好）"); later(2000); return; }
                setTitle("识别中…");
                text = XfyunIat.recognize(pcm, cfg.appid, cfg.key, cfg.secret, new XfyunIat.Log() { public void on(String s){ setSub(s); } });
            }
            if (text == null || text.trim().length() == 0) { setTitle("没听清"); setSub("再说一次试试"); later(2000); return; }

            setTitle("你说：" + text);
            // pick returns null when the config has no apps, and Exec.run reports that case
            // itself.
            Cfg.App app = pick(cfg, text);
            Exec.run(AssistActivity.this, app, text, new Exec.Done() { public void on(String msg) {
                setSub(msg); log(ch, text, msg); later(2200);
            }});
        } }).start();
    }

    /**
     * Returns the first app whose non-empty name occurs in the text, otherwise the first app. With
     * apps named "A" and "B", the text "open B" picks B, while "play music" picks A.
     */
    Cfg.App pick(Cfg cfg, String text) {
        if (cfg.apps.isEmpty()) return null;
        for (Cfg.App a : cfg.apps) if (a.name != null && a.name.length() > 0 && text.contains(a.name)) return a;
        return cfg.apps.get(0);
    }

    /**
     * Sends channel, text, result and device model as JSON to /api/vlog. Failures are swallowed,
     * so logging never stops the screen from closing.
     */
    void log(String ch, String text, String res) {
        try { JSONObject o = new JSONObject(); o.put("ch", ch); o.put("text", text); o.put("res", res); o.put("mac", "apk-" + Build.MODEL); Net.post(Cfg.BASE + "/api/vlog", o.toString()); } catch (Exception ig) {}
    }

    // 能量法录音：说完停顿自动结束，录音里保留静音部分。
    byte[] record() {
        int sr = 16000, channelConfig = AudioFormat.CHANNEL_IN_MONO, fmt = AudioFormat.ENCODING_PCM_16BIT;
        ByteArrayOutputStream pcm = new ByteArrayOutputStream(); AudioRecord rec = null;
        try {
            int bs = AudioRecord.getMinBufferSize(sr, channelConfig, fmt); if (bs < 4096) bs = 4096;
            rec = new AudioRecord(MediaRecorder.AudioSource.MIC, sr, channelConfig, fmt, bs);
            if (rec.getState() != AudioRecord.STATE_INITIALIZED) { setSub("麦克风初始化失败"); return new byte[0]; }
            rec.startRecording();
            // 1280 bytes are 640 samples, which is 40 ms at 16 kHz.
            byte[] buf = new byte[1280]; // 40ms
            long start = System.currentTimeMillis(), lastVoice = start; boolean had = false;
            while (true) {
                int n = rec.read(buf, 0, buf.length);
                // A zero or negative count signals a read error and ends recording.
                if (n <= 0) break;
                pcm.write(buf, 0, n);
                long now = System.currentTimeMillis();
                double rms = rms(buf, n);
                // Chunks louder than RMS 700 count as voice. The loop stops after 1.2 s of quiet
                // following voice, after 3 s with no voice, or after 9 s in total. Every chunk is
                // kept, silent or not.
                if (rms > 700) { had = true; lastVoice = now; }
                if (had && now - lastVoice > 1200) break; // 有字后停顿1.2s
                if (!had && now - start > 3000) break;    // 3s 没出声就放弃
                if (now - start > 9000) break;            // 总上限9s
            }
            rec.stop();
        } catch (Exception e) { setSub("录音异常"); }
        finally { if (rec != null) try { rec.release(); } catch (Exception ig) {} }
        return pcm.toByteArray();
    }

    /**
     * Root mean square of the first n bytes, read as little-endian signed 16-bit samples. A
     * trailing odd byte is ignored.
     */
    static double rms(byte[] buf, int n) {
        double s = 0;
        for (int i = 0; i + 1 < n; i += 2) {
            // For example, the bytes 0x10, 0x27 give 0x2710 = 10000. Sign extension of the high
            // byte keeps negative samples negative.
            short v = (short) ((buf[i + 1] << 8) | (buf[i] & 0xff));
            s += (double) v * v;
        }
        // Math.max stops n below 2 from dividing by zero; that case returns 0.
        return Math.sqrt(s / Math.max(1, n / 2));
    }
}
