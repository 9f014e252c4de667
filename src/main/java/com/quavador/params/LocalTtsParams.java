/*
 * Parameter set for on-device speech synthesis. The constructor fixes the defaults and the setters
 * adjust them. toJson() writes the local fields into the inherited json and then hands off to
 * TtsParams.toJson() for the final object. Language selection switches the core type rather than
 * storing a separate field.
 */
package com.quavador.params;

import com.quavador.JsonHelper;
import com.quavador.common.AIConstant;
import com.quavador.tts.TtsParams;

import org.json.JSONObject;

public final class LocalTtsParams extends TtsParams {
    private int rightMargin = 20;
    private int leftMargin = 20;
    private float speechRate;
    private int speechVolume = 50;
    private String refText;

    public LocalTtsParams() {
        // Starts as Chinese sentence synthesis at normal speed; setLanguage can switch the core
        // type later.
        this.setSessionTag("native");
        this.setCoreType("cn.sent.syn");
        this.speechRate = 1.0F;
        this.setParamsName("LocalTTSParams");
    }

    public final float getSpeechRate() {
        return this.speechRate;
    }

    public final void setSpeechRate(float speechRate) {
        this.speechRate = speechRate;
    }

    @Override
    public final boolean isNative() {
        return true;
    }

    public final void setSpeechVolume(int speechVolume) {
        this.speechVolume = speechVolume;
    }

    @Override
    public final String getText() {
        return this.refText;
    }

    @Override
    public final void setText(String refText) {
        this.refText = refText;
    }

    public final void setLeftMargin(int leftMargin) {
        this.leftMargin = leftMargin;
    }

    public final void setRightMargin(int rightMargin) {
        this.rightMargin = rightMargin;
    }

    public final int getRightMargin() {
        return this.rightMargin;
    }

    public final int getLeftMargin() {
        return this.leftMargin;
    }

    /**
     * Any value other than EN_TTS, including unknown codes, falls back to Chinese.
     */
    public final void setLanguage(int language) {
        switch(language) {
            case AIConstant.CN_TTS:
                this.setCoreType("cn.sent.syn");
                break;
            case AIConstant.EN_TTS:
                this.setCoreType("en.syn");
                break;
            default:
                this.setCoreType("cn.sent.syn");
        }

    }

    @Override
    public final String getAudioType() {
        return "wav";
    }

    @Override
    public final JSONObject toJson() {
        // Writes into the shared inherited json, so repeated calls overwrite the same keys with
        // current values instead of adding new ones.
        JsonHelper.put(this.json, "speechRate", this.speechRate);
        JsonHelper.put(this.json, "refText", this.refText);
        JsonHelper.put(this.json, "leftMargin", this.leftMargin);
        JsonHelper.put(this.json, "rightMargin", this.rightMargin);
        JsonHelper.put(this.json, "speechVolume", this.speechVolume);
        // The local keys must be written before this call so that the parent's result includes
        // them.
        return super.toJson();
    }
}
