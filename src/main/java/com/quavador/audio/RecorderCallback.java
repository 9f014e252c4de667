package com.quavador.audio;

import com.quavador.AIError;

/**
 * Receives recorder events. In MicAudioRecorder, the onData buffer is reused between calls.
 */
public interface RecorderCallback {
	/**
	 * 开始录音
	 */
	void onStart(long id);

	/**
	 * 录音数据回调
	 * @param data 音频数据
	 */
	void onData(long id, byte[] data, int len);

	/**
	 * 录音完毕
	 */
	void onStop(long id);

	/**
	 * 录音失败
	 * @param error 错误类
	 */
	void onError(AIError error);
}
