package com.quavador.export.listeners;

import com.quavador.AIError;

/**
 * 本地唤醒相关回调
 */
public interface AILocalWakeupDnnListener {
    /**
     * @param initCode 初始化结果
     */
    void onInit(int initCode);

    /**
     * 错误回调事件
     *
     * @param error
     */
    void onError(AIError error);

    /**
     * 唤醒回调
     *
     * @param wavFile
     * @param angel
     * @param beamlevels
     */
    void onWakeup(String wavFile, double angel, String beamlevels);

    /**
     * 音量回调
     *
     * @param rms 当前音量大小
     */
    void onRmsChanged(float rms);

    /**
     * onRecorderReleased 录音关闭接口
     */
    void onRecorderReleased();

    /**
     * 开始录音，即将接收到输入音频
     */
    void onReadyForSpeech();

    /**
     * 引擎接收到的录音数据
     *
     * @param buffer
     */
    void onBufferReceived(byte[] buffer);
}
