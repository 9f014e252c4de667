/*
 * Voiceprint engine callbacks: init result, errors, record start and end, and volume. Training and
 * model generation report int results, and detection gives a wav path with its score.
 */
package com.quavador.export.listeners;

import com.quavador.AIError;

/**
 * 声纹相关回调<br>
 */
public interface AISVListener {

    /**
     * SV初始化回调接口，返回SV引擎初始化结果
     *
     * @param type 初始化结果
     */
    void onInit(int type);

    void onError(AIError error);

    void onTrain(int results);

    void onEndOfRecord();

    void onBeginOfRecord();

    void onRmsChanged(float rmsdB);

    void onGenModel(int results);

    void onDetect(String wavPath, double score);

}
