/*
 * Local ASR parameters that keep recognizer switches in fields and turn them into a
 * semicolon-separated env string whenever toJson runs. grammarRecordId and contextId are written
 * into the JSON directly when set.
 */
package com.quavador.params;

import com.quavador.JsonHelper;
import com.quavador.common.AIConstant;
import com.quavador.speech.SpeechParams;

import org.json.JSONObject;

/**
 * 本地ASR的引擎初始化参数
 */
public final class LocalASRParams extends SpeechParams {
	private int nbest;
	private boolean xbnfRec;
	private boolean useConfDnn;
	private boolean usePinyin;
	private boolean useForceout;
	private float confirmScore;
	private float cancelScore;

	public LocalASRParams() {
		nbest = 0;
		xbnfRec = false;
		useConfDnn = true;
		usePinyin = false;
		useForceout = true;
		confirmScore = -1;
		cancelScore = -1;
		setSessionTag("native");
		setCoreType("cn.asr.rec");
		setParamsName("LocalASRParams");
	}

	/**
	 * n-best候选结果的数目，最多为10
	 */
	public final void setNbest(int nbest) {
		// Not range-checked here; getEnv leaves nbest out unless it is between 1 and
		// MAX_NBEST_VALUE.
		this.nbest = nbest;
	}

	/**
	 * 是否使用xbnf识别
	 * 
	 * @param enable
	 *            是否使用
	 */
	public final void setUseXbnfRec(boolean enable) {
		this.xbnfRec = enable;
	}

	/**
	 * 是否使用识别结果置信度补偿
	 */
	public final void setUseConfDnn(boolean enable) {
		this.useConfDnn = enable;
	}

	/**
	 * 是否使用拼音输出
	 */
	public final void setUsePinyin(boolean enable) {
		this.usePinyin = enable;
	}

	/**
	 * 用于指定grammar编号
	 */
	public final void setGrammarRecordId(String grammarRecordId) {
		JsonHelper.put(json, "grammarRecordId", grammarRecordId);
	}

	/**
	 * 上下文id
	 */
	public final void setContextId(String contextId) {
		JsonHelper.put(json, "contextId", contextId);
	}

	/**
	 * 是否使用强制截断功能
	 */
	public final void setUseForceout(boolean enable) {
		this.useForceout = enable;
	}

	@Override
	public final JSONObject toJson() {
		JsonHelper.put(json, "env", getEnv());
		return super.toJson();
	}

	/**
	 * With the defaults the result is
	 * use_xbnf_rec=0;use_conf_dnn=1;use_forceout=1;use_pinyin=0;disable_comm=0;. Booleans become 1
	 * or 0.
	 */
	private String getEnv() {
		StringBuilder env = new StringBuilder();
		if (nbest > 0 && nbest <= AIConstant.MAX_NBEST_VALUE) {
			env.append("nbest=").append(nbest).append(";");
		}
		env.append("use_xbnf_rec=").append(xbnfRec ? 1 : 0).append(";");
		env.append("use_conf_dnn=").append(useConfDnn ? 1 : 0).append(";");
		// Both scores start at -1, and a negative score is left out of env.
		if (confirmScore >= 0) {
			env.append("confirm_score=").append(confirmScore).append(";");
		}
		if (cancelScore >= 0) {
			env.append("cancel_score=").append(cancelScore).append(";");
		}
		env.append("use_forceout=").append(useForceout ? 1 : 0).append(";");
		env.append("use_pinyin=").append(usePinyin ? 1 : 0).append(";");
		env.append("disable_comm=").append("0").append(";");
		return env.toString();
	}
}
