/*
 * Builds a fresh three-key JSON object from the enable flag, mode and phis each time toJson() is
 * called; nothing else in an instance's state is written.
 */
package com.quavador.params;

import com.quavador.JsonHelper;

import org.json.JSONObject;

public final class UcaParams {
    private static String enableKey = "enable";
    private static String modeKey = "mode";
    private static String phisKey = "phis";
    public static String ucaStartEvent = "ucaStart";
    public static String ulaStartEvent = "ulaStart";
    private boolean enabled = true;
    private int mode = 2;
    private double phis = 0;

    public UcaParams() {
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final void setPhis(double phis) {
        this.phis = phis;
    }

    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        // enabled is sent as 1 or 0; with no setter calls the output is enable 1, mode 2, phis
        // 0.0.
        JsonHelper.put(json, enableKey, this.enabled ? 1:0);
        JsonHelper.put(json, modeKey, this.mode);
        JsonHelper.put(json, phisKey, this.phis);
        return json;
    }
}
