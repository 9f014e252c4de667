/*
 * Parses each wake-up engine JSON result and calls exactly one listener method for it, or none.
 */
package com.quavador;

import com.quavador.common.AIConstant;
import com.quavador.common.LogSwitch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 将唤醒(edd/lwd)引擎的JSON结果分发为唤醒结果、波束角(DOA)结果和唤醒VAD事件
 */
public final class EddResultHandler {
    private final WakeupDispatcher.Listener listener;

    public EddResultHandler(WakeupDispatcher.Listener listener) {
        this.listener = listener;
    }

    public void handle(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            JSONObject result = obj.optJSONObject("result");
            // Order matters: a result with both "wakeupWord" and "phis" is reported only as a
            // wake-up. "vad_status" is checked only when neither key is present; 1 starts speech,
            // 2 ends it, and any other value is ignored.
            if (result != null && result.has("wakeupWord")) {
                listener.onWakeupResult(bundle(obj));
            } else if (result != null && result.has("phis")) {
                listener.onDoaResult(bundle(obj));
            } else if (obj.optInt("vad_status", -1) == 1) {
                listener.onWakeupVadStart();
            } else if (obj.optInt("vad_status", -1) == 2) {
                listener.onWakeupVadEnd();
            }
        } catch (JSONException e) {
            // Invalid JSON is logged and dropped without any listener call.
            LogSwitch.warn("EddResultHandler", "invalid result: " + json);
        }
    }

    private static AIResult bundle(JSONObject obj) {
        // The whole object is re-serialized as the result text; a missing top-level "recordId"
        // yields "".
        return AIResult.bundleResults(AIConstant.AIENGINE_MESSAGE_TYPE_JSON, obj.optString("recordId"),
                obj.toString().getBytes());
    }
}
