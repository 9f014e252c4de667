package com.quavador.vad;

/**
 * vad事件接口
 */
public interface VadListener {
    /**
     * vad 音量变化
     * @param v 音量值
     */
    void onVolume(float v);

    /**
     * vad检测到说话的开始
     */
    void onVadStart();

    /**
     * vad检测到说话的结束
     */
    void onVadEnd();
}
