/*
 * Tests Exec.run for each kind of app in the YLT channel: index 0 is TVBox, reached by launch plus
 * broadcasts; index 1 is the film-library deep link; index 2 is a player whose search box is
 * filled through VoiceKeyService. Each run reports through a callback that stores its message in
 * done[0].
 */
package com.dradavia.voiceassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Acting on an app, by kind. */
@RunWith(RobolectricTestRunner.class)
public class ExecTest {
    /**
     * The editable node from Start.host. Its listener stores whatever ACTION_SET_TEXT sets, so the
     * test can read the typed text back.
     */
    AccessibilityNodeInfo box;
    List<Cfg.App> apps;
    /**
     * A one-element array lets the callback lambdas write the result.
     */
    final String[] done = new String[1];

    @Before public void setUp() throws Exception {
        box = Start.host(false);
        apps = Cfg.load("YLT").apps;
    }

    /**
     * The launch happens at once, but the broadcasts wait exactly 700 ms: none at 699 ms, then
     * NOTIFY followed by SEARCH at 700 ms, both aimed at the TVBox package.
     */
    @Test public void xiriLaunchesThenBroadcastsAfter700ms() {
        Exec.run(Start.app, apps.get(0), "庆余年", m -> done[0] = m);
        assertEquals("com.github.tvbox.osc.jun", shadowOf(Start.app).getNextStartedActivity().getPackage());
        ShadowLooper.idleMainLooper(699, TimeUnit.MILLISECONDS);
        assertTrue(shadowOf(Start.app).getBroadcastIntents().isEmpty());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        List<Intent> sent = shadowOf(Start.app).getBroadcastIntents();
        Intent notify = sent.get(0), search = sent.get(1);
        assertEquals("com.iflytek.xiri2.app.NOTIFY|com.github.tvbox.osc.jun|EXECUTE|_video|庆余年", notify.getAction() + "|"
                + notify.getPackage() + "|" + notify.getStringExtra("_action") + "|" + notify.getStringExtra("_command") + "|" + notify.getStringExtra("name"));
        assertEquals("com.iflytek.xiri2.search.SEARCH|com.github.tvbox.osc.jun|庆余年",
                search.getAction() + "|" + search.getPackage() + "|" + search.getStringExtra("keyword"));
        assertEquals("已把「庆余年」发给 TVBox", done[0]);
    }

    /**
     * The keyword is percent-encoded into the template's URI, with the space in "战狼 2" becoming
     * %20. Once tpl is emptied, the same app is opened with its ACTION_MAIN launcher intent
     * instead.
     */
    @Test public void deepOpensTheUriWithTheKeywordElseLaunches() {
        Cfg.App film = apps.get(1);
        Exec.run(Start.app, film, "战狼 2", m -> done[0] = m);
        Intent i = shadowOf(Start.app).getNextStartedActivity();
        assertEquals("深链已打开", done[0]);
        assertEquals("filmlink://search?kw=%E6%88%98%E7%8B%BC%202", i.getDataString());
        assertEquals(Intent.ACTION_VIEW + " " + film.pkg, i.getAction() + " " + i.getPackage());
        film.tpl = "";
        Exec.run(Start.app, film, "战狼", m -> done[0] = m);
        assertEquals("打开 com.example.filmlink", done[0]);
        assertEquals(Intent.ACTION_MAIN, shadowOf(Start.app).getNextStartedActivity().getAction());
    }

    /**
     * Going through AssistActivity, the whole sentence is typed into the box. An empty window root
     * and then an unbound service must both produce the same hint after 1400 ms of looper time.
     */
    @Test public void otherKindsTypeIntoTheSearchBox() throws Exception {
        AssistActivity a = Start.assist("播放器里找战狼");
        assertEquals("已打开 播放器 并填入「播放器里找战狼」", a.sub.getText().toString());
        assertEquals("播放器里找战狼", box.getText().toString());

        String hint = "已打开 播放器，但没找到搜索框（需开启无障碍）";
        // A root with no children holds no editable node, so typeText returns false.
        shadowOf(VoiceKeyService.running).setRootInActiveWindow(AccessibilityNodeInfo.obtain());
        Exec.run(Start.app, apps.get(2), "战狼", m -> done[0] = m);
        ShadowLooper.idleMainLooper(1400, TimeUnit.MILLISECONDS);
        assertEquals(hint, done[0]);
        // onUnbind clears running only because running is this same instance.
        VoiceKeyService.running.onUnbind(new Intent());
        assertNull(VoiceKeyService.running);
        done[0] = null;
        Exec.run(Start.app, apps.get(2), "战狼", m -> done[0] = m);
        ShadowLooper.idleMainLooper(1400, TimeUnit.MILLISECONDS);
        assertEquals(hint, done[0]);
    }
}
