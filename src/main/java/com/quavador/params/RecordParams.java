/*
 * Recorder settings with fixed defaults; only wavePath can be changed. Each toJson call rewrites
 * every key. type and recChannel are read from EngineConfig and AIConstant at that moment.
 */
package com.quavador.params;

import com.quavador.EngineConfig;
import com.quavador.JsonHelper;
import com.quavador.common.AIConstant;

import org.json.JSONObject;

/**
 * 录音机参数设置
 */
public final class RecordParams {
	private JSONObject json;
	private int backN;
	private int frameLen;
	private int filterLen;
	private int time;
	private String wavePath;
	private int overlayTime;

	public RecordParams() {
		json = new JSONObject();
		frameLen = 512;
		this.backN = 50;
		time = 500;
		filterLen = 2048;
		overlayTime = 2000;
	}

	public final void setWavePath(String wavePath) {
		this.wavePath = wavePath;
	}

	public final JSONObject toJson() {
		// Read at call time, so a change to EngineConfig.recordType shows up on the next
		// serialization.
		JsonHelper.put(json, "type", EngineConfig.recordType);
		JsonHelper.put(json, "wavePath", wavePath);
		JsonHelper.put(json, "backN", backN);
		JsonHelper.put(json, "filterLen", filterLen);
		JsonHelper.put(json, "frameLen", frameLen);
		JsonHelper.put(json, "time", time);
		JsonHelper.put(json, "overlayTime", overlayTime);
		JsonHelper.put(json, "recChannel", AIConstant.REC_CHANNEL);
		return json;
	}

	@Override
	public final String toString() {
		return toJson().toString();
	}
}
