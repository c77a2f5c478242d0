package com.melvalor.android.promote;

public class Article extends Item {

    public Article(String id) {
        super("Article", id);
    }
}
