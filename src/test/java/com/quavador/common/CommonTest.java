/*
 * Robolectric tests of shared helpers: result JSON parsing and its defaults, digests, the global
 * log switch, and how the global echo and record-channel settings reach the engine config and the
 * dialog request. Tests that change global switches restore them afterwards.
 */
package com.quavador.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quavador.EngineConfig;
import com.quavador.params.CloudDialogParams;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {

    @After
    public void tearDown() {
        // Logging is global, so it is closed after every test to keep one test's setting from
        // reaching the next.
        AIConstant.closeLog();
    }

    @Test
    public void parsesAFullResult() {
        JSONResultParser parser = new JSONResultParser("{\"recordId\":\"r1\",\"eof\":0,\"result\":{"
                + "\"rec\":\"打 开 灯\",\"conf\":0.82,\"eof\":1,\"wavtime\":1200,"
                + "\"nbest\":[\"打开灯\",\"打开等\",\"打开灯\"],"
                + "\"post\":{\"sem\":{\"domain\":\"home\"}}}}");
        // The rec text loses its spaces while getRawRec keeps them, and the repeated third nbest
        // entry is dropped with the order kept.
        assertEquals("打开灯", parser.getRec());
        assertEquals("打 开 灯", parser.getRawRec());
        assertArrayEquals(new String[]{"打开灯", "打开等"}, parser.getNBestRec());
        assertEquals(0.82, parser.getConf(), 1e-9);
        assertEquals(1, parser.getEof());
        assertEquals(1200, parser.getWavtime());
        assertEquals("home", parser.getSem().optString("domain"));
        assertEquals("r1", parser.getRecordId());
    }

    @Test
    public void leavesDefaultsForAStringThatIsNotJson() {
        JSONResultParser parser = new JSONResultParser("not json");
        assertNull(parser.getJSON());
        assertNull(parser.getRec());
        // On input that cannot be parsed, the parser keeps its defaults: conf -1 and an nbest
        // array holding one null.
        assertEquals(-1, parser.getConf(), 0);
        assertArrayEquals(new String[]{null}, parser.getNBestRec());
    }

    @Test
    public void digestsWithMd5ByDefaultAndGivesNullForAnUnknownAlgorithm() {
        // The expected values are the standard MD5 and SHA-1 digests of abc. An empty algorithm
        // name falls back to MD5.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", DigestUtil.digest("abc", ""));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", DigestUtil.digest("abc", "SHA-1"));
        assertNull(DigestUtil.digest("abc", "NO-SUCH"));
    }

    @Test
    public void openLogAndCloseLogSwitchTheOutput() {
        AIConstant.openLog();
        LogSwitch.debug("CommonTest", "on");
        AIConstant.closeLog();
        LogSwitch.debug("CommonTest", "off");
        // ShadowLog captures only the message logged while the log was open.
        assertEquals(1, ShadowLog.getLogsForTag("CommonTest").size());
        assertEquals("on", ShadowLog.getLogsForTag("CommonTest").get(0).msg);
        // closeLog clears both switches.
        assertTrue(!LogSwitch.logEnabled && !LogSwitch.printEnabled);
    }

    @Test
    public void echoAndRecChannelSwitchesReachTheEngineConfigAndTheRequest() throws Exception {
        AIConstant.setEchoEnable(true);
        AIConstant.setRecChannel(4);
        try {
            JSONObject config = new JSONObject(new EngineConfig(null).toString());
            assertEquals(2, config.getInt("echoChannels"));
            assertEquals(12, config.getInt("recorderMode"));
            assertEquals(4, new CloudDialogParams().toJson().getJSONObject("echo").getInt("recChannel"));
        } finally {
            AIConstant.setEchoEnable(false);
            AIConstant.setRecChannel(1);
        }
    }
}
