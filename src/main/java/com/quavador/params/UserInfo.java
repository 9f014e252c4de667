/*
 * Writes user and device ids straight into a live JSONObject. Only userId is also kept as a field
 * and can be read back.
 */
package com.quavador.params;

import com.quavador.JsonHelper;

import org.json.JSONObject;

public final class UserInfo {
	private JSONObject json = new JSONObject();
	private String userId;

	public final void setUserId(String userId) {
		this.userId = userId;
		JsonHelper.put(json, "userId", userId);
	}

	public final String getUserId() {
		return this.userId;
	}

	public final void setDeviceId(String deviceId) {
		JsonHelper.put(json, "deviceId", deviceId);
	}

	public final JSONObject getJson() {
		return json;
	}

	@Override
	public final String toString() {
		return json.toString();
	}
}
