/*
 * Declares the same eight callbacks as AIASRListener. They cover the init result, ready, speech
 * start and end, volume in rms dB, direction-of-arrival with the wav path, results and errors.
 */
package com.quavador.export.listeners;

import com.quavador.AIError;
import com.quavador.AIResult;

/**
 * Text Understanding Listener 异步返回识别相关结果或状态，包括RMS，错误结果，就绪，开始说话，开始录音，音量变化，识别结果，结束录音
 */
public interface AISdsListener {


    /**
     * SDS初始化回调接口，返回SDS引擎初始化结果
     *
     * @param type 初始化结果
     */
    void onInit(int type);

    void onError(AIError error);

    void onResults(AIResult results);

    void onDoa(String wavFile, double angel, double beamLevel);

    void onRmsChanged(float rmsdB);

    void onReadyForSpeech();

    void onBeginningOfSpeech();

    void onEndOfSpeech();

}
