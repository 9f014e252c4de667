/*
 * Robolectric tests of the cloud SDS engine: a two-turn text dialog that carries the context id,
 * and an answer to fed 8-channel PCM. Each test builds a fresh engine, waits for init value 0 and
 * destroys it afterwards.
 */
package com.quavador.export.engines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.quavador.Events;
import com.quavador.Pcm;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AICloudSdsEngineTest {
    private final Events events = new Events();
    private AICloudSdsEngine sds;

    @Before
    public void setUp() {
        sds = AICloudSdsEngine.createInstance();
        sds.setAecCfg("aec.cfg");
        sds.setConfigName("uca.cfg");
    }

    @After
    public void tearDown() {
        sds.destroy();
    }

    private void init() throws Exception {
        sds.init(RuntimeEnvironment.getApplication(), events, "key", "secret");
        assertEquals("0", events.await("init", 5000));
    }

    /**
     * Waits up to 5 seconds for the next results event and returns its result object.
     */
    private JSONObject result() throws Exception {
        return new JSONObject(events.await("results", 5000)).getJSONObject("result");
    }

    @Test
    public void sendsTheContextIdOfTheFirstTurnBackInTheSecond() throws Exception {
        init();
        sds.setDomain("music");
        sds.startWithText("播放音乐");
        JSONObject first = result();
        assertEquals("music", first.getJSONObject("semantics").getJSONObject("request").getString("domain"));
        // The first turn must return a non-empty context id. It is sent back with the previous
        // domain so the second turn continues the same context.
        String contextId = first.getJSONObject("sds").getString("contextId");
        assertFalse(contextId.isEmpty());

        sds.setContextId(contextId);
        sds.setPrevDomain("music");
        sds.startWithText("下一首");
        JSONObject second = result();
        assertEquals("下一首", second.getString("input"));
        // The second answer must keep the same context id.
        assertEquals(contextId, second.getJSONObject("sds").getString("contextId"));
    }

    @Test
    public void answersFedAudio() throws Exception {
        sds.setUseCustomFeed(true);
        init();
        sds.startWithRecording();
        // 200 + 500 + 300 ms of fed audio gives the 1000 wavtime asserted below.
        sds.feedData(Pcm.concat(Pcm.silence(8, 200), Pcm.tone(8, 500, 1), Pcm.silence(8, 300)));
        events.await("begin", 5000);
        sds.stopRecording();
        assertEquals(1000, result().getInt("wavtime"));
    }
}
