package com.melvalor.android.promote;

import com.melvalor.android.internal.util.JSONUtil;

import org.json.JSONObject;

/**
 * Serialized as {@code {"lineItem": {"item": {...}, "quantity": quantity, "price": price}}}, where
 * "item" holds the item's fields without their wrapper key.
 */
public class LineItem {

    private final Item item;
    private final int quantity;
    private final double price;

    public LineItem(Item item, int quantity, double price) {
        this.item = item;
        this.quantity = quantity;
        this.price = price;
    }

    public JSONObject toJSONObject() {
        JSONObject fields = new JSONObject();
        if (item != null) {
            JSONUtil.put(fields, "item", JSONUtil.getJSONObject(item.toJSONObject(), item.jsonKey()));
        }
        JSONUtil.put(fields, "quantity", quantity);
        JSONUtil.put(fields, "price", price);
        JSONObject json = new JSONObject();
        JSONUtil.put(json, "lineItem", fields);
        return json;
    }
}
