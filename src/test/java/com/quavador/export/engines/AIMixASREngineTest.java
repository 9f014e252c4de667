/*
 * Tests the mixed local and cloud recogniser, mainly how it picks one of the two results of a
 * session. setUp configures a fed engine before init, so tests can add merge settings before
 * calling init. The merge helper starts a session, reads the local and cloud record ids from the
 * inner speech engine, pushes a hand-made local result and then a cloud result through its native
 * callback, and returns the rec field of the single result that comes out. rec is "local" or
 * "cloud", which tells each test which side won.
 */
package com.quavador.export.engines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quavador.EngineConfig;
import com.quavador.Events;
import com.quavador.Pcm;
import com.quavador.common.JSONResultParser;
import com.quavador.speech.Sessions;
import com.quavador.speech.SpeechEngine;
import com.quavador.speech.SpeechParams;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AIMixASREngineTest {
    private final Events events = new Events();
    private AIMixASREngine mix;

    @Before
    public void setUp() {
        mix = AIMixASREngine.createInstance();
        mix.setResBin("asr.bin");
        mix.setNetBin("net.bin");
        mix.setAecCfg("aec.cfg");
        mix.setConfigName("uca.cfg");
        mix.setUseCustomFeed(true);
    }

    @After
    public void tearDown() {
        mix.destroy();
    }

    private void init() throws Exception {
        mix.init(RuntimeEnvironment.getApplication(), events, "key", "secret");
        assertEquals("0", events.await("init", 5000));
    }

    @Test
    public void recognisesFedAudioWithTheCloudResult() throws Exception {
        init();
        mix.start();
        assertTrue(mix.isBusy());
        mix.feedData(Pcm.concat(Pcm.silence(8, 200), Pcm.tone(8, 500, 0), Pcm.silence(8, 300)));
        events.await("begin", 5000);
        mix.stopRecording();
        JSONObject result = new JSONObject(events.await("results", 5000)).getJSONObject("result");
        // 200 + 500 + 300 gives a wavtime of 1000, so the whole fed audio, silence included, is
        // counted.
        assertEquals(1000, result.getInt("wavtime"));
        assertTrue(result.has("semantics"));
        // The engine is busy from start until the results have been delivered.
        assertFalse(mix.isBusy());
    }

    @Test
    public void recognisesFedAudioWithAnAudioPathSet() throws Exception {
        SpeechParams params = Sessions.engineOf(mix, "commonParams");
        // The audio path is set on the private params before init; recognition must still report
        // the fed length.
        params.setAudioPath(File.createTempFile("mix", ".wav").getPath());
        init();
        mix.start();
        mix.feedData(Pcm.concat(Pcm.tone(8, 500, 0), Pcm.silence(8, 300)));
        mix.stopRecording();
        // 500 + 300 gives a wavtime of 800.
        assertEquals(800, new JSONObject(events.await("results", 5000)).getJSONObject("result").getInt("wavtime"));
    }

    @Test
    public void initialisesWithoutACloudConfig() throws Exception {
        EngineConfig config = new EngineConfig(RuntimeEnvironment.getApplication(), true, true);
        SpeechEngine local = new SpeechEngine();
        // A null third argument must still lead to an init result of "0".
        local.init(events, config, null);
        assertEquals("0", events.await("init", 5000));
        local.release();
    }

    /**
     * Both fields persist between start calls within one test; keeping the previous ids lets
     * recordIds wait for a new session instead of returning the old one.
     */
    private SpeechEngine engine;
    private String[] ids;

    /**
     * Starts a session and returns the local and cloud record ids.
     */
    private String[] start() throws Exception {
        mix.start();
        engine = Sessions.engineOf(mix, "speechEngine");
        ids = Sessions.recordIds(engine, ids);
        return ids;
    }

    private static String local(String id, double conf, String domain) {
        // Local results carry their confidence at result.conf and their domain at
        // result.post.sem.domain, with eof 1 marking them final.
        return "{\"recordId\":\"" + id + "\",\"eof\":1,\"result\":{\"rec\":\"local\",\"conf\":" + conf
                + ",\"post\":{\"sem\":{\"domain\":\"" + domain + "\"}}}}";
    }

    private static String cloud(String id, String domain) {
        // Cloud results carry their domain at result.semantics.request.domain instead.
        return "{\"recordId\":\"" + id + "\",\"eof\":1,\"result\":{\"rec\":\"cloud\","
                + "\"semantics\":{\"request\":{\"domain\":\"" + domain + "\"}}}}";
    }

    private String rec() throws Exception {
        return new JSONResultParser(events.await("results", 5000)).getRec();
    }

    /**
     * Delivers a local then a cloud result in a new session and returns the rec of the merged one.
     */
    private String merge(double localConf, String localDomain, String cloudDomain) throws Exception {
        String[] ids = start();
        // The local result always goes in first here, so the tests below see the merge after both
        // sides have answered.
        Sessions.deliver(engine, ids[0], local(ids[0], localConf, localDomain));
        Sessions.deliver(engine, ids[1], cloud(ids[1], cloudDomain));
        return rec();
    }

    @Test
    public void prefersTheCloudResultByDefault() throws Exception {
        init();
        // With no better local domains configured, the cloud wins even against a local confidence
        // of 0.9.
        assertEquals("cloud", merge(0.9, "music", "music"));
    }

    @Test
    public void picksAStrongLocalResultInABetterLocalDomain() throws Exception {
        mix.setLocalBetterDomains(new String[]{"music"});
        mix.setAthThreshold(0.7f);
        init();
        // 0.75 is above the athThreshold of 0.7 and wins for local; 0.65 falls below and the cloud
        // result is kept.
        assertEquals("local", merge(0.75, "music", "music"));
        assertEquals("cloud", merge(0.65, "music", "music"));
    }

    @Test
    public void picksAMappedLocalResultAboveTheLowThresholdOnly() throws Exception {
        mix.setLocalBetterDomains(new String[]{"music"});
        mix.putCloudLocalDomainMap("netmusic", "music");
        mix.setLthThreshold(0.3f);
        init();
        // The cloud domain netmusic maps to the local music domain, so the lthThreshold of 0.3
        // decides: 0.35 wins for local, 0.25 does not.
        assertEquals("local", merge(0.35, "music", "netmusic"));
        assertEquals("cloud", merge(0.25, "music", "netmusic"));
    }

    @Test
    public void releasesAConfidentLocalResultWithoutWaitingForTheCloud() throws Exception {
        mix.setIsRelyOnLocalConf(true);
        mix.setLocalBetterDomains(new String[]{"music"});
        init();
        String[] ids = start();
        // Only the local result is delivered; at 0.8 in a better domain it must come out without
        // any cloud answer.
        Sessions.deliver(engine, ids[0], local(ids[0], 0.8, "music"));
        assertEquals("local", rec());
    }

    @Test
    public void releasesTheCloudResultFirstWhenPreferredUnlessItsDomainIsNotGoodAtIt() throws Exception {
        mix.setIsPreferCloud(true);
        mix.setCloudNotGoodAtDomains(new String[]{"music"});
        init();
        String[] ids = start();
        Sessions.deliver(engine, ids[1], cloud(ids[1], "music"));
        // A cloud result in a not-good-at domain is held back until the local one arrives, and
        // still wins at local confidence 0.1.
        events.none(500, "results");
        Sessions.deliver(engine, ids[0], local(ids[0], 0.1, "music"));
        assertEquals("cloud", rec());

        ids = start();
        // In a domain the cloud handles, its result comes out at once without a local one.
        Sessions.deliver(engine, ids[1], cloud(ids[1], "weather"));
        assertEquals("cloud", rec());
    }

    @Test
    public void mergesNoLocalResultOfACancelledSession() throws Exception {
        mix.setLocalBetterDomains(new String[]{"music"});
        init();
        String[] ids = start();
        Sessions.deliver(engine, ids[0], local(ids[0], 0.9, "music"));
        // The local result of the cancelled session must not take part in the next session's
        // merge.
        mix.cancel();
        ids = start();
        Sessions.deliver(engine, ids[1], cloud(ids[1], "music"));
        // In the new session the cloud result is held until that session's own local result
        // arrives.
        events.none(500, "results");
        Sessions.deliver(engine, ids[0], local(ids[0], 0.1, "music"));
        assertEquals("cloud", rec());
    }

    @Test
    public void fallsBackToTheLocalResultOnACloudNetworkError() throws Exception {
        init();
        String[] ids = start();
        Sessions.deliver(engine, ids[0], local(ids[0], 0.1, "music"));
        // A network error in the cloud slot makes the local result come out, and no error event
        // follows within 300 ms.
        Sessions.deliver(engine, ids[1], "{\"errId\":70604,\"error\":\"network unreachable\"}");
        assertEquals("local", rec());
        events.none(300, "error");
    }

    @Test
    public void fallsBackToTheLocalResultWhenTheCloudTimesOut() throws Exception {
        mix.setWaitCloudTimeout(300);
        init();
        start();
        // Cancelling the cloud engine leaves it silent; after the 300 ms wait the result lacks
        // semantics, so it is the local one.
        Sessions.silenceCloud(engine);
        mix.stopRecording();
        assertFalse(new JSONObject(events.await("results", 5000)).getJSONObject("result").has("semantics"));
    }

    @Test
    public void runsLocalOnlyWithoutTheCloud() throws Exception {
        init();
        mix.setUseCloud(false);
        String[] ids = start();
        // With the cloud off no cloud record id is created, so the local result comes out alone.
        assertEquals(null, ids[1]);
        Sessions.deliver(engine, ids[0], local(ids[0], 0.1, "music"));
        assertEquals("local", rec());
    }

    @Test
    public void letsAMergeRuleChooseTheResult() throws Exception {
        // The rule always returns its first argument, so local wins despite the cloud default and
        // the domain mismatch.
        mix.setMergeRule((localResult, cloudResult) -> localResult);
        init();
        assertEquals("local", merge(0.1, "music", "weather"));
    }
}
