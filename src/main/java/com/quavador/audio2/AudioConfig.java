/*
 * Collects audio front-end settings and renders them with toJson() into the JSON shape the audio
 * engine reads: top-level capture fields plus a nested "echo" object for echo cancellation. Every
 * field except beamformingChannel belongs to the instance; that one is static, so all instances
 * share it, and AIConstant.setUseLinearMic overwrites it as well.
 */
package com.quavador.audio2;

import android.text.TextUtils;

import com.quavador.JsonHelper;

import org.json.JSONObject;

public final class AudioConfig {
    private boolean enabled = true;
    private String configPath = ""; // 配置文件路径
    private int inputAllChannel = 8; // 硬件采集的道数
    /**
     * Static and shared, so the value in force when toJson() runs is what gets written, whichever
     * instance calls it.
     */
    public static int beamformingChannel = 6; // 波束合成输出道数
    private int frameLen = 512; // 输入数据的帧帧数
    private boolean echoEnabled = true; // echo开关
    private int playChannel = 8; // 回采通道index
    private String aecConfig = ""; // aec配置文件路径
    private String wavPath = ""; // wav文件保存路径

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final void setConfigPath(String configPath) {
        this.configPath = configPath;
    }

    public final void setInputAllChannel(int inputAllChannel) {
        this.inputAllChannel = inputAllChannel;
    }

    public static void setBeamformingChannel(int beamformingChannel) {
        AudioConfig.beamformingChannel = beamformingChannel;
    }

    public final void setFrameLen(int frameLen) {
        this.frameLen = frameLen;
    }

    public final void setEchoEnabled(boolean echoEnabled) {
        this.echoEnabled = echoEnabled;
    }

    public final void setPlayChannel(int playChannel) {
        this.playChannel = playChannel;
    }

    public final void setAecConfig(String aecConfig) {
        this.aecConfig = aecConfig;
    }

    public final void setWavPath(String wavPath) {
        this.wavPath = wavPath;
    }

    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        // Booleans go out as 1 or 0, not as JSON true or false.
        JsonHelper.put(json, "enable", this.enabled ? 1:0);
        JsonHelper.put(json, "configPath", this.configPath);
        JsonHelper.put(json, "inputAllChannel", this.inputAllChannel);
        JsonHelper.put(json, "beamformingChannel", beamformingChannel);
        JsonHelper.put(json, "frameLen", this.frameLen);
        // The key is left out entirely when wavPath is null or empty, rather than sent as an empty
        // string.
        if (!TextUtils.isEmpty(this.wavPath)) {
            JsonHelper.put(json, "wavPath", this.wavPath);
        }

        JSONObject echoJson = new JSONObject();
        JsonHelper.put(echoJson, "enable", this.echoEnabled ? 1:0);
        JsonHelper.put(echoJson, "playChannel", this.playChannel);
        JsonHelper.put(echoJson, "aecCfg", this.aecConfig);
        // isBin is fixed at 0 here; no setter changes it.
        JsonHelper.put(echoJson, "isBin", 0);
        JsonHelper.put(json, "echo", echoJson);
        return json;
    }
}
