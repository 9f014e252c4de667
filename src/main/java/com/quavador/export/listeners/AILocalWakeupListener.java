package com.quavador.export.listeners;

import com.quavador.AIError;

/**
 * 本地唤醒相关回调
 */
public interface AILocalWakeupListener {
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
     * onWakeup()
     *
     * @param recvCmd   	实时唤醒返回json信息
     * @param index			唤醒词在json中的索引值
	 * @param recvText 		整句唤醒词
	 * @param isLocal		是否是本地唤醒，当为true时则是本地唤醒，否则为云端唤醒
     */
    void onWakeup(String recvCmd,int index,String recvText,boolean isLocal);

    /**
     * 音量回调
     *
     * @param rms 当前音量大小
     */
    void onRmsChanged(float rms);

    /**
     * 开始说话
     */
    void onBeginningOfSpeech();

    /**
     * 结束说话
     */
    void onEndOfSpeech();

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
