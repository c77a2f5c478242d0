package com.melvalor.android.internal.util;

import androidx.annotation.Nullable;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {

    private static final String TAG = "JSONUtil";

    /**
     * Puts the value, swallowing JSONException. A null value removes the key.
     *
     * @return false when the json is null or the put failed
     */
    public static boolean put(@Nullable JSONObject json, @Nullable String key, @Nullable Object value) {
        if (json == null) { return false; }
        try {
            json.put(key, value);
            return true;
        } catch (JSONException e) {
            Logger.log(Logger.WARN, TAG, e, "Unable to put key: ", key);
            return false;
        }
    }

    /**
     * Copies every top-level key of source into target, replacing existing values.
     */
    public static void putAll(@Nullable JSONObject target, @Nullable JSONObject source) {
        if (target == null || source == null) { return; }
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            put(target, key, source.opt(key));
        }
    }

    @Nullable
    public static Object get(@Nullable JSONObject json, @Nullable String key) {
        return json == null || key == null ? null : json.opt(key);
    }

    @Nullable
    public static JSONObject getJSONObject(@Nullable JSONObject json, @Nullable String key) {
        Object value = get(json, key);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    /**
     * The value when it is an instance of type, with an Integer widened when Long is asked for.
     * Missing values, JSONObject.NULL and other types give null.
     */
    @Nullable
    public static Object objectOfType(Class<?> type, @Nullable String key, @Nullable JSONObject json) {
        Object value = get(json, key);
        if (value == null || value == JSONObject.NULL) { return null; }
        if (type.isInstance(value)) { return value; }
        if (type == Long.class && value instanceof Integer) { return ((Integer) value).longValue(); }
        return null;
    }

    @Nullable
    public static JSONObject shallowCopy(@Nullable JSONObject json) {
        if (json == null) { return null; }
        JSONObject copy = new JSONObject();
        putAll(copy, json);
        return copy;
    }
}
