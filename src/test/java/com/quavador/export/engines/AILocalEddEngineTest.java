/*
 * Feeds the local wakeup engine with audio built by the test, then checks the reported wakeup
 * word, the direction angle and the channel settings. start builds a fresh engine for each test
 * with two words at threshold 0.5, optionally turns direction finding on, and waits for an init
 * result of "0" before starting. tearDown destroys whichever engine start created.
 */
package com.quavador.export.engines;

import static org.junit.Assert.assertEquals;

import com.quavador.Events;
import com.quavador.Pcm;
import com.quavador.audio2.AudioConfig;
import com.quavador.common.AIConstant;
import com.quavador.config.DoaConfig;
import com.quavador.config.InputChannelConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AILocalEddEngineTest {
    private final Events events = new Events();
    private AILocalEddEngine edd;

    @After
    public void tearDown() {
        edd.destroy();
    }

    /**
     * Creates, initialises and starts a wakeup engine fed by the test.
     */
    private void start(boolean doa) throws Exception {
        edd = AILocalEddEngine.createInstance();
        edd.setResBin("wakeup.bin");
        edd.setAecCfg("aec.cfg");
        edd.setDoaCfg("doa.cfg");
        edd.setWords(new String[]{"ni hao", "hello"});
        edd.setThreshold(new float[]{0.5f, 0.5f});
        edd.setDoaEnable(doa);
        // With custom feed the engine hears only what feedData passes in, so each test controls
        // its input exactly.
        edd.setUseCustomFeed(true);
        edd.init(RuntimeEnvironment.getApplication(), events, "key", "secret");
        assertEquals("0", events.await("init", 5000));
        edd.start();
    }

    private static byte[] twoWakeups() {
        // One segment is silence, tone, silence of 200, 600 and 700 in Pcm's units, 1500 in all;
        // doubling it gives two tones.
        byte[] segment = Pcm.concat(Pcm.silence(8, 200), Pcm.tone(8, 600, 3), Pcm.silence(8, 700));
        return Pcm.concat(segment, segment);
    }

    @Test
    public void wakesUpThenGivesTheDirectionOfTheLoudestMic() throws Exception {
        start(true);
        edd.feedData(twoWakeups());
        assertEquals("ni hao", events.await("wakeup", 5000));
        // The expected angle 360.0 / 6 * 3 is "180.0"; the factor 3 matches the last argument
        // given to Pcm.tone.
        assertEquals(String.valueOf(360.0 / 6 * 3), events.await("doa", 5000));
        // Although the audio holds two tones, no second wakeup may arrive within the next half
        // second.
        events.none(500, "wakeup");
        // Every fed byte must have reached the buffer callback.
        assertEquals(twoWakeups().length, events.bufferBytes.get());
    }

    @Test
    public void endsAtTheWakeupWithoutDoa() throws Exception {
        start(false);
        edd.feedData(twoWakeups());
        assertEquals("ni hao", events.await("wakeup", 5000));
        events.none(500, "doa", "wakeup");
    }

    @Test
    public void usesFourDoaChannelsOnALinearMic() throws Exception {
        AIConstant.setUseLinearMic(true);
        try {
            start(true);
            edd.feedData(twoWakeups());
            events.await("wakeup", 5000);
            // With the linear-mic flag on, four channels divide the circle, so 360.0 / 4 * 3 gives
            // "270.0".
            assertEquals(String.valueOf(360.0 / 4 * 3), events.await("doa", 5000));
        } finally {
            AIConstant.setUseLinearMic(false);
        }
        // Checked after the finally has cleared the flag, so all three channel counts must be back
        // to six for later tests.
        assertEquals(6, InputChannelConfig.wakeupChannel);
        assertEquals(6, DoaConfig.doaChannel);
        assertEquals(6, AudioConfig.beamformingChannel);
    }
}
