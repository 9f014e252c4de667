/*
 * Reaches into export engines by reflection so tests can read their inner speech engines and
 * parameters, wait for a session's record ids, and push results through the same callback the
 * native engine calls. Tests first get the inner engine with engineOf, then poll for record ids
 * once a session starts, then deliver JSON under those ids. The polling helpers give up with an
 * AssertionError after about five seconds.
 */
package com.quavador.speech;

import com.quavador.AIEngine;
import com.quavador.common.AIConstant;

import java.lang.reflect.Field;

/**
 * Reaches the speech engine inside an export engine, to deliver engine results the way the native
 * engine's callback does.
 */
public final class Sessions {

    /**
     * The SpeechEngine2 or SpeechEngine held by an export engine.
     */
    @SuppressWarnings("unchecked")
    public static <T> T engineOf(Object wrapper, String field) throws Exception {
        // getDeclaredField sees only fields declared on the wrapper's own class, not inherited
        // ones; the unchecked cast means a wrong type fails at the caller's assignment.
        Field f = wrapper.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return (T) f.get(wrapper);
    }

    /**
     * Waits for the record id of the running session of a SpeechEngine2.
     */
    public static String recordId(SpeechEngine2 engine) throws InterruptedException {
        // 100 polls 50 ms apart give roughly five seconds before failing.
        for (int i = 0; i < 100; i++) {
            synchronized (engine.recordIdQueryTypes) {
                if (!engine.recordIdQueryTypes.isEmpty()) {
                    // The first key of the map is taken as the running session's record id.
                    return engine.recordIdQueryTypes.keySet().iterator().next();
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no session started");
    }

    /**
     * Waits for the record ids of a new session of a SpeechEngine, local and cloud; the cloud one is
     * null when the cloud is off.
     *
     * @param previous the ids of the session before, or null
     */
    public static String[] recordIds(SpeechEngine engine, String[] previous) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            synchronized (engine.recordIds) {
                String local = engine.recordIds.get(engine.localEngine.getHandle());
                String cloud = engine.recordIds.get(engine.cloudEngine.getHandle());
                // The local id must differ from previous[0] so a second start is not answered with
                // the earlier session; a cloud id is required only while the cloud is enabled.
                if (local != null && (previous == null || !local.equals(previous[0]))
                        && (!engine.cloudEnabled || cloud != null)) {
                    return new String[]{local, cloud};
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no session started");
    }

    /**
     * Ends the cloud session of a SpeechEngine without an answer, as a cloud service that never
     * replies.
     */
    public static void silenceCloud(SpeechEngine engine) {
        // Cancelling the cloud engine leaves the session without a cloud answer, so the mixed
        // engine has to fall back on its wait timeout.
        engine.cloudEngine.cancel();
    }

    /**
     * Delivers a JSON result as the native engine's callback does.
     */
    public static void deliver(AIEngine.aiengine_callback engine, String recordId, String json) {
        byte[] data = json.getBytes();
        // The length passed is the byte count of the encoded JSON, not its character count.
        engine.run(recordId.getBytes(), AIConstant.AIENGINE_MESSAGE_TYPE_JSON, data, data.length);
    }
}
