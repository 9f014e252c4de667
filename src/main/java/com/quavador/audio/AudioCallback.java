package com.quavador.audio;

import com.quavador.AIError;

/**
 * 音频回调接口
 */
public interface AudioCallback {

	/**
	 * 开始回调
	 */
	void onOpen(long id);

	/**
	 * 失败回调
	 */
	void onError(AIError error);

	/**
	 * 音频信息回调
	 * @param sampleRate 采样率
	 * @param channelCount 通道数
	 * @param isAac 是否是aac编码
	 */
	void onFormat(int sampleRate, int channelCount, boolean isAac);

	/**
	 * 音频数据回调
	 * @param data 音频数据
	 */
	void onData(byte[] data);

	/**
	 * 结束回调
	 */
	void onClose();
	
}
