/*
 * Checks that recognize returns null and reports the service's code and message as its last Log
 * line, for a wrong secret and then a wrong app_id against IatServer's YLT account.
 */
package com.dradavia.voiceassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Backend;
import stubs.IatServer;

@RunWith(RobolectricTestRunner.class)
public class XfyunIatTest {

    @Test public void serviceErrorIsToldAndGivesNull() throws Exception {
        IatServer.up();
        JSONObject asr = Backend.channels.getJSONObject("YLT").getJSONObject("asr");
        List<String> told = new ArrayList<>();
        // A wrong secret fails at the handshake signature check. The 16000 zero bytes are half a
        // second of audio.
        assertNull(XfyunIat.recognize(new byte[16000], asr.getString("appid"), asr.getString("key"), "wrong", told::add));
        assertEquals("识别出错 10403 HMAC signature cannot be verified", told.get(told.size() - 1));
        told.clear();
        // The app_id is checked only in the status 0 frame, so the handshake passes first.
        assertNull(XfyunIat.recognize(new byte[16000], "other", asr.getString("key"), asr.getString("secret"), told::add));
        assertEquals("识别出错 10313 invalid app_id", told.get(told.size() - 1));
    }
}
