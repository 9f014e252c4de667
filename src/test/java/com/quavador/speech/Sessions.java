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
        Field f = wrapper.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return (T) f.get(wrapper);
    }

    /**
     * Waits for the record id of the running session of a SpeechEngine2.
     */
    public static String recordId(SpeechEngine2 engine) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            synchronized (engine.recordIdQueryTypes) {
                if (!engine.recordIdQueryTypes.isEmpty()) {
                    return engine.recordIdQueryTypes.keySet().iterator().next();
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no session started");
    }

    /**
     * Waits for the record ids of the running local and cloud sessions of a SpeechEngine.
     */
    public static String[] recordIds(SpeechEngine engine) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            synchronized (engine.recordIdTypes) {
                if (engine.recordIdTypes.size() == 2) {
                    return new String[]{engine.recordIdTypes.get(engine.localEngine.getHandle()),
                            engine.recordIdTypes.get(engine.cloudEngine.getHandle())};
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no session started");
    }

    /**
     * Delivers a JSON result as the native engine's callback does.
     */
    public static void deliver(AIEngine.aiengine_callback engine, String recordId, String json) {
        byte[] data = json.getBytes();
        engine.run(recordId.getBytes(), AIConstant.AIENGINE_MESSAGE_TYPE_JSON, data, data.length);
    }
}
