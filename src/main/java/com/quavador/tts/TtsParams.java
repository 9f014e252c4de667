package com.quavador.tts;

import com.quavador.speech.SpeechParams;

/**
 * 合成参数
 */

public abstract class TtsParams extends SpeechParams implements Cloneable {

    // 音频类型，默认为3
    private int audioType = 3;

    public TtsParams() {
        super();
        setEnabled(false);
    }

    /**
     * 设置音频类型
     *
     * @param type 音频类型
     */
    public final void setAudioType(int type) {
        audioType = type;
    }

    /**
     * 返回参数设置的type值
     *
     * @return 参数设置的type类型
     */
    public final int getAudioType() {
        return audioType;
    }

    /**
     * Implementing Cloneable lets Object.clone succeed, and protected access still allows start4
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
