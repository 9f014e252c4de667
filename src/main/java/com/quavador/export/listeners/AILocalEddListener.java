package com.quavador.export.listeners;

import com.quavador.AIError;

/**
 * 本地语音活动检测回调接口
 */
public interface AILocalEddListener {
    /**
     * 初始化结果
     *
     * @param type 初始化结果
     */
    void onInit(int type);

    /**
     * 错误回调事件
     *
     * @param error
     */
    void onError(AIError error);

    /**
     * 唤醒回调
     *
     * @param recvCmd    唤醒返回信息
     * @param confidence 唤醒得分
     * @param wakeupWord 唤醒词
     */
    void onWakeup(String recvCmd, double confidence, String wakeupWord);

    /**
     * 说话人的角度和声级信息
     *
     * @param wavFile    录音的临时文件路径
     * @param angel      说话人的角度
     * @param beamlevels 每个麦的声级信息
     */
    void onDoa(String wavFile, double angel, double beamlevels);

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
