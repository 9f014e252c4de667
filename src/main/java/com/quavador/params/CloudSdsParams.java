/*
 * Builds the cloud SDS request JSON with core type cn.sds. Setters keep preformatted key="value";
 * fragments or null, and toJson rebuilds refText, env and sdsExpand on each call. Unlike the
 * dialog parameters, there is no location and no explicit env override: env always comes from
 * getEnv.
 */
package com.quavador.params;

import android.text.TextUtils;

import com.quavador.JsonHelper;
import com.quavador.common.AIConstant;
import com.quavador.speech.SpeechParams;

import org.json.JSONObject;

/**
 * 云端控制的引擎初始化参数
 */
public final class CloudSdsParams extends SpeechParams {
	private String nbest;
	private String refText;
	private String domain;
	private String dlgDomain;
	private String lbsCity;
	private String prevDomain;
	private String serviceType;
	private String contextId;
	private int vadMode;

	public CloudSdsParams() {

		prevDomain = "";
		serviceType = "cloud";
		contextId = "";
		vadMode = AIConstant.RT_MODE_OFF;

		setCoreType("cn.sds");
		setParamsName("CloudSdsParams");
	}

	/**
	 * 用于sds多轮对话
	 */
	public final void setContextId(String contextId) {
		this.contextId = contextId;
	}

	/**
	 * 设置参考文本，设置后不上传音频
	 */
	public final void setRefText(String refText) {
		this.refText = refText;
	}

	/**
	 * 设置领域
	 */
	public final void setDomain(String domain) {
		if (!TextUtils.isEmpty(domain)) {
			this.domain = "domain=\"" + domain + "\";";
		} else {
			this.domain = null;
		}
	}

	/**
	 * 识别引擎优先返回该domain内容
	 */
	public final void setDlgDomain(String dlgDomain) {
		if (!TextUtils.isEmpty(dlgDomain)) {
			this.dlgDomain = "dlg_domain=\"" + dlgDomain + "\";";
		} else {
			this.dlgDomain = null;
		}
	}

	/**
	 * 输入lbs（Location Based Service）服务的城市
	 * 
	 * @param lbsCity
	 *            用户所在城市
	 */
	public final void setLbsCity(String lbsCity) {
		if (!TextUtils.isEmpty(lbsCity)) {
			this.lbsCity = "lbs_city=\"" + lbsCity + "\";";
		} else {
			this.lbsCity = null;
		}
	}

	/**
	 * n-best候选结果的数目，最多为10
	 */
	public final void setNbest(int nbest) {
		// Out-of-range counts, including zero or negative values, clear the fragment so nbest is
		// left out of env.
		if (nbest > 0 && nbest <= AIConstant.MAX_NBEST_VALUE) {
			this.nbest = "nbest=\"" + nbest + "\";";
		} else {
			this.nbest = null;
		}
	}

	/**
	 * 默认为0。设置为1时使用use_frame_split=1、use_vad_restart=0；
	 * 设置为2时使用use_frame_split=1、use_vad_restart=1。
	 */
	public final void setVadMode(int vadMode) {
		this.vadMode = vadMode;
	}

	/**
	 * 用于多轮对话
	 */
	public final void setPrevDomain(String prevDomain) {
		this.prevDomain = prevDomain;
	}

	/**
	 * 用于多轮对话
	 */
	public final void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	@Override
	public final JSONObject toJson() {
		// A non-empty refText stops audio upload and is sent instead; an empty or null one
		// re-enables upload and removes a refText left from a previous call.
		if (!TextUtils.isEmpty(refText)) {
			setUploadAudio(false);
			JsonHelper.put(json, "refText", refText);
		} else {
			setUploadAudio(true);
			JsonHelper.remove(json, "refText");
		}

		JsonHelper.put(json, "env", getEnv());

		// Rebuilt on each call; contextId is included only when it is non-empty.
		JSONObject sdsExpand = new JSONObject();
		JsonHelper.put(sdsExpand, "prevdomain", prevDomain);
		JsonHelper.put(sdsExpand, "lastServiceType", serviceType);
		if (!TextUtils.isEmpty(contextId))
			JsonHelper.put(sdsExpand, "contextId", contextId);
		JsonHelper.put(json, "sdsExpand", sdsExpand);
		return super.toJson();
	}

	/**
	 * With only dlgDomain "weather" set and VAD off, the result is dlg_domain="weather";, and with
	 * nothing set it is an empty string.
	 */
	private String getEnv() {
		StringBuilder env = new StringBuilder();
		if (nbest != null) {
			env.append(nbest);
		}
		if (domain != null) {
			env.append(domain);
		}
		if (dlgDomain != null) {
			env.append(dlgDomain);
		}
		if (lbsCity != null) {
			env.append(lbsCity);
		}

		if (vadMode != AIConstant.RT_MODE_OFF) {
			if (vadMode == AIConstant.RT_MODE_FRAME) {
				env.append("use_frame_split= 1;");
				env.append("use_vad_restart= 0;");
			} else if (vadMode == AIConstant.RT_MODE_VAD) {
				env.append("use_frame_split= 1;");
				env.append("use_vad_restart= 1;");
			}
		}
		return env.toString();
	}
}
