/*
 * Drives the three buttons of BridgeActivity, simulate, clear and self-check, found in the first
 * child of the log view's parent. It checks the log view, the big status line, and that bridge.log
 * in the files directory matches the in-memory Bridge log.
 */
package com.dradavia.voiceassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The bridge screen and its log file. */
@RunWith(RobolectricTestRunner.class)
public class BridgeActivityTest {

    @Test public void buttonsSimulateClearAndSelfCheck() throws Exception {
        Start.host(false);
        BridgeActivity b = Robolectric.buildActivity(BridgeActivity.class).setup().get();
        ViewGroup row = (ViewGroup) ((ViewGroup) b.logv.getParent()).getChildAt(0);
        assertEquals(3, row.getChildCount());
        Button simulate = (Button) row.getChildAt(0), clear = (Button) row.getChildAt(1), check = (Button) row.getChildAt(2);
        assertEquals("模拟讯飞发片名|清空|自检链路", simulate.getText() + "|" + clear.getText() + "|" + check.getText());

        simulate.performClick();
        // The simulated command runs off the main thread, so the looper is settled until the
        // result line appears.
        Start.settle(() -> b.logv.getText().toString().contains("执行结果：已把「庆余年」发给 TVBox"));
        assertTrue(b.logv.getText().toString().contains("拿到片名：庆余年"));
        clear.performClick();
        assertEquals("", b.logv.getText().toString());
        check.performClick();
        Start.settle(() -> b.logv.getText().length() > 0);
        assertTrue(b.logv.getText().toString().contains("TVBox 已安装 true"));
        assertEquals("自检结果已写进下方日志", b.big.getText().toString());

        String file = new String(Files.readAllBytes(new File(b.getFilesDir(), "bridge.log").toPath()), StandardCharsets.UTF_8);
        // Each line of the file must also be in Bridge.all(), which keeps the file and memory logs
        // in step. The clear button empties only the view.
        for (String line : file.split("\n")) assertTrue(line, Bridge.all().contains(line));
        assertTrue(file.contains("自测：模拟发出一条 EXECUTE（庆余年）") && file.contains("拿到片名：庆余年") && file.contains("自检："));
    }
}
