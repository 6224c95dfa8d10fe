/*
 * Sends scene broadcasts through the manifest receiver, which Start.host wraps so that a broadcast
 * naming a package reaches only that package. It checks the COMMIT replies to QUERY and that
 * EXECUTE and NOTIFY run the chosen app, updating Bridge.lastLine and the usage posts.
 */
package com.dradavia.voiceassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubs.Backend;

/** Scene registration and scene commands, through the manifest's receiver. */
@RunWith(RobolectricTestRunner.class)
public class SceneLinkTest {

    @Before public void setUp() throws Exception {
        Start.host(false);
        Backend.VLOG.clear();
    }

    /**
     * QUERY is answered twice, by a started XiriService and by a broadcast to com.iflytek.xiri.
     * Both echo the token and carry this package, objhash and scene. Without a token the reply
     * holds 1.
     */
    @Test public void queryIsAnsweredWithCommitBothWays() {
        Start.app.sendBroadcast(new Intent(SceneLink.QUERY).putExtra("_token", 42));
        ShadowLooper.idleMainLooper();
        Intent svc = shadowOf(Start.app).getNextStartedService();
        List<Intent> sent = shadowOf(Start.app).getBroadcastIntents();
        // The last broadcast recorded is the reply, since the QUERY itself was recorded before it.
        Intent b = sent.get(sent.size() - 1);
        assertEquals("com.iflytek.xiri/tv.yuyin.XiriService", svc.getComponent().flattenToString());
        assertEquals("com.iflytek.xiri", b.getPackage());
        for (Intent c : new Intent[]{svc, b}) {
            assertEquals(SceneLink.COMMIT, c.getAction());
            assertEquals(42, c.getIntExtra("_token", 0));
            assertEquals("com.dradavia.voiceassist", c.getStringExtra("_package"));
            assertEquals("ylt-voice-bridge-2026", c.getStringExtra("_objhash"));
            assertEquals(SceneLink.SCENE, c.getStringExtra("_scene"));
        }
        Start.app.sendBroadcast(new Intent(SceneLink.QUERY));
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadowOf(Start.app).getNextStartedService().getIntExtra("_token", 0));
    }

    /**
     * A name mentioning the film library opens its deep link and posts text "RESULT". NOTIFY's
     * "keyword" reaches TVBox. An EXECUTE with only "_command" leaves the no-title message as the
     * last line.
     */
    @Test public void executeRunsThePickedApp() throws Exception {
        Start.app.sendBroadcast(new Intent(SceneLink.EXECUTE).putExtra("name", "片库里的战狼"));
        Start.settle(() -> String.join("", Backend.VLOG).contains("深链已打开"));
        assertTrue(String.join("", Backend.VLOG).contains("\"text\":\"RESULT\",\"res\":\"深链已打开\""));
        assertEquals("深链已打开", Bridge.lastLine);
        Start.app.sendBroadcast(new Intent(SceneLink.NOTIFY).putExtra("keyword", "大明王朝"));
        Start.settle(() -> Bridge.all().contains("执行结果：已把「大明王朝」发给 TVBox"));
        assertEquals("已把「大明王朝」发给 TVBox", Bridge.lastLine);

        Start.app.sendBroadcast(new Intent(SceneLink.EXECUTE).putExtra("_command", "_video"));
        ShadowLooper.idleMainLooper();
        assertEquals("收到指令但没片名（字段名见日志）", Bridge.lastLine);
    }
}
