/*
 * Carries an engine error code and message, parsed from the engine's JSON error text or given
 * directly, together with the recordId of the failed session.
 */
package com.quavador;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK错误。引擎返回的错误为JSON，形如 {"errId":70604,"error":"..."}
 */
public class AIError extends Exception {
    private final int errId;
    private final String error;
    private String recordId;

    public AIError(int errId, String error) {
        super(error);
        this.errId = errId;
        this.error = error;
    }

    /**
     * @param json     引擎返回的错误JSON
     * @param recordId 出错的recordId
     */
    public AIError(String json, String recordId) {
        // Text that is not JSON gives errId -1 and the whole text as the message; a JSON object
        // missing "errId" or "error" falls back the same way for that field.
        this(parseErrId(json), parseError(json));
        this.recordId = recordId;
    }

    public int getErrId() {
        return errId;
    }

    /**
     * 网络错误（706xx）
     */
    public boolean isNetWorkError() {
        // Integer division drops the last two digits: 70604 / 100 = 706 counts as a network error,
        // while -1 / 100 = 0 does not.
        return errId / 100 == 706;
    }

    private static int parseErrId(String json) {
        try {
            return new JSONObject(json).optInt("errId", -1);
        } catch (JSONException e) {
            return -1;
        }
    }

    private static String parseError(String json) {
        try {
            return new JSONObject(json).optString("error", json);
        } catch (JSONException e) {
            return json;
        }
    }

    @Override
    public String toString() {
        return "AIError{errId=" + errId + ", error=" + error + ", recordId=" + recordId + "}";
    }
}
