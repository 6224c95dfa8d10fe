/*
 * Robolectric tests of AssistActivity against the box that Start.host sets up, with Backend
 * serving channel configs and recording usage posts, and IatServer recognising audio through
 * pocketsphinx. Each test picks a channel by writing "ch" into the "ylt" preferences, then opens
 * the activity with typed text, or null for speech, and waits for it to finish. It then checks the
 * two text views, the started intent, the secure "assistant" setting or the posts in Backend.VLOG.
 */
package com.dradavia.voiceassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Backend;

/** Typed and spoken commands, the default assistant, the usage log. */
@RunWith(RobolectricTestRunner.class)
public class AssistActivityTest {

    /**
     * Each test reconnects VoiceKeyService and reinstalls the apps without WRITE_SECURE_SETTINGS,
     * since Backend.up and IatServer.up return early once started. Clearing VLOG makes index 0
     * this test's first post.
     */
    @Before public void setUp() throws Exception {
        Start.host(false);
        Backend.VLOG.clear();
    }

    /**
     * commit() writes synchronously, so the channel is stored before the activity is built and
     * reads it.
     */
    static AssistActivity run(String ch, String text) throws Exception {
        Start.app.getSharedPreferences("ylt", 0).edit().putString("ch", ch).commit();
        return Start.assist(text);
    }

    /**
     * The text names the film-library app, so its deep link opens in com.example.filmlink, and the
     * single usage post carries channel, text, result and the "apk-robolectric" mac joined in that
     * order.
     */
    @Test public void typedCommandActsOnTheNamedAppAndIsLogged() throws Exception {
        AssistActivity a = run("YLT", "用片库搜庆余年");
        assertEquals("你说：用片库搜庆余年", a.tv.getText().toString());
        assertEquals("深链已打开", a.sub.getText().toString());
        assertEquals("com.example.filmlink", shadowOf(Start.app).getNextStartedActivity().getPackage());
        JSONObject v = new JSONObject(Backend.VLOG.get(0));
        assertEquals("YLT|用片库搜庆余年|深链已打开|apk-robolectric",
                v.getString("ch") + "|" + v.getString("text") + "|" + v.getString("res") + "|" + v.getString("mac"));
        // A text naming no app takes the first.
        assertEquals("已把「看新闻」发给 TVBox", run("YLT", "看新闻").sub.getText().toString());
    }

    /**
     * The NOASR channel stops at the first check and finishes the activity, while NOAPPS gets past
     * recognition setup and fails at app choice, which shows on the sub line instead.
     */
    @Test public void configWithoutAsrOrAppsStops() throws Exception {
        AssistActivity a = run("NOASR", "看新闻");
        assertEquals("后台还没配识别服务", a.tv.getText().toString());
        assertTrue(a.isFinishing());
        assertEquals("后台没有可用 App", run("NOAPPS", "看新闻").sub.getText().toString());
    }

    /**
     * The raw file is 16 kHz PCM that pocketsphinx's en-us model hears as "go forward ten meters".
     * That names no app, so it goes to the first one, TVBox.
     */
    @Test public void spokenCommandIsRecognisedAndRun() throws Exception {
        Start.mic(Files.readAllBytes(Paths.get("/usr/share/pocketsphinx/test/data/goforward.raw")));
        AssistActivity a = run("YLT", null);
        assertEquals("你说：go forward ten meters", a.tv.getText().toString());
        assertEquals("已把「go forward ten meters」发给 TVBox", a.sub.getText().toString());
        assertEquals("go forward ten meters", new JSONObject(Backend.VLOG.get(0)).getString("text"));
    }

    /**
     * BADKEY makes recognition fail, which gives one message. Then 7000 zero bytes, 3500 silent
     * samples or about 219 ms, give another. With RECORD_AUDIO denied, the activity asks with
     * request code 1, and a denied answer finishes it with the settings hint.
     */
    @Test public void spokenCommandFailures() throws Exception {
        Start.mic(Files.readAllBytes(Paths.get("/usr/share/pocketsphinx/test/data/goforward.raw")));
        assertEquals("没听清", run("BADKEY", null).tv.getText().toString());
        Start.mic(new byte[7000]);
        assertEquals("没听到声音", run("YLT", null).tv.getText().toString());

        shadowOf(Start.app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        AssistActivity a = Robolectric.buildActivity(AssistActivity.class).setup().get();
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        Start.settle(a::isFinishing);
        assertEquals("没有录音权限，去设置里允许麦克风", a.sub.getText().toString());
    }

    /**
     * The "assistant" secure setting stays null until the permission is granted, then holds the
     * flattened AssistActivity component.
     */
    @Test public void becomesTheDefaultAssistantOnlyWithThePermission() throws Exception {
        run("YLT", "看新闻");
        assertNull(Settings.Secure.getString(Start.app.getContentResolver(), "assistant"));
        Start.host(true);
        run("YLT", "看新闻");
        assertEquals("com.dradavia.voiceassist/.AssistActivity", Settings.Secure.getString(Start.app.getContentResolver(), "assistant"));
    }
}
