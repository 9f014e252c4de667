/*
 * Builds the "cn.asr.rec" core config, adding netBinPath and cmdNetBinPath to the params that
 * BaseConfig.toJson() wraps under that core type.
 */
package com.quavador.config;

import com.quavador.JsonHelper;

/**
 * 识别(cn.asr.rec)的配置
 */
public final class AsrRecConfig extends BaseConfig {

    public AsrRecConfig() {
        setCoreType("cn.asr.rec");
    }

    public final void setNetBinPath(String binPath) {
        JsonHelper.put(super.params, "netBinPath", binPath);
    }

    public final void setCmdNetBinPath(String binPath) {
        JsonHelper.put(super.params, "cmdNetBinPath", binPath);
    }


}
