/*
 * Holds echo-cancellation settings and writes them as one flat JSONObject of frameLen, aecCfg,
 * sampleRate and isBin. Only aecCfg and isBin have setters, so frameLen stays 512 and sampleRate
 * 16000.
 */
package com.quavador.config;

import com.quavador.AISampleRate;
import com.quavador.JsonHelper;

import org.json.JSONObject;

/**
 * 回声
 */
public final class AudioConfig {
    /**
     * 音频帧长
     */
    private int frameLen = 512;

    /**
     * aec配置文件路径
     */
    private String aecCfg = "";

    /**
     * 音频采样率, 默认16000
     */
    private int sampleRate = AISampleRate.SAMPLE_RATE_16K.getValue();

    /**
     * 是否是bin格式
     */
    private int isBin = 0;

    public final void setIsBin(int isBin) {
        this.isBin = isBin;
    }

    public final void setAecCfg(String aecCfg) {
        this.aecCfg = aecCfg;
    }

    public final JSONObject toJson() {
        // A new object is built on each call, so setter changes show up in the next toJson() or
        // toString().
        JSONObject jsonObject = new JSONObject();
        JsonHelper.put(jsonObject, "frameLen", frameLen);
        JsonHelper.put(jsonObject, "aecCfg", aecCfg);
        JsonHelper.put(jsonObject, "sampleRate", sampleRate);
        JsonHelper.put(jsonObject, "isBin", isBin);
        return jsonObject;
    }

    @Override
    public final String toString() {
        return toJson().toString();
    }
}
