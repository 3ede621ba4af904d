/*
 * Tip text and author, filled by setters. It is Serializable so HomeFragment can read it from a
 * result Bundle under "tip".
 */
package com.dorvimex.model;

import java.io.Serializable;

/**
 * The tip of the day and its author.
 */
public class TipItem implements Serializable {

    private String tip;
    private String author;

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }
}
