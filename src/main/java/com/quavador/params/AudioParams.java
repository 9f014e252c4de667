/*
 * Holds audio capture settings in a JSONObject that the setters write through to, with defaults of
 * channel 1, wav, 2 sample bytes and 16K rate. getJson returns the live object, so later setter
 * calls change what earlier callers hold.
 */
package com.quavador.params;

import com.quavador.AISampleRate;
import com.quavador.JsonHelper;

import org.json.JSONObject;

/**
 * 获取音频数据的相关参数设置
 */
public final class AudioParams {
	private AISampleRate sampleRate;
	private String audioType;
	private int timeout;

	private JSONObject json;

	public AudioParams() {
		json = new JSONObject();
		JsonHelper.put(json, "channel", 1);
		setAudioType("wav");
		JsonHelper.put(json, "sampleBytes", 2);
		setSampleRate(AISampleRate.SAMPLE_RATE_16K);
		// The timeout is kept only as a field and is never written into the JSON.
		timeout = 100;
	}

	public final void setAudioType(String audioType) {
		this.audioType = audioType;
		JsonHelper.put(json, "audioType", audioType);
	}

	public final String getAudioType() {
		return audioType;
	}

	/**
	 * 设置音频质量
	 * @param quality 质量
	 */
	public final void setQuality(int quality) {
		JsonHelper.put(json, "quality", quality);
	}

	/**
	 * 设置压缩模式
	 * @param compress 压缩模式
	 */
	public final void setCompress(String compress) {
		JsonHelper.put(json, "compress", compress);
	}

	/**
	 * A null rate throws at getValue after the field has already been assigned, leaving the field
	 * and the JSON out of step.
	 */
	public final void setSampleRate(AISampleRate sampleRate) {
		this.sampleRate = sampleRate;
		JsonHelper.put(json, "sampleRate", sampleRate.getValue());
	}

	public final AISampleRate getSampleRate() {
		return this.sampleRate;
	}

	/**
	 * 将录音超时重置为100
	 */
	public final void resetTimeout() {
		this.timeout = 100;
	}

	/**
	 * 获取录音超时时间，默认100
	 * @return 录音超时时间
	 */
	public final int getTimeout() {
		return timeout;
	}

	public final JSONObject getJson() {
		return json;
	}

	@Override
	public final String toString() {
		return json.toString();
	}
}
