/*
 * Cloud TTS parameters defaulting to mp3 output, cn.sent.syn, raw text, rate 1.0, margins 5 and
 * volume 90. The speech settings and text are held in fields and written into the JSON only when
 * toJson runs. savePath, by contrast, goes into the JSON as soon as it is set. The useStream
 * setting also decides isNative.
 */
package com.quavador.params;

import com.quavador.JsonHelper;
import com.quavador.common.AIConstant;
import com.quavador.tts.TtsParams;

import org.json.JSONObject;

/**
 * 
 * 云端控制的TTS引擎初始化参数
 * 
 */

public final class CloudTTSParams extends TtsParams {
	private String refText;
	private float speechRate;
	private int leftMargin;
	private int rightMargin;
	private int speechVolume;
	private boolean useStream;

	public CloudTTSParams() {
		speechRate = 1.0f;
		rightMargin = 5;
		leftMargin = 5;
		speechVolume = 90;
		useStream = false;
		setAudioFormat("mp3");
		setSessionTag("cloud");
		setCoreType("cn.sent.syn");
		setTextFormat("raw");
		setParamsName("CloudTTSParams");
	}

	/**
	 * 设置语速
	 * 
	 * @param speechRate
	 *            默认值为1.0
	 */
	public final void setSpeechRate(float speechRate) {
		this.speechRate = speechRate;
	}

	/**
	 * 设置左静音
	 * 
	 * @param leftMargin
	 *            默认5
	 */
	public final void setLeftMargin(int leftMargin) {
		this.leftMargin = leftMargin;
	}

	/**
	 * 设置右静音
	 * 
	 * @param rightMargin
	 *            默认5
	 */
	public final void setRightMargin(int rightMargin) {
		this.rightMargin = rightMargin;
	}

	/**
	 * 设置播放音量
	 * 
	 * @param speechVolume
	 *            默认值90
	 */
	public final void setSpeechVolume(int speechVolume) {
		this.speechVolume = speechVolume;
	}

	@Override
	public final String getText() {
		return refText;
	}

	/**
	 * 设置合成的文本
	 */
	@Override
	public final void setText(String refText) {
		this.refText = refText;
	}

	/**
	 * 设置语言：0 中文，1 英文，其余为中文
	 */
	public final void setLanguage(int language) {
		// CN_TTS and any unknown value select cn.sent.syn; only EN_TTS selects en.syn.
		switch (language) {
		case AIConstant.CN_TTS:
			setCoreType("cn.sent.syn");
			break;
		case AIConstant.EN_TTS:
			setCoreType("en.syn");
			break;
		default:
			setCoreType("cn.sent.syn");
			break;
		}
	}
	/**
	 * 保留字段 版本号
	 */
	@Override
	public final void setVersion(String version) {
		super.setVersion(version);
	}

	/**
	 * 保留字段 音频格式
	 *
	 * @return 音频格式
	 */
	@Override
	public final String getAudioFormat() {
		return super.getAudioFormat();
	}



	@Override
	public final JSONObject toJson() {
		// Every call overwrites these keys from the current fields, so the latest setter values
		// win.
		JsonHelper.put(json, "speechRate", speechRate);
		JsonHelper.put(json, "refText", refText);
		JsonHelper.put(json, "leftMargin", leftMargin);
		JsonHelper.put(json, "rightMargin", rightMargin);
		JsonHelper.put(json, "speechVolume", speechVolume);
		// The stream flag is sent as 1 or 0 rather than as a boolean.
		JsonHelper.put(json, "useStream", useStream ? 1 : 0);
		return super.toJson();
	}

	/**
	 * 设置是否使用播放流模式
	 * 
	 * @param useStream
	 *            是否使用流
	 */
	public final void setUseStream(boolean useStream) {
		this.useStream = useStream;
	}

	/**
	 * 设置合成音频的保存路径
	 */
	public final void setSavePath(String savePath) {
		JsonHelper.put(json, "savePath", savePath);
	}

	@Override
	public final boolean isNative() {
		// Streaming mode is what makes these parameters report as native.
		return this.useStream;
	}
}
