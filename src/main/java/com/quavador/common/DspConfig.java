/*
 * Produces a fixed default DSP configuration as a JSON string. It holds an input pool size, an
 * address block with ip, port and an enable flag of 0, and a gain block with two eight-entry gain
 * arrays and its own enable flag of 0. Each toJson call builds a new object from the static
 * fields, so no JSON object is shared between callers.
 */
package com.quavador.common;

import com.quavador.JsonHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DspConfig {

    private static long inputPoolSizeValue = 51200;
    private static String addressKey = "address";
    private static String inputPoolSizeKey = "inputPoolSize";
    private static String enableKey = "enable";
    private static String defaultIp = "192.168.11.112";

    private static int defaultPort = 1200;

    private static String ipKey = "ip";
    private static String portKey = "port";
    private static String gainKey = "gain";
    private static String gainEnableKey = "enable";
    private static String dnnGainKey = "dnnGain";
    private static String bfGainKey = "bfGain";

    /**
     * Each table is copied into a JSONArray by index, so the JSON arrays keep this order and
     * length.
     */
    private static int[] dnnGains = new int[]{60, 60, 60, 60, 60, 60, 60, 30};
    private static int[] bfGains = new int[]{80, 80, 80, 80, 80, 80, 80, 30};

    private static JSONObject buildConfig() {
        JSONObject conf = new JSONObject();

        JSONObject address = new JSONObject();
        JsonHelper.put(address, enableKey, 0);
        JsonHelper.put(address, ipKey, defaultIp);
        JsonHelper.put(address, portKey, defaultPort);

        JSONObject gain = new JSONObject();
        JSONArray dnnGain = new JSONArray();
        for (int i = 0; i < dnnGains.length; i++) {
            try {
                // A JSONException here is only printed, and the loop goes on to the next index.
                dnnGain.put(i, dnnGains[i]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        JSONArray bfGain = new JSONArray();
        for (int i = 0; i < bfGains.length; i++) {
            try {
                bfGain.put(i, bfGains[i]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JsonHelper.put(gain, dnnGainKey, dnnGain);
        JsonHelper.put(gain, bfGainKey, bfGain);
        JsonHelper.put(gain, gainEnableKey, 0);//有初始增益的配置，默认0

        JsonHelper.put(conf, inputPoolSizeKey, inputPoolSizeValue);
        JsonHelper.put(conf, addressKey, address);
        JsonHelper.put(conf, gainKey, gain);

        return conf;
    }

    public static String toJson() {
        return buildConfig().toString();
    }
}
