/*
 * Local wake-up parameters: the constructor picks the core type and fixes session flag, timeout
 * and wait time, and toJson writes the words and thresholds into env.
 */
package com.quavador.params;

import com.quavador.JsonHelper;
import com.quavador.common.AIConstant;
import com.quavador.speech.SpeechParams;

import org.json.JSONObject;

/**
 * 本地唤醒的引擎初始化参数
 */
public final class LocalEddParams extends SpeechParams {
	private String[] words;
	private float thresholds[];

	public LocalEddParams() {
		setSessionTag("native");
		// Read once at construction, so changing enableLinearMic later does not affect existing
		// instances.
		if (AIConstant.enableLinearMic){
			setCoreType("lwd");
		} else {
			setCoreType("edd");
		}

		setSessionFlag(false);
		setTimeout(0);
		setMaxWaitTime(0);
		setParamsName("LocalEddParams");
	}

	/**
	 * 设置唤醒阈值（与words一一对应）
	 */
	public final void setThresholds(float[] thresholds) {
		this.thresholds = thresholds;
	}

	/**
	 * 设置唤醒词
	 */
	public final void setWords(String[] words) {
		this.words = words;
	}

	@Override
	public final JSONObject toJson() {
		JsonHelper.put(json, "env", getEnv());
		return super.toJson();
	}

	/**
	 * Words {"a","b"} with thresholds {0.5f,0.6f} give words=a,b;thresh=0.5,0.6;. The two arrays
	 * are not checked against each other, and a null or empty array drops its part.
	 */
	private String getEnv() {
		StringBuilder env = new StringBuilder();
		if (words != null && words.length > 0) {
			StringBuilder ws = new StringBuilder();
			for (int i = 0; i < words.length; i++) {
				ws.append(words[i]);
				if (i != words.length - 1) {
					ws.append(",");
				}
			}
			env.append("words=").append(ws.toString()).append(";");
		}
		if (thresholds != null && thresholds.length > 0) {
			StringBuilder ths = new StringBuilder();
			for (int i = 0; i < thresholds.length; i++) {
				ths.append(thresholds[i]);
				if (i != thresholds.length - 1) {
					ths.append(",");
				}
			}
			env.append("thresh=").append(ths).append(";");
		}
		return env.toString();
	}
}
