/*
 * Assembles the audio front-end config from echo, wakeup, input-channel and DOA settings into one
 * params object. The setters only forward to the four member configs, so values are read when
 * toJson() runs.
 */
package com.quavador.config;

import android.text.TextUtils;

import com.quavador.JsonHelper;
import com.quavador.common.AIConstant;

import org.json.JSONException;
import org.json.JSONObject;

public final class AudioFrontConfig implements JsonSerializable {

    private AudioConfig echoConfig;
    private WakeupConfig wakeupConfig;
    private InputChannelConfig inputConfig;
    /**
     * DOA配置
     */
    private DoaConfig doaConfig;
    /**
     * wav调试文件输出路径
     */
    private String wavPath = "";

    public AudioFrontConfig() {
        wakeupConfig = new WakeupConfig();
        echoConfig = new AudioConfig();
        inputConfig = new InputChannelConfig();
        doaConfig = new DoaConfig();
    }

    @Override
    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        JSONObject params = new JSONObject();
        //回声消除参数
        JsonHelper.put(params, "echo", echoConfig.toJson());
        //唤醒参数
        try {
            // WakeupConfig.toJson() returns an object keyed by "cn.wakeup", so its inner object is
            // taken out and the section holds the wakeup params directly, not a second level. A
            // JSONException is only printed and the section is left out.
            JsonHelper.put(params, "cn.wakeup", wakeupConfig.toJson().
                    getJSONObject("cn.wakeup"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //通道参数
        JsonHelper.put(params, "input", inputConfig.toJson());

        //doa配置
        JsonHelper.put(params, "doa", doaConfig.toJson());

        //wav路径
        if (!TextUtils.isEmpty(wavPath)) {
            // A null or empty wavPath leaves this key out of the params.
            JsonHelper.put(params, "wavPath", wavPath);
        }
        //根据是否启用线性麦选择前端
        if (AIConstant.enableLinearMic) {
            //线性麦前端
            JsonHelper.put(json, "lwd", params);
        } else {
            JsonHelper.put(json, "edd", params);
        }

        // The result has a single top-level key, "lwd" or "edd", chosen by
        // AIConstant.enableLinearMic as it stands at the moment toJson() runs.
        return json;
    }

    /**
     * 设置唤醒资源路径
     *
     * @param resPath 唤醒资源路径
     */
    public final void setWakeupResBinPath(String resPath) {
        wakeupConfig.setResBinPath(resPath);
    }

    /**
     * 设置回声消除参数
     *
     * @param aecCfg aec配置文件路径
     */
    public final void setEchoAecCfg(String aecCfg) {
        this.echoConfig.setAecCfg(aecCfg);
    }

    /**
     * 设置回声消除参数
     *
     * @param isBin aec配置文件是否是bin格式
     */
    public final void setEchoIsBin(int isBin) {
        this.echoConfig.setIsBin(isBin);
    }

    /**
     * 设置输入通道参数
     */
    public final void setInputAllChannel(int channelNum) {
        inputConfig.setInputAllChannel(channelNum);
    }

    /**
     * 设置输入通道参数
     */
    public final void setInputPlayChannel(int playChannelNum) {
        inputConfig.setPlayChannel(playChannelNum);
    }


    /**
     * 设置DOA配置
     *
     * @param doaCfgPath DOA配置文件路径
     */
    public final void setDoaCfgPath(String doaCfgPath) {
        doaConfig.setDoaCfgPath(doaCfgPath);
    }

    /**
     * 设置DOA的使能开关
     *
     * @param enable DOA使能开关，默认开启
     */
    public final void setDoaEnable(boolean enable) {
        doaConfig.setEnable(enable);
    }

    public final boolean isDoaEnable() {
        // True unless setDoaEnable(false) was called, since DoaConfig starts enabled.
        return doaConfig.isEnable();
    }


    /**
     * 设置调试音频的存放路径，如果设置为空, 则不输出
     *
     * @param wavPath 调试音频的存放路径
     */
    public final void setWavPath(String wavPath) {
        this.wavPath = wavPath;
    }

}
