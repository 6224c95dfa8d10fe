/*
 * Shows the bridge log: a large headline with the last set() event and a scrolling view of the
 * full buffer. Buttons send a test broadcast to this app, clear the view, and write a device
 * self-check into the log. The log view is attached to Bridge only between onResume and onPause,
 * so new lines appear live while the screen is visible.
 */
package com.dradavia.voiceassist;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 桥接日志界面 + 极简自测：显示最后一条事件和完整滚动日志。
 */
public class BridgeActivity extends Activity {

    TextView big;   // 最后一条（大字）
    TextView logv;  // 完整滚动日志

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setBackgroundColor(Color.parseColor("#0E1116"));
        ll.setPadding(24, 16, 24, 16);

        LinearLayout row = new LinearLayout(this);
        Button test = new Button(this); test.setText("模拟讯飞发片名");
        test.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { fire(); } });
        row.addView(test);
        Button clr = new Button(this); clr.setText("清空");
        // Clearing empties only the view and leaves the Bridge buffer untouched. The next logged
        // line redraws the whole buffer.
        clr.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { logv.setText(""); } });
        row.addView(clr);
        Button check = new Button(this); check.setText("自检链路");
        check.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { selfCheck(); } });
        row.addView(check);
        ll.addView(row);

        big = new TextView(this); big.setTextSize(26); big.setPadding(0, 14, 0, 14);
        big.setTextColor(Color.parseColor("#FFD166"));
        ll.addView(big);

        logv = new TextView(this); logv.setTextSize(14); logv.setTextColor(Color.parseColor("#8B949E"));
        logv.setMovementMethod(new ScrollingMovementMethod());
        logv.setText(Bridge.all());
        // A height of 0 with weight 1 makes the log fill the space left below the buttons and
        // headline.
        ll.addView(logv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(ll);
    }

    /**
     * big is read once per resume, so later set() calls do not change it until the next resume.
     */
    @Override protected void onResume() { super.onResume(); Bridge.attach(logv); big.setText(Bridge.lastLine); }
    @Override protected void onPause() { Bridge.detach(logv); super.onPause(); }

    // 向自己发一条模拟的讯飞 EXECUTE 发片名广播。
    void fire() {
        Intent i = new Intent("com.iflytek.xiri2.scenes.EXECUTE");
        // setPackage limits delivery to receivers inside this app.
        i.setPackage(getPackageName());
        i.putExtra("_objhash", "ylt-voice-bridge-2026");
        i.putExtra("_command", "_video");
        i.putExtra("name", "庆余年");
        sendBroadcast(i);
        Bridge.log(this, "自测：模拟发出一条 EXECUTE（庆余年）");
    }

    void selfCheck() {
        StringBuilder sb = new StringBuilder();
        sb.append("自检：\n");
        sb.append("包名 ").append(getPackageName()).append('\n');
        sb.append("系统 ").append(Build.VERSION.SDK_INT).append(" / ").append(Build.MODEL).append('\n');
        sb.append("讯飞已安装 ").append(installed("com.iflytek.xiri")).append('\n');
        sb.append("TVBox 已安装 ").append(installed("com.github.tvbox.osc.jun")).append('\n');
        sb.append("我的 _objhash ").append("ylt-voice-bridge-2026").append('\n');
        // The self-check is a single multi-line entry with one timestamp.
        Bridge.log(this, sb.toString());
        big.setText("自检结果已写进下方日志");
    }

    /**
     * getPackageInfo throws when the package is absent. Any throwable counts as not installed.
     */
    boolean installed(String pkg) {
        try { getPackageManager().getPackageInfo(pkg, 0); return true; } catch (Throwable t) { return false; }
    }
}
