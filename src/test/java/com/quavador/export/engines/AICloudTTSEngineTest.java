/*
 * Exercises the cloud text-to-speech engine end to end under Robolectric, with one shared Events
 * recorder receiving every engine callback. Each test starts from an engine whose init event
 * carried "0" and destroys it afterwards. The speak helper drives one utterance and checks the
 * order of the callbacks it produced, so most tests only add a stop, a pause or a parameter change
 * around it.
 */
package com.quavador.export.engines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavador.Events;
import com.quavador.params.CloudTTSParams;
import com.quavador.speech.Sessions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AICloudTTSEngineTest {
    private final Events events = new Events();
    private AICloudTTSEngine tts;

    @Before
    public void setUp() throws Exception {
        tts = AICloudTTSEngine.createInstance();
        tts.init(RuntimeEnvironment.getApplication(), events, "key", "secret");
        assertEquals("0", events.await("init", 5000));
    }

    @After
    public void tearDown() {
        tts.destroy();
    }

    /**
     * Speaks text and returns the PCM bytes played; checks onReady, then progress up to the whole
     * text, then onCompletion.
     */
    private int speak(String text, String id) throws Exception {
        // Resetting the byte counter first makes the returned count belong to this utterance
        // alone, so two calls in one test can be compared.
        events.bufferBytes.set(0);
        tts.speak(text, id);
        List<String> before = events.until("completion:" + id, 5000);
        assertTrue(before.toString(), before.indexOf("ready:" + id) >= 0);
        // The last event before completion must be full progress: "你好" has length 2, so the
        // expected string is "progress:2/2".
        assertEquals("progress:" + text.length() + "/" + text.length(), before.get(before.size() - 1));
        return events.bufferBytes.get();
    }

    @Test
    public void speaksMp3ChunksAndAgainAfterCompletion() throws Exception {
        int shortText = speak("你好", "u1");
        int longText = speak("你好世界", "u2");
        assertTrue(shortText > 0);
        // Four characters must produce more PCM bytes than two, so the second request was not cut
        // short by the first.
        assertTrue(longText > shortText);
    }

    @Test
    public void speaksAStreamInRealBackMode() throws Exception {
        tts.setRealBack(true);
        assertTrue(speak("流式合成", "s1") > 0);
    }

    @Test
    public void stopBeforeTheEndGivesNoCompletionAndALaterSpeakWorks() throws Exception {
        tts.speak("停止", "x1");
        tts.stop();
        // No completion may arrive within 1500 ms of stop, and the next speak on the same engine
        // must still run to completion.
        events.none(1500, "completion");
        assertTrue(speak("再说", "x2") > 0);
    }

    @Test
    public void pauseHoldsPlaybackUntilResume() throws Exception {
        tts.speak("暂停", "p1");
        tts.pause();
        // While paused, ready must not fire for a second; it arrives for "p1" only after resume,
        // followed by completion.
        events.none(1000, "ready");
        tts.resume();
        assertEquals("p1", events.await("ready", 5000));
        assertEquals("p1", events.await("completion", 5000));
    }

    @Test
    public void reportsABlankTextAsInvalid() throws Exception {
        tts.speak(" ", "b1");
        assertEquals("72203", events.await("error", 5000));
    }

    @Test
    public void speaksARequestWithAnotherSessionTag() throws Exception {
        // The params object is taken from the engine's private ttsParams field, so the new session
        // tag applies to the next request.
        CloudTTSParams params = Sessions.engineOf(tts, "ttsParams");
        params.setSessionTag("tts");
        assertTrue(speak("你好", "t1") > 0);
    }
}
