/*
 * Robolectric tests of the cloud dialog engine, observed through the Events recorder. They cover
 * text input, fed PCM, mic array and SPI file input, the no-speech timeout, cancellation, late
 * results and engine errors. Each test builds a fresh engine with the aec.cfg and uca.cfg names,
 * inits it, waits for init value 0 and destroys it afterwards. Audio is made with Pcm as 8-channel
 * buffers, and the Sessions helper reaches into a running engine to inject results.
 */
package com.quavador.export.engines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quavador.AIError;
import com.quavador.AISampleRate;
import com.quavador.Events;
import com.quavador.Pcm;
import com.quavador.audio.AudioRecorder;
import com.quavador.audio.MicAudioRecorder;
import com.quavador.audio.RecorderCallback;
import com.quavador.common.AIConstant;
import com.quavador.speech.Sessions;
import com.quavador.speech.SpeechEngine2;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AICloudDialogEngineTest {
    private final Events events = new Events();
    private AICloudDialogEngine dialog;

    @Before
    public void setUp() throws Exception {
        // Cleared first so a mic file set by an earlier test does not feed this one.
        System.clearProperty("quavador.mic.file");
        dialog = AICloudDialogEngine.createInstance();
        dialog.setAecCfg("aec.cfg");
        dialog.setConfigName("uca.cfg");
    }

    @After
    public void tearDown() {
        dialog.destroy();
    }

    private void init() throws Exception {
        dialog.init(RuntimeEnvironment.getApplication(), events, "key", "secret");
        assertEquals("0", events.await("init", 5000));
    }

    static JSONObject result(String json) throws Exception {
        return new JSONObject(json).getJSONObject("result");
    }

    @Test
    public void answersAText() throws Exception {
        init();
        dialog.startWithText("打开空调");
        JSONObject result = result(events.await("results", 5000));
        assertEquals("打开空调", result.getString("input"));
        assertEquals("打开空调", result.getJSONObject("semantics").getJSONObject("request").getString("input"));
        // Text input records nothing, so no ready event arrives before the result.
        assertFalse(events.seen().contains("ready"));
    }

    @Test
    public void recognisesFedAudioAndSendsTheDirectionToOnDoaOnly() throws Exception {
        dialog.setUseCustomFeed(true);
        init();
        dialog.startWithRecording();
        // The fed audio is 200 + 600 + 200 ms, which is the 1000 wavtime checked below. The tone
        // is loudest on channel 2.
        dialog.feedData(Pcm.concat(Pcm.silence(8, 200), Pcm.tone(8, 600, 2), Pcm.silence(8, 200)));
        events.await("begin", 5000);
        dialog.stopRecording();
        // 360.0 / 6 * 2 is 120.0, so the doa value must read "120.0".
        assertEquals(String.valueOf(360.0 / 6 * 2), events.await("doa", 5000));
        JSONObject result = result(events.await("results", 5000));
        assertEquals(1000, result.getInt("wavtime"));
        // Confirms a single result for the session.
        events.none(500, "results");
    }

    @Test
    public void recordsFromTheMicArrayUntilTheEndOfSpeech() throws Exception {
        System.setProperty("quavador.mic.file", Pcm.file(speech()));
        init();
        dialog.startWithRecording();
        events.await("ready", 5000);
        events.await("rms", 5000);
        events.await("begin", 5000);
        events.await("end", 5000);
        // speech() is 300 ms of silence, 700 ms of tone on channel 0, then 1500 ms of silence. The
        // result must cover at least the 1000 ms up to the end of the tone.
        assertTrue(result(events.await("results", 5000)).getInt("wavtime") >= 1000);
    }

    @Test
    public void recordsThroughTheSpiRecorderWhenSpiIsOn() throws Exception {
        System.setProperty("quavador.spi.file", Pcm.file(speech()));
        AIConstant.setUseSpi(true);
        try {
            init();
            dialog.startWithRecording();
            events.await("begin", 5000);
            events.await("end", 5000);
            assertTrue(result(events.await("results", 5000)).getInt("wavtime") >= 1000);
        } finally {
            // The SPI switch is global and is reset even if the test fails.
            AIConstant.setUseSpi(false);
        }
    }

    static byte[] speech() {
        return Pcm.concat(Pcm.silence(8, 300), Pcm.tone(8, 700, 0), Pcm.silence(8, 1500));
    }

    @Test
    public void reportsNoSpeechAfterTheNoSpeechTimeout() throws Exception {
        dialog.setNoSpeechTimeOut(1);
        init();
        dialog.startWithRecording();
        // With a timeout of 1 and no audio, error 70904 is expected within 3 seconds.
        assertEquals("70904", events.await("error", 3000));
    }

    @Test
    public void aFedSessionAfterACancelledMicSessionTakesItsAudioAndOutlivesTheOldTimeout() throws Exception {
        dialog.setNoSpeechTimeOut(1);
        init();
        dialog.startWithRecording();
        events.await("ready", 5000);
        dialog.cancel();
        dialog.setUseCustomFeed(true);
        dialog.startWithRecording();
        // The cancelled mic session had the same short timeout. 1.5 s without an error shows that
        // timeout did not carry over to the fed session.
        events.none(1500, "error");
        dialog.feedData(Pcm.concat(Pcm.silence(8, 200), Pcm.tone(8, 600, 0), Pcm.silence(8, 200)));
        events.await("begin", 5000);
        dialog.stopRecording();
        assertEquals(1000, result(events.await("results", 5000)).getInt("wavtime"));
    }

    @Test
    public void recordersKeepTheRunningSessionAndStopWithoutAListener() throws Exception {
        long[] stopped = {0};
        RecorderCallback callback = new RecorderCallback() {
            public void onStart(long id) {
            }

            public void onData(long id, byte[] data, int len) {
            }

            public void onStop(long id) {
                stopped[0] = id;
            }

            public void onError(AIError error) {
            }
        };
        AudioRecorder spi = new AudioRecorder(AISampleRate.SAMPLE_RATE_16K, 100, 0, callback);
        long id = spi.start(callback);
        // A second start while recording returns -1 and keeps the first session. release passes
        // that session's id to onStop.
        assertEquals(-1, spi.start(callback));
        spi.release();
        assertEquals(id, stopped[0]);

        MicAudioRecorder mic = MicAudioRecorder.getInstance(null);
        mic.start(null);
        Thread.sleep(300);
        // stop runs on its own thread and is joined for 3 seconds, so a stop that hangs fails the
        // test instead of blocking it.
        Thread stop = new Thread(mic::stop);
        stop.start();
        stop.join(3000);
        assertFalse(stop.isAlive() || mic.isStarted());
    }

    @Test
    public void dropsAResultThatArrivesAfterCancel() throws Exception {
        dialog.setUseCustomFeed(true);
        init();
        dialog.startWithRecording();
        SpeechEngine2 engine = Sessions.engineOf(dialog, "engine");
        String recordId = Sessions.recordId(engine);
        dialog.cancel();
        // The delay lets the cancel settle before a result with the cancelled recordId is
        // injected.
        Thread.sleep(200);
        Sessions.deliver(engine, recordId, "{\"recordId\":\"" + recordId + "\",\"eof\":1,\"result\":{\"rec\":\"late\"}}");
        events.none(500, "results");
    }

    @Test
    public void passesAnEngineErrorToOnError() throws Exception {
        dialog.setUseCustomFeed(true);
        init();
        dialog.startWithRecording();
        SpeechEngine2 engine = Sessions.engineOf(dialog, "engine");
        Sessions.deliver(engine, Sessions.recordId(engine), "{\"errId\":70604,\"error\":\"server unreachable\"}");
        // The errId from the injected JSON must reach onError unchanged.
        assertEquals("70604", events.await("error", 5000));
    }
}
