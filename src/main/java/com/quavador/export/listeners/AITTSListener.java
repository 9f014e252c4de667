/*
 * Text-to-speech callbacks. Ready, completion and error carry the text being synthesized,
 * onProgress gives characters done out of the total, and audio arrives as byte buffers.
 */
package com.quavador.export.listeners;

import com.quavador.AIError;

/**
 * TTS相关回调<br>
 */
public interface AITTSListener {

    /**
     * TTS初始化回调接口，返回TTS引擎初始化结果
     *
     * @param type 初始化结果
     */
    void onInit(int type);

    void onError(String refText, AIError error);

    void onReady(String refText);

    void onCompletion(String refText);

    void onProgress(int currentChars, int totalChars, boolean isRefTextTTSFinished);

    void onBufferReceived(byte[] buffer);

}
