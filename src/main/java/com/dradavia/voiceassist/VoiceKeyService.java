/*
 * Accessibility service that types the spoken text into the launched app's search box. It keeps
 * its running instance while connected, so Exec can call typeText(), which sets the text on the
 * focused editable node of the active window, else on its first editable node.
 */
package com.dradavia.voiceassist;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.Bundle;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

/** 无障碍服务：把说的话填进当前 App 的搜索框。 */
public class VoiceKeyService extends AccessibilityService {

    static volatile VoiceKeyService running;

    @Override protected void onServiceConnected() { running = this; }
    @Override public boolean onUnbind(Intent i) { if (running == this) running = null; return super.onUnbind(i); }
    @Override public void onAccessibilityEvent(AccessibilityEvent e) {}
    @Override public void onInterrupt() {}

    /** Returns whether the text was set; false when the service is off or no box is editable. */
    public static boolean typeText(String text) {
        VoiceKeyService s = running;
        AccessibilityNodeInfo root = s == null ? null : s.getRootInActiveWindow();
        if (root == null) return false;
        AccessibilityNodeInfo box = editable(root, true);
        if (box == null) box = editable(root, false);
        if (box == null) return false;
        Bundle b = new Bundle();
        b.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text);
        return box.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, b);
    }

    /** The first editable node under n, depth first; with focused, only one that has focus. */
    static AccessibilityNodeInfo editable(AccessibilityNodeInfo n, boolean focused) {
        if (n == null || n.isEditable() && (!focused || n.isFocused())) return n;
        for (int i = 0; i < n.getChildCount(); i++) {
            AccessibilityNodeInfo e = editable(n.getChild(i), focused);
            if (e != null) return e;
        }
        return null;
    }
}
