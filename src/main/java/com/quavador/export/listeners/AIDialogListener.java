/*
 * Declares the same eight callbacks as AIASRListener: init result, ready, speech start and end,
 * volume, direction-of-arrival with the recorded wav path, results and errors.
 */
package com.quavador.export.listeners;

import com.quavador.AIError;
import com.quavador.AIResult;

/**
 * Speech Recognize Listener 异步返回识别相关结果或状态，包括RMS，错误结果，就绪，开始说话，开始录音，音量变化，识别结果，结束录音
 */
public interface AIDialogListener {

    void onInit(int type);

    void onError(AIError error);

    void onResults(AIResult results);

    void onDoa(String wavFile, double angel, double beamLevel);

    void onRmsChanged(float rmsdB);

    void onReadyForSpeech();

    void onBeginningOfSpeech();

    void onEndOfSpeech();

}
