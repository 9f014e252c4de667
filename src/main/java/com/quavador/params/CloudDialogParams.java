/*
 * Builds the cloud dialog request JSON. The setters store preformatted key="value"; fragments, or
 * null to drop them, and toJson assembles them at serialization time. refText switches audio
 * upload off, an explicit env string replaces the built one, and sdsExpand carries multi-turn
 * context. Each toJson call rewrites refText, env and sdsExpand, so setter changes show up on the
 * next call.
 */
package com.quavador.params;

import android.text.TextUtils;

import com.quavador.JsonHelper;
import com.quavador.common.AIConstant;
import com.quavador.speech.SpeechParams;

import org.json.JSONObject;

/**
 * 云端语义的引擎初始化参数
 */
public final class CloudDialogParams extends SpeechParams {
	private String refText;
	private String location;
	private String domain;
	private String dlgDomain;
	private String env;
	private String nbest;
	private String lbsCity;
	private String prevDomain;
	private String contextId;
	private String serviceType;
	private int vadMode;

	public CloudDialogParams() {
		env = "";
		prevDomain = "";
		contextId = "";
		serviceType = "cloud";
		vadMode = AIConstant.RT_MODE_OFF;
		// super is called explicitly; this class re-declares setCoreType only to make it public.
		super.setCoreType("cn.dlg.ita");
		setParamsName("CloudDialogParams");
	}

	@Override
	public final void setCoreType(String coreType) {
		super.setCoreType(coreType);
	}

	/**
	 * 设置该轮对话的参考文本，设置后不上传音频
	 */
	public final void setRefText(String refText) {
		this.refText = refText;
	}

	/**
	 * 设置所有参数（非空时优先于其他env设置）
	 */
	public final void setEnv(String env) {
		this.env = env;
	}

	/**
	 * 设置位置信息
	 * 
	 * @param city
	 *            当前城市名
	 * @param loc
	 *            地名
	 * @param latitude
	 *            纬度
	 * @param longitude
	 *            经度
	 */
	public final void setLocation(String city, String loc, float latitude,
			float longitude) {
		// Null city or loc become empty strings; for example (null, "park", 1.5f, 2.0f) gives
		// city="";loc="park";latitude=1.5;longitude=2.0;.
		this.location = "city=\"" + (city == null ? "" : city) + "\";"
				+ "loc=\"" + (loc == null ? "" : loc) + "\";" + "latitude="
				+ latitude + ";" + "longitude=" + longitude + ";";

	}

	/**
	 * n-best候选结果的数目，最多为10
	 */
	public final void setNbest(int nbest) {
		// Values outside 1..MAX_NBEST_VALUE clear the fragment; for example 3 gives nbest="3"; and
		// 0 removes it.
		if (nbest > 0 && nbest <= AIConstant.MAX_NBEST_VALUE) {
			this.nbest = "nbest=\"" + nbest + "\";";
		} else {
			this.nbest = null;
		}
	}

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
	 * 设置SDS版本
	 */
	@Override
	public final void setVersion(String version) {
		super.setVersion(version);
	}

	/**
	 * 默认为0。设置为1时使用use_frame_split=1、use_vad_restart=0；
	 * 设置为2时使用use_frame_split=1、use_vad_restart=1。
	 */
	public final void setVadMode(int vadMode) {
		this.vadMode = vadMode;
	}

	/**
	 * 用于多轮对话的contextId
	 */
	public final void setContextId(String contextId) {
		this.contextId = contextId;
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
		// A non-empty refText both disables audio upload and adds the key; otherwise upload is
		// enabled and any refText left from a previous call is removed.
		if (!TextUtils.isEmpty(refText)) {
			setUploadAudio(false);
			JsonHelper.put(json, "refText", refText);
		} else {
			setUploadAudio(true);
			JsonHelper.remove(json, "refText");
		}

		// An explicit env, when not empty, replaces everything getEnv would build from location,
		// nbest, domain and the other fields.
		if (!TextUtils.isEmpty(env)) {
			JsonHelper.put(json, "env", env);
		} else {
			JsonHelper.put(json, "env", getEnv());
		}

		// A fresh object on each call, so a contextId cleared since the last call does not linger.
		JSONObject sdsExpand = new JSONObject();
		JsonHelper.put(sdsExpand, "prevdomain", prevDomain);
		JsonHelper.put(sdsExpand, "lastServiceType", serviceType);
		if (!TextUtils.isEmpty(contextId))
			JsonHelper.put(sdsExpand, "contextId", contextId);
		JsonHelper.put(json, "sdsExpand", sdsExpand);
		return super.toJson();
	}

	/**
	 * Joins the set fragments in a fixed order (location, nbest, domain, dlgDomain, lbsCity) and
	 * then the VAD flags; for example nbest 2 and domain "music" give nbest="2";domain="music";.
	 */
	private String getEnv() {
		StringBuilder env = new StringBuilder();
		if (location != null) {
			env.append(location);
		}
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

		// RT_MODE_FRAME adds frame split without VAD restart, RT_MODE_VAD adds both, and any other
		// value adds nothing.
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
