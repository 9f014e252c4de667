/*
 * Config for the "cn.sent.syn" core. toJson() copies the resource path into params as resDirPath
 * and adds dictPath when non-empty, then BaseConfig wraps them.
 */
package com.quavador.config;

import android.text.TextUtils;

import com.quavador.JsonHelper;

import org.json.JSONObject;

/**
 * 合成的配置Config
 */
public final class SynConfig extends BaseConfig {

    public final void setDictPath(String dictPath) {
        this.dictPath = dictPath;
    }

    private String dictPath;

    public SynConfig() {
        super.setCoreType("cn.sent.syn");
    }

    @Override
    public final JSONObject toJson() {
        JsonHelper.put(super.params, "resDirPath", super.getResBinPath());
        if (!TextUtils.isEmpty(dictPath)) {
            JsonHelper.put(super.params, "dictPath", dictPath);
        }
        return super.toJson();
    }
}
