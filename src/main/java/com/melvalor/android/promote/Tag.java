package com.melvalor.android.promote;

/**
 * Serialized as {@code {"tag": {"type": tagType, "_id": id}}}.
 */
public class Tag extends Item {

    public Tag(String tagType, String id) {
        super(tagType, id);
    }

    @Override
    protected String jsonKey() {
        return "tag";
    }
}
