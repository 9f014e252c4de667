/*
 * Holds input channel counts and writes inputAllChannel, playChannel and the static wakeupChannel
 * into one flat JSONObject. Both instance counts default to 8.
 */
package com.quavador.config;

import com.quavador.JsonHelper;

import org.json.JSONObject;

/**
 * 输入通道配置
 */
public final class InputChannelConfig {

    private int inputAllChannel = 8;
    private int playChannel = 8;
    /**
     * Public and static, shared by all instances and written into every toJson() result; default
     * 6.
     */
    public static int wakeupChannel = 6;

    public final void setInputAllChannel(int inputAllChannel) {
        this.inputAllChannel = inputAllChannel;
    }

    public final void setPlayChannel(int playChannel) {
        this.playChannel = playChannel;
    }


    @Override
    public final String toString() {
        JSONObject json = toJson();
        return json.toString();
    }

    public final JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        JsonHelper.put(jsonObject, "inputAllChannel", inputAllChannel);
        JsonHelper.put(jsonObject, "playChannel", playChannel);
        JsonHelper.put(jsonObject, "wakeupChannel", wakeupChannel);
        return jsonObject;
    }
}
