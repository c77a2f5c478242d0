package com.melvalor.android.promote;

import com.melvalor.android.internal.util.JSONUtil;

import org.json.JSONObject;

/**
 * Serialized without a wrapper key, as {@code {"rating": rating, "text": text}}.
 */
public class Review {

    private final int rating;
    private final String text;

    public Review(int rating, String text) {
        this.rating = rating;
        this.text = text;
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        JSONUtil.put(json, "rating", rating);
        JSONUtil.put(json, "text", text);
        return json;
    }
}
