/*
 * Title, text and source of one news entry, set only in the constructor. It is Serializable so a
 * result Bundle can carry a list of them to HomeFragment.
 */
package com.dorvimex.model;

import java.io.Serializable;

/**
 * A news entry shown on the home screen.
 */
public class NewsItem implements Serializable {

    private String title;
    private String text;
    private String source;

    public NewsItem(String title, String text, String source) {
        this.title = title;
        this.text = text;
        this.source = source;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getSource() {
        return source;
    }
}
