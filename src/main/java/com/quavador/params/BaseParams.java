/*
 * Base for engine parameter classes: subclasses write keys into the shared protected json and
 * override toJson to add computed keys before returning it. The enabled flags and paramsName are
 * kept outside the JSON. toString serializes whatever toJson returns, so subclass overrides run
 * there too.
 */
package com.quavador.params;

import com.quavador.JsonHelper;

import org.json.JSONObject;

/**
 * 引擎初始化参数基类
 */
public abstract class BaseParams {
	protected JSONObject json = new JSONObject();

	/**
	 * coreType模型类型
	 */
	protected void setCoreType(String coreType) {
		JsonHelper.put(json, "coreType", coreType);
	}

	/**
	 * version版本
	 */
	protected void setVersion(String version) {
		JsonHelper.put(json, "version", version);
	}

	/**
	 * res 资源路径
	 */
	public final void setRes(String res) {
		JsonHelper.put(json, "res", res);
	}

	/**
	 * Both flags default to true.
	 */
	private boolean isEnabled = true;

	private boolean isResultEnabled = true;

	/**
	 * 是否开启该引擎的识别功能
	 */
	public final void setEnabled(boolean enabled) {
		isEnabled = enabled;
	}

	/**
	 * 是否开启该引擎的识别结果回调功能
	 */
	public final void setResultEnabled(boolean enabled) {
		isResultEnabled = enabled;
	}

	public final boolean isEnabled() {
		return isEnabled;
	}

	public final boolean isResultEnabled() {
		return isResultEnabled;
	}

	protected String paramsName;

	protected final void setParamsName(String name) {
		this.paramsName = name;
	}

	public String getParamsName() {
		return this.paramsName;
	}

	public JSONObject toJson() {
		return this.json;
	}

	@Override
	public String toString() {
		return toJson().toString();
	}
}
