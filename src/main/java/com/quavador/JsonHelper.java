/*
 * Wraps org.json calls so that configuration and result code can build and test JSON without
 * handling checked exceptions.
 */
package com.quavador;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * JSON工具，吞掉 JSONException
 */
public final class JsonHelper {

    public static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // A failed put is printed and skipped, and the object keeps its previous value for
            // that key.
            e.printStackTrace();
        }
    }

    /**
     * 将from的所有键值放入to
     */
    public static void putAll(JSONObject to, JSONObject from) {
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Keys already in the target object are replaced by those from the source object.
            put(to, key, from.opt(key));
        }
    }

    public static void remove(JSONObject json, String key) {
        json.remove(key);
    }

    /**
     * 引擎结果是否为错误（含errId）
     */
    public static boolean hasError(String result) {
        if (TextUtils.isEmpty(result)) {
            // Null or empty text counts as no error.
            return false;
        }
        try {
            return new JSONObject(result).has("errId");
        } catch (JSONException e) {
            // Text that is not a JSON object counts as no error.
            return false;
        }
    }
}
