package com.melvalor.android.promote;

/**
 * Serialized as {@code {"category": {"type": "c", "_id": id}}}.
 */
public class Category extends Item {

    public Category(String id) {
        super("c", id);
    }

    @Override
    protected String jsonKey() {
        return "category";
    }
}
