/*
 * Interprets JSON result strings that carry a volume field, a vad_status field or both. It
 * forwards each volume value and deduplicated speech start and end events to a VadListener. The
 * last accepted status is kept in state, so one instance tracks one stream of results.
 */
package com.quavador.vad;

import android.text.TextUtils;

import com.quavador.common.LogSwitch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *音量、内置VAD结果解析类
 */
public class VadResultParser {
    private static String TAG = VadResultParser.class.getSimpleName();
    private VadListener listener;
    /**
     * -1 means no status has been seen yet; a start is accepted only after an idle status.
     */
    private int state = -1;

    public VadResultParser(VadListener l) {
        listener = l;
    }

    public final boolean parse(String result) {
        boolean isVadOrVolume = false;

        try {
            if (!TextUtils.isEmpty(result)) {
                JSONObject obj = new JSONObject(result);
                if (obj.has("volume")) {
                    isVadOrVolume = true;
                    double volume = obj.getDouble("volume");
                    listener.onVolume((float) volume);
                }

                if (obj.has("vad_status")) {
                    isVadOrVolume = true;
                    // Any status value, even one other than 0, 1 or 2, still makes parse return
                    // true.
                    int status = obj.getInt("vad_status");
                    if (status == 0 ) {       //vad idle
                        if( state!= 0){
                            state = 0;
                            LogSwitch.debug(TAG, "vad_idle: " + System.currentTimeMillis());
                        }

                    } else if (status == 1) {//vad_start
                        // Tracing 1,0,1,1,2: the first 1 is ignored because state is -1, 0 moves
                        // to idle, the next 1 fires onVadStart once, and the repeated 1 is
                        // ignored.
                        if(state ==0){
                            state = 1;
                            listener.onVadStart();
                            LogSwitch.debug(TAG, "vad_start: " + System.currentTimeMillis());
                        }
                    } else if (status == 2) {//vad_end
                        // An end is also accepted straight from idle, so onVadEnd can fire without
                        // an onVadStart before it. A repeated 2 is ignored, and another start
                        // needs a 0 first.
                        if( state ==1 || state ==0){
                            state = 2;
                            LogSwitch.debug(TAG, "vad_end: " + System.currentTimeMillis());
                            listener.onVadEnd();
                        }
                    } 
                }
            }
        } catch (JSONException e) {
            // Malformed JSON aborts parse with an unchecked exception. isVadResult instead prints
            // the error and returns false.
            throw new RuntimeException(e);
        }
        return isVadOrVolume;
    }

    public static boolean isVadResult(String result) {
        boolean containsVolumeOrVad = false;
        try {
            if (!TextUtils.isEmpty(result)) {
                JSONObject obj = new JSONObject(result);

                if (obj.has("volume") || obj.has("vad_status")) {
                    containsVolumeOrVad = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return containsVolumeOrVad;
    }
}
