package com.quavador.tts;

import android.media.AudioManager;

import com.quavador.JsonHelper;
import com.quavador.speech.SpeechParams;

/**
 * 合成参数
 */

public abstract class TtsParams extends SpeechParams implements Cloneable {

    // 播放的音频流类型，默认为3（AudioManager.STREAM_MUSIC）
    private int streamType = AudioManager.STREAM_MUSIC;

    public TtsParams() {
        super();
        setEnabled(false);
    }

    /**
     * 设置音频流类型
     *
     * @param type 音频流类型
     */
    public final void setStreamType(int type) {
        streamType = type;
    }

    /**
     * 返回参数设置的type值
     *
     * @return 参数设置的type类型
     */
    public final int getStreamType() {
        return streamType;
    }

    /**
     * 设置文本格式，如"raw"
     */
    public final void setTextFormat(String textFormat) {
        JsonHelper.put(json, "textFormat", textFormat);
    }

    /**
     * Implementing Cloneable lets Object.clone succeed, and protected access still allows start
     * in this package to call it.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * @param text 合成文本
     */
    public abstract void setText(String text);

    /**
     * @return 获取合成文本
     */
    public abstract String getText();

    /**
     * Together with the session tag this selects the engine and whether cloud MP3 output is
     * decoded locally.
     */
    public abstract boolean isNative();
}
