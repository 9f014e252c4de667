/*
 * Base for core configs: subclasses put options into params, and toJson() wraps params in an
 * object keyed by coreType, adding resBinPath when set.
 */
package com.quavador.config;

import android.text.TextUtils;

import com.quavador.JsonHelper;

import org.json.JSONObject;

public class BaseConfig implements JsonSerializable {
    protected JSONObject params = new JSONObject();
    private String coreType;
    private String resBinPath;

    public final void setCoreType(String coreType) {
        this.coreType = coreType;
    }

    public final void setResBinPath(String resBinPath) {
        this.resBinPath = resBinPath;
    }

    public final String getResBinPath() {
        return resBinPath;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        if (!TextUtils.isEmpty(resBinPath)) {
            // Written into params itself, so the key stays after later calls even if resBinPath is
            // cleared.
            JsonHelper.put(params, "resBinPath", resBinPath);
        }
        JsonHelper.put(json, coreType, params);
        return json;
    }
}
