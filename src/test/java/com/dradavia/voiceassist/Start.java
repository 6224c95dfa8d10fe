/*
 * The start: runs the app under Robolectric, doing the TV box's part with the stand-ins of
 * stubs/. It starts the backend and recognition stand-ins, installs the config's apps with a
 * launcher activity, grants RECORD_AUDIO (WRITE_SECURE_SETTINGS too with -Dsecure), connects
 * VoiceKeyService with a window holding one search box, then starts one entry:
 *   -Dtext=TEXT    AssistActivity with the "text" extra (typed command)
 *   -Daudio=FILE   AssistActivity with FILE (16 kHz mono 16-bit PCM, raw or WAV) as the microphone
 *   -Dxiri=TITLE   the TV assistant: a QUERY broadcast, then an EXECUTE naming TITLE
 *   otherwise      BridgeActivity, pressing the buttons named in -Dpress=LABEL,LABEL
 * It runs the main looper until the app settles and prints what happened. Surefire leaves it out
 * of the test run: mvn -B test -Dtest=Start -Dtext=...
 */
package com.dradavia.voiceassist;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import stubs.Backend;
import stubs.IatServer;

@RunWith(RobolectricTestRunner.class)
public class Start {
    static Application app;

    @Test public void run() throws Exception {
        AccessibilityNodeInfo box = host(System.getProperty("secure") != null);
        String text = System.getProperty("text"), audio = System.getProperty("audio"), xiri = System.getProperty("xiri");
        BooleanSupplier posted = () -> String.join("", Backend.VLOG).contains("\"RESULT\"");
        if (xiri != null) {
            app.sendBroadcast(new Intent(SceneLink.QUERY).putExtra("_token", 42));
            ShadowLooper.idleMainLooper();
            Intent commit = null;
            for (Intent i : shadowOf(app).getBroadcastIntents()) if (SceneLink.COMMIT.equals(i.getAction())) commit = i;
            app.sendBroadcast(new Intent(SceneLink.EXECUTE).putExtra("_objhash", commit.getStringExtra("_objhash"))
                    .putExtra("_command", "_video").putExtra("name", xiri));
            settle(() -> posted.getAsBoolean() || Bridge.all().contains("没有片名"));
        } else if (text != null || audio != null) {
            if (audio != null) mic(Files.readAllBytes(Paths.get(audio)));
            AssistActivity a = assist(text);
            System.out.println("screen: " + a.tv.getText() + "\n        " + a.sub.getText()
                    + "\nsecure setting assistant: " + Settings.Secure.getString(app.getContentResolver(), "assistant"));
        } else {
            BridgeActivity b = Robolectric.buildActivity(BridgeActivity.class).setup().get();
            ViewGroup row = (ViewGroup) ((ViewGroup) b.logv.getParent()).getChildAt(0);
            for (String label : System.getProperty("press", "").split(","))
                for (int i = 0; i < row.getChildCount(); i++)
                    if (((Button) row.getChildAt(i)).getText().toString().equals(label.trim())) row.getChildAt(i).performClick();
            settle(() -> !Bridge.all().contains("模拟发出") || posted.getAsBoolean());
            System.out.println("screen: " + b.big.getText() + "\n" + b.logv.getText());
        }
        if (box.getText() != null) System.out.println("search box: " + box.getText());
        ShadowApplication s = shadowOf(app);
        for (Intent i; (i = s.getNextStartedActivity()) != null; ) System.out.println("activity started: " + i.toUri(0));
        for (Intent i : s.getBroadcastIntents()) System.out.println("broadcast: " + i.toUri(0));
        for (Intent i; (i = s.getNextStartedService()) != null; ) System.out.println("service started: " + i.toUri(0));
        File log = new File(app.getFilesDir(), "bridge.log");
        System.out.println("bridge.log:\n" + (log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : ""));
        System.out.println("backend received:\n" + String.join("\n", Backend.VLOG));
    }

    /**
     * The box's part: starts the stand-ins, installs every app of the data file with a launcher
     * activity, grants permissions and connects VoiceKeyService, whose window holds one search box
     * that takes the text set on it. Returns that box.
     */
    static AccessibilityNodeInfo host(boolean secure) throws Exception {
        IatServer.up();
        app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        for (Iterator<String> ch = Backend.channels.keys(); ch.hasNext(); ) {
            JSONArray apps = Backend.channels.getJSONObject(ch.next()).getJSONArray("apps");
            for (int i = 0; i < apps.length(); i++) {
                String pkg = apps.getJSONObject(i).getString("pkg");
                ComponentName main = new ComponentName(pkg, pkg + ".Main");
                pm.addActivityIfNotPresent(main);
                IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
                f.addCategory(Intent.CATEGORY_LAUNCHER);
                pm.addIntentFilterForActivity(main, f);
            }
        }
        // Android gives a broadcast that names a package to that package alone; Robolectric gives it
        // to every receiver that matches, so the manifest's receivers are wrapped to do as Android does.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            BroadcastReceiver r = w.broadcastReceiver;
            app.unregisterReceiver(r);
            app.registerReceiver(new BroadcastReceiver() { @Override public void onReceive(Context c, Intent i) {
                if (i.getPackage() == null || i.getPackage().equals(c.getPackageName())) r.onReceive(c, i);
            } }, w.intentFilter);
        }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        if (secure) shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);

        VoiceKeyService svc = Robolectric.setupService(VoiceKeyService.class);
        svc.onServiceConnected();
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain(), box = AccessibilityNodeInfo.obtain();
        box.setEditable(true);
        shadowOf(box).setOnPerformActionListener((action, args) -> {
            box.setText(args.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE));
            return action == AccessibilityNodeInfo.ACTION_SET_TEXT;
        });
        shadowOf(root).addChild(box);
        shadowOf(svc).setRootInActiveWindow(root);
        return box;
    }

    /** Opens AssistActivity with the "text" extra (null: spoken) and waits until it closes. */
    static AssistActivity assist(String text) throws InterruptedException {
        AssistActivity a = Robolectric.buildActivity(AssistActivity.class,
                new Intent(app, AssistActivity.class).putExtra("text", text)).setup().get();
        settle(a::isFinishing);
        return a;
    }

    /** Feeds PCM (a WAV file's header skipped) to the microphone; reads give 0 once it is used up. */
    static void mic(byte[] pcm) {
        int skip = pcm.length > 44 && new String(pcm, 0, 4, StandardCharsets.US_ASCII).equals("RIFF") ? 44 : 0;
        ByteArrayInputStream in = new ByteArrayInputStream(pcm, skip, pcm.length - skip);
        ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] b, int off, int n, boolean blocking) { return Math.max(0, in.read(b, off, n)); }
        });
    }

    /** Runs the main looper, 100 ms of app time a step, while the app's threads work, until done. */
    static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }
}
