package com.melvalor.android.internal.util;

import static com.melvalor.android.internal.util.Logger.ERROR;
import static com.melvalor.android.internal.util.Logger.WARN;
import static com.melvalor.android.internal.util.Logger.log;

import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Validation and sparsification of the JSON built by the com.melvalor.android.promote classes.
 */
public class PromoteUtil {

    private static final String TAG = "Promote";

    /** Wrapper keys of Item and its subclasses, in lookup order. */
    private static final String[] ITEM_KEYS = {"item", "category", "tag"};

    private static final Set<String> ITEM_FIELDS = fields("type", "_id");
    private static final Set<String> LINE_ITEM_FIELDS = fields("item", "quantity", "price");
    private static final Set<String> ORDER_FIELDS = fields("id", "lineItems", "totalValue");
    private static final Set<String> REVIEW_FIELDS = fields("rating", "text");

    private static Set<String> fields(String... names) {
        return new HashSet<>(Arrays.asList(names));
    }

    @Nullable
    private static String stringField(@Nullable JSONObject json, String key) {
        return (String) JSONUtil.objectOfType(String.class, key, json);
    }

    /**
     * A new object with only "type" and "_id", or null when either is not a valid string.
     */
    @Nullable
    private static JSONObject sparseTypeAndId(@Nullable JSONObject fields) {
        String type = stringField(fields, "type");
        String id = stringField(fields, "_id");
        if (!StringUtil.isValid(type) || !StringUtil.isValid(id)) { return null; }
        JSONObject sparse = new JSONObject();
        JSONUtil.put(sparse, "type", type);
        JSONUtil.put(sparse, "_id", id);
        return sparse;
    }

    /**
     * The unwrapped line item reduced to its sparse item, quantity and price; null when the item
     * lacks a valid type or _id.
     */
    @Nullable
    private static JSONObject sparseLineItemFields(@Nullable JSONObject lineItem) {
        JSONObject item = sparseTypeAndId(JSONUtil.getJSONObject(lineItem, "item"));
        if (item == null) {
            log(ERROR, TAG, null, "Line item has no item with valid type and _id");
            return null;
        }
        JSONObject sparse = new JSONObject();
        JSONUtil.put(sparse, "item", item);
        JSONUtil.put(sparse, "quantity", JSONUtil.get(lineItem, "quantity"));
        JSONUtil.put(sparse, "price", JSONUtil.get(lineItem, "price"));
        return sparse;
    }

    private static JSONObject wrap(String key, JSONObject fields) {
        JSONObject json = new JSONObject();
        JSONUtil.put(json, key, fields);
        return json;
    }

    private static void logUnknownFields(@Nullable JSONObject fields, Set<String> known, String kind) {
        if (fields == null) { return; }
        Iterator<String> keys = fields.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!known.contains(key)) {
                log(WARN, TAG, null, "Unknown ", kind, " field: ", key);
            }
        }
    }

    public static boolean isRequiredObjectMissing(JSONObject json, String key) {
        if (JSONUtil.getJSONObject(json, key) != null) { return false; }
        log(ERROR, TAG, null, "Missing required object: ", key);
        return true;
    }

    /**
     * True when the object under key has valid "type" and "_id" strings. Logs what is missing.
     */
    public static boolean itemHasRequiredStringFields(JSONObject json, String key) {
        JSONObject fields = JSONUtil.getJSONObject(json, key);
        if (fields == null) {
            log(ERROR, TAG, null, "Missing required object: ", key);
            return false;
        }
        boolean valid = true;
        for (String field : new String[] {"type", "_id"}) {
            if (!StringUtil.isValid(stringField(fields, field))) {
                log(ERROR, TAG, null, "Missing required string field \"", field, "\" in ", key);
                valid = false;
            }
        }
        return valid;
    }

    /**
     * The first of "item", "category" or "tag" with a valid type and _id, reduced to those two
     * fields and kept under its key; null when none qualifies.
     */
    @Nullable
    public static JSONObject sparsifyItem(JSONObject json) {
        for (String key : ITEM_KEYS) {
            JSONObject sparse = sparseTypeAndId(JSONUtil.getJSONObject(json, key));
            if (sparse != null) { return wrap(key, sparse); }
        }
        log(ERROR, TAG, null, "No item, category or tag with valid type and _id");
        return null;
    }

    @Nullable
    public static JSONObject sparsifyLineItem(JSONObject json) {
        JSONObject sparse = sparseLineItemFields(JSONUtil.getJSONObject(json, "lineItem"));
        return sparse == null ? null : wrap("lineItem", sparse);
    }

    /**
     * A copy of the order with every line item sparsified; null when the order has no valid id or
     * any line item fails. Missing line items give an empty array.
     */
    @Nullable
    public static JSONObject sparsifyLineItemsInOrder(JSONObject json) {
        JSONObject order = JSONUtil.shallowCopy(JSONUtil.getJSONObject(json, "order"));
        if (order == null) {
            log(ERROR, TAG, null, "Missing required object: order");
            return null;
        }
        if (!StringUtil.isValid(stringField(order, "id"))) {
            log(ERROR, TAG, null, "Order has no valid id");
            return null;
        }
        JSONArray lineItems = order.optJSONArray("lineItems");
        JSONArray sparseLineItems = new JSONArray();
        for (int i = 0; lineItems != null && i < lineItems.length(); i++) {
            JSONObject sparse = sparseLineItemFields(lineItems.optJSONObject(i));
            if (sparse == null) { return null; }
            sparseLineItems.put(sparse);
        }
        JSONUtil.put(order, "lineItems", sparseLineItems);
        return wrap("order", order);
    }

    public static void logUnknownItemFields(JSONObject json) {
        for (String key : ITEM_KEYS) {
            logUnknownFields(JSONUtil.getJSONObject(json, key), ITEM_FIELDS, key);
        }
    }

    public static void logUnknownLineItemFields(JSONObject json) {
        logUnknownFields(JSONUtil.getJSONObject(json, "lineItem"), LINE_ITEM_FIELDS, "lineItem");
    }

    public static void logUnknownOrderFields(JSONObject json) {
        logUnknownFields(JSONUtil.getJSONObject(json, "order"), ORDER_FIELDS, "order");
    }

    public static void logUnknownReviewFields(JSONObject json) {
        logUnknownFields(json, REVIEW_FIELDS, "review");
    }
}
