package com.melvalor.android.promote;

import com.melvalor.android.internal.util.JSONUtil;

import org.json.JSONObject;

/**
 * A catalog object, serialized as {@code {"item": {"type": type, "_id": id}}}. Subclasses change
 * the wrapper key.
 */
public class Item {

    private final String type;
    private final String id;

    /**
     * @param type the kind of item, for example "Article" or "Product"
     */
    public Item(String type, String id) {
        this.type = type;
        this.id = id;
    }

    /**
     * The key wrapping this object's fields in toJSONObject().
     */
    protected String jsonKey() {
        return "item";
    }

    public JSONObject toJSONObject() {
        JSONObject fields = new JSONObject();
        JSONUtil.put(fields, "type", type);
        JSONUtil.put(fields, "_id", id);
        JSONObject json = new JSONObject();
        JSONUtil.put(json, jsonKey(), fields);
        return json;
    }
}
