package com.melvalor.android.promote;

import com.melvalor.android.internal.util.JSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serialized as {@code {"order": {"id": id, "lineItems": [...], "totalValue": totalValue}}}, each
 * line item without its wrapper key. Null line items are skipped.
 */
public class Order {

    private final String id;
    private final List<LineItem> lineItems;
    private final double totalValue;

    public Order(String id, List<LineItem> lineItems, double totalValue) {
        this.id = id;
        this.lineItems = lineItems == null ? new ArrayList<>() : new ArrayList<>(lineItems);
        this.totalValue = totalValue;
    }

    public JSONObject toJSONObject() {
        JSONArray items = new JSONArray();
        for (LineItem lineItem : lineItems) {
            if (lineItem != null) {
                items.put(JSONUtil.getJSONObject(lineItem.toJSONObject(), "lineItem"));
            }
        }
        JSONObject fields = new JSONObject();
        JSONUtil.put(fields, "id", id);
        JSONUtil.put(fields, "lineItems", items);
        JSONUtil.put(fields, "totalValue", totalValue);
        JSONObject json = new JSONObject();
        JSONUtil.put(json, "order", fields);
        return json;
    }
}
