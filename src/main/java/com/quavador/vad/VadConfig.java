/*
 * Holds VAD settings and serializes them into a JSONObject. The resource name becomes an absolute
 * path either directly through setResPath or through copyResource, and only that path, never the
 * name, reaches the JSON. Values that are unset or not positive are left out of the JSON.
 */
package com.quavador.vad;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AISampleRate;
import com.quavador.JsonHelper;
import com.quavador.common.Util;

import java.io.File;

import org.json.JSONObject;

public final class VadConfig {
    private AISampleRate sampleRate;
    private int pauseTime;
    private int delayTime;
    private int enable = 1;
    private int strip = 2;
    private String resName = "vad.bin";
    private String resPath = "";

    /**
     * VAD资源路径
     *
     * @param resPath 绝对路径
     */
    public void setResPath(String resPath) {
        this.resPath = resPath;
    }

    /**
     * 拷贝VAD资源到资源目录，并将资源路径设为拷贝后的路径
     *
     * @param context
     * @return Util.copyResource的返回值
     */
    public synchronized int copyResource(Context context) {
        if (TextUtils.isEmpty(resName)) {
            resName = "vad.bin";
        }
        int ret = Util.copyResource(context, resName);
        // resPath is updated whatever Util.copyResource returned, so the returned code is the only
        // sign of whether the copy worked.
        resPath = Util.getResourceDir(context) + File.separator + resName;
        return ret;
    }

    /**
     * Defaults to vad.bin at 16 kHz; resPath stays empty until setResPath or copyResource runs, so
     * toJson omits res until then.
     */
    public VadConfig() {
        this("vad.bin", AISampleRate.SAMPLE_RATE_16K);
    }

    private VadConfig(String resName, AISampleRate sampleRate) {
        this.resName = resName;
        this.sampleRate = sampleRate;
    }

    public void setResName(String resName) {
        this.resName = resName;
    }

    public String getResName() {
        return resName;
    }

    public void setSampleRate(AISampleRate sampleRate) {
        this.sampleRate = sampleRate;
    }

    /**
     * 是否使用内置的VAD, 1： 开启；0：关闭
     */
    public int getEnable() {
        return enable;
    }

    /**
     * 是否使用内置的VAD, 1： 开启；0：关闭
     */
    public void setEnable(int enable) {
        this.enable = enable;
    }

    public void setPauseTime(int time) {
        pauseTime = time;
    }

    public void setDelayTime(int time) {
        delayTime = time;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // A default config after copyResource, with no timing setters called, yields res,
        // sampleRate, strip 2 and enable 1. pauseTime and delayTime appear only when positive.
        if (!TextUtils.isEmpty(resPath)) {
            JsonHelper.put(json, "res", resPath);
        }
        if (sampleRate != null) {
            JsonHelper.put(json, "sampleRate", sampleRate.getValue());
        }
        if (pauseTime > 0) {
            JsonHelper.put(json, "pauseTime", pauseTime);
        }
        if (delayTime > 0) {
            JsonHelper.put(json, "delayTime", delayTime);
        }
        JsonHelper.put(json, "strip", strip);
        JsonHelper.put(json, "enable", enable);
        return json;
    }

}
