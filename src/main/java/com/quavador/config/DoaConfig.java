/*
 * Holds direction-of-arrival settings and writes enable as 1 or 0, doaChannel and doaCfgPath into
 * a flat JSONObject.
 */
package com.quavador.config;

import com.quavador.JsonHelper;

import org.json.JSONObject;

/**
 * DOA配置
 */
public final class DoaConfig {

    /**
     * Public and static, so a change applies to the next toJson() of every DoaConfig; default 6.
     */
    public static int doaChannel = 6;

    private boolean enable = true;
    /**
     * DOA配置文件路径 默认为""
     */
    private String doaCfgPath = "";

    /**
     * DOA使能开关
     *
     * @param enable 是否使能，默认使能
     */
    public final void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * 设置DOA配置文件的路径
     *
     * @param doaCfgPath DOA配置文件路径
     */
    public final void setDoaCfgPath(String doaCfgPath) {
        this.doaCfgPath = doaCfgPath;
    }

    public final boolean isEnable() {
        return enable;
    }

    @Override
    public final String toString() {
        JSONObject json = toJson();
        return json.toString();
    }

    public final JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        JsonHelper.put(jsonObject, "enable", enable ? 1 : 0);
        JsonHelper.put(jsonObject, "doaChannel", doaChannel);
        JsonHelper.put(jsonObject, "doaCfgPath", doaCfgPath);
        return jsonObject;
    }
}
