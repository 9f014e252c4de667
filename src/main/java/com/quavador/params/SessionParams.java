/*
 * Holds per-session settings; toJson writes only the tag and the extra flag, while flag is read
 * through isFlag and is not serialized.
 */
package com.quavador.params;

import com.quavador.JsonHelper;

import org.json.JSONObject;

/**
 * 会话参数：会话标签（"native"/"cloud"）与会话标志
 */
public final class SessionParams {
    /**
     * 会话标签，本地引擎的参数设为"native"
     */
    private String tag = "cloud";
    /**
     * 会话标志，为true时录音会话启用无语音超时
     */
    private boolean flag = true;
    /**
     * Written as 1 or 0 under "sessionExtra".
     */
    private boolean extra = false;

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setExtra(boolean extra) {
        this.extra = extra;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JsonHelper.put(json, "sessionTag", tag);
        JsonHelper.put(json, "sessionExtra", extra ? 1 : 0);
        return json;
    }
}
