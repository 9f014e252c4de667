/*
 * Recognizer callbacks like AIASRListener, plus onUpdateCompleted, which reports an int code when
 * an update finishes. There is no direction-of-arrival callback here.
 */
package com.quavador.export.listeners;

import com.quavador.AIError;
import com.quavador.AIResult;

public interface AIGrammarASRListener {

    /**
     * ASR初始化回调接口，返回ASR引擎初始化结果
     *
     * @param type 初始化结果
     */
    void onInit(int type);

    void onUpdateCompleted(int what);

    void onError(AIError error);

    void onResults(AIResult results);

    void onRmsChanged(float rmsdB);

    void onReadyForSpeech();

    void onBeginningOfSpeech();

    void onEndOfSpeech();

}
